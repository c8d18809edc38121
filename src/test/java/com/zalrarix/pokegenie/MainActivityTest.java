package com.zalrarix.pokegenie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;

import com.zalrarix.pokegenie.pokegenie.DATA_M;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The start: the application loads the game data, and MainActivity shows the home screen with its tools. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsHomeScreenWithToolTiles() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof PoGoApplication);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        assertTrue(DATA_M.getM().totalNumPokemon() > 809);
        Button start = a.findViewById(R.id.start);
        assertNotNull(start);
        assertTrue(start.getText().length() > 0);
        int[] tiles = {R.id.tools_poke, R.id.tools_pokedex, R.id.tools_name_gen, R.id.tools_battle_sim,
                R.id.tools_move_list, R.id.tools_type_eff, R.id.tools_backup, R.id.tools_raid};
        for (int id : tiles) {
            View tile = a.findViewById(id);
            assertNotNull(tile);
            assertEquals(View.VISIBLE, tile.getVisibility());
        }
    }
}
