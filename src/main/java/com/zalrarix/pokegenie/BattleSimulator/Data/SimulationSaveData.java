package com.zalrarix.pokegenie.BattleSimulator.Data;

import java.util.ArrayList;
import java.util.Date;

/**
 * The last team result, persisted and shown by the battle team overlay.
 */
public class SimulationSaveData {
    public ArrayList<BattlePokemonObject> simulatedResult = new ArrayList<>();
    public String generalSearchString;
    public String raidId;
    public String defenderName;
    public String defenderForm;
    public boolean defenderIsMega = false;
    public Date lastSaveDate;
    // percent of the boss HP
    public double damageDealt = 0;
    public int deathesLower = 0;
    public int deathesUpper = 0;

    public SimulationSaveData() {
    }
}
