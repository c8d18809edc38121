/*
 * Robolectric tests that drive the Pokedex screens through the app's own navigation. The home
 * screen's tile starts the grid, a search narrows it, and a grid tap opens an entry. The entry's
 * buttons and menu then start the moveset, PvP chart and set-image screens. Each hop goes through
 * follow, which reads the intent the previous activity started, checks its target class and builds
 * that activity from the same intent, so extras reach it as they would on a device. Assertions
 * compare the shown text and adapter items with values read from the DATA_M singleton, which the
 * tests also read and change directly.
 */
package com.zalrarix.pokegenie.Pokedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.google.android.material.tabs.TabLayout;
import com.zalrarix.pokegenie.MainActivity;
import com.zalrarix.pokegenie.PvPIV.PvPIvChartActivity;
import com.zalrarix.pokegenie.PvPIV.PvPIvComb;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.MovesetObject;
import com.zalrarix.pokegenie.pokegenie.PokemonMoveObject;
import com.zalrarix.pokegenie.pokegenie.PokemonObject;
import com.zalrarix.pokegenie.pokegenie.ScanResultObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.UUID;


/**
 * The Pokedex from the home screen's tile: its search, an entry's details, paging, the full
 * moveset ranking and the species' PvP rank table.
 */
@RunWith(RobolectricTestRunner.class)
public class PokedexTest {

    /**
     * Pops the next intent recorded by from's shadow, so call it once, right after the click that
     * starts the activity; a second call would see a later start or none. setup runs create, start
     * and resume, and idling the main looper runs posted work so lists are filled before the
     * caller asserts on them.
     */
    static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        T a = Robolectric.buildActivity(expected, next).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    /**
     * Returns the current text of a TextView found by id; the cast fails if the id names another
     * kind of view.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first walk that appends each TextView's text and a space, in child order, so a
     * container's texts can be matched with contains or an ordered regex.
     */
    static void collect(View v, StringBuilder sb) {
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append(' ');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    /** The Pokedex, opened from the home screen's tile, with the query typed in its search. */
    static PokedexActivity searchPokedex(String query) {
        // A fresh home screen per call, so each search starts from the unfiltered Pokedex.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.tools_pokedex).performClick();
        PokedexActivity dex = follow(main, PokedexActivity.class);
        GridView grid = dex.findViewById(R.id.pokedex_gridview);
        // More than 900 entries shows the full species list loaded before the query is applied, so
        // a shorter grid afterwards comes from the search.
        assertTrue(grid.getAdapter().getCount() > 900);

        // The search field is the action view of the options menu item, so it is reached through
        // the shadow's options menu rather than findViewById. Passing false filters without
        // submitting, and the idle lets the filtered results reach the grid.
        SearchView search = (SearchView) shadowOf(dex).getOptionsMenu().findItem(R.id.item_search).getActionView();
        search.setQuery(query, false);
        ShadowLooper.idleMainLooper();
        return dex;
    }

    /** Charizard's entry, opened from the Pokedex (home tile) searched with "charm,charizard". */
    static PokedexDetailsActivity openCharizard() {
        // The comma separates two search terms, giving the Charmander line's entries.
        PokedexActivity dex = searchPokedex("charm,charizard");
        GridView grid = dex.findViewById(R.id.pokedex_gridview);
        int charizard = -1;
        // Checks every result is number 4 to 6 and keeps only the first position of number 6,
        // since Charizard can have more than one form entry.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            PokemonObject p = (PokemonObject) grid.getAdapter().getItem(i);
            assertTrue(p.pokeNum + "", p.pokeNum >= 4 && p.pokeNum <= 6);
            if (p.pokeNum == 6 && charizard < 0) charizard = i;
        }
        assertTrue(grid.getAdapter().getCount() >= 3);
        // performItemClick needs a row view; getView with a null convertView builds a fresh one,
        // and position doubles as the id.
        grid.performItemClick(grid.getAdapter().getView(charizard, null, grid), charizard, charizard);
        return follow(dex, PokedexDetailsActivity.class);
    }

    /**
     * The search "charm,charizard" narrows the grid to Charmander, Charmeleon and
     * Charizard's forms; Charizard's entry shows its game stats (223/173/186), types, max CP,
     * evolution line and moves; previous and next page through the searched entries.
     */
    @Test
    public void searchAndEntryDetailsWithPaging() {
        PokedexDetailsActivity d = openCharizard();
        // The title is "#" followed by the Pokedex number.
        assertEquals("#6", d.getTitle().toString());
        assertEquals("Charizard", text(d, R.id.pi_name));
        assertEquals("Fire", text(d, R.id.pi_type1));
        assertEquals("Flying", text(d, R.id.pi_type2));
        assertEquals("223", text(d, R.id.pokedex_atk_value));
        assertEquals("173", text(d, R.id.pokedex_def_value));
        assertEquals("186", text(d, R.id.pokedex_sta_value));
        // Max CP is checked against the data layer's own value rather than a literal.
        assertEquals(String.valueOf(DATA_M.getM().pokemonByNumber(6).maxCP), text(d, R.id.pokedex_max_cp_value));
        StringBuilder evolution = new StringBuilder();
        collect(d.findViewById(R.id.pokedex_evolution_content), evolution);
        // The ordered regex requires the three names in this order anywhere in the section's
        // collected text; (?s) lets the match span line breaks inside texts.
        assertTrue(evolution.toString(), evolution.toString().matches("(?s).*Charmander.*Charmeleon.*Charizard.*"));

        TabLayout tabs = d.findViewById(R.id.pokedex_tablayout);
        // Tab index 1 holds the move lists; the idle runs the tab switch's work before the list is
        // read.
        tabs.getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        ListView quick = d.findViewById(R.id.quick_move_list);
        StringBuilder moves = new StringBuilder();
        // Rows are built through the adapter rather than read from the list's children, so the
        // check does not depend on which rows are laid out.
        for (int i = 0; i < quick.getAdapter().getCount(); i++) collect(quick.getAdapter().getView(i, null, quick), moves);
        assertTrue(moves.toString(), moves.toString().contains("Fire Spin"));

        // Paging walks the searched entries in grid order, so left from Charizard (#6) lands on
        // Charmeleon (#5) and right returns to #6.
        shadowOf(d).clickMenuItem(R.id.left_arrow);
        assertEquals("#5", d.getTitle().toString());
        assertEquals("Charmeleon", text(d, R.id.pi_name));
        assertEquals(View.GONE, d.findViewById(R.id.pi_type2).getVisibility()); // single-type: one chip
        shadowOf(d).clickMenuItem(R.id.right_arrow);
        assertEquals("#6", d.getTitle().toString());
    }

    /** "Show all movesets" ranks every quick x charged moveset, best offence first. */
    @Test
    public void showAllMovesetsRanksEveryMoveset() {
        PokedexDetailsActivity d = openCharizard();
        d.findViewById(R.id.show_all_moveset).performClick();
        PokedexMovesetActivity movesets = follow(d, PokedexMovesetActivity.class);
        ListView ranking = movesets.findViewById(R.id.moveset_listView);
        PokemonObject po = DATA_M.getM().pokemonByNumber(6);
        int quickCount = 0, chargeCount = 0;
        // Counts only the moves the legacy preference lets through: every move when
        // showLegacyMoves is true, else those not flagged old. For example, 2 quick and 5 charged
        // moves give 10 ranked rows.
        boolean legacy = DATA_M.getM().userPreferences.showLegacyMoves;
        for (PokemonMoveObject m : po.quickMoveArray) if (legacy || !m.old) quickCount++;
        for (PokemonMoveObject m : po.chargeMoveArray) if (legacy || !m.old) chargeCount++;
        assertEquals(quickCount * chargeCount, ranking.getAdapter().getCount());
        // Each adjacent pair must have non-increasing offDPS; equal values are allowed.
        for (int i = 1; i < ranking.getAdapter().getCount(); i++) {
            assertTrue(((MovesetObject) ranking.getAdapter().getItem(i - 1)).offDPS >= ((MovesetObject) ranking.getAdapter().getItem(i)).offDPS);
        }
    }

    /** A moveset is rated with the quick moves needed to fill its charged move, rounded up. */
    @Test
    public void movesetRatingCountsTheQuickMovesNeededToChargeUp() {
        PokedexDetailsActivity d = openCharizard();
        d.findViewById(R.id.show_all_moveset).performClick();
        ListView ranking = follow(d, PokedexMovesetActivity.class).findViewById(R.id.moveset_listView);
        int shown = 0;
        // Scans the whole ranking and counts matching rows, so the assertion below also proves the
        // pair appears exactly once.
        for (int i = 0; i < ranking.getAdapter().getCount(); i++) {
            MovesetObject m = (MovesetObject) ranking.getAdapter().getItem(i);
            if (m.quickMove.equals("Fire Spin") && m.chargeMove.equals("Dragon Claw")) {
                // Reads the percent from the row's rendered view, so the adapter's rounding and
                // formatting are covered as well as the rating.
                assertEquals("80%", ((TextView) ranking.getAdapter().getView(i, null, ranking).findViewById(R.id.moveset_percent)).getText().toString());
                shown++;
            }
        }
        assertEquals(1, shown);
    }

    /** Paging from Charizard, whose form buttons show, to Arceus' forms shows each form's type. */
    @Test
    public void pagingFromFormButtonsToArceusFormsShowsTheirTypes() {
        PokedexActivity dex = searchPokedex("charizard,arceus");
        GridView grid = dex.findViewById(R.id.pokedex_gridview);
        // Stays -1 if no Arceus entry has the Fighting form; the loop keeps the last match.
        int fighting = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            PokemonObject p = (PokemonObject) grid.getAdapter().getItem(i);
            if (p.pokeNum == 493 && "Fighting".equals(p.form)) fighting = i;
        }
        // Position 0 is expected to be Charizard, which the name assertion below confirms.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        PokedexDetailsActivity d = follow(dex, PokedexDetailsActivity.class);
        assertEquals("Charizard", text(d, R.id.pi_name));
        assertEquals(View.VISIBLE, d.findViewById(R.id.pokedex_form_selection_section).getVisibility());

        // Each right arrow advances one grid position, so fighting clicks from position 0 reach
        // the Fighting form's position.
        for (int i = 0; i < fighting; i++) shadowOf(d).clickMenuItem(R.id.right_arrow);
        assertEquals("#493", d.getTitle().toString());
        assertEquals("Fighting", text(d, R.id.pi_type1));
        shadowOf(d).clickMenuItem(R.id.right_arrow);
        // Two further steps land on the Arceus form whose first type is Poison, per the grid's
        // search order.
        shadowOf(d).clickMenuItem(R.id.right_arrow);
        assertEquals("Poison", text(d, R.id.pi_type1));
    }

    /** The PvP IV tab's "show all" lists the species' whole rank table (4096 ranks). */
    @Test
    public void showAllPvpListsTheRankTable() {
        PokedexDetailsActivity d = openCharizard();
        ((TabLayout) d.findViewById(R.id.pokedex_tablayout)).getTabAt(3).select();
        ShadowLooper.idleMainLooper();
        d.findViewById(R.id.show_all_pvp).performClick();
        PvPIvChartActivity chart = follow(d, PvPIvChartActivity.class);
        ListView table = chart.findViewById(R.id.pvp_chart_listView);
        // 16 x 16 x 16 IV values give 4096 rows.
        assertEquals(4096, table.getAdapter().getCount());
        // Samples positions 0, 1023, 2046, 3069 and 4092, each expected to hold rank position + 1,
        // so the table is sorted by rank with no gaps.
        for (int i = 0; i < 4096; i += 1023) assertEquals(i + 1, ((PvPIvComb) table.getAdapter().getItem(i)).rank);
    }

    /**
     * The entry's "set image" offers the default picture and the pictures of the user's
     * scans of the species; picking a scan's stores it as the Pokedex picture and has the
     * Pokedex reload its pictures, picking the default removes it again.
     */
    @Test
    public void setImagePicksAScanPictureOrTheDefault() throws Exception {
        // A Charizard scan saved through DATA_M so the set-image screen lists it among the user's
        // scans; fresh ids keep it apart from other saved scans.
        ScanResultObject scan = new ScanResultObject();
        scan.id = UUID.randomUUID().toString();
        scan.imageId = UUID.randomUUID().toString();
        scan.timeOfScan = new Date();
        scan.setCP(1500);
        scan.setHP(120);
        scan.setPokemonNumber(6);
        DATA_M.getM().saveScanResultToFile(scan);
        // The picture is written under the app's private "imageDir" as "i_" + imageId + ".jpg",
        // the name the test expects the screen to read.
        File image = new File(RuntimeEnvironment.getApplication().getDir("imageDir", Context.MODE_PRIVATE), "i_" + scan.imageId + ".jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // An 8x8 blank bitmap is enough to give the file valid JPEG content.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        PokedexDetailsActivity d = openCharizard();
        shadowOf(d).clickMenuItem(R.id.action_set_image);
        PokedexSetImageActivity set = follow(d, PokedexSetImageActivity.class);
        GridView grid = set.findViewById(R.id.set_image_gridview);
        // Two choices: the default picture at position 0 and the scan's picture at position 1.
        assertEquals(2, grid.getAdapter().getCount());
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        assertTrue(set.isFinishing());
        assertTrue(DATA_M.getM().hasPokedexImage(6, null));
        // Choosing a scan picture also flags the Pokedex pictures for reload.
        assertTrue(DATA_M.getM().passBy.pokedexImagesNeedsRefresh);

        shadowOf(d).clickMenuItem(R.id.action_set_image);
        set = follow(d, PokedexSetImageActivity.class);
        grid = set.findViewById(R.id.set_image_gridview);
        // Position 0, the default picture, removes the stored picture again.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        assertFalse(DATA_M.getM().hasPokedexImage(6, null));
    }
}
