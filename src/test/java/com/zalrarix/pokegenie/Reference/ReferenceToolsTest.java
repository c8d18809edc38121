/*
 * Robolectric tests for the type chart and the move list, both opened from home-screen tiles. Here
 * follow returns the ActivityController rather than the activity. That lets a test cycle the move
 * list through pause, stop, restart and resume after a sort or filter screen finishes, so the
 * list's adapter is read once the list is back in the foreground. Chart sections are read into
 * ordered maps from multiplier label to type names and compared as strings. The move tests change
 * DATA_M's moveFilterType and showMovePvP, clearing them at the start or end.
 */
package com.zalrarix.pokegenie.Reference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zalrarix.pokegenie.MainActivity;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.pokegenie.BaseMoveObject;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The type chart and the move list, opened from the home screen's tiles.
 */
@RunWith(RobolectricTestRunner.class)
public class ReferenceToolsTest {

    /** Clicks a home-screen tile and returns the activity it starts, created as Android would. */
    static <T extends Activity> ActivityController<T> fromHomeTile(int tileId, Class<T> expected) {
        // A fresh home screen each call, whose tile click is the only start that follow then
        // reads.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        main.findViewById(tileId).performClick();
        return follow(main, expected);
    }

    static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // The controller is kept so the caller can drive later lifecycle steps; setup already ran
        // create, start and resume.
        ActivityController<T> c = Robolectric.buildActivity(expected, next).setup();
        ShadowLooper.idleMainLooper();
        return c;
    }

    /** The rows of a chart section: multiplier label -> type names. */
    static Map<String, String> rows(LinearLayout section) {
        // Each child row's first non-empty text is the key and the rest, joined by spaces, the
        // value. LinkedHashMap keeps row order, so toString comparisons are order-sensitive, and a
        // repeated label would overwrite the earlier row.
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < section.getChildCount(); i++) {
            ArrayList<String> texts = new ArrayList<>();
            collect(section.getChildAt(i), texts);
            map.put(texts.get(0), String.join(" ", texts.subList(1, texts.size())));
        }
        return map;
    }

    static void collect(View v, ArrayList<String> texts) {
        // Empty texts are skipped so blank labels do not shift the multiplier label out of first
        // place.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) texts.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
        }
    }

    static void tapType(GridView grid, String type) {
        // Assumes the grid lists types in GFun.allPokemonType order; an unknown name gives -1.
        int pos = Arrays.asList(GFun.allPokemonType).indexOf(type);
        grid.performItemClick(grid.getAdapter().getView(pos, null, grid), pos, pos);
    }

    /**
     * Fire attacking is super effective against Bug, Grass, Ice and Steel and not very
     * effective against Dragon, Fire, Rock and Water; Water+Ground defending is doubly weak to
     * Grass and resists Electric (weak as Water, immune-resisted as Ground), Fire, Poison, Rock
     * and Steel; the other types are neutral.
     */
    @Test
    public void typeChartFireAttackingAndWaterGroundDefending() {
        TypeEffectivenessActivity a = fromHomeTile(R.id.tools_type_eff, TypeEffectivenessActivity.class).get();
        GridView grid = a.findViewById(R.id.type_grid);
        tapType(grid, "Fire");
        Map<String, String> strong = rows((LinearLayout) a.findViewById(R.id.weakness_content_view));
        Map<String, String> weak = rows((LinearLayout) a.findViewById(R.id.resistance_content_view));
        assertEquals("{\u00d71.6=Bug Grass Ice Steel}", strong.toString());
        assertEquals("{\u00d70.625=Dragon Fire Rock Water}", weak.toString());

        ((RadioButton) a.findViewById(R.id.type_defending)).setChecked(true);
        tapType(grid, "Water");
        tapType(grid, "Ground");
        Map<String, String> weakness = rows((LinearLayout) a.findViewById(R.id.weakness_content_view));
        Map<String, String> resistance = rows((LinearLayout) a.findViewById(R.id.resistance_content_view));
        Map<String, String> neutral = rows((LinearLayout) a.findViewById(R.id.netrual_content_view));
        // Two 1.6 weaknesses multiply: 1.6 x 1.6 = 2.56.
        assertEquals("{\u00d72.56=Grass}", weakness.toString());
        assertEquals("{\u00d70.625=Electric Fire Poison Rock Steel}", resistance.toString());
        assertEquals("{\u00d71=Bug Dark Dragon Fairy Fighting Flying Ghost Ground Ice Normal Psychic Water}", neutral.toString());
    }

    /**
     * The move list switches to charged PvP moves, sorts them by PvP DPS through the
     * sort screen (highest first), and filters them by type through the filter page.
     */
    @Test
    public void moveListSwitchesSortsAndFilters() {
        // Clears a type filter another test may have left, so the first count covers every quick
        // move.
        DATA_M.getM().moveFilterType = null;
        ActivityController<MoveListActivity> c = fromHomeTile(R.id.tools_move_list, MoveListActivity.class);
        MoveListActivity list = c.get();
        ListView lv = list.findViewById(R.id.move_listView);
        // The list opens on quick moves, one row per entry in quickMoveObjectDict.
        assertEquals(DATA_M.getM().quickMoveObjectDict.size(), lv.getAdapter().getCount());
        ((RadioButton) list.findViewById(R.id.move_charge)).setChecked(true);
        ((RadioButton) list.findViewById(R.id.move_pvp)).setChecked(true);
        ShadowLooper.idleMainLooper();
        assertEquals(DATA_M.getM().chargedMoveObjectDict.size(), lv.getAdapter().getCount());

        shadowOf(list).clickMenuItem(R.id.action_sort);
        MoveListSortActivity sorter = follow(list, MoveListSortActivity.class).get();
        ListView sorts = sorter.findViewById(R.id.SorterLV);
        // The sort adapter mixes title rows and sort options; the loop keeps the last non-title
        // row whose sort type is DPS.
        MoveSortAdapter sortAdapter = (MoveSortAdapter) sorts.getAdapter();
        int dps = -1;
        for (int i = 0; i < sortAdapter.getCount(); i++) {
            if (!sortAdapter.IsTitle(i) && sortAdapter.ItemSortType(i) == GFun.SortType.SortType_DPS) dps = i;
        }
        sorts.performItemClick(sorts.getAdapter().getView(dps, null, sorts), dps, dps);
        assertTrue(sorter.isFinishing());
        // The sorter has finished; cycling the controller returns the list to the foreground so
        // the new sort is shown before the check.
        c.pause().stop().restart().resume();
        ShadowLooper.idleMainLooper();
        for (int i = 1; i < lv.getAdapter().getCount(); i++) {
            BaseMoveObject prev = (BaseMoveObject) lv.getAdapter().getItem(i - 1);
            BaseMoveObject cur = (BaseMoveObject) lv.getAdapter().getItem(i);
            assertTrue(prev.moveName + " before " + cur.moveName, prev.pvpDPS() >= cur.pvpDPS());
        }

        shadowOf(list).clickMenuItem(R.id.action_filter);
        Activity filter = follow(list, com.zalrarix.pokegenie.Filter.FilterDetailsActivity.class).get();
        ListView choices = filter.findViewById(R.id.filter_details_listView);
        // The filter list's rows are offset by one from allPokemonType, so Fire's row is its index
        // plus one.
        int fire = Arrays.asList(GFun.allPokemonType).indexOf("Fire") + 1;
        choices.performItemClick(choices.getAdapter().getView(fire, null, choices), fire, fire);
        assertTrue(filter.isFinishing());
        // Same lifecycle cycle, so the list shows the chosen filter before the check.
        c.pause().stop().restart().resume();
        ShadowLooper.idleMainLooper();
        int count = lv.getAdapter().getCount();
        // A non-empty result keeps the type check below from passing on an empty list.
        assertTrue(count > 0);
        for (int i = 0; i < count; i++) {
            assertEquals("Fire", ((BaseMoveObject) lv.getAdapter().getItem(i)).type);
        }
        // Resets the shared filter and PvP mode set during this test so later tests start from
        // defaults.
        DATA_M.getM().moveFilterType = null;
        DATA_M.getM().showMovePvP = false;
    }

    /**
     * Flamethrower's details, tapped in the move list, list the species that learn it now
     * (Charmander, Mewtwo) and as a legacy move (Charizard).
     */
    @Test
    public void moveDetailsListLearners() {
        DATA_M.getM().moveFilterType = null;
        MoveListActivity list = fromHomeTile(R.id.tools_move_list, MoveListActivity.class).get();
        ListView lv = list.findViewById(R.id.move_listView);
        ((RadioButton) list.findViewById(R.id.move_charge)).setChecked(true);
        ShadowLooper.idleMainLooper();
        // Found by display name; with no break the last match wins.
        int flamethrower = -1;
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (((BaseMoveObject) lv.getAdapter().getItem(i)).displayName().equals("Flamethrower")) flamethrower = i;
        }
        lv.performItemClick(lv.getAdapter().getView(flamethrower, null, lv), flamethrower, flamethrower);
        MoveDetailsActivity details = follow(list, MoveDetailsActivity.class).get();
        ArrayList<String> current = new ArrayList<>();
        ArrayList<String> legacy = new ArrayList<>();
        // The first grid lists current learners and the second legacy learners; each cell's texts
        // are collected.
        GridView currentGrid = details.findViewById(R.id.grid_view1);
        GridView legacyGrid = details.findViewById(R.id.grid_view2);
        for (int i = 0; i < currentGrid.getAdapter().getCount(); i++) collect(currentGrid.getAdapter().getView(i, null, currentGrid), current);
        for (int i = 0; i < legacyGrid.getAdapter().getCount(); i++) collect(legacyGrid.getAdapter().getView(i, null, legacyGrid), legacy);
        assertTrue(current.toString(), current.contains("Charmander") && current.contains("Mewtwo"));
        // Bulbasaur and Charizard must not be current learners; Charizard must instead appear in
        // the legacy grid.
        assertFalse(current.toString(), current.contains("Bulbasaur") || current.contains("Charizard"));
        assertTrue(legacy.toString(), legacy.contains("Charizard"));
    }
}
