package com.zalrarix.pokegenie.pokegenie;

import java.io.Serializable;

/**
 * One IV combination at one level (the level as a string such as "20.5").
 */
public class IVComb implements Serializable {
    private static final long serialVersionUID = 1L;

    public int attackIV = 0;
    public int defenseIV = 0;
    public int staminaIV = 0;
    public String pokemonLevel;

    public IVComb() {
    }

    public IVComb(int attackIV, int defenseIV, int staminaIV, String pokemonLevel) {
        this.attackIV = attackIV;
        this.defenseIV = defenseIV;
        this.staminaIV = staminaIV;
        this.pokemonLevel = pokemonLevel;
    }

    /**
     * The fingerprint of the IVs alone, without the level, used to intersect candidates across scans.
     */
    public String ivString() {
        return attackIV + "_" + defenseIV + "_" + staminaIV;
    }

    public int ivSum() {
        return attackIV + defenseIV + staminaIV;
    }
}
