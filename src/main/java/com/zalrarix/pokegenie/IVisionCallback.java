package com.zalrarix.pokegenie;

import com.zalrarix.pokegenie.data.ProcessScanResult;
import com.zalrarix.pokegenie.pokegenie.ScanResultObject;

/**
 * Implemented by the host of IVisionView (Pokefly): a tap on the bubble, a touch outside it and
 * the end of the bubble's PvP calculation.
 */
public interface IVisionCallback {
    void IVisionOverlayPressed(ScanResultObject scanResult, ProcessScanResult processedResult);

    void IVisionTouchOutside();

    void IVisionPvPFinished(ScanResultObject scanResult);
}
