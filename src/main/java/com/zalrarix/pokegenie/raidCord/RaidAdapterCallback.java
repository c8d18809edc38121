/*
 * Declares what the raid list page and the host page call on the raid screen. Lifecycle hand-offs
 * let the screen keep each page and know when its content exists. User actions on the pages are
 * forwarded here, and the pages also read the raid lists and the host-requirement check through
 * it.
 */
package com.zalrarix.pokegenie.raidCord;

import com.zalrarix.pokegenie.BattleSimulator.Data.DefenderPlaceholderObject;

import java.util.ArrayList;

/**
 * What the raid list page (RaidCordRaidSection) and the host page (RaidCordHostSection) ask of the
 * raid screen.
 */
public interface RaidAdapterCallback {
    void createdHostSection(RaidCordHostSection fragment);

    /**
     * RaidCordRaidSection calls this and then raidContentViewCreated at the end of onViewCreated,
     * once its views and adapter exist.
     */
    void createdRaidSection(RaidCordRaidSection fragment);

    void raidContentViewCreated();

    void filterButtonPressed();

    void listViewPulledtoRefresh();

    void listViewScrolled();

    void raidSegmentPressedAtIndex(int index);

    ArrayList<DefenderPlaceholderObject> getAllRaidsList();

    void startOverlayPressed();

    void rcHostRaid(DefenderPlaceholderObject defender);

    void sendBugReportPressed();

    void cancelHostPressed();

    ArrayList<ServerRaid> getFullDataArray();

    ArrayList<ServerRaid> getHostRewardHiddenArray();

    boolean checkPass(ServerRaid serverRaid, double damageDealt, ServerRaidHostRequirement hostReq);
}
