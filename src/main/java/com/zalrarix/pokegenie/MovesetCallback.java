package com.zalrarix.pokegenie;

import com.zalrarix.pokegenie.pokegenie.ScanResultObject;

/**
 * Implemented by the hosts of MovesetView: Pokefly, ScanDetailsActivity and MovesetActivity.
 */
public interface MovesetCallback extends OverlaySpinnerCallback {
    void movesetContinueButtonPressed(ScanResultObject scanResult);
}
