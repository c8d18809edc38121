package com.zalrarix.pokegenie.raidCord;

import com.zalrarix.pokegenie.BattleSimulator.Data.BattlePokemonObject;

import java.util.ArrayList;

/**
 * Result of the fast raid estimate: the share of the boss's HP the user's team deals (0..1),
 * the team, its faints and the lowest DPS of the team.
 */
public class RaidEstimateResultObj {
    public double damageDealt = 0;
    public double leastDPS = 0;
    public int deathes = 0;
    public ArrayList<BattlePokemonObject> teamArray = new ArrayList<>();
}
