package com.zalrarix.pokegenie.raidCord;

import com.zalrarix.pokegenie.BattleSimulator.Data.DefenderPlaceholderObject;

import java.util.ArrayList;
import java.util.Map;

/**
 * What the damage verification screen needs: the raid, the estimate, search strings, the raid
 * list and the server's reply of a finished verification.
 */
public class DamageVerificationSaveObj {
    public ServerRaid raid;
    public RaidEstimateResultObj result;
    public String generalSearchPasteString;
    public String validationStr;
    public ArrayList<DefenderPlaceholderObject> pokemonAllRaidArray;
    public boolean startOnVerified;
    public boolean missingPokemon;
    public Map serverData;
    public int meetVerificationLevel;

    public DamageVerificationSaveObj() {
    }
}
