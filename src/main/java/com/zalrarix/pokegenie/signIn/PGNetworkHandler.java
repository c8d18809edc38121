package com.zalrarix.pokegenie.signIn;

/**
 * Completion callback of the sign-in manager's network calls. e is null on success.
 */
public interface PGNetworkHandler {
    void finished(Exception e, boolean success);
}
