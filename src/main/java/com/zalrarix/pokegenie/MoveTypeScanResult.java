package com.zalrarix.pokegenie;

/**
 * Move types read from the type icons of the moves panel. quickMoveType is the quick move's
 * type, which gives Hidden Power's type.
 */
public class MoveTypeScanResult {
    public String quickMoveType;

    public MoveTypeScanResult() {
    }
}
