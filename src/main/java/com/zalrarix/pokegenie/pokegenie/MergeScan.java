package com.zalrarix.pokegenie.pokegenie;

import java.io.Serializable;
import java.util.Date;

/**
 * A snapshot of an earlier scan of the same Pokémon, kept in ScanResultObject.prevScanResults so
 * that the IV candidates of every merged scan can be intersected. Stored inside the scan by Java
 * serialization and by Gson in backups, so only plain fields.
 */
public class MergeScan implements Serializable {

    private static final long serialVersionUID = 1L;

    public int cp = 0;
    public int hp = 0;
    public int cpNext = 0;
    public int dust = 0;
    public int shadowPokemon = 0;
    public boolean isLuckyPokemon = false;
    public Date timeOfScan = null;

    public MergeScan() {
    }

    public MergeScan(ScanResultObject scan) {
        cp = scan.getCP();
        hp = scan.getHP();
        cpNext = scan.cpNext;
        dust = scan.dust;
        shadowPokemon = scan.shadowPokemon;
        isLuckyPokemon = scan.isLuckyPokemon;
        timeOfScan = scan.timeOfScan;
    }

    /**
     * The base dust cost, converted from the shown cost exactly as ScanResultObject.effectiveDust.
     */
    public int effectiveDust() {
        int effectiveDust = dust;
        if (shadowPokemon == 1) {
            effectiveDust = (int)((dust / GFun.SHADOW_COST_MULTI) + 0.05f);
        }
        else if (shadowPokemon == 2) {
            effectiveDust = dust * 10 / 9;
        }

        if (isLuckyPokemon) {
            effectiveDust = effectiveDust * 2;
        }

        return effectiveDust;
    }
}
