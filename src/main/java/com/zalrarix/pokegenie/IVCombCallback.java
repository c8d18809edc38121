package com.zalrarix.pokegenie;

import com.zalrarix.pokegenie.pokegenie.ScanResultObject;

/**
 * Implemented by the host of an IVCombView (ScanDetailsActivity), which closes the popup when
 * Continue is pressed.
 */
public interface IVCombCallback {
    void IVCombContinueButtonPressed(ScanResultObject scanResult);
}
