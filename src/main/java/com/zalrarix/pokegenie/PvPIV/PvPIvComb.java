package com.zalrarix.pokegenie.PvPIV;

/**
 * One IV combination in a species' league table: the best level index within the league cap,
 * its CP and stat product, and its rank (1 = best).
 */
public class PvPIvComb {
    public int attackIV;
    public int defenseIV;
    public int staminaIV;
    public int level;
    public int cp;
    public double statProduct;
    public int rank;

    public PvPIvComb() {
    }

    public PvPIvComb(int attackIV, int defenseIV, int staminaIV, int level, int cp, double statProduct) {
        this.attackIV = attackIV;
        this.defenseIV = defenseIV;
        this.staminaIV = staminaIV;
        this.level = level;
        this.cp = cp;
        this.statProduct = statProduct;
    }
}
