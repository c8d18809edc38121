package com.zalrarix.pokegenie.widgets;

import android.graphics.Color;

/**
 * Team colours of the player team pickers: 1 Mystic (blue), 2 Valor (red), 3 Instinct (yellow);
 * anything else (no team) is dark grey.
 */
public class PlayerTeamAdapter {
    public static final int TEAM_MYSTIC_COLOR = Color.rgb(25, 118, 210);
    public static final int TEAM_VALOR_COLOR = Color.rgb(211, 47, 47);
    public static final int TEAM_INSTINCT_COLOR = Color.rgb(230, 162, 0);
    public static final int NO_TEAM_COLOR = Color.rgb(66, 66, 66);

    public static int getTeamColor(int team) {
        switch (team) {
            case 1:
                return TEAM_MYSTIC_COLOR;
            case 2:
                return TEAM_VALOR_COLOR;
            case 3:
                return TEAM_INSTINCT_COLOR;
            default:
                return NO_TEAM_COLOR;
        }
    }
}
