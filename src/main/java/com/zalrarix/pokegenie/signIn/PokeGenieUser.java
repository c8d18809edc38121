package com.zalrarix.pokegenie.signIn;

import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.raidCord.ServerHelper;
import com.zalrarix.pokegenie.raidCord.ServerRaid;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The signed-in raid user, filled from the user's document (collection SignInManager.SERVER_USERS,
 * document = user id). The document keys are the field names below: trainerName, trainerCode,
 * battleLevel, hostLevel, numJoined, numHosted, guestDebuff, hostDebuff, proActive, raidPro,
 * raidPassActive, raidProNext, proStatus, weatherBoostPreference, hostPassActive,
 * hostPassDuration, levelBanTime, accountCreated, raidProExpireTime, raidPassExpireTime,
 * hostPassExpireTime, dmgVerifiedDict. Times are epoch seconds (a Date is accepted too).
 *
 * raidPro is the subscription tier (3 VIP, 2 Ultra, 1 Master) and counts while proActive is
 * positive. raidPassActive marks an Ultra pass, hostPassActive the express host pass state
 * (1 running, 2 waiting, 3 not started).
 */
public class PokeGenieUser {
    public String userId;
    public String trainerName;
    public String trainerCode;
    public int battleLevel = 0;
    public int hostLevel = 0;
    public int numJoined = 0;
    public int numHosted = 0;
    public int guestDebuff = 0;
    public int hostDebuff = 0;
    public int proActive = 0;
    public int raidPro = 0;
    public int raidPassActive = 0;
    public int raidProNext = 0;
    /** -1 will expire, -2 failed to renew, -3 failed to renew (billing); 0 otherwise. */
    public int proStatus = 0;
    /** 0 any, 1 no boost, 2 boost. */
    public int weatherBoostPreference = 0;
    /** 1 running, 2 waiting, 3 not started; 0 none. */
    public int hostPassActive = 0;
    /** Hours of the host pass: 1 or 3. */
    public int hostPassDuration = 0;
    /** Epoch seconds until which the trainer-level route to raids is closed. */
    public long levelBanTime = 0;
    public Date accountCreated;
    public Date raidProExpireTime;
    public Date raidPassExpireTime;
    public Date hostPassExpireTime;
    /** Damage verification level per simple raid id. */
    public Map<String, Object> dmgVerifiedDict = new HashMap<>();

    public PokeGenieUser() {
    }

    static Date dateValue(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number || value instanceof String) {
            long sec = ServerHelper.processLong(value);
            if (sec <= 0) {
                return null;
            }
            return new Date(sec * 1000);
        }
        return null;
    }

    /**
     * Fills the fields from the user's document. Keys missing from the document reset the field.
     */
    @SuppressWarnings("unchecked")
    public void populate(Map<String, Object> data) {
        if (data == null) {
            return;
        }
        Object name = data.get("trainerName");
        trainerName = name == null ? null : name.toString();
        Object code = data.get("trainerCode");
        trainerCode = code == null ? null : code.toString();
        battleLevel = ServerHelper.processInt(data.get("battleLevel"));
        hostLevel = ServerHelper.processInt(data.get("hostLevel"));
        numJoined = ServerHelper.processInt(data.get("numJoined"));
        numHosted = ServerHelper.processInt(data.get("numHosted"));
        guestDebuff = ServerHelper.processInt(data.get("guestDebuff"));
        hostDebuff = ServerHelper.processInt(data.get("hostDebuff"));
        proActive = ServerHelper.processInt(data.get("proActive"));
        raidPro = ServerHelper.processInt(data.get("raidPro"));
        raidPassActive = ServerHelper.processInt(data.get("raidPassActive"));
        raidProNext = ServerHelper.processInt(data.get("raidProNext"));
        proStatus = ServerHelper.processInt(data.get("proStatus"));
        weatherBoostPreference = ServerHelper.processInt(data.get("weatherBoostPreference"));
        hostPassActive = ServerHelper.processInt(data.get("hostPassActive"));
        hostPassDuration = ServerHelper.processInt(data.get("hostPassDuration"));
        levelBanTime = ServerHelper.processLong(data.get("levelBanTime"));
        accountCreated = dateValue(data.get("accountCreated"));
        raidProExpireTime = dateValue(data.get("raidProExpireTime"));
        raidPassExpireTime = dateValue(data.get("raidPassExpireTime"));
        hostPassExpireTime = dateValue(data.get("hostPassExpireTime"));
        Object dmg = data.get("dmgVerifiedDict");
        if (dmg instanceof Map) {
            dmgVerifiedDict = new HashMap<>((Map<String, Object>) dmg);
        } else {
            dmgVerifiedDict = new HashMap<>();
        }
    }

    /**
     * A profile needs a trainer name; the code is optional.
     */
    public boolean hasProfile() {
        return trainerName != null && trainerName.trim().length() > 0;
    }

    /**
     * Subscription tier while the subscription is active: 3 VIP, 2 Ultra, 1 Master, 0 none.
     */
    public int raidProSubLevel() {
        if (proActive > 0 && raidPro >= 1 && raidPro <= 3) {
            return raidPro;
        }
        return 0;
    }

    /**
     * Raid membership level: the subscription tier, or Ultra (2) while an Ultra pass runs and no
     * higher tier is held. 0 means no membership.
     */
    public int raidProLevel() {
        int sub = raidProSubLevel();
        if (raidPassIsActive() && (sub == 0 || sub == 3)) {
            return 2;
        }
        return sub;
    }

    /**
     * Queue the user joins: 3 Master, 2 Ultra, 0 standard (1 is the retry queue, chosen by the
     * server).
     */
    public int queueType() {
        int level = raidProLevel();
        if (level == 1) {
            return 3;
        } else if (level == 2) {
            return 2;
        }
        return 0;
    }

    public int getVerificationLevelForId(String simpleRaidId) {
        if (dmgVerifiedDict == null || simpleRaidId == null) {
            return 0;
        }
        return ServerHelper.processInt(dmgVerifiedDict.get(simpleRaidId));
    }

    /**
     * True while a trainer-level ban runs (levelBanTime in epoch seconds). The ban closes the
     * trainer-level route for every raid.
     */
    public boolean isLevelBanned(ServerRaid raid) {
        if (levelBanTime <= 0) {
            return false;
        }
        long banTime = levelBanTime;
        // Milliseconds are accepted too.
        if (banTime > 100000000000L) {
            banTime = banTime / 1000;
        }
        return banTime > (new Date()).getTime() / 1000;
    }

    /** An express host pass is running. */
    public boolean isExpressHost() {
        return hostPassActive == 1 && (hostPassExpireTime == null || hostPassExpireTime.after(new Date()));
    }

    public boolean raidPassIsActive() {
        return raidPassActive > 0 && (raidPassExpireTime == null || raidPassExpireTime.after(new Date()));
    }

    /** A host pass is running, waiting to start or ready to be activated. */
    public boolean hostPassIsActive() {
        if (hostPassActive == 1) {
            return isExpressHost();
        }
        return hostPassActive == 2 || hostPassActive == 3;
    }

    public boolean hasGuestDebuff() {
        return guestDebuff > 0;
    }

    public boolean hasHostDebuff() {
        return hostDebuff > 0;
    }

    public boolean canPurchaseRaidMaster() {
        return battleLevel >= GFun.raidMasterPurchaseLevel;
    }

    public boolean canPurchaseRaidUltra() {
        return battleLevel >= GFun.raidUltraPurchaseLevel;
    }

    public boolean canPurchaseHostExpress() {
        return hostLevel >= GFun.hostPassPurchaseLevel;
    }

    /** Copies the subscription and pass state (used to notice changes). */
    public void copyRaidProInfo(PokeGenieUser user) {
        if (user == null) {
            return;
        }
        proActive = user.proActive;
        raidPro = user.raidPro;
        raidProNext = user.raidProNext;
        proStatus = user.proStatus;
        raidPassActive = user.raidPassActive;
        hostPassActive = user.hostPassActive;
        hostPassDuration = user.hostPassDuration;
        raidProExpireTime = user.raidProExpireTime;
        raidPassExpireTime = user.raidPassExpireTime;
        hostPassExpireTime = user.hostPassExpireTime;
        guestDebuff = user.guestDebuff;
        hostDebuff = user.hostDebuff;
        battleLevel = user.battleLevel;
        hostLevel = user.hostLevel;
    }

    private static boolean sameDate(Date a, Date b) {
        if (a == null) {
            return b == null;
        }
        return b != null && a.getTime() == b.getTime();
    }

    public boolean raidProInfoSame(PokeGenieUser user) {
        if (user == null) {
            return false;
        }
        return proActive == user.proActive
                && raidPro == user.raidPro
                && raidProNext == user.raidProNext
                && proStatus == user.proStatus
                && raidPassActive == user.raidPassActive
                && hostPassActive == user.hostPassActive
                && hostPassDuration == user.hostPassDuration
                && guestDebuff == user.guestDebuff
                && hostDebuff == user.hostDebuff
                && battleLevel == user.battleLevel
                && hostLevel == user.hostLevel
                && sameDate(raidProExpireTime, user.raidProExpireTime)
                && sameDate(raidPassExpireTime, user.raidPassExpireTime)
                && sameDate(hostPassExpireTime, user.hostPassExpireTime);
    }

    /**
     * The 12-digit trainer code; spaced gives groups of four ("1234 5678 9012").
     */
    public String trainerCodeString(boolean spaced) {
        if (trainerCode == null) {
            return "";
        }
        String digits = trainerCode.replaceAll("[^0-9]", "");
        if (!spaced) {
            return digits;
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0 && i % 4 == 0) {
                builder.append(' ');
            }
            builder.append(digits.charAt(i));
        }
        return builder.toString();
    }
}
