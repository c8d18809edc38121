package com.zalrarix.pokegenie.data;

import com.zalrarix.pokegenie.pokegenie.ScanResultObject;

/**
 * The outcome of Pokefly.processScanResult: the processed scan, which values could not be used,
 * whether a retry is pending, and what the iVision bubble shows (responce 0 = the result, any
 * other value = the status panel).
 */
public class ProcessScanResult {
    public ScanResultObject scan;
    public boolean leveledup = false;
    public boolean cpError = false;
    public boolean hpError = false;
    public boolean dustError = false;
    public boolean nameError = false;
    public boolean allError = false;
    public boolean retryCP = false;
    public boolean retryArc = false;
    public boolean trialEnded = false;
    public int responce = 0;
    public String errorMessageString;

    public ProcessScanResult() {
    }

    /** No IV combination fits the scan (or there is no scan). */
    public boolean ivCombNotFound() {
        return scan == null || scan.getPokemonObject() == null || scan.filteredPossibleIVs().isEmpty();
    }
}
