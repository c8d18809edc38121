package com.zalrarix.pokegenie;

import android.graphics.Bitmap;

/**
 * Implemented by the host of VerifyFailedView (Pokefly).
 */
public interface VerificationFailedCallback {
    void cancelHostPressed();

    void verifyManualPressed(Bitmap screenshot);
}
