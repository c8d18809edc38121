package com.zalrarix.pokegenie.pokegenie;

/**
 * Switches that let a caller skip single steps of ScanResultObject.filterIvs.
 */
public class ScanResultObjectFilterOptions {
    public boolean doNotFilterSaveIV = false;
    public boolean doNotFilterLevel = false;
    public boolean doNotFilterAppraisal = false;
    public boolean doNotFilterEgg = false;
    public boolean doNotFilterNextCP = false;

    public ScanResultObjectFilterOptions() {
    }
}
