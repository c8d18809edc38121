package com.zalrarix.pokegenie.pokegenie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * The app has read the whole game data file when it starts (PoGoApplication.onCreate runs
 * DATA_M.getM().setup).
 */
@RunWith(RobolectricTestRunner.class)
public class GameDataTest {

    @Test
    public void wholeDataFileIsLoadedAtStart() {
        DATA_M m = DATA_M.getM();

        // every species number the code walks: 1..809, then the numbers of pokemonNumsArrayBase
        ArrayList<Integer> nums = new ArrayList<>();
        for (int n = 1; n <= 809; n++) {
            nums.add(n);
        }
        for (int n : GFun.pokemonNumsArrayBase) {
            nums.add(n);
        }
        for (int n : nums) {
            PokemonObject po = m.pokemonByNumber(n);
            assertNotNull("species " + n, po);
            assertFalse("types of " + n, po.typeArray.isEmpty());
            assertTrue("stats of " + n, po.baseAtk(null) > 0 && po.baseDef(null) > 0 && po.baseSta(null) > 0);
            for (PokemonMoveObject move : po.quickMoveArray) {
                assertNotNull(n + " quick move " + move.name, m.quickMoveObjectDict.get(move.name));
            }
            for (PokemonMoveObject move : po.chargeMoveArray) {
                assertNotNull(n + " charged move " + move.name, m.chargedMoveObjectDict.get(move.name));
            }
        }
        assertEquals(nums.size(), m.totalNumPokemon());
        // the pokedex pages on past 809 (pokemonNumsArray filled from the data)
        assertEquals(GFun.pokemonNumsArrayBase[0], GFun.nextPokeNum(809));
        assertEquals(809, GFun.prevPokeNum(GFun.pokemonNumsArrayBase[0]));

        // the game's CP multipliers: level 1, 20, 40, 50 and 55 (index 108, mega levels)
        assertEquals(0.094, m.cpmForInd(0), 1e-7);
        assertEquals(0.5974, m.cpmForLevel("20"), 1e-7);
        assertEquals(0.7903, m.cpmForLevel("40"), 1e-7);
        assertEquals(0.8403, m.cpmForInd(98), 1e-6);
        for (int i = 1; i <= 108; i++) {
            assertTrue("cpm rises at index " + i, m.cpmForInd(i) > m.cpmForInd(i - 1));
        }

        // types: the chart covers all 18 (Fire is super effective on Grass, Water resists it)
        assertEquals(18, m.allPokemonTypes.size());
        assertEquals(1.6, m.multiplierForAttackType("Fire", "Grass", null), 1e-9);
        assertEquals(0.390625, m.multiplierForAttackType("Fire", "Water", "Rock"), 1e-9);
    }
}
