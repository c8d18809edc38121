package com.zalrarix.pokegenie.data;

/**
 * One move row found in the moves panel: the type of its icon and where the row lies (y and
 * height inside the searched strip).
 */
public class MoveRetInfo {
    public String moveType;
    public int y;
    public int height;

    public MoveRetInfo(String moveType, int y, int height) {
        this.moveType = moveType;
        this.y = y;
        this.height = height;
    }
}
