package com.zalrarix.pokegenie.raidCord;

/**
 * The raid queue the user waits in, kept across restarts (DATA_M saves it to a file).
 * queueNum: 0 standard, 1 retry, 2 ultra, 3 master.
 */
public class SaveRaidContext {
    public String raidId;
    public long timestamp;
    public long refTimestamp;
    public int state;
    public int dbNum;
    public int queueNum;
    public int lastPos = -1;
    public int diffPos;
    public int speedStatus;
    public boolean unverified;

    public SaveRaidContext() {
    }

    /** The database node of this queue: raidQueue, retryQueue, ultraQueue or masterQueue. */
    public String getQueueName() {
        return queueNameForNum(queueNum);
    }

    public static String queueNameForNum(int queueNum) {
        switch (queueNum) {
            case 1:
                return "retryQueue";
            case 2:
                return "ultraQueue";
            case 3:
                return "masterQueue";
            default:
                return "raidQueue";
        }
    }
}
