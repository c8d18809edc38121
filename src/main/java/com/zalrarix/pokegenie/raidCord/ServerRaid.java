/*
 * Parses one server raid entry into fields, rebuilds raid ids from those fields, and supplies the
 * orderings and checks used to rank raids. The map constructor first decodes the id into poke
 * number, form, tier and split, then reads each count and damage rule with the tolerant
 * ServerHelper converters, so missing keys become 0 or false. updateFromObject merges a fresher
 * copy of the same raid while keeping locally computed fields. The compare methods return 1, -1 or
 * 0 and fall back on teirCompare and then splitCompare as tie-breakers. getHostRequirement picks
 * the host rule for a lobby size, or builds one from the raid's own damage fields.
 */
package com.zalrarix.pokegenie.raidCord;

import com.zalrarix.pokegenie.pokegenie.GFun;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One raid of the server raid list (publicData/raid_info).
 *
 * Raid ids: the simple id is "<uniquePokeId>-<tier>" (e.g. "150-5", "383_Primal-6"); a split raid
 * appends "-<splitNum><u|l>" (upper or lower group size), e.g. "150-5-6u".
 *
 * Server map keys: "id" (simple or full raid id), "status" (-1 unverified, 0 live, 1 upcoming),
 * "hidden", "hostReward", "numLobbies", "numExpressLobbies", "numInLobby", "numRaider",
 * "numRaiderUltra", "numRaiderMaster", "hasMore", "splitNum", "splitUpper", "splitMin",
 * "damageDealtRequired", "damageVerificationRequired", "damageVerificationLevel1/2/3",
 * "damageVerificationLevelRequirement", "damageVerificationBonus", "upcomingDate",
 * "rewardEndDate" (epoch seconds), "hostReq" (list of ServerRaidHostRequirement maps).
 */
public class ServerRaid {
    /** Queues with fewer lobbies than this for this many raiders move slowly. */
    private static final int SLOW_QUEUE_RAIDERS_PER_LOBBY = 20;

    public int pokeNum = 0;
    public String form = null;
    /**
     * The tier comes from the id's second part, for example 5 in "150-5".
     */
    public int teir = 0;
    /**
     * 0 for an unsplit raid; getRaidId appends the split suffix only when this is positive.
     */
    public int splitNum = 0;
    public boolean splitUpper = false;
    public int splitMin = 0;
    public int status = 0;
    public int hidden = 0;
    public int hostReward = 0;
    public int numLobbies = 0;
    public int numExpressLobbies = 0;
    public int numInLobby = 0;
    public int numRaider = 0;
    public int numRaiderUltra = 0;
    public int numRaiderMaster = 0;
    public int hasMore = 0;
    /**
     * -1 means not yet decided; updateFromObject resets it to -1 when damageDealtRequired changes.
     */
    public int hasPassed = -1;
    public int damageDealtRequired = 0;
    public boolean damageVerificationRequired = false;
    public int damageVerificationLevel1 = 0;
    public int damageVerificationLevel2 = 0;
    public int damageVerificationLevel3 = 0;
    public int damageVerificationLevelRequirement = 0;
    public int damageVerificationBonus = 0;
    public long upcomingDate = 0;
    public long rewardEndDate = 0;
    /**
     * Never read from the server map, and updateFromObject leaves it unchanged.
     */
    public double damageDealt = 0;
    /**
     * Never read from the server map, and updateFromObject leaves it unchanged.
     */
    public boolean found = true;
    /**
     * Not read from the server map, but updateFromObject copies it; when set, popularCompare
     * treats a status 0 raid as not live.
     */
    public boolean noRemoteRaid = false;
    public boolean buttonRaidNow = false;
    /**
     * Stays null when the map has no hostReq list; list items that are not maps are skipped.
     */
    public ArrayList<ServerRaidHostRequirement> hostJoinRequirement = null;

    public ServerRaid() {
    }

    public ServerRaid(String raidId) {
        parseId(raidId);
    }

    public ServerRaid(Map<String, Object> map) {
        parseId(ServerHelper.processString(map.get("id")));
        // The split read from the id is overridden only when the map has a splitNum key; otherwise
        // the id's values stay.
        if (map.containsKey("splitNum")) {
            // processIntAndDouble rounds doubles, so 5.6 becomes 6.
            splitNum = ServerHelper.processIntAndDouble(map.get("splitNum"));
            splitUpper = ServerHelper.processBoolean(map.get("splitUpper"));
        }
        splitMin = ServerHelper.processIntAndDouble(map.get("splitMin"));
        status = ServerHelper.processIntAndDouble(map.get("status"));
        hidden = ServerHelper.processIntAndDouble(map.get("hidden"));
        hostReward = ServerHelper.processIntAndDouble(map.get("hostReward"));
        numLobbies = ServerHelper.processIntAndDouble(map.get("numLobbies"));
        numExpressLobbies = ServerHelper.processIntAndDouble(map.get("numExpressLobbies"));
        numInLobby = ServerHelper.processIntAndDouble(map.get("numInLobby"));
        numRaider = ServerHelper.processIntAndDouble(map.get("numRaider"));
        numRaiderUltra = ServerHelper.processIntAndDouble(map.get("numRaiderUltra"));
        numRaiderMaster = ServerHelper.processIntAndDouble(map.get("numRaiderMaster"));
        hasMore = ServerHelper.processIntAndDouble(map.get("hasMore"));
        damageDealtRequired = ServerHelper.processIntAndDouble(map.get("damageDealtRequired"));
        damageVerificationRequired = ServerHelper.processBoolean(map.get("damageVerificationRequired"));
        damageVerificationLevel1 = ServerHelper.processIntAndDouble(map.get("damageVerificationLevel1"));
        damageVerificationLevel2 = ServerHelper.processIntAndDouble(map.get("damageVerificationLevel2"));
        damageVerificationLevel3 = ServerHelper.processIntAndDouble(map.get("damageVerificationLevel3"));
        damageVerificationLevelRequirement = ServerHelper.processIntAndDouble(map.get("damageVerificationLevelRequirement"));
        damageVerificationBonus = ServerHelper.processIntAndDouble(map.get("damageVerificationBonus"));
        // Epoch seconds are kept as raw longs; processLong truncates a fractional value.
        upcomingDate = ServerHelper.processLong(map.get("upcomingDate"));
        rewardEndDate = ServerHelper.processLong(map.get("rewardEndDate"));
        Object req = map.get("hostReq");
        if (req instanceof List) {
            hostJoinRequirement = new ArrayList<>();
            for (Object o : (List) req) {
                if (o instanceof Map) {
                    hostJoinRequirement.add(new ServerRaidHostRequirement((Map<String, Object>) o));
                }
            }
        }
    }

    /** Reads "<uniquePokeId>-<tier>[-<splitNum><u|l>]". */
    private void parseId(String raidId) {
        // When the id is rejected, every id field keeps its default, for example pokeNum 0 and
        // form null.
        if (!GFun.isValidString(raidId)) {
            return;
        }
        // For example, "383_Primal-6" splits into "383_Primal" and "6"; the form stays inside the
        // first part because it is joined with '_'.
        String[] parts = raidId.split("-");
        // When pokeNumFromId returns null, pokeNum and form stay 0 and null, but the tier and
        // split are still read.
        com.zalrarix.pokegenie.BattleSimulator.Data.PokemonID pid = GFun.pokeNumFromId(parts[0]);
        if (pid != null) {
            pokeNum = pid.num;
            form = pid.form;
        }
        if (parts.length > 1) {
            teir = GFun.stringToInt(parts[1]);
        }
        // Needs at least a digit plus the group letter: "6u" gives splitNum 6, upper. Any other
        // final letter, such as 'l', means lower, and parts after the third are ignored.
        if (parts.length > 2 && parts[2].length() > 1) {
            String s = parts[2];
            char last = s.charAt(s.length() - 1);
            splitUpper = last == 'u';
            splitNum = GFun.stringToInt(s.substring(0, s.length() - 1));
        }
    }

    public String getRaidIdSimple() {
        return GFun.getRaidId(pokeNum, form, teir);
    }

    /**
     * For example, splitNum 6 with the upper group appends "-6u"; splitNum 0 returns the simple id
     * unchanged.
     */
    public String getRaidId() {
        if (splitNum > 0) {
            return String.format(Locale.US, "%s-%d%s", getRaidIdSimple(), splitNum, splitUpper ? "u" : "l");
        }
        return getRaidIdSimple();
    }

    /** Higher tier is greater; within a tier live before upcoming, then lower dex number, then the upper split. */
    public int teirCompare(ServerRaid o) {
        // A higher tier compares greater; for example, tier 6 against tier 5 returns 1.
        if (teir != o.teir) {
            return teir > o.teir ? 1 : -1;
        }
        // Upcoming (1) maps to 0 and every other status to 1, so a live or unverified raid
        // compares greater than an upcoming raid of the same tier.
        int s1 = status == 1 ? 0 : 1;
        int s2 = o.status == 1 ? 0 : 1;
        if (s1 != s2) {
            return s1 > s2 ? 1 : -1;
        }
        // Reversed: the lower dex number compares greater, so 150 against 151 returns 1.
        if (pokeNum != o.pokeNum) {
            return pokeNum < o.pokeNum ? 1 : -1;
        }
        String f1 = form == null ? "" : form;
        String f2 = o.form == null ? "" : o.form;
        // Forms are compared in reverse order, with null treated as "". A raid with no form
        // therefore compares greater than any named form, and "Alola" beats "Galar".
        int c = f2.compareTo(f1);
        if (c != 0) {
            return c > 0 ? 1 : -1;
        }
        // Equal tier, status, Pokémon and form leave only the split; if that also matches, the
        // result is 0.
        return splitCompare(o);
    }

    /** Live raids before others, then more trainers waiting and in lobbies, then teirCompare. */
    public int popularCompare(ServerRaid o) {
        // Live means status 0 and not marked noRemoteRaid.
        int live1 = (status == 0 && !noRemoteRaid) ? 1 : 0;
        int live2 = (o.status == 0 && !o.noRemoteRaid) ? 1 : 0;
        if (live1 != live2) {
            return live1 > live2 ? 1 : -1;
        }
        // Counts waiting plus in-lobby trainers, so 30+10=40 beats 35+0=35; ultra and master
        // raiders are not counted.
        int p1 = numRaider + numInLobby;
        int p2 = o.numRaider + o.numInLobby;
        if (p1 != p2) {
            return p1 > p2 ? 1 : -1;
        }
        if (numLobbies != o.numLobbies) {
            return numLobbies > o.numLobbies ? 1 : -1;
        }
        return teirCompare(o);
    }

    /** Larger host reward is greater; ties by teirCompare. */
    public int hostRewardCompare(ServerRaid o) {
        // When the rewards are equal, the tie is settled by tier, status, Pokémon, form and split.
        if (hostReward != o.hostReward) {
            return hostReward > o.hostReward ? 1 : -1;
        }
        return teirCompare(o);
    }

    /** Larger group size (splitNum) is greater; at the same size the upper group is greater. */
    public int splitCompare(ServerRaid o) {
        if (splitNum != o.splitNum) {
            return splitNum > o.splitNum ? 1 : -1;
        }
        if (splitUpper != o.splitUpper) {
            return splitUpper ? 1 : -1;
        }
        return 0;
    }

    public boolean isSameHostReward(ServerRaid o) {
        // Matches on the full id including the split, the reward, its end date, the upcoming date
        // and the status; the trainer and lobby counts are ignored.
        return o != null && getRaidId().equals(o.getRaidId()) && hostReward == o.hostReward
                && rewardEndDate == o.rewardEndDate && upcomingDate == o.upcomingDate && status == o.status;
    }

    /** Many trainers waiting for few hosts. */
    public boolean isSlowMovingQueue() {
        // No raiders is never slow, whatever the lobby count.
        if (numRaider <= 0) {
            return false;
        }
        // The lobby count is floored at 1, so with no lobbies more than 20 raiders is slow; with 2
        // normal and 1 express lobby it takes more than 60.
        return numRaider > SLOW_QUEUE_RAIDERS_PER_LOBBY * Math.max(1, numLobbies + numExpressLobbies);
    }

    /** Takes the server values of a newer copy of the same raid; local results (hasPassed, damageDealt, found) stay. */
    public void updateFromObject(ServerRaid o) {
        // The id fields (pokeNum, form, teir, split) are not copied, so o must describe the same
        // raid.
        splitMin = o.splitMin;
        status = o.status;
        hidden = o.hidden;
        hostReward = o.hostReward;
        numLobbies = o.numLobbies;
        numExpressLobbies = o.numExpressLobbies;
        numInLobby = o.numInLobby;
        numRaider = o.numRaider;
        numRaiderUltra = o.numRaiderUltra;
        numRaiderMaster = o.numRaiderMaster;
        hasMore = o.hasMore;
        noRemoteRaid = o.noRemoteRaid;
        damageVerificationRequired = o.damageVerificationRequired;
        damageVerificationLevel1 = o.damageVerificationLevel1;
        damageVerificationLevel2 = o.damageVerificationLevel2;
        damageVerificationLevel3 = o.damageVerificationLevel3;
        damageVerificationLevelRequirement = o.damageVerificationLevelRequirement;
        damageVerificationBonus = o.damageVerificationBonus;
        upcomingDate = o.upcomingDate;
        rewardEndDate = o.rewardEndDate;
        // hasPassed is reset only when the damage requirement changes, because a result computed
        // against the old value no longer applies.
        if (damageDealtRequired != o.damageDealtRequired) {
            damageDealtRequired = o.damageDealtRequired;
            hasPassed = -1;
        }
        // The list reference is shared with o rather than copied.
        hostJoinRequirement = o.hostJoinRequirement;
    }

    /** Index in hostJoinRequirement of the entry covering this many additional trainers (0 without entries). */
    public int getHostRequirementIndex(int extraTrainersIndex) {
        if (hostJoinRequirement == null || hostJoinRequirement.isEmpty()) {
            return 0;
        }
        int index = 0;
        // Keeps the last entry, in list order, whose addtionalTrainers is at most the index. With
        // entries 0, 2, 5 and index 3 this returns 1; if none qualify it returns 0, the first
        // entry.
        for (int i = 0; i < hostJoinRequirement.size(); i++) {
            if (hostJoinRequirement.get(i).addtionalTrainers <= extraTrainersIndex) {
                index = i;
            }
        }
        return index;
    }

    /** The requirement for this many additional trainers; without entries the raid's own rule. */
    public ServerRaidHostRequirement getHostRequirement(int extraTrainersIndex) {
        if (hostJoinRequirement == null || hostJoinRequirement.isEmpty()) {
            // Without a list, the rule comes from the raid's own fields: status 0 when damage is
            // required and 1 otherwise, with legacyMethod when verification is not required.
            ServerRaidHostRequirement req = new ServerRaidHostRequirement();
            req.addtionalTrainers = extraTrainersIndex;
            req.requireJoin = damageDealtRequired;
            req.requireLevel = damageVerificationLevelRequirement;
            req.legacyMethod = !damageVerificationRequired;
            req.status = damageDealtRequired > 0 ? 0 : 1;
            return req;
        }
        return hostJoinRequirement.get(getHostRequirementIndex(extraTrainersIndex));
    }

    /** Group size text: the lower group is "splitMin-(splitNum-1)" trainers, the upper "≥ splitNum". */
    public static String displayStringForSplitNum(int splitNum, boolean splitUpper, int splitMin) {
        // For example, splitNum 6 gives "≥ 6" for the upper group; the lower group with splitMin 2
        // gives "2—5".
        if (splitUpper) {
            return String.format("≥ %d", splitNum);
        }
        // A splitMin of 0, or one that would give a single-value range such as 5 with splitNum 6,
        // falls back to "≤ 5".
        if (splitMin > 0 && splitMin < splitNum - 1) {
            return String.format("%d—%d", splitMin, splitNum - 1);
        }
        return String.format("≤ %d", splitNum - 1);
    }
}
