package com.zalrarix.pokegenie.pokegenie;

/**
 * One quick + charged move pair of a species with its offensive and defensive rating, as percent
 * of the species' best pair.
 */
public class MovesetObject {
    public String quickMove;
    public String chargeMove;
    public boolean quickMoveOld = false;
    public boolean chargeMoveOld = false;
    /** offensive DPS (attack-weighted, with STAB) and defensive DPS of the pair */
    public double offDPS = 0;
    public double defDPS = 0;
    /** percent of the best pair (0..100) */
    public double offPercentage = 0;
    public double defPercentage = 0;
    public String offRank = "";
    public String defRank = "";

    public int offPercentageCompare(MovesetObject other) {
        return Double.compare(offPercentage, other.offPercentage);
    }

    public int defPercentageCompare(MovesetObject other) {
        return Double.compare(defPercentage, other.defPercentage);
    }
}
