package com.zalrarix.pokegenie.raidCord;

import com.zalrarix.pokegenie.BattleSimulator.Data.BattlePokemonObject;

import java.util.ArrayList;

/**
 * The best counters the user has scanned without a known moveset.
 */
public class RaidNoMoveObj {
    public ArrayList<BattlePokemonObject> topPokeNoMove = new ArrayList<>();
}
