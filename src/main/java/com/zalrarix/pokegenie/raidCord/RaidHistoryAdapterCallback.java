/*
 * Lets the history list report a tapped entry back to its screen.
 */
package com.zalrarix.pokegenie.raidCord;

public interface RaidHistoryAdapterCallback {
    void raidCellTapped(RaidHistoryObject obj);
}
