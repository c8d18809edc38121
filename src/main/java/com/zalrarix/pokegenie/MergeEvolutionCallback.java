package com.zalrarix.pokegenie;

import com.zalrarix.pokegenie.pokegenie.ScanResultObject;

/**
 * Told by MegeEvolActivity which scan was merged into the shown one (and so deleted), so the
 * caller can drop it from what it shows.
 */
public interface MergeEvolutionCallback {
    void mergeFinished(ScanResultObject scanResult);
}
