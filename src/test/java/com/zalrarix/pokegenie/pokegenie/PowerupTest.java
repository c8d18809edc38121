package com.zalrarix.pokegenie.pokegenie;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * Max and evolved CP of a scan, and the power-up costs, as the scan details and power-up screens
 * ask for them.
 */
@RunWith(RobolectricTestRunner.class)
public class PowerupTest {

    /**
     * A Bulbasaur 10/12/13 at level 20: max CP is Venusaur's at the power-up cap (level 40 for
     * trainers up to level 30, 50 above), evolved CP Venusaur's at level 20.
     */
    @Test
    public void maxAndEvolvedCp() {
        DATA_M m = DATA_M.getM();
        // Venusaur, the game's base stats
        int a = 198, d = 189, s = 190;
        ScanResultObject scan = GameFormula.scan(1, GameFormula.cp(118, 111, 128, 10, 12, 13, 38), GameFormula.hp(128, 13, 38), 2500);
        scan.scannedIvComb = new IVComb(10, 12, 13, "20.0");

        m.saveTrainerLevel(30);
        scan.calculateMaxCP();
        assertEquals(GameFormula.cp(a, d, s, 10, 12, 13, 78), scan.maxCPUpper);
        assertEquals(GameFormula.cp(a, d, s, 10, 12, 13, 78), scan.maxCPLower);
        assertEquals(GameFormula.hp(s, 13, 78), scan.maxHPUpper);

        m.saveTrainerLevel(40);
        scan.calculateMaxCP();
        assertEquals(GameFormula.cp(a, d, s, 10, 12, 13, 98), scan.maxCPUpper);
        assertEquals(GameFormula.hp(s, 13, 98), scan.maxHPLower);

        scan.calculateEvoCP();
        assertEquals(GameFormula.cp(a, d, s, 10, 12, 13, 38), scan.evoCPAvg);
        assertEquals(GameFormula.hp(s, 13, 38), scan.evoHPAvg);
        assertEquals(GameFormula.cp(a, d, s, 10, 12, 13, 98), scan.maxCPAvg);
    }

    /**
     * The game's totals: level 1 to 40 costs 270,000 stardust and 304 candy, 40 to 50 another
     * 250,000 stardust and 296 XL candy. Shadow pays 20 % more dust, purified 10 % less, lucky half.
     */
    @Test
    public void powerupCosts() {
        PokemonObject bulbasaur = DATA_M.getM().pokemonByNumber(1);
        ArrayList<IVComb> level1 = new ArrayList<>();
        level1.add(new IVComb(10, 12, 13, "1.0"));
        ArrayList<IVComb> level40 = new ArrayList<>();
        level40.add(new IVComb(10, 12, 13, "40.0"));

        PowerupManager pm = new PowerupManager(bulbasaur, level1, false, 0, false, false);
        pm.updatePowerupTimes(78);
        assertEquals(78, pm.levelUpper());
        assertEquals(270000, pm.dustUpper());
        assertEquals(304, pm.candyUpper());
        assertEquals(0, pm.xlCandyUpper());
        assertEquals(GameFormula.cp(118, 111, 128, 10, 12, 13, 78), pm.cpUpper);

        pm = new PowerupManager(bulbasaur, level40, false, 0, false, false);
        pm.updatePowerupTimes(20);
        assertEquals(250000, pm.dustUpper());
        assertEquals(0, pm.candyUpper());
        assertEquals(296, pm.xlCandyUpper());

        int[] shadowPurifiedLucky = {
                costFrom1To40(bulbasaur, level1, 1, false),
                costFrom1To40(bulbasaur, level1, 2, false),
                costFrom1To40(bulbasaur, level1, 0, true)};
        assertEquals(324000, shadowPurifiedLucky[0]);
        assertEquals(243000, shadowPurifiedLucky[1]);
        assertEquals(135000, shadowPurifiedLucky[2]);
    }

    /**
     * A best buddy shows the CP and HP one level (two indices) above its own (boostCP); the
     * power-up calculator (PowerUpCalcView) starts from them and shows the boosted level, and the
     * power-ups are paid from its own level: 20.5 to 21.5 costs 2,500 + 3,000.
     */
    @Test
    public void bestBuddyPowerUps() {
        ScanResultObject scan = GameFormula.scan(1, GameFormula.cp(118, 111, 128, 10, 12, 13, 39), GameFormula.hp(128, 13, 39), 2500);
        scan.buddyBoost = true;
        scan.scannedIvComb = new IVComb(10, 12, 13, "20.5");
        PowerupManager pm = new PowerupManager(scan.getPokemonObject(), scan.filteredPossibleIVs(), false, 0, true, false);
        assertEquals(GameFormula.cp(118, 111, 128, 10, 12, 13, 41), scan.boostCP());
        assertEquals(GameFormula.hp(128, 13, 41), scan.boostHP());
        assertEquals(scan.boostCP(), pm.cpUpper);
        assertEquals(scan.boostHP(), pm.hpUpper);
        assertEquals(41, pm.levelUpper());

        pm.updatePowerupTimes(2);
        assertEquals(GameFormula.cp(118, 111, 128, 10, 12, 13, 43), pm.cpUpper);
        assertEquals(5500, pm.dustUpper());
    }

    private static int costFrom1To40(PokemonObject po, ArrayList<IVComb> ivs, int shadow, boolean lucky) {
        PowerupManager pm = new PowerupManager(po, ivs, false, shadow, false, lucky);
        pm.updatePowerupTimes(78);
        return pm.dustUpper();
    }
}
