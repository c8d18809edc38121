/*
 * Reports presses on raid controls, each with its ServerRaid: raid now, top counter (tap or long
 * press), info, damage contribution.
 */
package com.zalrarix.pokegenie.raidCord;

public interface RaidServerAdapterCallback {
    void rcRaidNowPressed(ServerRaid raid);

    void rcTopCounterPressed(ServerRaid raid);

    void rcTopCounterLongPressed(ServerRaid raid);

    void rcPokemonInfoPressed(ServerRaid raid);

    void rcDamageContributionPressed(ServerRaid raid);
}
