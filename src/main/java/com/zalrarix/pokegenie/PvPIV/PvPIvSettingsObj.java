/*
 * Holds the user's PvP IV options as public fields with defaults: every flag is off except
 * showOnList, and ivCutOff is 90. copySettings overwrites each field from another instance.
 * PvpCandidateActivity uses it to take a snapshot of the preferences before opening the settings
 * screen, and compares against that snapshot afterwards.
 */
package com.zalrarix.pokegenie.PvPIV;

/**
 * PvP IV preferences, held in DATA_M.getM().pvpIvPreferences and stored with Gson by
 * DATA_M.savePvpIvPref(). ivCutOff is a percentage of the average rank, e.g. 90.
 */
public class PvPIvSettingsObj {

    public boolean prioritizeShadow = false;
    public boolean prioritizePurified = false;
    public boolean lowestEvolutionHigherPriority = false;
    public boolean prioritizeLvl40 = false;
    public boolean eventEvolutionLowerPriority = false;
    public boolean calcBuddyBoost = false;
    public boolean calcLvl40Legacy = false;
    public boolean considerMegaEvolution = false;
    public boolean showOnList = true;
    public boolean littleCupLowerPriority = false;
    public double ivCutOff = 90;

    public PvPIvSettingsObj() {
    }

    /**
     * Copies all eleven fields, and other must not be null. Any new field has to be added here
     * too, or snapshots will miss it.
     */
    public void copySettings(PvPIvSettingsObj other) {
        prioritizeShadow = other.prioritizeShadow;
        prioritizePurified = other.prioritizePurified;
        lowestEvolutionHigherPriority = other.lowestEvolutionHigherPriority;
        prioritizeLvl40 = other.prioritizeLvl40;
        eventEvolutionLowerPriority = other.eventEvolutionLowerPriority;
        calcBuddyBoost = other.calcBuddyBoost;
        calcLvl40Legacy = other.calcLvl40Legacy;
        considerMegaEvolution = other.considerMegaEvolution;
        showOnList = other.showOnList;
        littleCupLowerPriority = other.littleCupLowerPriority;
        ivCutOff = other.ivCutOff;
    }
}
