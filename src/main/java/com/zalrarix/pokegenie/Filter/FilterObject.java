/*
 * Holds every criterion of the history filter, along with the reset, switch access and matching
 * logic. Range fields use -1 for an open bound, the sets are empty for "all", and the three type
 * fields are null for "any". FilterDetailsActivity and FilterHistoryAdapter edit the fields
 * directly and through switchValue and setSwitchValue. matchFilter then tests one scan against all
 * set criteria, using possibleLevelRange for the level and user-input checks. Lookups go through
 * DATA_M.getM().
 */
package com.zalrarix.pokegenie.Filter;

import com.zalrarix.pokegenie.pokegenie.BaseMoveObject;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.DataManager;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.IVComb;
import com.zalrarix.pokegenie.pokegenie.PokemonObject;
import com.zalrarix.pokegenie.pokegenie.ScanResultObject;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

/**
 * The history filter (DATA_M.getM().historyFilterObject). A scan passes when it meets every set
 * criterion. Range bounds of -1 are open; the level bounds are level indexes and the IV bounds
 * whole percents. Types are English type names, null for any.
 */
public class FilterObject {

    public static final int GENDER_ANY = 0;
    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 2;
    public static final int GENDER_GENDERLESS = 3;

    public static final int LEGENDARY_ANY = 0;
    public static final int LEGENDARY_ONLY = 1;
    public static final int LEGENDARY_HIDE = 2;

    /** Choices of the scan date page, in days back from today; 0 = any date. */
    public static final int[] SCAN_DATE_DAYS = {0, 1, 7, 30, 365};

    /**
     * A bound counts as set when it is 0 or more, which hasFilter and inRange both test.
     */
    public int cpMin = -1;
    public int cpMax = -1;
    public int hpMin = -1;
    public int hpMax = -1;
    public int ivMin = -1;
    public int ivMax = -1;
    public int levelMin = -1;
    public int levelMax = -1;

    public int gender = GENDER_ANY;
    /** Generations 1-8, 9 = Hisui. Empty = all. */
    public HashSet<Integer> generationSet = new HashSet<>();
    public int legendary = LEGENDARY_ANY;
    /** Favourite marks 1-5. Empty = all. */
    public HashSet<Integer> favoriteSet = new HashSet<>();
    /**
     * 0 means any date. A positive value N keeps scans from the start of the day N-1 days ago
     * onward.
     */
    public int scanDateDays = 0;
    public String type = null;
    public String quickMoveType = null;
    public String chargeMoveType = null;

    /**
     * These thirteen flags are the switch rows. switchValue and setSwitchValue map each FilterType
     * to one of them, and clearSwitches resets only these.
     */
    public boolean unviewed = false;
    public boolean appraisalNotSet = false;
    public boolean defendingGym = false;
    public boolean userInputRequired = false;
    public boolean notFavorite = false;
    public boolean hasLegacyMove = false;
    public boolean hideLegacyMove = false;
    public boolean lucky = false;
    public boolean moveNotSet = false;
    public boolean fullyEvolved = false;
    public boolean shadow = false;
    public boolean purified = false;
    public boolean pvpMarked = false;

    public FilterObject() {
    }

    /**
     * Resets every criterion and reuses the existing set objects rather than replacing them.
     */
    public void clear() {
        cpMin = -1;
        cpMax = -1;
        hpMin = -1;
        hpMax = -1;
        ivMin = -1;
        ivMax = -1;
        levelMin = -1;
        levelMax = -1;
        gender = GENDER_ANY;
        generationSet.clear();
        legendary = LEGENDARY_ANY;
        favoriteSet.clear();
        scanDateDays = 0;
        type = null;
        quickMoveType = null;
        chargeMoveType = null;
        clearSwitches();
    }

    public void clearSwitches() {
        unviewed = false;
        appraisalNotSet = false;
        defendingGym = false;
        userInputRequired = false;
        notFavorite = false;
        hasLegacyMove = false;
        hideLegacyMove = false;
        lucky = false;
        moveNotSet = false;
        fullyEvolved = false;
        shadow = false;
        purified = false;
        pvpMarked = false;
    }

    /**
     * Reports whether any criterion differs from its cleared default. The null checks let a set
     * missing after loading count as empty.
     */
    public boolean hasFilter() {
        return cpMin >= 0 || cpMax >= 0 || hpMin >= 0 || hpMax >= 0 || ivMin >= 0 || ivMax >= 0 || levelMin >= 0 || levelMax >= 0
                || gender != GENDER_ANY || (generationSet != null && generationSet.size() > 0) || legendary != LEGENDARY_ANY
                || (favoriteSet != null && favoriteSet.size() > 0) || scanDateDays > 0 || type != null || quickMoveType != null || chargeMoveType != null
                || unviewed || appraisalNotSet || defendingGym || userInputRequired || notFavorite || hasLegacyMove || hideLegacyMove
                || lucky || moveNotSet || fullyEvolved || shadow || purified || pvpMarked;
    }

    /**
     * The switch value of a history filter row.
     */
    public boolean switchValue(GFun.FilterType filterType) {
        // Rows that are not switches read as false.
        switch (filterType) {
            case Filter_Unviewed: return unviewed;
            case Filter_AppraisalNotSet: return appraisalNotSet;
            case Filter_CurrentlyDefendingGym: return defendingGym;
            case Filter_UserInputRequired: return userInputRequired;
            case Filter_NotFavorite: return notFavorite;
            case Filter_PokemonWithLegacyMove: return hasLegacyMove;
            case Filter_HideLegacyMove: return hideLegacyMove;
            case Filter_Lucky: return lucky;
            case Filter_MoveNotSet: return moveNotSet;
            case Filter_FullyEvolved: return fullyEvolved;
            case Filter_Shadow: return shadow;
            case Filter_Purified: return purified;
            case Filter_PvP_marked: return pvpMarked;
            default: return false;
        }
    }

    /**
     * Types that are not switches are ignored, so a header or value row never changes a flag.
     */
    public void setSwitchValue(GFun.FilterType filterType, boolean value) {
        switch (filterType) {
            case Filter_Unviewed: unviewed = value; break;
            case Filter_AppraisalNotSet: appraisalNotSet = value; break;
            case Filter_CurrentlyDefendingGym: defendingGym = value; break;
            case Filter_UserInputRequired: userInputRequired = value; break;
            case Filter_NotFavorite: notFavorite = value; break;
            case Filter_PokemonWithLegacyMove: hasLegacyMove = value; break;
            case Filter_HideLegacyMove: hideLegacyMove = value; break;
            case Filter_Lucky: lucky = value; break;
            case Filter_MoveNotSet: moveNotSet = value; break;
            case Filter_FullyEvolved: fullyEvolved = value; break;
            case Filter_Shadow: shadow = value; break;
            case Filter_Purified: purified = value; break;
            case Filter_PvP_marked: pvpMarked = value; break;
            default: break;
        }
    }

    /**
     * Generation of a species: 1-8, 9 for Hisui, 0 when unknown.
     */
    public static int generationOf(int pokeNum) {
        // The checks run from generation 1 upward and the first match wins. A species matched by
        // none returns 0, which is never among the page's choices, so it fails any non-empty
        // generation set.
        DataManager d = DATA_M.getM();
        if (d.isPokemonGen1(pokeNum)) return 1;
        if (d.isPokemonGen2(pokeNum)) return 2;
        if (d.isPokemonGen3(pokeNum)) return 3;
        if (d.isPokemonGen4(pokeNum)) return 4;
        if (d.isPokemonGen5(pokeNum)) return 5;
        if (d.isPokemonGen6(pokeNum)) return 6;
        if (d.isPokemonGen7(pokeNum)) return 7;
        if (d.isPokemonGalar(pokeNum)) return 8;
        if (d.isPokemonHisui(pokeNum)) return 9;
        return 0;
    }

    /**
     * Tests the criteria in order and returns false at the first one the scan fails. A scan passes
     * only if it meets every set criterion.
     */
    public boolean matchFilter(ScanResultObject scan) {
        DataManager d = DATA_M.getM();
        int pokeNum = scan.getPokemonNumber();

        if (!inRange(scan.getCP(), cpMin, cpMax)) return false;
        if (!inRange(scan.getHP(), hpMin, hpMax)) return false;
        if (ivMin >= 0 || ivMax >= 0) {
            // ivPercentage is scaled to a whole percent before comparing. For example, 0.956
            // becomes 96, which passes ivMin 96.
            int iv = Math.round(scan.ivPercentage * 100);
            if (!inRange(iv, ivMin, ivMax)) return false;
        }
        if (levelMin >= 0 || levelMax >= 0) {
            // A scan can have several possible levels. It passes when its range overlaps the
            // filter's range, so scan indexes 20 to 22 fail levelMin 23 but pass levelMax 20.
            int[] range = possibleLevelRange(scan);
            int lower = range[0];
            int upper = range[1];
            // A scan with no known level fails any level bound.
            if (lower < 0) return false;
            // The scan's level range has to meet the filter's range.
            if (levelMin >= 0 && upper < levelMin) return false;
            if (levelMax >= 0 && lower > levelMax) return false;
        }

        if (gender == GENDER_MALE && !scan.isMale()) return false;
        if (gender == GENDER_FEMALE && !scan.isFemale()) return false;
        if (gender == GENDER_GENDERLESS && !scan.isGenderless()) return false;

        // An empty or null set lets every generation pass.
        if (generationSet != null && generationSet.size() > 0 && !generationSet.contains(generationOf(pokeNum))) return false;

        if (legendary != LEGENDARY_ANY) {
            // Mythical species count as legendary for both LEGENDARY_ONLY and LEGENDARY_HIDE.
            boolean isLegendary = d.isLegendary(pokeNum) || GFun.isMythical(pokeNum);
            if (legendary == LEGENDARY_ONLY && !isLegendary) return false;
            if (legendary == LEGENDARY_HIDE && isLegendary) return false;
        }

        // The scan's favSelection must be one of the chosen marks. For example, the set {1, 3}
        // keeps marks 1 and 3 only.
        if (favoriteSet != null && favoriteSet.size() > 0 && !favoriteSet.contains(scan.favSelection)) return false;

        if (scanDateDays > 0) {
            Date scanDate = scan.effectiveScanDate();
            // A scan without an effective date fails any date filter.
            if (scanDate == null) return false;
            Calendar start = Calendar.getInstance();
            start.set(Calendar.HOUR_OF_DAY, 0);
            start.set(Calendar.MINUTE, 0);
            start.set(Calendar.SECOND, 0);
            start.set(Calendar.MILLISECOND, 0);
            // The day starts at midnight today and moves back N-1 days. scanDateDays 1 keeps today
            // only, and 7 keeps today plus the six days before.
            start.add(Calendar.DAY_OF_YEAR, -(scanDateDays - 1));
            if (scanDate.before(start.getTime())) return false;
        }

        if (type != null) {
            PokemonObject po = scan.getPokemonObject();
            // Fails when the species data or its type list is missing.
            if (po == null || po.typeArray == null || !po.typeArray.contains(type)) return false;
        }
        if (quickMoveType != null) {
            // An empty move name, or one missing from quickMoveObjectDict, fails the quick move
            // type filter.
            BaseMoveObject move = GFun.isEmptyString(scan.quickMove) ? null : d.quickMoveObjectDict.get(scan.quickMove);
            if (move == null || !quickMoveType.equals(move.type)) return false;
        }
        if (chargeMoveType != null) {
            BaseMoveObject move1 = GFun.isEmptyString(scan.chargeMove) ? null : d.chargedMoveObjectDict.get(scan.chargeMove);
            BaseMoveObject move2 = GFun.isEmptyString(scan.chargeMove2) ? null : d.chargedMoveObjectDict.get(scan.chargeMove2);
            // Passes when either of the two charged moves has the type. A missing move simply does
            // not match.
            boolean match = (move1 != null && chargeMoveType.equals(move1.type)) || (move2 != null && chargeMoveType.equals(move2.type));
            if (!match) return false;
        }

        if (unviewed && !scan.unread) return false;
        if (appraisalNotSet && (scan.appraisalSet() || scan.newIVSystemStrict())) return false;
        if (defendingGym && !scan.defendingGym) return false;
        if (userInputRequired) {
            int[] range = possibleLevelRange(scan);
            // Scans narrowed to a single level fail. Scans with several possible levels, or none
            // known, pass.
            if (range[0] >= 0 && range[0] == range[1]) return false;
        }
        // notFavorite keeps only scans with favSelection 0.
        if (notFavorite && scan.favSelection != 0) return false;
        if (hasLegacyMove && !scan.hasLegacyMove()) return false;
        if (hideLegacyMove && scan.hasLegacyMove()) return false;
        if (lucky && !scan.isLuckyPokemon) return false;
        if (moveNotSet && scan.hasMoveset()) return false;
        if (fullyEvolved) {
            PokemonObject po = scan.getPokemonObject();
            // Keeps only species that pokemonCanEvolve reports as unable to evolve for this form.
            // Missing species data fails.
            if (po == null || d.pokemonCanEvolve(po.pokeNum, po.form)) return false;
        }
        if (shadow && scan.shadowPokemon != 1) return false;
        if (purified && scan.shadowPokemon != 2) return false;
        if (pvpMarked && !(scan.pvpSelected && (scan.pvpStatus == 2 || scan.pvpStatus == 3 || scan.pvpStatus == 4))) return false;

        return true;
    }

    /**
     * A negative bound is open. For example, a value of 1500 with min 1000 and max -1 passes, and
     * 900 fails.
     */
    private static boolean inRange(int value, int min, int max) {
        if (min >= 0 && value < min) return false;
        if (max >= 0 && value > max) return false;
        return true;
    }

    /**
     * Lowest and highest level index of the scan's possible IVs, or -1 and -1 when none is known.
     * pokemonLevelLower/Upper are only a display cache, empty until the scan has been shown.
     */
    private static int[] possibleLevelRange(ScanResultObject scan) {
        // Both bounds start at -1. The lower < 0 test lets the first valid index set lower, while
        // any valid index of 0 or more exceeds the starting upper. For example, possible IVs at
        // level indexes 40, 41 and 40 give [40, 41].
        int lower = -1;
        int upper = -1;
        for (IVComb comb : scan.filteredPossibleIVs()) {
            int idx = levelIndex(comb.pokemonLevel);
            // Combinations whose level is empty are skipped and do not widen the range.
            if (idx < 0) continue;
            if (lower < 0 || idx < lower) lower = idx;
            if (idx > upper) upper = idx;
        }
        return new int[]{lower, upper};
    }

    private static int levelIndex(String level) {
        // An empty level string maps to -1 without consulting the level table.
        if (GFun.isEmptyString(level)) {
            return -1;
        }
        return DATA_M.getM().levelToIndex(level);
    }
}
