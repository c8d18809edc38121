package com.zalrarix.pokegenie;

import com.zalrarix.pokegenie.pokegenie.ScanResultObject;

/**
 * Implemented by the hosts of PowerUpCalcView: Pokefly and ScanDetailsActivity.
 */
public interface PowerupCalcCallback extends OverlaySpinnerCallback {
    void powerupCalcContinueButtonPressed(ScanResultObject scanResult);

    void powerupCalcHidePressed();

    void powerupCalcRefineIvPressed(ScanResultObject scanResult);
}
