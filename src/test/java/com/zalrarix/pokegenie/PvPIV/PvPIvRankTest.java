/*
 * Tests the PvP IV calculator against an independent brute force built here from the CP formula
 * and DATA_M's CP multiplier table. brute scores all 4096 IV combinations for one species, league
 * cap and highest level index. assertMatchesBruteForce reduces those rows to the ranges a scan's
 * possible IVs should yield and compares them field by field with a PvPCalcResult. storedScan,
 * openDetails and openCandidates build a saved scan and walk to its candidates screen, while
 * restartDataManager rebuilds the DATA_M singleton so persisted values can be checked.
 * resetSettings runs before and after each test because maxIdx and the calculator both read the
 * level-cap preferences from that singleton.
 */
package com.zalrarix.pokegenie.PvPIV;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.ScanDetailsActivity;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.IVComb;
import com.zalrarix.pokegenie.pokegenie.ScanResultObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.UUID;

/**
 * PvP IV ranks: every league's rank table and a scan's ranks against a brute force over the 4096
 * IV combinations (the game's CP formula, stat product = Atk x Def x HP at the best level under the
 * league's cap and the settings' level cap), shown on the scan's PvP candidates screen, pinned and
 * saved, and recalculated for stored scans when a PvP setting changes. Species: Meditite (78/107/102)
 * and its evolution Medicham (121/152/155), whose Great League levels lie above 40.
 */
@RunWith(RobolectricTestRunner.class)
public class PvPIvRankTest {

    /**
     * Each array is {Pokedex number, base Atk, base Def, base Sta}; index 0 is compared with a
     * result's pokeNum.
     */
    static final int[] MEDITITE = {307, 78, 107, 102};
    static final int[] MEDICHAM = {308, 121, 152, 155};
    /**
     * CP caps indexed by league number as used in r.league: 0 is the Great League's 1500, then
     * 2500 and 500.
     */
    static final int[] CAPS = {1500, 2500, 500};

    /**
     * Clears both level-cap preferences around every test, since they live in the shared singleton
     * and would otherwise leak into later tests.
     */
    @Before
    @After
    public void resetSettings() {
        DATA_M.getM().pvpIvPreferences.calcLvl40Legacy = false;
        DATA_M.getM().pvpIvPreferences.calcBuddyBoost = false;
    }

    /**
     * Game CP: floor((Atk+a) x sqrt(Def+d) x sqrt(Sta+s) x cpm^2 / 10), never below 10. idx is a
     * level index into DATA_M's multiplier table.
     */
    static int cp(int[] base, int a, int d, int s, int idx) {
        double m = DATA_M.getM().cpmForInd(idx);
        return Math.max(10, (int) Math.floor((base[1] + a) * Math.sqrt(base[2] + d) * Math.sqrt(base[3] + s) * m * m / 10));
    }

    /** Brute-force table: per combination a*256+d*16+s: {level index, cp, product, rank}; rank 0 = not eligible. */
    static double[][] brute(int[] base, int cap, int maxIdx) {
        // Rows are keyed a*256 + d*16 + s, so IVs 10/12/13 sit at 2560 + 192 + 13 = 2765.
        double[][] t = new double[4096][];
        ArrayList<Integer> order = new ArrayList<>();
        for (int a = 0; a < 16; a++) for (int d = 0; d < 16; d++) for (int s = 0; s < 16; s++) {
            int best = -1;
            // No break, so best ends at the highest index whose CP fits the cap. It stays -1 when
            // even index 0 exceeds the cap.
            for (int i = 0; i <= maxIdx; i++) if (cp(base, a, d, s, i) <= cap) best = i;
            int k = a * 256 + d * 16 + s;
            // An ineligible combination gets level -1 and rank 0 and is left out of the ranking.
            if (best < 0) { t[k] = new double[]{-1, 0, 0, 0}; continue; }
            double m = DATA_M.getM().cpmForInd(best);
            // HP is floored and at least 10, while Atk and Def stay unfloored in the product,
            // matching the stat product the calculator reports.
            int hp = Math.max(10, (int) Math.floor((base[3] + s) * m));
            t[k] = new double[]{best, cp(base, a, d, s, best), (base[1] + a) * m * (base[2] + d) * m * hp, 0};
            order.add(k);
        }
        final double[][] tt = t;
        // Ranks by product, highest first, breaking ties by higher CP. Collections.sort is stable,
        // so full ties keep the a, d, s loop order.
        Collections.sort(order, new Comparator<Integer>() {
            public int compare(Integer x, Integer y) {
                int r = Double.compare(tt[y][2], tt[x][2]);
                return r != 0 ? r : Double.compare(tt[y][1], tt[x][1]);
            }
        });
        // Ranks run 1 to the eligible count in sorted order.
        for (int i = 0; i < order.size(); i++) t[order.get(i)][3] = i + 1;
        return t;
    }

    static int maxIdx() {
        // A level index is level x 2 - 2, as the parse in assertMatchesBruteForce shows, so 78 is
        // level 40 and 98 is level 50; the buddy boost adds 2 indices, one full level.
        int max = DATA_M.getM().pvpIvPreferences.calcLvl40Legacy ? 78 : 98;
        return DATA_M.getM().pvpIvPreferences.calcBuddyBoost ? max + 2 : max;
    }

    /** The result a scan's possible IVs must give for one target: the brute-force ranks of those IVs. */
    static void assertMatchesBruteForce(ScanResultObject scan, int[] target, PvPCalcResult r) {
        int max = maxIdx();
        // bestProd is the top stat product over all rows and scales each product below to
        // ten-thousandths.
        double[][] t = brute(target, CAPS[r.league], max);
        double bestProd = 0;
        for (double[] row : t) bestProd = Math.max(bestProd, row[2]);
        // True when even 15/15/15 at the highest index stays within the cap, so the cap never
        // binds. The expected status is then 2, and the level is the larger of the highest index
        // and the scan's current index.
        boolean unreachable = cp(target, 15, 15, 15, max) <= CAPS[r.league];
        double rankHi = -1, rankLo = 2;
        int levelHi = -1, levelLo = 999, prodHi = -1, prodLo = 99999, maxCP = 0;
        for (IVComb iv : scan.filteredPossibleIVs()) {
            // The scan's level string becomes an index, e.g. "20.5" gives 41 - 2 = 39.
            int start = (int) Math.round(Double.parseDouble(iv.pokemonLevel) * 2) - 2;
            double[] row = t[iv.attackIV * 256 + iv.defenseIV * 16 + iv.staminaIV];
            int level = unreachable ? Math.max(start, max) : (int) row[0];
            // Skips combinations that are ineligible, or whose best level lies below the current
            // level.
            if (!unreachable && (row[0] < 0 || start > row[0])) continue;
            // Maps rank 1 to 1.0 and rank 4096 to 0.0; rank 2 gives 4094/4095.
            double rank = (4096 - row[3]) / 4095.0;
            // Product relative to the best, in ten-thousandths: 0.98765 of the best rounds to
            // 9877.
            int prod = (int) Math.round(row[2] / bestProd * 10000);
            rankHi = Math.max(rankHi, rank);
            rankLo = Math.min(rankLo, rank);
            prodHi = Math.max(prodHi, prod);
            prodLo = Math.min(prodLo, prod);
            levelHi = Math.max(levelHi, level);
            levelLo = Math.min(levelLo, level);
            maxCP = Math.max(maxCP, cp(target, iv.attackIV, iv.defenseIV, iv.staminaIV, level));
        }
        String what = target[0] + " league " + r.league;
        // No IV passed the filter, so only status 0 is expected and the range fields are not
        // checked.
        if (levelHi < 0) {
            assertEquals(what, 0, r.status);
            return;
        }
        assertEquals(what, unreachable ? 2 : 1, r.status);
        assertEquals(what, rankHi, r.rankUpper, 1e-9);
        assertEquals(what, rankLo, r.rankLower, 1e-9);
        assertEquals(what, prodHi, r.prodUpper);
        assertEquals(what, prodLo, r.prodLower);
        assertEquals(what, levelHi, r.levelUpper);
        assertEquals(what, levelLo, r.levelLower);
        assertEquals(what, maxCP, r.maxCP);
    }

    static ScanResultObject storedScan(int[] base, int a, int d, int s, int levelIdx) {
        ScanResultObject scan = new ScanResultObject();
        scan.id = UUID.randomUUID().toString();
        scan.timeOfScan = new Date();
        // CP and HP come from the same formulas at levelIdx, so the readings are ones these IVs
        // give at that level.
        scan.setCP(cp(base, a, d, s, levelIdx));
        scan.setHP(Math.max(10, (int) Math.floor((base[3] + s) * DATA_M.getM().cpmForInd(levelIdx))));
        scan.setPokemonNumber(base[0]);
        scan.dust = 2500;
        // The PvP result is computed before saving, so the stored copy already carries it.
        scan.updatePvPFullResult(PvPIvCalculator.sharedInstance().calcResultForScan(scan));
        DATA_M.getM().saveScanResultToFile(scan);
        return scan;
    }

    static ScanDetailsActivity openDetails(ScanResultObject scan) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ScanDetailsActivity.class);
        // ScanDetailsActivity finds the scan by this extra, so the scan must already be saved.
        i.putExtra("ScanResultId", scan.id);
        ScanDetailsActivity a = Robolectric.buildActivity(ScanDetailsActivity.class, i).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    static PvpCandidateActivity openCandidates(ScanResultObject scan) {
        ScanDetailsActivity details = openDetails(scan);
        shadowOf(details).clickMenuItem(R.id.action_pvp);
        Intent next = shadowOf(details).getNextStartedActivity();
        assertEquals(PvpCandidateActivity.class.getName(), next.getComponent().getClassName());
        PvpCandidateActivity a = Robolectric.buildActivity(PvpCandidateActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    static void collectText(View v, StringBuilder sb) {
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append(' ');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectText(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    /**
     * A stored Meditite scan's details open its PvP candidates; in each league the list
     * holds Meditite and Medicham with the brute force's rank, stat product, level and CP, each row
     * shows its rank and CP; tapping Medicham picks it and pinning is saved across a restart.
     */
    @Test
    public void scanPvpCandidatesMatchBruteForceAndPinIsSaved() throws Exception {
        ScanResultObject scan = storedScan(MEDITITE, 10, 12, 13, 38);
        PvpCandidateActivity a = openCandidates(scan);
        ListView list = a.findViewById(R.id.pvp_candidate_listView);
        RadioGroup leagues = a.findViewById(R.id.pvp_iv_segment);
        // Leagues run from 2 down to 0 so the Great League (child 0) is selected last, for the
        // pick and pin step below.
        for (int league = 2; league >= 0; league--) {
            leagues.check(leagues.getChildAt(league).getId());
            ShadowLooper.idleMainLooper();
            // Two candidates: Meditite itself and its evolution Medicham.
            assertEquals(2, list.getAdapter().getCount());
            for (int i = 0; i < 2; i++) {
                PvPCalcResult r = (PvPCalcResult) list.getAdapter().getItem(i);
                assertEquals(league, r.league);
                assertMatchesBruteForce(scan, r.pokeNum == 307 ? MEDITITE : MEDICHAM, r);
                if (r.status != 0) {
                    StringBuilder sb = new StringBuilder();
                    collectText(list.getAdapter().getView(i, null, list), sb);
                    String text = sb.toString();
                    // The rank appears as a percent with two decimals, e.g. 0.98765 shows as
                    // "98.77%".
                    assertTrue(text, text.contains(String.format("%.2f%%", r.rankUpper * 100.0)));
                    assertTrue(text, text.contains("CP " + r.maxCP));
                }
            }
        }
        // Great League (shown last): pick Medicham, then pin.
        int medicham = ((PvPCalcResult) list.getAdapter().getItem(0)).pokeNum == 308 ? 0 : 1;
        list.performItemClick(list.getAdapter().getView(medicham, null, list), medicham, medicham);
        a.findViewById(R.id.pvp_candidate_pin).performClick();
        // Pinning updates the in-memory scan at once; the restart below checks it was also saved.
        assertTrue(scan.pvpPinned);

        // Reloading from storage proves the pin, the selection of Medicham (308) and the Great
        // League (0) were persisted, not just held in memory.
        restartDataManager();
        ScanResultObject back = DATA_M.getM().scanResultsDict.get(scan.id);
        assertTrue(back.pvpPinned);
        assertTrue(back.pvpSelected);
        assertEquals(308, back.pvpResult().pokeNum);
        assertEquals(0, back.pvpResult().league);
    }

    /**
     * The species' rank tables ("show all") in each league, at the level-50 cap, the legacy
     * level-40 cap and with the best-buddy level: the same combinations, order, levels, CP and
     * stat products as the brute force.
     */
    @Test
    public void rankTablesMatchBruteForceUnderEachLeagueAndLevelCap() {
        // Pairs of {legacy level-40 cap, buddy boost}: the level-50 cap, the legacy cap, and the
        // buddy boost on the level-50 cap.
        boolean[][] settings = {{false, false}, {true, false}, {false, true}};
        for (boolean[] s : settings) {
            DATA_M.getM().pvpIvPreferences.calcLvl40Legacy = s[0];
            DATA_M.getM().pvpIvPreferences.calcBuddyBoost = s[1];
            for (int league = 0; league < 3; league++) {
                double[][] t = brute(MEDICHAM, CAPS[league], maxIdx());
                ArrayList<PvPIvComb> table = PvPIvCalculator.sharedInstance().getPvPInfoForPokemon(308, null, league);
                int eligible = 0;
                for (double[] row : t) if (row[3] > 0) eligible++;
                // The calculator's table must hold exactly the eligible combinations.
                assertEquals(eligible, table.size());
                for (PvPIvComb c : table) {
                    double[] row = t[c.attackIV * 256 + c.defenseIV * 16 + c.staminaIV];
                    String what = "league " + league + " lvl40 " + s[0] + " buddy " + s[1] + " #" + c.rank;
                    assertEquals(what, (int) row[3], c.rank);
                    assertEquals(what, (int) row[0], c.level);
                    assertEquals(what, (int) row[1], c.cp);
                    // Products are floating point, so they are compared within 1e-6.
                    assertEquals(what, row[2], c.statProduct, 1e-6);
                }
            }
        }
    }

    /**
     * The PvP settings, opened from the candidates screen; switching on the legacy level-40 cap
     * and pressing Done recalculates the stored scans: a Medicham's Great League result drops to
     * the level-40 brute force and is saved.
     */
    @Test
    public void changingLevelCapRecalculatesStoredScans() throws Exception {
        ScanResultObject scan = storedScan(MEDICHAM, 10, 12, 13, 38);
        // Under the level-50 cap this Medicham's Great League level index is above 78 (level 40),
        // so switching to the legacy cap has to change the result.
        assertTrue(scan.pvpGreatResult.levelUpper > 78);
        PvpCandidateActivity candidates = openCandidates(scan);
        candidates.findViewById(R.id.pvp_candidate_settings).performClick();
        Intent next = shadowOf(candidates).getNextStartedActivity();
        assertEquals(PvpIvSettingsActivity.class.getName(), next.getComponent().getClassName());
        PvpIvSettingsActivity settings = Robolectric.buildActivity(PvpIvSettingsActivity.class, next).setup().get();
        ListView lv = settings.findViewById(R.id.pvp_iv_settings_listView);
        // Row 1 of the settings list holds the legacy level-40 switch; clicking it sets the
        // preference at once, as the next assertion checks.
        Switch lvl40 = lv.getAdapter().getView(1, null, lv).findViewById(R.id.tools_cell_switch);
        lvl40.performClick();
        assertTrue(DATA_M.getM().pvpIvPreferences.calcLvl40Legacy);
        settings.findViewById(R.id.done_button).performClick();
        // Done recalculates off the main thread, so this polls up to 200 x 50 ms = 10 s, idling
        // the looper so the finish posted back can run.
        for (int i = 0; i < 200 && !settings.isFinishing(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(settings.isFinishing());

        restartDataManager();
        ScanResultObject back = DATA_M.getM().scanResultsDict.get(scan.id);
        assertTrue(DATA_M.getM().pvpIvPreferences.calcLvl40Legacy);
        // Index 78 is level 40, the new cap.
        assertEquals(78, back.pvpGreatResult.levelUpper);
        assertMatchesBruteForce(back, MEDICHAM, back.pvpGreatResult);
    }

    /** At the legacy level-40 cap, the best buddy's boost past level 40 adds no dust cost. */
    @Test
    public void buddyBoostPastLevel40CostsNoMoreDust() {
        DATA_M.getM().pvpIvPreferences.calcLvl40Legacy = true;
        PvPCalcResult plain = storedScan(MEDICHAM, 10, 12, 13, 38).pvpGreatResult;
        DATA_M.getM().pvpIvPreferences.calcBuddyBoost = true;
        PvPCalcResult buddy = storedScan(MEDICHAM, 10, 12, 13, 38).pvpGreatResult;
        // The buddy boost lets the best level pass index 78, level 40.
        assertTrue(buddy.levelUpper + "", buddy.levelUpper > 78);
        assertTrue(buddy.dustCostUpper + " > " + plain.dustCostUpper, buddy.dustCostUpper <= plain.dustCostUpper);
    }

    static void restartDataManager() throws Exception {
        // Reflection clears the private static instance so getM builds a new manager, and setup
        // reloads the saved data from the application.
        Field instance = DATA_M.class.getDeclaredField("sharedInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        DATA_M.getM().setup(RuntimeEnvironment.getApplication());
    }
}
