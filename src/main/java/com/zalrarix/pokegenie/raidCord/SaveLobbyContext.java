package com.zalrarix.pokegenie.raidCord;

import java.util.HashMap;

/**
 * The raid lobby the user is in, kept across restarts (DATA_M saves it to a file).
 */
public class SaveLobbyContext {
    public String lobbyId;
    public String pokeId;
    public String raidId;
    public String generalPasteString;
    public boolean isHost;
    public boolean isResuming;
    public int dbNum;
    public int express;
    public int userStatus;
    public int hostStatus;
    public long matchedTime;
    public long lastActionTime;
    public long hostLastActionTime;
    public long hostReadyTime;
    public HashMap<String, Integer> reprtedUsers = new HashMap<>();
    public HashMap<String, Integer> disableRemoveUser = new HashMap<>();

    public SaveLobbyContext() {
    }
}
