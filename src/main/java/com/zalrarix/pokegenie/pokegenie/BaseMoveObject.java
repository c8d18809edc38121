package com.zalrarix.pokegenie.pokegenie;

/**
 * One move with its PvE and PvP figures, keyed by its English name.
 * PvE: damage (power), energy (gain for a quick move, cost as a positive number for a charged
 * move), coolDown and damageStart in ms. PvP: pvpDamage, pvpEnergy (gain or positive cost),
 * pvpTurns (a turn is 0.5 s), the buff chance (fraction 0..1) and buff stages.
 * Each compare method orders by its figure ascending, ties by name.
 */
public class BaseMoveObject {
    public String moveName;
    public String type;
    public boolean chargeMove = false;

    public int damage = 0;
    public int energy = 0;
    public int coolDown = 0;
    public int damageStart = 0;

    public int pvpDamage = 0;
    public int pvpEnergy = 0;
    public int pvpTurns = 1;
    public double pvpBuffChance = 0;
    public int pvpAtkAtkBuff = 0;
    public int pvpAtkDefBuff = 0;
    public int pvpTgtAtkBuff = 0;
    public int pvpTgtDefBuff = 0;

    public String displayName() {
        return DATA_M.getM().localizedMove(moveName);
    }

    public double DPS() {
        if (coolDown <= 0) {
            return 0;
        }
        return damage / (coolDown / 1000.0);
    }

    public double EPS() {
        if (coolDown <= 0) {
            return 0;
        }
        return energy / (coolDown / 1000.0);
    }

    public double DPE() {
        if (energy == 0) {
            return 0;
        }
        return (double) damage / Math.abs(energy);
    }

    /** PvP duration in seconds: one turn is 0.5 s. */
    public double pvpCoolDown() {
        return pvpTurns * 0.5;
    }

    public double pvpDPS() {
        double cd = pvpCoolDown();
        return cd > 0 ? pvpDamage / cd : 0;
    }

    public double pvpEPS() {
        double cd = pvpCoolDown();
        return cd > 0 ? pvpEnergy / cd : 0;
    }

    public double pvpDPE() {
        if (pvpEnergy == 0) {
            return 0;
        }
        return (double) pvpDamage / Math.abs(pvpEnergy);
    }

    /**
     * The stat multiplier of a buff stage in trainer battles, from the game data's stage table
     * (stage 0 is 1x).
     */
    public double pvpBuffForStage(int stage) {
        return DATA_M.getM().pvpBuffMultiplier(stage);
    }

    private int tie(int c, BaseMoveObject other) {
        return c != 0 ? c : nameCompare(other);
    }

    public int nameCompare(BaseMoveObject other) {
        return GFun.localizedCompare(displayName(), other.displayName());
    }

    public int coolDownCompare(BaseMoveObject other) {
        return tie(Integer.compare(coolDown, other.coolDown), other);
    }

    public int energyCompare(BaseMoveObject other) {
        return tie(Integer.compare(Math.abs(energy), Math.abs(other.energy)), other);
    }

    public int damageCompare(BaseMoveObject other) {
        return tie(Integer.compare(damage, other.damage), other);
    }

    public int dpsCompare(BaseMoveObject other) {
        return tie(Double.compare(DPS(), other.DPS()), other);
    }

    public int dpeCompare(BaseMoveObject other) {
        return tie(Double.compare(DPE(), other.DPE()), other);
    }

    public int epsCompare(BaseMoveObject other) {
        return tie(Double.compare(EPS(), other.EPS()), other);
    }

    public int dpsxdpeCompare(BaseMoveObject other) {
        return tie(Double.compare(DPS() * DPE(), other.DPS() * other.DPE()), other);
    }

    public int pvpCoolDownCompare(BaseMoveObject other) {
        return tie(Double.compare(pvpCoolDown(), other.pvpCoolDown()), other);
    }

    public int pvpEnergyCompare(BaseMoveObject other) {
        return tie(Integer.compare(Math.abs(pvpEnergy), Math.abs(other.pvpEnergy)), other);
    }

    public int pvpDamageCompare(BaseMoveObject other) {
        return tie(Integer.compare(pvpDamage, other.pvpDamage), other);
    }

    public int pvpDpsCompare(BaseMoveObject other) {
        return tie(Double.compare(pvpDPS(), other.pvpDPS()), other);
    }

    public int pvpDpeCompare(BaseMoveObject other) {
        return tie(Double.compare(pvpDPE(), other.pvpDPE()), other);
    }

    public int pvpEpsCompare(BaseMoveObject other) {
        return tie(Double.compare(pvpEPS(), other.pvpEPS()), other);
    }
}
