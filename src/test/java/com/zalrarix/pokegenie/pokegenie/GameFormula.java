package com.zalrarix.pokegenie.pokegenie;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

/**
 * The game's CP and HP formulas, written out in the tests to check the app against. Base stats are
 * the game's figures, given by each test; the CP multiplier comes from the loaded table (its values
 * are checked in GameDataTest).
 */
final class GameFormula {
    private GameFormula() {
    }

    static double cpm(int levelIndex) {
        return DATA_M.getM().cpmForInd(levelIndex);
    }

    static int cp(int baseA, int baseD, int baseS, int a, int d, int s, int levelIndex) {
        double m = cpm(levelIndex);
        return Math.max(10, (int) Math.floor((baseA + a) * Math.sqrt(baseD + d) * Math.sqrt(baseS + s) * m * m / 10));
    }

    static int hp(int baseS, int s, int levelIndex) {
        return Math.max(10, (int) Math.floor((baseS + s) * cpm(levelIndex)));
    }

    /** Every IV combination (4096) at every given level index whose CP and HP match, as "a/d/s@level". */
    static Set<String> bruteForce(int baseA, int baseD, int baseS, int cp, int hp, int fromIndex, int toIndex) {
        Set<String> result = new TreeSet<>();
        for (int idx = fromIndex; idx <= toIndex; idx++) {
            for (int a = 0; a <= 15; a++) {
                for (int d = 0; d <= 15; d++) {
                    for (int s = 0; s <= 15; s++) {
                        if (cp(baseA, baseD, baseS, a, d, s, idx) == cp && hp(baseS, s, idx) == hp) {
                            result.add(a + "/" + d + "/" + s + "@" + (idx + 2) / 2.0);
                        }
                    }
                }
            }
        }
        return result;
    }

    static Set<String> asSet(Collection<IVComb> ivs) {
        Set<String> result = new TreeSet<>();
        for (IVComb iv : ivs) {
            result.add(iv.attackIV + "/" + iv.defenseIV + "/" + iv.staminaIV + "@" + Double.parseDouble(iv.pokemonLevel));
        }
        return result;
    }

    /** A scan as the overlay fills it in (Pokefly: id and time first, then CP, HP, species, dust). */
    static ScanResultObject scan(int num, int cp, int hp, int dust) {
        ScanResultObject scan = new ScanResultObject();
        scan.id = java.util.UUID.randomUUID().toString();
        scan.timeOfScan = new java.util.Date();
        scan.setCP(cp);
        scan.setHP(hp);
        scan.setPokemonNumber(num);
        scan.dust = dust;
        return scan;
    }
}
