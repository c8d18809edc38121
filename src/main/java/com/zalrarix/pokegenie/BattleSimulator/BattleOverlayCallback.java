package com.zalrarix.pokegenie.BattleSimulator;

import com.zalrarix.pokegenie.BattleSimulator.Data.BattlePokemonObject;

/**
 * What the floating battle team overlay asks of its host (the overlay service).
 */
public interface BattleOverlayCallback {
    void battleOverlayMinizePressed();

    void battleOverlaySimulationPressed();

    void battleOverlayTeamCopyPressed();

    void battleOverlayCopyPressed(BattlePokemonObject pokemon);
}
