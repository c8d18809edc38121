/*
 * Holds one scanned creature record: the values read from a screenshot (CP, HP, dust, name, arc
 * angle, moves, appraisal) and what is derived from them (possible IV combinations, level range,
 * max CP and PvP ranking). Control usually starts in determineSetPokemonLevel, which turns the arc
 * angle into a level index. It then passes through possibleIVsWithoutFilter, which enumerates
 * combinations through DATA_M and caches them, and on to filterIvs. Each of its four filters falls
 * back to its input and clears the setting behind it when it would leave nothing. updateIVStats
 * and calculateMaxCP summarize the filtered list, while the merge checks and mergeScanWithScan
 * fold another scan of the same species into this record. The setters for CP, HP, number, weight
 * and height keep DATA_M's keyed lookups in step with the fields.
 */
package com.zalrarix.pokegenie.pokegenie;

import android.graphics.Bitmap;

import com.zalrarix.pokegenie.HelperObjects.CPHPObject;
import com.zalrarix.pokegenie.MoveTypeScanResult;
import com.zalrarix.pokegenie.OcrHelper;
import com.zalrarix.pokegenie.PvPIV.PvPCalcFullResult;
import com.zalrarix.pokegenie.PvPIV.PvPCalcResult;
import com.zalrarix.pokegenie.PvPIV.PvPIvCalculator;
import com.zalrarix.pokegenie.data.CPConfObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Serializable, so every non-transient field, including the IVComb, MergeScan and PvPCalcResult
 * references, goes into the stored form and those types have to be serializable as well.
 */
public class ScanResultObject implements Serializable {

    /**
     * Pinned so stored records keep loading after compatible edits; changing it makes Java reject
     * previously written objects with InvalidClassException.
     */
    private static final long serialVersionUID = 7858065154190695033L;

    // marks a level that stands for several weather boosted candidate levels
    public static int maxLevelWeatherBoostCode = -2159;

    /**
     * Key under which DATA_M files this record in its weight/height and CP/HP lookups; every
     * setter that changes a key part passes it along.
     */
    public String id = null;
    /**
     * Private so every change goes through setCP, which moves the record to its new key in
     * DATA_M's CP/HP lookup; a direct write would leave the entry under the old key.
     */
    private int cp = 0;
    /**
     * CP the scan shows for the next power-up. Values below 10 switch the next-CP filter off, and
     * filterNextCP resets it to 0 when no combination matches it.
     */
    public int cpNext = 0;
    private int hp = 0;
    /**
     * Dust cost as read from the screen; effectiveDust converts it to the base cost that
     * levelsForStardust and stardustCheck work with.
     */
    public int dust = 0;
    public String pokemonName = "";
    /**
     * 0 means not resolved yet; calcPokeNum and effectivePokemonNumber fall back to a lookup by
     * pokemonName.
     */
    private int pokemonNumber = 0;
    /**
     * null and "Normal" both count as no form in effectiveForm, but most lookups pass the raw
     * value straight to DATA_M.
     */
    public String form;

    /**
     * -1 means no level chosen, maxLevelWeatherBoostCode means the candidates held in
     * weatherBoostedPossibleLevels, and any other value is a level index as used by
     * DATA_M.levelToIndex. filterIvs and validateSetLevel reset it to -1 when it matches no
     * combination.
     */
    public int setPokemonLevel = -1;
    public boolean weatherBoost = false;
    public ArrayList<Integer> weatherBoostedPossibleLevels;
    /**
     * Angle read from the level arc; determineSetPokemonLevel ignores negative values and matches
     * values under 1 as if the player level were 2.
     */
    public float arcAngle = 0.0f;
    public int trainerLevel = 0;

    public Date timeOfScan = null;

    /**
     * effectiveScanDate prefers this over timeOfScan when it is set, and that date is what the IV
     * and level lookups receive.
     */
    public Date legacyTimeOfScan = null;

    /**
     * Earlier readings folded in by mergeScanWithScan; calculateIV replays them in list order so
     * each one narrows the combinations allowed for the next.
     */
    public ArrayList<MergeScan> prevScanResults;

    /**
     * Transient fields are skipped by Java serialization and come back as null, 0 or false on a
     * record read from storage, so they only carry state of the scan in progress.
     */
    public transient Bitmap originalScreenshot;
    public transient Bitmap bitmapToSave;
    /**
     * checkForLevelup compares this level index with the levels of the filtered combinations, but
     * only while possibleLeveledUp is true.
     */
    public transient int leveledUpPokeLevel;
    public transient boolean possibleLeveledUp;
    /**
     * Set by switchToMega; once true, megaError no longer reports a mega record that lacks exact
     * scanned IVs.
     */
    public boolean megaSwitched;
    public transient boolean scannedMega;
    /**
     * 0 selects imageId and 1 and 2 the mega image slots; switchToMega also uses it to pick entry
     * mIdx - 1 of otherForms.
     */
    public int selectedMegaEvol;

    // image id save
    public String imageId = null;

    // mega evolution image ids
    public String megaImageId1 = null;
    public String megaImageId2 = null;

    /**
     * ivPercentage, ivUpper and ivLower are copied from DATA_M.statsFromIvs by updateIVStats and
     * keep their old values when the filtered list is empty.
     */
    public float ivPercentage = 0.0f;
    /**
     * The three appraisal inputs work together: filterIvs resets all three to unknown or null at
     * once when they would remove every combination, and appraisalSet needs all three.
     */
    public ArrayList appraisalArrayL = null;
    public GFun.AppraisalOverall appOverallL = GFun.AppraisalOverall.AppraisalOverall_Unknown;
    public GFun.AppraisalStatsRating appStatsL = GFun.AppraisalStatsRating.AppraisalStatsRating_Unknown;

    /**
     * When true, boostCP and boostHP recompute values at DATA_M.buddyBoostLevel, megaBoostOverCap
     * lowers the level by 1, and calculateIVWithArg asks levelsForStardust for the boosted levels.
     */
    public boolean buddyBoost;
    public transient boolean scannedBuddyBoost;


    public transient int cpConfidence = 0;

    public transient CPConfObject cpConfObject;
    public transient String scannedCandyName = "";
    public transient String preprocessedCandyName = "";
    public transient String scannedBigName = "";

    public float ivUpper = 0.0f;
    public float ivLower = 0.0f;

    /**
     * Empty means not set; checkPlusMoves can also set the charge moves to null, so readers have
     * to allow for both.
     */
    public String quickMove = "";
    public String chargeMove = "";
    public String chargeMove2 = "";

    /**
     * Candidate move names from the scan; setPokemonMovesFromPossibleMoves resolves each list and
     * then sets it to null, and movesNeedsTobeSet is true while any of the three is non-null.
     */
    public transient ArrayList<String> possibleChargeMoves = null;
    public transient ArrayList<String> possibleChargeMoves2 = null;
    public transient ArrayList<String> possibleQuickMoves = null;

    public transient String originalCP;
    public transient String originalHP;
    public transient String originalDust;
    public transient String originalAppriasalName;
    public transient boolean cpCropNewMethod;
    public transient boolean horzShift;

    // evolution max CP
    public int maxCPLower = -1;
    /**
     * -1 until calculateMaxCP runs; maxcpCompare and maxhpCompare recalculate whenever the upper
     * value is 0 or less.
     */
    public int maxCPUpper = -1;
    public int maxHPLower = -1;
    public int maxHPUpper = -1;

    /**
     * Averages written by calculateEvoCP, rounded half up to whole numbers.
     */
    public transient int maxCPAvg = -1;
    public transient int evoCPAvg = -1;
    public transient int maxHPAvg = -1;
    public transient int evoHPAvg = -1;

    public transient boolean movesValidated = false;
    public transient boolean movesScanned = false;

    /**
     * Private for the same reason as cp: setWeight and setHeight move the record between keys in
     * DATA_M's weight/height lookup.
     */
    private String weight = "";
    private String height = "";
    public transient int dustConfidence = 0;
    public transient boolean noDust = false;

    /**
     * When set, filterIvs returns only this combination unless options.doNotFilterSaveIV is given.
     */
    public IVComb savedIVComb = null;
    /**
     * Only ever filled with a non-empty list, by calculateIV or mergeScanWithScan;
     * possibleIVsWithoutFilter returns it instead of recomputing.
     */
    public transient ArrayList<IVComb> cachedPossibleIVs = null;
    public transient boolean moveScanned = false;
    public transient int nameConfidence = 0;

    /**
     * IV ranges and averages over the filtered combinations, written together by updateIVStats.
     */
    public int maxBattleIV = 0;
    public int minBattleIV = 0;
    public int maxStaminaIV = 0;
    public int minStaminaIV = 0;
    public int maxAttackIV = 0;
    public int minAttackIV = 0;
    public int maxDefenseIV = 0;
    public int minDefenseIV = 0;

    public int avgAttackIV = 0;
    public int avgDefenseIV = 0;
    public int avgStaminaIV = 0;

    public boolean userManuallySetPokemonLevel = false;
    /**
     * Cached level strings written by pokemonLevelsString; Upper stays empty when one level is
     * possible, and pokemonLevelsStringFast reads these before falling back to a recalculation.
     */
    public String pokemonLevelUpper = "";
    public String pokemonLevelLower = "";
    public String hiddenPowerType = "";

    public transient ArrayList<String> pokemonNamesArray = null;
    public transient boolean isNew = false;
    public boolean hatchedFromEgg = false;

    public transient MoveTypeScanResult moveTypeResult = null;

    // gender 0 = unknown, 1 = male, 2 = female, 3 = genderless
    public int gender = 0;
    /**
     * singleIVComb is true when the filtered list has exactly one entry; singleValidIvComb is that
     * list's first entry even when there are more, and null when it is empty.
     */
    public boolean singleIVComb = false;
    public IVComb singleValidIvComb = null;

    public boolean isLuckyPokemon = false;

    /**
     * 0 means no selection; favoriteCompare treats it as 100.
     */
    public int favSelection = 0;

    public boolean defendingGym = false;

    public transient boolean scrolledDown = false;

    /**
     * IVs read directly from the screen; when set, enumeration and every filter are skipped and
     * this is the only combination.
     */
    public IVComb scannedIvComb = null;
    public transient int scannedAtkIV = -1;
    public transient int scannedDefIV = -1;
    public transient int scannedStaIV = -1;
    public transient String scannedAppPokeName = null;
    public transient int scannedAppNumline = 0;
    public transient String scannedApprText = null;

    public transient boolean bigNameUsed = false;

    /**
     * 0 means unknown; 1 and 2 change the dust and candy conversions, and shadowMergeCheck
     * compares the value only when both records are non-zero.
     */
    public int shadowPokemon = 0;
    /**
     * Any of day, month or year at 0 or below means no catch date, per hasCatchDate.
     */
    public int captureDay = 0;
    public int captureMonth = 0;
    public int captureYear = 0;
    /**
     * Tie-breaker after year, month and day in catchDateCompare.
     */
    public int capturePriority = 0;
    public transient int candyShift = 0;
    public transient int dustShift = 0;

    public transient boolean arcIsDetected = false;
    public transient boolean candyNameDetected = false;
    public transient boolean scannedAsAppraisal = false;
    public transient int numTagLines = 0;

    public boolean unread = false;

    /**
     * pvpStatus 2, 3 and 4 point pvpResult and getCurrentPvPResult at the great, ultra and little
     * result, while 0 and 1 point at none. pvpSelected is set by updatePvPResult, which keeps a
     * single league, and cleared when updatePvPFullResult chooses on its own.
     */
    public boolean pvpSelected;
    public int pvpStatus;
    public PvPCalcResult pvpGreatResult;
    public PvPCalcResult pvpUltraResult;
    public PvPCalcResult pvpLittleResult;
    public boolean pvpPinned;

    /**
     * Without buddyBoost the stored cp is returned. With it the CP is recomputed from
     * singleValidIvComb at the level DATA_M.buddyBoostLevel gives for that combination's level,
     * and 0 comes back when no combination is known. singleValidIvComb is refreshed by
     * filteredPossibleIVs, so call that first after the IVs change.
     */
    public int boostCP() {
        if (buddyBoost) {
            if (singleValidIvComb != null) {

                int atkIV = singleValidIvComb.attackIV;
                int defIV = singleValidIvComb.defenseIV;
                int staIV = singleValidIvComb.staminaIV;

                PokemonObject po = getPokemonObject();
                double cpm = DATA_M.getM().cpmForLevel(DATA_M.getM().buddyBoostLevel(singleValidIvComb.pokemonLevel));
                return DATA_M.getM().cpFromAttackIV(atkIV, defIV, staIV, cpm, po, null);
            }
            return 0;
        }
        else {
            return cp;
        }
    }

    /**
     * Same as boostCP for HP, which depends only on the stamina IV and the CP multiplier of the
     * boosted level.
     */
    public int boostHP() {
        if (buddyBoost) {
            if (singleValidIvComb != null) {

                int staIV = singleValidIvComb.staminaIV;

                PokemonObject po = getPokemonObject();
                double cpm = DATA_M.getM().cpmForLevel(DATA_M.getM().buddyBoostLevel(singleValidIvComb.pokemonLevel));
                return DATA_M.getM().hpFromStaminaIV(staIV, cpm, po, null);
            }
            return 0;
        }
        else {
            return hp;
        }
    }

    /**
     * True when the boost was seen on screen but no exact IVs were read, so boosted values cannot
     * come from a known combination.
     */
    public boolean buddyBoostError() {
        if (scannedBuddyBoost && (scannedIvComb == null)) {
            return true;
        }
        return false;
    }

    /**
     * True for a scanned mega or a mega species and form without exact IVs, unless switchToMega
     * has already derived the values.
     */
    public boolean megaError() {
        if ((scannedMega || isMegaPokemon()) && (scannedIvComb == null) && !megaSwitched) {
            return true;
        }
        return false;
    }

    /**
     * Takes the highest possible level, lowers it by 1 under buddyBoost and reports whether the
     * result is above 50.1. For example an upper level of "51" gives false with buddyBoost (50)
     * and true without it (51).
     */
    public boolean megaBoostOverCap() {

        float pokeLevel = GFun.stringToFloat(pokemonLevelUpperForced());
        if (buddyBoost) {
            pokeLevel -= 1.0;
        }
        if (pokeLevel > 50.1f) {
            return true;
        }
        return false;
    }

    public int getCP() {
        return cp;
    }

    public int getHP() {
        return hp;
    }

    /**
     * Compares hiddenPowerType case-insensitively with each type of the species; the lookup is by
     * number only, so a form's own types are not consulted. A null or empty type gives false.
     */
    public boolean hpStab() {
        if (hiddenPowerType == null) {
            return false;
        }
        else if (hiddenPowerType.length() == 0) {
            return false;
        }

        PokemonObject p = DATA_M.getM().pokemonByNumber(pokemonNumber);
        if (p != null) {
            for (String s : p.typeArray) {
                if (s.equalsIgnoreCase(hiddenPowerType)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Precedence: exact scanned IVs, then a non-empty cache, then a fresh calculation that also
     * fills the cache. An empty result is never cached, so a record with no possible combination
     * recalculates on every call.
     */
    public ArrayList<IVComb> possibleIVsWithoutFilter() {

        if (scannedIvComb != null) {
            ArrayList<IVComb> ivs = new ArrayList<IVComb>();
            ivs.add(scannedIvComb);
            return ivs;
        }

        if (cachedPossibleIVs != null && cachedPossibleIVs.size() != 0) {
            return cachedPossibleIVs;
        }

        return calculatePossibleIVsWithoutFilter();
    }

    /**
     * Ignores the cache, unlike possibleIVsWithoutFilter. A pokemonNumber of 0 is resolved by name
     * here without being stored, and the species is looked up with its form before calculateIV
     * runs with saving on.
     */
    public ArrayList<IVComb> calculatePossibleIVsWithoutFilter() {

        if (scannedIvComb != null) {
            ArrayList<IVComb> ivs = new ArrayList<IVComb>();
            ivs.add(scannedIvComb);
            return ivs;
        }

        int pokeNumber = getPokemonNumber();

        if (pokeNumber == 0) {
            PokemonObject po = DATA_M.getM().getPokemonByName(pokemonName);
            if (po != null) {
                pokeNumber = po.pokeNum;
            }
        }
        PokemonObject pokemonObject = DATA_M.getM().pokemonByNumber(pokeNumber, form);
        return calculateIV(pokemonObject, true);
    }

    /**
     * Runs the same calculation for a caller-chosen species while leaving the cache and the
     * derived stats untouched.
     */
    public ArrayList<IVComb> calculateIVWithoutSave(PokemonObject pokemon) {
        return calculateIV(pokemon, false);
    }

    /**
     * Each earlier MergeScan is evaluated at its own CP, HP, dust and date, limited to the IVs
     * left by the scan before it and by its own cpNext, then reduced to a set of unique IVs, so
     * the chain is an intersection across readings. For example if the first reading allows IVs A,
     * B and C and the second only B and C, the current reading can only yield B or C.
     */
    private ArrayList<IVComb> calculateIV(PokemonObject pokemon, boolean save) {
        // earlier merged scans narrow down the combinations of the current scan
        HashSet<String> prevIVs = null;
        if (prevScanResults != null && prevScanResults.size() != 0) {
            for (MergeScan scan : prevScanResults) {
                // filterNextCP looks up the species from this record's number and form, not from
                // the pokemon argument, and leaves the list as it is when scan.cpNext is below 10.
                ArrayList<IVComb> scanIVs = filterNextCP(calculateIVWithArg(pokemon, scan.cp, scan.hp, scan.effectiveDust(), scan.timeOfScan, prevIVs), scan.cpNext);
                prevIVs = DATA_M.getM().uniqueIVFromArray(scanIVs);
            }
        }

        // If the merged history rules out every combination, the current reading is recalculated
        // without it, so a wrong earlier merge cannot leave the record with nothing.
        ArrayList<IVComb> ivs = calculateIVWithArg(pokemon, cp, hp, effectiveDust(), effectiveScanDate(), prevIVs);
        if (ivs.size() == 0) {
            ivs = calculateIVWithArg(pokemon, cp, hp, effectiveDust(), effectiveScanDate(), null);
        }

        // The cache is set before calculateMaxCP and updateIVStats because both call
        // filteredPossibleIVs, which reaches possibleIVsWithoutFilter; with the cache still empty
        // that call would land back here and recurse without end.
        if (save && ivs.size() != 0) {
            cachedPossibleIVs = ivs;
            calculateMaxCP();
            updateIVStats();
        }
        return ivs;
    }

    /**
     * Asks DATA_M which levels the dust cost allows, boosted when either the screen or the record
     * says so. It concatenates the combinations found at each level in that order and skips levels
     * that return null.
     */
    private ArrayList<IVComb> calculateIVWithArg(PokemonObject pokemon, int cpValue, int hpValue, int stardust, Date scanDate, HashSet<String> filterIVs) {
        ArrayList<String> levels = DATA_M.getM().levelsForStardust(stardust, scannedBuddyBoost || buddyBoost);
        ArrayList<IVComb> ivs = new ArrayList<>();
        for (int i = 0; i < levels.size(); i++) {
            int levelIndex = DATA_M.getM().levelToIndex(levels.get(i));
            ArrayList<IVComb> levelIVs = DATA_M.getM().determineIVRange(pokemon, cpValue, hpValue, levelIndex, scanDate, filterIVs);
            if (levelIVs != null) {
                ivs.addAll(levelIVs);
            }
        }
        return ivs;
    }

    /**
     * Compares only the three IVs; the level is not part of the test.
     */
    public static boolean ivSame(IVComb a, IVComb b) {
        return a.attackIV == b.attackIV && a.defenseIV == b.defenseIV && a.staminaIV == b.staminaIV;
    }

    /**
     * Needs scannedIvComb. Intersects the level indices that fit the CP with those that fit the HP
     * for the scanned IVs, and exactly one common index fixes the level; for example CP levels
     * {40, 41} and HP levels {41, 42} leave {41}. The CP set is copied first because retainAll
     * changes cpLevels in place. The level is written into scannedIvComb itself, and null means it
     * stayed ambiguous.
     */
    public ArrayList<IVComb> calcLevelFromCpHp(PokemonObject pokemon) {
        HashSet<Integer> cpLevels = OcrHelper.possibleLevelsForCP(getCP(), pokemon, scannedIvComb.attackIV, scannedIvComb.defenseIV, scannedIvComb.staminaIV, effectiveScanDate());
        HashSet<Integer> hpLevels = OcrHelper.possibleLevelsForHP(getHP(), pokemon, scannedIvComb.staminaIV, effectiveScanDate());
        HashSet<Integer> allCpLevels = new HashSet<>(cpLevels);
        cpLevels.retainAll(hpLevels);

        if (cpLevels.size() == 1) {
            int levelIndex = cpLevels.iterator().next();
            scannedIvComb.pokemonLevel = DATA_M.getM().indexToLevel(levelIndex);
            ArrayList<IVComb> ivs = new ArrayList<>();
            ivs.add(scannedIvComb);
            return ivs;
        }
        // the CP alone only fits level index 86
        else if (allCpLevels.size() == 1 && allCpLevels.contains(86)) {
            scannedIvComb.pokemonLevel = DATA_M.getM().indexToLevel(86);
            ArrayList<IVComb> ivs = new ArrayList<>();
            ivs.add(scannedIvComb);
            return ivs;
        }
        return null;
    }

    /**
     * Applies the per-stat appraisal list, then the stats rating, then the overall rating, each to
     * the previous step's output.
     */
    public ArrayList<IVComb> filterAppraisals(ArrayList<IVComb> ivs) {
        ArrayList<IVComb> filtered = DATA_M.getM().filterCombinations(ivs, appraisalArrayL);
        filtered = DATA_M.getM().appraisalFilterStats(filtered, appStatsL);
        return DATA_M.getM().appraisalFilterOverall(filtered, appOverallL);
    }

    /**
     * When the egg filter removes everything, the egg flag is cleared and the list comes back
     * unchanged, so later calls stop applying that filter too.
     */
    public ArrayList<IVComb> filterEgg(ArrayList<IVComb> ivs) {
        if (!hatchedFromEgg) {
            return ivs;
        }
        ArrayList<IVComb> filtered = DATA_M.getM().filterEgg(ivs, true);
        if (filtered.size() == 0) {
            hatchedFromEgg = false;
            return ivs;
        }
        return filtered;
    }

    public ArrayList<IVComb> filterIvs(ArrayList<IVComb> ivs) {
        return filterIvs(ivs, null);
    }

    /**
     * Runs the level, appraisal, egg and next-CP filters in that order, each on the previous
     * output. A filter that would empty the list is dropped for this call and its setting is
     * cleared (setPokemonLevel unless isNew, the appraisal fields, hatchedFromEgg, cpNext), so the
     * result is empty only when the input is. A savedIVComb replaces all of this unless
     * doNotFilterSaveIV is set.
     */
    public ArrayList<IVComb> filterIvs(ArrayList<IVComb> ivs, ScanResultObjectFilterOptions options) {
        if ((options != null && options.doNotFilterSaveIV) || savedIVComb == null) {
            ArrayList<IVComb> filtered;
            if (options == null || !options.doNotFilterLevel) {
                filtered = DATA_M.getM().filterIVLevels(ivs, setPokemonLevels());
                if (filtered.size() == 0) {
                    // A new record keeps its chosen level even when no combination fits it; an
                    // existing one drops it.
                    if (!isNew) {
                        setPokemonLevel = -1;
                    }
                    filtered = ivs;
                }
            }
            else {
                filtered = ivs;
            }

            if (options == null || !options.doNotFilterAppraisal) {
                ArrayList<IVComb> beforeAppraisal = filtered;
                filtered = filterAppraisals(filtered);
                if (filtered.size() == 0) {
                    appOverallL = GFun.AppraisalOverall.AppraisalOverall_Unknown;
                    appStatsL = GFun.AppraisalStatsRating.AppraisalStatsRating_Unknown;
                    appraisalArrayL = null;
                    // The list from before the appraisal is used again because the empty result
                    // came from the appraisal.
                    filtered = beforeAppraisal;
                }
            }

            if (options == null || !options.doNotFilterEgg) {
                filtered = filterEgg(filtered);
            }

            if (options == null || !options.doNotFilterNextCP) {
                return filterNextCP(filtered);
            }
            return filtered;
        }

        ArrayList<IVComb> saved = new ArrayList<>();
        saved.add(savedIVComb);
        return saved;
    }

    /**
     * Clears cpNext when it matches no combination, so later calls stop applying it, and returns
     * the input untouched.
     */
    public ArrayList<IVComb> filterNextCP(ArrayList<IVComb> ivs) {
        ArrayList<IVComb> filtered = filterNextCP(ivs, cpNext);
        if (filtered.size() == 0) {
            cpNext = 0;
            return ivs;
        }
        return filtered;
    }

    /**
     * Values below 10 switch the filter off. Each combination's CP is recomputed one level index
     * higher through DATA_M.cpmForInd, and combinations whose next index would be 100 or more are
     * dropped. For example a combination at index 20 is kept when its CP at index 21 equals
     * nextCP.
     */
    public ArrayList<IVComb> filterNextCP(ArrayList<IVComb> ivs, int nextCP) {
        if (nextCP >= 10) {
            ArrayList<IVComb> matches = new ArrayList<>();
            PokemonObject pokemon = DATA_M.getM().pokemonByNumber(getPokemonNumber(), form);
            for (IVComb iv : ivs) {
                // keep combinations whose CP one level index higher matches the scanned next CP
                int nextIndex = DATA_M.getM().levelToIndex(iv.pokemonLevel) + 1;
                if (nextIndex < 100 && nextCP == DATA_M.getM().cpFromAttackIV(iv.attackIV, iv.defenseIV, iv.staminaIV, DATA_M.getM().cpmForInd(nextIndex), pokemon, null)) {
                    matches.add(iv);
                }
            }
            return matches;
        }
        return ivs;
    }

    /**
     * Exact scanned IVs skip filtering. Every call also refreshes singleValidIvComb and
     * singleIVComb, which boostCP, switchToMega, the merge checks and isPerfectIV read.
     */
    public ArrayList<IVComb> filteredPossibleIVs() {
        ArrayList<IVComb> ivs = possibleIVsWithoutFilter();
        if (scannedIvComb == null) {
            ivs = filterIvs(ivs);
        }
        updateIvCombForBattleFromIvs(ivs);
        return ivs;
    }

    private void updateIvCombForBattleFromIvs(ArrayList<IVComb> ivs) {
        if (ivs.size() != 0) {
            singleValidIvComb = ivs.get(0);
            singleIVComb = ivs.size() == 1;
        }
        else {
            singleValidIvComb = null;
            singleIVComb = false;
        }
    }

    /**
     * Requires the quick move and the first charge move; chargeMove2 plays no part.
     */
    public boolean hasMoveset() {
        if (!GFun.isEmptyString(quickMove) && !GFun.isEmptyString(chargeMove)) {
            return true;
        }
        return false;
    }

    public boolean movesNeedsTobeSet() {
        return possibleQuickMoves != null || possibleChargeMoves != null || possibleChargeMoves2 != null;
    }

    /**
     * A stardust of 0 passes. When DATA_M.stardustCheck rejects the cost, the shadow state is
     * unknown and effectiveDust() is 4500 or 9000, the cost is scaled by 10/9 and checked again. A
     * pass then marks the record as shadowPokemon 2 and returns true; for example 4050 is retried
     * as 4500. The 4500/9000 test reads the record's own dust, not the argument.
     */
    public boolean validateSetPokemonLevel(int pokeLevel, int playerLevel, int stardust) {
        if (stardust == 0) {
            return true;
        }
        if (!DATA_M.getM().stardustCheck(stardust, pokeLevel, playerLevel)) {
            if ((shadowPokemon == 0) && ((effectiveDust() == 4500) || (effectiveDust() == 9000))) {
                if (DATA_M.getM().stardustCheck(stardust * 10 / 9, pokeLevel, playerLevel)) {
                    shadowPokemon = 2;
                }
                else {
                    return false;
                }
            }
            else {
                return false;
            }
        }
        else {
            return true;
        }
        return true;
    }

    /**
     * Runs only while no level is chosen and arcAngle is known, and then only for an angle under 1
     * (matched as player level 2) or a known player level. DATA_M.closestAngle returns the nearest
     * level index and writes its angle error into errorMargin[0]; at an angle of 178.8 or more the
     * dust is passed as 0.
     */
    public void determineSetPokemonLevel(int playerLevel) {

        if (setPokemonLevel == -1) {
            if (arcAngle >= 0 && (arcAngle < 1 || (playerLevel > 0))) {

                if (arcAngle < 1) {
                    playerLevel = 2;
                }

                double[] errorMargin = new double[]{0.0};
                int closestIndex = DATA_M.getM().closestAngle(arcAngle, playerLevel, (arcAngle >= 178.8) ? 0 : effectiveDust(), errorMargin);
                double idealAngle = DATA_M.getM().angleForPlayerLevel2(playerLevel, closestIndex);
                double nextClosest;
                // The neighbour is taken on the side where arcAngle lies: the lower index when the
                // ideal angle is above it, the higher index otherwise.
                if (((idealAngle - arcAngle) > 0)) {
                    nextClosest = DATA_M.getM().angleForPlayerLevel2(playerLevel, closestIndex - 1);
                } else {
                    nextClosest = DATA_M.getM().angleForPlayerLevel2(playerLevel, closestIndex + 1);
                }

                // The error is also measured as a fraction of the gap to that neighbour. A match
                // needs less than 0.4 of the gap and an absolute error under 0.75 on even indices
                // or 0.48 on odd ones. For example an error of 0.3 with a gap of 1.0 gives 0.3 and
                // passes on either parity, while an error of 0.6 fails on an odd index.
                double percentile = errorMargin[0] / (Math.abs(nextClosest - idealAngle));
                double smallerError = closestIndex % 2 == 0 ? 0.75 : 0.48f;

                boolean specialPokemon50 = false;
                if ((errorMargin[0] < smallerError) && (percentile < 0.4)) {
                    // An arc at its end whose index equals (playerLevel + 2) * 2 - 2 stands for
                    // several levels. The weather-boost code is then stored with candidates
                    // closestIndex, +2, +4 and +6, the last two only while they do not pass the
                    // index of level "35". With playerLevel 30 the test needs closestIndex 62.
                    if (arcAngle >= 178.8 && !GFun.level50Max) {
                        int maxArc50Index = DATA_M.getM().levelToIndex("35");
                        if (((closestIndex + 2) == (((playerLevel + 2) * 2)))) {
                            if (closestIndex < maxArc50Index) {
                                setPokemonLevel = maxLevelWeatherBoostCode;
                                weatherBoost = true;
                                ArrayList<Integer> levels = new ArrayList<Integer>();
                                levels.add(closestIndex);
                                levels.add(closestIndex + 2);
                                if ((closestIndex + 4) <= maxArc50Index) {
                                    levels.add(closestIndex + 4);
                                }
                                if ((closestIndex + 6) <= maxArc50Index) {
                                    levels.add(closestIndex + 6);
                                }
                                weatherBoostedPossibleLevels = levels;
                                specialPokemon50 = true;
                            }
                        }
                    }
                    if (!specialPokemon50) {
                        setPokemonLevel = closestIndex;
                    }
                }
            }
        }
    }

    /**
     * For a concrete level index, keeps it only if some filtered combination sits at that index.
     * filteredPossibleIVs may already reset the level to -1 through filterIvs, in which case
     * nothing matches and it stays -1.
     */
    private void validateSetLevel() {

        if ((setPokemonLevel == -1) || (setPokemonLevel == ScanResultObject.maxLevelWeatherBoostCode)) {
        }
        else {
            ArrayList<IVComb> possibleIVs = filteredPossibleIVs();
            boolean found = false;
            Iterator itr = possibleIVs.iterator();
            while (itr.hasNext()) {
                IVComb iv = (IVComb)itr.next();
                if (setPokemonLevel == -1) {
                } else if (setPokemonLevel == DATA_M.getM().levelToIndex(iv.pokemonLevel)) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                setPokemonLevel = -1;
            }
        }
    }

    /**
     * null means no level restriction; the weather code yields its candidate list, and any other
     * value a one-element list.
     */
    public ArrayList<Integer> setPokemonLevels() {
        if (setPokemonLevel == -1) {
            return null;
        }
        else if (setPokemonLevel == ScanResultObject.maxLevelWeatherBoostCode) {
            return weatherBoostedPossibleLevels;
        }
        else {
            ArrayList<Integer> levels = new ArrayList<Integer>();
            levels.add(setPokemonLevel);
            return levels;
        }
    }

    /**
     * Turns a base dust cost into the shown one. Shadow 1 multiplies by GFun.SHADOW_COST_MULTI and
     * passes the result through PowerupManager.adjustDustCost, shadow 2 takes 9/10 with integer
     * truncation, and a lucky record then halves the result. For example 2500 with shadow 2 gives
     * 2250, and 1125 when lucky. The shadowPokemon parameter hides the field of the same name.
     */
    public int effectiveDisplayDust(int dust, int shadowPokemon) {
        int effectiveDust = dust;
        if (shadowPokemon == 1) {
            effectiveDust = (int)(dust * GFun.SHADOW_COST_MULTI);
            effectiveDust = PowerupManager.adjustDustCost(effectiveDust);
        }
        else if (shadowPokemon == 2) {
            effectiveDust = dust * 9 / 10;
        }

        if (isLuckyPokemon) {
            effectiveDust = effectiveDust / 2;
        }

        return effectiveDust;
    }

    /**
     * Same conversion, reading the record's own shadowPokemon field.
     */
    public int effectiveDisplayDust(int dust) {
        int effectiveDust = dust;
        if (shadowPokemon == 1) {
            effectiveDust = (int)(dust * GFun.SHADOW_COST_MULTI);
            effectiveDust = PowerupManager.adjustDustCost(effectiveDust);
        }
        else if (shadowPokemon == 2) {
            effectiveDust = dust * 9 / 10;
        }

        if (isLuckyPokemon) {
            effectiveDust = effectiveDust / 2;
        }

        return effectiveDust;
    }

    /**
     * Reverses the display conversion on the scanned dust: shadow 1 divides by SHADOW_COST_MULTI,
     * shadow 2 multiplies by 10/9, and lucky doubles afterwards. For example a scanned 2250 with
     * shadow 2 becomes 2500, and 5000 if lucky. The +0.05 before truncation makes a quotient just
     * under a whole number, such as 1999.98, come out as 2000 instead of 1999.
     */
    public int effectiveDust() {
        int effectiveDust = dust;
        if (shadowPokemon == 1) {
            effectiveDust = (int)((dust / GFun.SHADOW_COST_MULTI) + 0.05f);
        }
        else if (shadowPokemon == 2) {
            effectiveDust = dust * 10 / 9;
        }

        if (isLuckyPokemon) {
            effectiveDust = effectiveDust * 2;
        }

        return effectiveDust;
    }

    /**
     * Shadow 1 triples the candy unless purified; shadow 2 takes 9/10 truncated whether purified
     * or not, so 4 becomes 3. The shadowPokemon parameter hides the field.
     */
    public int effectiveDisplayCandy(int candy, boolean purified, int shadowPokemon) {
        int effectiveCandy = candy;
        if (!purified && shadowPokemon == 1) {
            effectiveCandy = candy * 3;
        }
        else if (shadowPokemon == 2) {
            effectiveCandy = candy * 9 / 10;
        }

        return effectiveCandy;
    }

    /**
     * Same rules, using the record's own shadowPokemon.
     */
    public int effectiveDisplayCandy(int candy, boolean purified) {
        int effectiveCandy = candy;
        if (!purified && shadowPokemon == 1) {
            effectiveCandy = candy * 3;
        }
        else if (shadowPokemon == 2) {
            effectiveCandy = candy * 9 / 10;
        }

        return effectiveCandy;
    }

    /**
     * 0 is the base image and 1 and 2 the mega slots; any other index gives null.
     */
    public String imageIdFromIndex(int evoIndex) {

        String fModel = null;
        if (evoIndex == 0) {
            fModel = imageId;
        } else if (evoIndex == 1) {
            fModel = megaImageId1;
        } else if (evoIndex == 2) {
            fModel = megaImageId2;
        }
        return fModel;
    }

    /**
     * For shadowPokemon 1 a charge move ending in "++" is cleared; in every other case a move
     * ending in a single "+" is cleared and "++" is kept. Cleared moves become null, not empty.
     */
    public void checkPlusMoves() {
        if (shadowPokemon == 1) {
            if ((chargeMove != null) && chargeMove.endsWith(("++"))) {
                chargeMove = null;
            }

            if ((chargeMove2 != null) && chargeMove2.endsWith(("++"))) {
                chargeMove2 = null;
            }
        }
        else {
            if ((chargeMove != null) && !chargeMove.endsWith("++") && chargeMove.endsWith("+")) {
                chargeMove = null;
            }

            if ((chargeMove2 != null) && !chargeMove2.endsWith("++") && chargeMove2.endsWith("+")) {
                chargeMove2 = null;
            }
        }
    }

    public String pokemonLevelDisplayString() {
        return pokemonLevelDisplayString(true);
    }

    /**
     * With level40Check the full pokemonLevelsString runs, which can recalculate and write the
     * record to file; without it the cached strings are read. Several levels show as first and
     * last joined by a dash, such as "20-22.5", and no level gives an empty string.
     */
    public String pokemonLevelDisplayString(boolean level40Check) {
        String[] levels = null;
        if (level40Check) {
            levels = pokemonLevelsString();
        }
        else {
            levels = pokemonLevelsStringFast();
        }

        if (levels.length == 1) {
            return String.valueOf(levels[0]);
        }
        else if (levels.length > 1) {
            return String.format("%s-%s", levels[0], levels[levels.length - 1]);
        }
        return "";
    }

    /**
     * Highest level from the fast path, or empty when none is known; the fast path still falls
     * back to the full calculation when nothing is cached.
     */
    public String pokemonLevelUpperForced() {
        String[] levels;
        levels = pokemonLevelsStringFast();
        if (levels.length > 0) {
            return levels[levels.length - 1];
        }
        return "";
    }

    /**
     * All three appraisal inputs must be known and the per-stat list must hold at least one entry.
     */
    public boolean appraisalSet() {
        if ((appStatsL != GFun.AppraisalStatsRating.AppraisalStatsRating_Unknown) && (appOverallL != GFun.AppraisalOverall.AppraisalOverall_Unknown) && (appraisalArrayL != null) && (appraisalArrayL.size() != 0)) {
            return true;
        }
        return false;
    }

    /**
     * A chosen level or the weather code counts as detected. Otherwise it falls back to
     * pokemonLevelsString, so a single possible level also counts, and that call can recalculate
     * and save the record.
     */
    public boolean arcDetected() {
        if (arcIsDetected) {
            return true;
        }

        if (setPokemonLevel == ScanResultObject.maxLevelWeatherBoostCode) {
            return true;
        }
        else if (setPokemonLevel >= 0) {
            return true;
        }

        if (pokemonLevelsString().length == 1) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * For species with several forms and no form yet, determineFormFromMoves may pick one, and
     * that form's move lists are used from then on. Each candidate list is cut down to names the
     * species knows: exactly one survivor is stored, otherwise an existing move is kept and only
     * null becomes empty. Each list is set to null once processed, so a second call leaves the
     * moves alone.
     */
    public void setPokemonMovesFromPossibleMoves() {

        PokemonObject pokemon = DATA_M.getM().pokemonByNumber(getPokemonNumber());
        if (pokemon == null) {
            return;
        }


        if (DATA_M.getM().pokemonHasMultipleForms(getPokemonNumber())) {
            if (form == null) {
                determineFormFromMoves();
            }
            if (form != null) {
                pokemon = pokemon.findPokemonWithForm(form);
            }
        }

        if (possibleQuickMoves != null) {
            HashSet<String> matches = new HashSet<String>();
            for (String m : possibleQuickMoves) {
                if (pokemon.getQuickMove(m) != null) {
                    matches.add(m);
                }
            }
            if (matches.size() == 1) {
                quickMove = matches.iterator().next();
            }
            else if (quickMove == null) {
                quickMove = "";
            }
            // A Hidden Power quick move takes its type from the move-type scan when one is
            // present.
            if (quickMove != null && quickMove.equalsIgnoreCase("Hidden Power")) {
                if (moveTypeResult != null) {
                    hiddenPowerType = moveTypeResult.quickMoveType;
                }
            }
            possibleQuickMoves = null;
        }

        if (possibleChargeMoves != null) {
            HashSet<String> matches = new HashSet<String>();
            for (String m : possibleChargeMoves) {
                if (pokemon.getChargeMove(m) != null) {
                    matches.add(m);
                }
                // A scanned "Weather Ball" or "Techno Blast" also matches every charge move of the
                // species whose name starts with that text; when more than one name ends up in
                // matches, chargeMove is left as it was.
                if (m.equals("Weather Ball")) {
                    for (PokemonMoveObject pm : pokemon.chargeMoveArray) {
                        if (pm.name != null) {
                            if (pm.name.startsWith("Weather Ball")) {
                                matches.add(pm.name);
                            }
                        }
                    }
                }

                if (m.equals("Techno Blast")) {
                    for (PokemonMoveObject pm : pokemon.chargeMoveArray) {
                        if (pm.name != null) {
                            if (pm.name.startsWith("Techno Blast")) {
                                matches.add(pm.name);
                            }
                        }
                    }
                }
            }
            if (matches.size() == 1) {
                String newMove = matches.iterator().next();
                // isDiffChargeMove ignores '+' marks, so a stored "X+" is not replaced by a
                // scanned "X".
                if (isDiffChargeMove(chargeMove, newMove)) {
                    chargeMove = newMove;
                }
            } else if (chargeMove == null) {
                chargeMove = "";
            }
            possibleChargeMoves = null;
        }

        if (possibleChargeMoves2 != null) {
            HashSet<String> matches = new HashSet<String>();
            for (String m : possibleChargeMoves2) {
                if (pokemon.getChargeMove(m) != null) {
                    matches.add(m);
                }
                if (m.equals("Weather Ball")) {
                    for (PokemonMoveObject pm : pokemon.chargeMoveArray) {
                        if (pm.name != null) {
                            if (pm.name.startsWith("Weather Ball")) {
                                matches.add(pm.name);
                            }
                        }
                    }
                }

                if (m.equals("Techno Blast")) {
                    for (PokemonMoveObject pm : pokemon.chargeMoveArray) {
                        if (pm.name != null) {
                            if (pm.name.startsWith("Techno Blast")) {
                                matches.add(pm.name);
                            }
                        }
                    }
                }
            }

            if (matches.size() == 1) {
                String newMove = matches.iterator().next();
                if (isDiffChargeMove(chargeMove2, newMove)) {
                    chargeMove2 = newMove;
                }
            } else if (chargeMove2 == null) {
                chargeMove2 = "";
            }
            possibleChargeMoves2 = null;
        }
    }

    /**
     * Tests the base entry and each entry of otherForms. A form matches when the quick and first
     * charge candidates each narrow to exactly one move it knows, and the second charge list does
     * too if present; "a" is only a non-null placeholder so an absent second list does not block a
     * match. The first match is stored, a second sets form back to null and stops, and without a
     * quick or first charge list no form can match.
     */
    private void determineFormFromMoves() {

        PokemonObject pokemon = DATA_M.getM().pokemonByNumber(getPokemonNumber());
        ArrayList<PokemonObject> forms = new ArrayList<PokemonObject>();
        forms.add(pokemon);
        if (pokemon.otherForms != null) {
            forms.addAll(pokemon.otherForms);
        }

        int foundOneMatch = 0;

        for (PokemonObject poke : forms) {
            String qMove = null;
            String cMove = null;
            String cMove2 = "a";

            if (possibleQuickMoves != null) {
                HashSet<String> matches = new HashSet<String>();
                for (String m : possibleQuickMoves) {
                    if (poke.getQuickMove(m) != null) {
                        matches.add(m);
                    }
                }
                if (matches.size() == 1) {
                    qMove = matches.iterator().next();
                }
            }

            if (possibleChargeMoves != null) {
                HashSet<String> matches = new HashSet<String>();
                for (String m : possibleChargeMoves) {
                    if (poke.getChargeMove(m) != null) {
                        matches.add(m);
                    }
                }
                if (matches.size() == 1) {
                    cMove = matches.iterator().next();
                }
            }

            if (possibleChargeMoves2 != null) {
                HashSet<String> matches = new HashSet<String>();
                for (String m : possibleChargeMoves2) {
                    if (poke.getChargeMove(m) != null) {
                        matches.add(m);
                    }
                }
                if (matches.size() == 1) {
                    cMove2 = matches.iterator().next();
                }
                else {
                    cMove2 = null;
                }
            }
            if (qMove != null && cMove != null && cMove2 != null) {
                foundOneMatch++;
                if (foundOneMatch <= 1) {
                    form = poke.form;
                }
                else {
                    form = null;
                    break;
                }
            }
        }
    }

    /**
     * Removes every '+' from both names before comparing; null on either side counts as different.
     */
    boolean isDiffChargeMove(String a, String b) {

        if (a == null || b == null) {
            return true;
        }

        String trimA = a.replace("+", "");
        String trimB = b.replace("+", "");

        if (trimA.equals(trimB)) {
            return false;
        }
        return true;
    }

    /**
     * Prefers the selected slot's image, then falls back to the base, first mega and second mega
     * image in that order.
     */
    public String effectiveLocalImageId() {

        String imageId = null;
        if (selectedMegaEvol == 0) {
            imageId = this.imageId;
        }
        else if (selectedMegaEvol == 1) {
            imageId = this.megaImageId1;
        }
        else if (selectedMegaEvol == 2) {
            imageId = this.megaImageId2;
        }
        if (imageId != null) {
            return imageId;
        }
        else if (this.imageId != null) {
            return this.imageId;
        }
        else if (this.megaImageId1 != null) {
            return this.megaImageId1;
        }
        else if (this.megaImageId2 != null) {
            return this.megaImageId2;
        }
        return null;
    }

    /**
     * No fallback: an empty selected slot gives null.
     */
    public String effectiveLocalImageIdStrict() {
        String imageId = null;
        if (selectedMegaEvol == 0) {
            imageId = this.imageId;
        }
        else if (selectedMegaEvol == 1) {
            imageId = this.megaImageId1;
        }
        else if (selectedMegaEvol == 2) {
            imageId = this.megaImageId2;
        }
        return imageId;
    }

    /**
     * Writes only into the selected slot; a selectedMegaEvol outside 0 to 2 stores nothing.
     */
    public void saveEffLocalImageId(String imageId) {
        if (selectedMegaEvol == 0) {
            this.imageId = imageId;
        }
        if (selectedMegaEvol == 1) {
            megaImageId1 = imageId;
        }
        if (selectedMegaEvol == 2) {
            megaImageId2 = imageId;
        }
    }

    public boolean hasCatchDate() {
        if (captureMonth <= 0 || captureYear <= 0 || captureDay <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Calendar months start at 0, so captureMonth - 1 is passed, and hour and minute are set to 0
     * in the default time zone. Check hasCatchDate first, since a lenient Calendar still yields a
     * date for zero fields.
     */
    public Date generateCatchDate() {
        Calendar c = Calendar.getInstance();
        c.set(captureYear, captureMonth - 1, captureDay, 0, 0);
        return c.getTime();
    }

    /**
     * Works on the filtered list, so it also refreshes the single-combination fields; an empty
     * list leaves every previous stat in place.
     */
    public void updateIVStats() {

        ArrayList<IVComb> filteredPossibleIVs;
        filteredPossibleIVs = filteredPossibleIVs();
        if (filteredPossibleIVs.size() == 0) {
            return;
        }

        IVStatResponce response = DATA_M.getM().statsFromIvs(filteredPossibleIVs);
        maxBattleIV = response.maxBattle;
        minBattleIV = response.minBattle;

        maxStaminaIV = response.maxStamina;
        minStaminaIV = response.minStamina;

        maxAttackIV = response.maxAttack;
        minAttackIV = response.minAttack;

        maxDefenseIV = response.maxDefense;
        minDefenseIV = response.minDefense;

        ivUpper = response.maxPercentage;
        ivLower = response.minPercentage;

        ivPercentage = response.percentage;

        avgAttackIV = response.avgAttack;
        avgDefenseIV = response.avgDefense;
        avgStaminaIV = response.avgStamina;
    }


    /**
     * A concrete level index returns just that level. For -1 or the weather code, the distinct
     * levels of the combinations are sorted as numbers, so "9.5" comes before "10", the reverse of
     * string order.
     */
    public String[] pokemonLevelsString(int level, ArrayList<IVComb> ivs) {
        if ((level != -1) && (level != ScanResultObject.maxLevelWeatherBoostCode)) {
            String[] fString = new String[1];
            fString[0] = DATA_M.getM().indexToLevel(level);
            return fString;
        }
        HashSet<String> levels = new HashSet<String>();
        Iterator<IVComb> iter = ivs.iterator();
        while (iter.hasNext()) {
            IVComb iv = (IVComb) iter.next();
            levels.add(iv.pokemonLevel);
        }
        String[] fString = new String[levels.size()];
        fString = levels.toArray(fString);
        Arrays.sort(fString, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return Float.valueOf(o1).compareTo(Float.valueOf(o2));
            }
        });
        return fString;
    }

    /**
     * Cheap path: exact IVs first, then the cached lower and upper strings, and the full
     * calculation only when the lower one is empty.
     */
    public String[] pokemonLevelsStringFast() {
        if (scannedIvComb != null) {
            return new String[]{scannedIvComb.pokemonLevel};
        }
        if (!GFun.isEmptyString(pokemonLevelLower)) {
            if (!GFun.isEmptyString(pokemonLevelUpper)) {
                return new String[] {pokemonLevelLower, pokemonLevelUpper};
            } else {
                return new String[] {pokemonLevelLower};
            }
        } else {
            return pokemonLevelsString();
        }
    }

    /**
     * Full path. An existing record first drops a chosen level that no longer fits. The first and
     * last sorted levels are cached, and an existing record is written to file through DATA_M when
     * either one changed. A null cached string always counts as changed, because stringEqualsSafe
     * returns false for it.
     */
    public String[] pokemonLevelsString() {
        if (scannedIvComb != null) {
            pokemonLevelLower = scannedIvComb.pokemonLevel;
            pokemonLevelUpper = "";
            return new String[]{scannedIvComb.pokemonLevel};
        }

        boolean diff = false;
        if (isNew == false) {
            validateSetLevel();
        }

        String[] levels = pokemonLevelsString(setPokemonLevel, filteredPossibleIVs());

        if (levels.length >= 1) {

            String newLower;

            if (levels[0] != null) {
                newLower = levels[0];
            } else {
                newLower = "";
            }

            String newUpper;
            if (levels.length >= 2) {
                newUpper = levels[levels.length-1];
            } else {
                newUpper = "";
            }

            if (!stringEqualsSafe(pokemonLevelLower, newLower) ||
                    !stringEqualsSafe(pokemonLevelUpper, newUpper)) {
                diff = true;
            }

            pokemonLevelLower = newLower;
            pokemonLevelUpper = newUpper;

        }
        if (!isNew && diff) {
            DATA_M.getM().saveScanResultToFile(this);
        }

        return levels;
    }

    /**
     * Returns false when a is null, even if b is null as well.
     */
    boolean stringEqualsSafe(String a, String b) {
        if (a == null) {
            return false;
        }
        return a.equals(b);
    }

    /**
     * Averages over each member of the evolution line that cannot evolve (or the record's own
     * species when it is mega, or the single member of a one-entry line), calling
     * PowerupManager.calculateAvgCPHP once with true and once with false. Each sum is divided by
     * the member count and rounded half up by adding 0.5 before the cast: 3001 over 2 members
     * gives 1500.5, stored as 1501.
     */
    public void calculateEvoCP() {
        if (getPokemonNumber() == 0) {
            calcPokeNum();
        }
        boolean forceAlola = false;
        if (form != null) {
            String formL = form.toLowerCase();
            if (formL.equalsIgnoreCase("alola")) {
                forceAlola = true;
            }
        }

        ArrayList<IVComb> ivs = filteredPossibleIVs();
        ArrayList<PokemonObject> pokemonArray;

        if (DATA_M.getM().isMegaPokemon(pokemonNumber, form)) {
            pokemonArray = new ArrayList<PokemonObject>();
            pokemonArray.add(getPokemonObject());
        } else {
            pokemonArray = DATA_M.getM().getAllPokemonInEvolutionLineScan(this, false);
        }

        double sumLowerCP = 0;
        double sumLowerHP = 0;

        double sumEvoLowerCP = 0;
        double sumEvoLowerHP = 0;

        int count = 0;
        for (int idx = 0; idx < pokemonArray.size(); idx++) {
            PokemonObject po = pokemonArray.get(idx);
            if (!DATA_M.getM().pokemonCanEvolve(po.pokeNum, po.form) || (pokemonArray.size() == 1)) {
                CPHPObject hpCP = PowerupManager.calculateAvgCPHP(po, ivs, true);
                sumLowerCP += hpCP.cp;
                sumLowerHP += hpCP.hp;

                CPHPObject evoHpCP = PowerupManager.calculateAvgCPHP(po, ivs, false);
                sumEvoLowerCP += evoHpCP.cp;
                sumEvoLowerHP += evoHpCP.hp;
                count++;
            }
        }

        maxCPAvg = (int)((sumLowerCP / (double) count) + 0.5);

        maxHPAvg = (int)((sumLowerHP / (double) count) + 0.5);

        evoCPAvg = (int)((sumEvoLowerCP / (double) count) + 0.5);

        evoHPAvg = (int)((sumEvoLowerHP / (double) count) + 0.5);
    }

    /**
     * Takes the lowest cpLower and highest cpUpper, and likewise for HP, over each line member
     * that cannot evolve or the only member, each built by PowerupManager with the record's
     * shadowPokemon. 10000 only seeds the minimum; if no member qualified, the lower bounds become
     * 0 and the upper bounds stay 0.
     */
    public void calculateMaxCP() {
        if (getPokemonNumber() == 0) {
            calcPokeNum();
        }
        boolean forceAlola = false;
        if (form != null) {
            String formL = form.toLowerCase();
            if (formL.equalsIgnoreCase("alola")) {
                forceAlola = true;
            }
        }

        ArrayList<IVComb> ivs= filteredPossibleIVs();
        ArrayList<PokemonObject> pokemonArray;

        if (DATA_M.getM().isMegaPokemon(pokemonNumber, form)) {
            pokemonArray = new ArrayList<PokemonObject>();
            pokemonArray.add(getPokemonObject());
        } else {
            pokemonArray = DATA_M.getM().getAllPokemonInEvolutionLineScan(this, false);
        }
        int lowerCP = 10000;
        int upperCP = 0;
        int lowerHP = 10000;
        int upperHP = 0;
        for (int i = 0; i < pokemonArray.size(); i++) {
            PokemonObject po = pokemonArray.get(i);
            if (!DATA_M.getM().pokemonCanEvolve(po.pokeNum, po.form) || (pokemonArray.size() == 1)) {
                PowerupManager pm = new PowerupManager(po, ivs, true, shadowPokemon, false, false);
                upperCP = Math.max(upperCP, pm.cpUpper);
                lowerCP = Math.min(lowerCP, pm.cpLower);
                upperHP = Math.max(upperHP, pm.hpUpper);
                lowerHP = Math.min(lowerHP, pm.hpLower);
            }
        }

        if (lowerCP == 10000) {
            lowerCP = 0;
        }

        if (lowerHP == 10000) {
            lowerHP = 0;
        }

        maxCPUpper = upperCP;
        maxCPLower = lowerCP;
        maxHPUpper = upperHP;
        maxHPLower = lowerHP;
    }

    /**
     * Sets the level from an index found elsewhere, applying the same weather-boost expansion as
     * determineSetPokemonLevel without its arc tests, and marks the arc as detected in either
     * branch.
     */
    public void updatePokemonLevel(int arcSlopIndex, int playerLevel) {

        boolean specialPokemon50 = false;
        if (((arcSlopIndex + 2) == (((playerLevel + 2) * 2))) && !GFun.level50Max) {

            int maxArc50Index = DATA_M.getM().levelToIndex("35");
            if (arcSlopIndex < maxArc50Index) {
                setPokemonLevel = maxLevelWeatherBoostCode;
                weatherBoost = true;
                ArrayList<Integer> levels = new ArrayList<Integer>();
                levels.add(arcSlopIndex);
                levels.add(arcSlopIndex + 2);
                if ((arcSlopIndex + 4) <= maxArc50Index) {
                    levels.add(arcSlopIndex + 4);
                }
                if ((arcSlopIndex + 6) <= maxArc50Index) {
                    levels.add(arcSlopIndex + 6);
                }
                weatherBoostedPossibleLevels = levels;
                specialPokemon50 = true;
            }
        }
        if (!specialPokemon50) {
            setPokemonLevel = arcSlopIndex;
        }

        arcIsDetected = true;
    }

    /**
     * Goes through setPokemonNumber so DATA_M's CP/HP lookup follows the new number; an unknown
     * name changes nothing.
     */
    public void calcPokeNum() {
        PokemonObject p = DATA_M.getM().getPokemonByName(pokemonName);
        if (p != null) {
            setPokemonNumber(p.pokeNum);
        }
    }

    /**
     * False for species without a mega evolution and for a selectedMegaEvol outside 0 to 2;
     * otherwise true when the selected slot has no image id.
     */
    public boolean doesNotHaveMegaImage() {
        if (!DATA_M.getM().hasMegaEvolution(pokemonNumber)) {
            return false;
        }
        else if (selectedMegaEvol == 0) {
            if (imageId == null) {
                return true;
            }
        }
        else if (selectedMegaEvol == 1) {
            if (megaImageId1 == null) {
                return true;
            }
        }

        else if (selectedMegaEvol == 2) {
            if (megaImageId2 == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * HP must match; CP must match as well unless both records share the same chosen level, which
     * may be the weather code. For example HP 120 on both, CP 900 against 950 and both at level
     * index 40 passes.
     */
    boolean levelCheckQuick(ScanResultObject s1) {
        boolean sameCp = false;
        if (s1.setPokemonLevel != -1 && (s1.setPokemonLevel == setPokemonLevel)) {
            sameCp = true;
        }
        if ((s1.hp == hp) && ((s1.cp == cp) || sameCp)) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Rejects itself and other species; forms must also match unless DATA_M.formsWithDifferentMove
     * is true for the species, in which case form is ignored.
     */
    boolean pokemonMergeCheck(ScanResultObject o) {
        boolean mergeFlag = true;
        if (o == this) {
            mergeFlag = false;
        }
        else if (o.pokemonNumber != pokemonNumber) {
            mergeFlag = false;
        }
        else if ((DATA_M.getM().formsWithDifferentMove(pokemonNumber) == false) && (GFun.formIsSame(o.form, form) == false)) {
            mergeFlag = false;
        }

        return mergeFlag;
    }

    /**
     * A candy value of -3 skips the species test; any other value must equal DATA_M.getBasePokemon
     * of the other record's number.
     */
    public boolean pokemonCandyMergeCheck2(ScanResultObject o, int candy) {

        boolean mergeFlag = true;
        if (o == this) {
            mergeFlag = false;
        }
        else if (candy != -3) {
            int bp = DATA_M.getM().getBasePokemon(o.pokemonNumber);
            if (bp != candy) {
                mergeFlag = false;
            }
        }

        return mergeFlag;
    }

    /**
     * Same test as pokemonCandyMergeCheck2; movesetMergeCheck and incompleteMergeCheck call this
     * one.
     */
    boolean pokemonCandyMergeCheck(ScanResultObject o, int candy) {

        boolean mergeFlag = true;
        if (o == this) {
            mergeFlag = false;
        }
        else if (candy != -3) {
            int bp = DATA_M.getM().getBasePokemon(o.pokemonNumber);
            if (bp != candy) {
                mergeFlag = false;
            }
        }

        return mergeFlag;
    }

    /**
     * Needs exactly one possible combination and a species with a mega evolution. mIdx 0 is the
     * base entry and any k above 0 is otherForms[k - 1]; an index past the list returns false with
     * nothing changed. On success CP and HP are recomputed for the chosen form at the same level
     * and IVs, stored through the setters, and max CP is recalculated.
     */
    public boolean switchToMega(int mIdx) {

        if (singleIVComb == false) {
            return false;
        }
        DATA_M dataM = DATA_M.getM();
        if (dataM.hasMegaEvolution(pokemonNumber) == false) {
            return false;
        }

        int pokeNum = effectivePokemonNumber();
        PokemonObject formPokemon = DATA_M.getM().pokemonByNumber(pokeNum);
        if (mIdx > 0) {
            int idx = mIdx - 1;
            if (idx >= formPokemon.otherForms.size()) {
                return false;
            }
            formPokemon = formPokemon.otherForms.get(idx);
        }
        megaSwitched = true;
        form = formPokemon.form;
        selectedMegaEvol = mIdx;
        IVComb singleIv = singleValidIvComb;
        double cpm = dataM.cpmForLevel(singleIv.pokemonLevel);
        int cp = dataM.cpFromAttackIV(singleIv.attackIV, singleIv.defenseIV, singleIv.staminaIV, cpm, formPokemon, null);
        int hp = dataM.hpFromStaminaIV(singleIv.staminaIV, cpm, formPokemon, null);

        setCP(cp);
        setHP(hp);

        calculateMaxCP();

        return true;
    }

    /**
     * Does not store the name lookup, and gives 0 when the number is unset and the name is
     * unknown.
     */
    public int effectivePokemonNumber() {
        int pokeNum = pokemonNumber;
        if (pokeNum <= 0) {
            PokemonObject p = DATA_M.getM().getPokemonByName(pokemonName);
            if (p != null) {
                pokeNum = p.pokeNum;
            }
            else {
                pokeNum = 0;
            }
        }
        return pokeNum;
    }

    public String pokemonNameEnglish() {

        PokemonObject p = getPokemonObject();
        if (p != null) {
            return p.englishName();
        }
        return "";
    }

    public String localizedName() {
        return DATA_M.getM().localizedPokemonName(getPokemonNumber());
    }

    public String localizedQuickMove() {
        return DATA_M.getM().localizedMove(quickMove);
    }

    public String localizedChargedMove() {
        return DATA_M.getM().localizedMove(chargeMove);
    }

    public String localizedChargedMove2() {
        return DATA_M.getM().localizedMove(chargeMove2);
    }

    /**
     * Returns a result only when one league is selected; getCurrentPvPResult(-1) reads the status
     * regardless of selection.
     */
    public PvPCalcResult pvpResult() {
        if (pvpSelected) {
            if (pvpStatus == 2) {
                return pvpGreatResult;
            }
            else if (pvpStatus == 3) {
                return pvpUltraResult;
            }
            else if (pvpStatus == 4) {
                return pvpLittleResult;
            }
        }
        return null;
    }

    // league -1 = current status, 0 = great, 1 = ultra, 2 = little
    public PvPCalcResult getCurrentPvPResult(int league) {
        if (league == -1) {
            if (pvpStatus == 2) {
                return pvpGreatResult;
            }
            else if (pvpStatus == 3) {
                return pvpUltraResult;
            }
            else if (pvpStatus == 4) {
                return pvpLittleResult;
            }
        }
        else if (league == PvPIvCalculator.LEAGUE_GREAT) {
            if ((pvpSelected && pvpStatus == 2) || (!pvpSelected && pvpStatus > 1)) {
                return pvpGreatResult;
            }
        }
        else if (league == PvPIvCalculator.LEAGUE_ULTRA) {
            if ((pvpSelected && pvpStatus == 3) || (!pvpSelected && pvpStatus > 1)) {
                return pvpUltraResult;
            }
        }
        else if (league == PvPIvCalculator.LEAGUE_LITTLE) {
            if ((pvpSelected && pvpStatus == 4) || (!pvpSelected && pvpStatus > 1)) {
                return pvpLittleResult;
            }
        }
        return null;
    }

    /**
     * A selected record returns only its league; otherwise all three results must be present or
     * null comes back. The little league drops out of the competition when littleCupLowerPriority
     * is set, or when lowestEvolutionHigherPriority is set and the species is not little-cup
     * eligible.
     */
    public ArrayList<PvPCalcResult> pvpResults() {
        if (pvpSelected) {
            if (pvpStatus == 2) {
                ArrayList<PvPCalcResult> results = new ArrayList<>();
                results.add(pvpGreatResult);
                return results;
            }
            else if (pvpStatus == 3) {
                ArrayList<PvPCalcResult> results = new ArrayList<>();
                results.add(pvpUltraResult);
                return results;
            }
            else if (pvpStatus == 4) {
                ArrayList<PvPCalcResult> results = new ArrayList<>();
                results.add(pvpLittleResult);
                return results;
            }
        }
        else if ((pvpGreatResult != null) && (pvpUltraResult != null) && (pvpLittleResult != null)) {
            boolean purified = DATA_M.getM().pvpIvPreferences.prioritizePurified;
            boolean shadow = DATA_M.getM().pvpIvPreferences.prioritizeShadow;
            boolean prioritize40 = DATA_M.getM().pvpIvPreferences.prioritizeLvl40;
            boolean littleLower = DATA_M.getM().pvpIvPreferences.littleCupLowerPriority;
            boolean eventLower = DATA_M.getM().pvpIvPreferences.eventEvolutionLowerPriority;
            if (littleLower == false) {
                boolean littleEligible = DATA_M.getM().pvpIvPreferences.lowestEvolutionHigherPriority;
                if (littleEligible) {
                    littleEligible = DATA_M.getM().littleCupEvolveEligible(pokemonNumber, form);
                    if (littleEligible == false) {
                        littleLower = true;
                    }
                }
            }

            // Shadow preference 0, 1 with prioritizeShadow, and 2 with prioritizePurified, which
            // overrides the shadow preference.
            int useShadow = shadow ? 1 : 0;
            if (purified) {
                useShadow = 2;
            }

            final int shadowFinal = useShadow;

            PvPCalcResult bestResult = pvpGreatResult;
            // A return of 1 keeps the receiver; any other value hands the place to the argument,
            // so ultra replaces great and little replaces the current best unless the receiver
            // returns 1.
            if (pvpGreatResult.rankCompareSh(pvpUltraResult, shadowFinal, prioritize40, eventLower, false) != 1) {
                bestResult = pvpUltraResult;
            }
            if (littleLower == false) {
                if (bestResult.rankCompareSh(pvpLittleResult, shadowFinal, prioritize40, eventLower, false) != 1) {
                    bestResult = pvpLittleResult;
                }
            }


            // Status 0 of the best result means no list and 2 means only the best. Any other
            // status builds a list of each league with status 1 or 3, an allowed shadow value and
            // rankAvg at or above ivCutOff / 100; for example an ivCutOff of 90 needs a rankAvg of
            // 0.9 or more.
            if (bestResult.status == 0) {
                return null;
            }

            else if (bestResult.status == 2) {
                ArrayList<PvPCalcResult> results = new ArrayList<>();
                results.add(bestResult);
                return results;

            }

            else {
                double ivCutoff = ((double)DATA_M.getM().pvpIvPreferences.ivCutOff) / 100.0;
                ArrayList<PvPCalcResult> results = new ArrayList<>();

                if (littleLower == false) {
                    boolean inc = true;
                    // With prioritizePurified a shadow value of 1 excludes the result; with
                    // prioritizeShadow the result is included unless its shadow value is 2, and
                    // this second test decides when both preferences are on.
                    if (purified) {
                        if (pvpLittleResult.shadow == 1) {
                            inc = false;
                        }
                    }
                    if (shadow) {
                        if (pvpLittleResult.shadow != 2) {
                            inc = true;
                        } else {
                            inc = false;
                        }
                    }

                    if ((pvpLittleResult.status == 1 || pvpLittleResult.status == 3) && inc && pvpLittleResult.rankAvg >= ivCutoff) {
                        results.add(pvpLittleResult);
                    }
                }

                boolean inc = true;
                if (purified) {
                    if (pvpGreatResult.shadow == 1) {
                        inc = false;
                    }
                }
                if (shadow) {
                    if (pvpGreatResult.shadow != 2) {
                        inc = true;
                    } else {
                        inc = false;
                    }
                }

                if ((pvpGreatResult.status != 1 && pvpGreatResult.status != 3) || !inc) {} else if (pvpGreatResult.rankAvg >= ivCutoff){
                    results.add(pvpGreatResult);
                }

                inc = true;
                if (purified) {
                    if (pvpUltraResult.shadow == 1) {
                        inc = false;
                    }
                }
                if (shadow) {
                    if (pvpUltraResult.shadow != 2) {
                        inc = true;
                    } else {
                        inc = false;
                    }
                }

                if ((pvpUltraResult.status != 1 && pvpUltraResult.status != 3) || !inc) {} else if (pvpUltraResult.rankAvg >= ivCutoff) {
                    results.add(pvpUltraResult);
                }

                // With all three leagues listed, a copy is sorted best first and its last entry
                // removed from the list, so at most two remain; an empty list falls back to the
                // best result.
                if (results.size() > 2) {
                    ArrayList<PvPCalcResult> resultsCopy = new ArrayList<>();
                    resultsCopy.addAll(results);
                    Collections.sort(resultsCopy, new Comparator<PvPCalcResult>() {
                        @Override
                        public int compare(PvPCalcResult p, PvPCalcResult p2) {

                            return p2.rankCompareSh(p, shadowFinal, prioritize40, eventLower, false);
                        }
                    });
                    results.remove(resultsCopy.get(resultsCopy.size() - 1));
                }
                if (results.size() == 0) {
                    results.add(bestResult);
                }

                return results;
            }
        }
        return null;
    }

    /**
     * Keeps a single league: the given result is stored and selected and the other two are
     * cleared. Any league other than LEAGUE_GREAT and LEAGUE_ULTRA is stored as little.
     */
    public void updatePvPResult(PvPCalcResult result) {
        if (result.league == PvPIvCalculator.LEAGUE_GREAT) {
            pvpGreatResult = result;
            pvpSelected = true;
            pvpStatus = 2;
            pvpUltraResult = null;
            pvpLittleResult = null;
        }
        else if (result.league == PvPIvCalculator.LEAGUE_ULTRA) {
            pvpUltraResult = result;
            pvpSelected = true;
            pvpStatus = 3;
            pvpGreatResult = null;
            pvpLittleResult = null;
        }
        else {
            pvpLittleResult = result;
            pvpSelected = true;
            pvpStatus = 4;
            pvpGreatResult = null;
            pvpUltraResult = null;
        }
    }

    /**
     * Widens result in place to cover result2: upper fields and maxCP take the maximum, lower
     * fields the minimum. rankAvg is left for the caller to average.
     */
    public void mergePvPResults(PvPCalcResult result, PvPCalcResult result2) {
        result.rankUpper = Math.max(result.rankUpper, result2.rankUpper);
        result.rankLower = Math.min(result.rankLower, result2.rankLower);
        result.prodUpper = Math.max(result.prodUpper, result2.prodUpper);
        result.prodLower = Math.min(result.prodLower, result2.prodLower);

        result.levelUpper = Math.max(result.levelUpper, result2.levelUpper);
        result.levelLower = Math.min(result.levelLower, result2.levelLower);
        result.dustCostUpper = Math.max(result.dustCostUpper, result2.dustCostUpper);
        result.dustCostLower = Math.min(result.dustCostLower, result2.dustCostLower);
        result.candyCostUpper = Math.max(result.candyCostUpper, result2.candyCostUpper);
        result.candyCostLower = Math.min(result.candyCostLower, result2.candyCostLower);
        result.xlCandyCostUpper = Math.max(result.xlCandyCostUpper, result2.xlCandyCostUpper);
        result.xlCandyCostLower = Math.min(result.xlCandyCostLower, result2.xlCandyCostLower);

        result.maxCP = Math.max(result.maxCP, result2.maxCP);
    }

    /**
     * When mega evolutions are not considered, a mega record only moves status 0 to 1 and keeps
     * its results. A null fullResult clears great and ultra and sets status 1. A selected record
     * with status 2, 3 or 4 keeps its league when an equal result appears in the new list, taking
     * the new object and clearing the rest. With no equal result, status 0 or 1, or no selection,
     * the results are chosen anew below; any other selected status changes nothing.
     */
    public void updatePvPFullResult(PvPCalcFullResult fullResult) {
        boolean shouldSet = true;
        boolean priToEvoMegas = DATA_M.getM().pvpIvPreferences.considerMegaEvolution;

        if (!priToEvoMegas && this.isMegaPokemon()) {
            if (pvpStatus == 0) {
                pvpStatus = 1;
            }
            return;
        }

        if (fullResult != null) {
            if (pvpSelected) {
                if (pvpStatus == 0 || pvpStatus == 1) {
                    // okay to update
                }
                else if (pvpStatus == 2) {
                    boolean found = false;
                    for (PvPCalcResult r : fullResult.fullResultsGreat) {
                        if (PvPIvCalculator.isSameResult(r, pvpResult())) {
                            pvpGreatResult = r;
                            found = true;
                            break;
                        }
                    }

                    shouldSet = !found;
                    pvpUltraResult = null;
                    pvpLittleResult = null;
                }
                else if (pvpStatus == 3) {
                    boolean found = false;
                    for (PvPCalcResult r : fullResult.fullResultsUltra) {
                        if (PvPIvCalculator.isSameResult(r, pvpResult())) {
                            pvpUltraResult = r;
                            found = true;
                            break;
                        }
                    }

                    shouldSet = !found;
                    pvpGreatResult = null;
                    pvpLittleResult = null;
                }
                else if (pvpStatus == 4) {
                    boolean found = false;
                    for (PvPCalcResult r : fullResult.fullResultsLittle) {
                        if (PvPIvCalculator.isSameResult(r, pvpResult())) {
                            pvpLittleResult = r;
                            found = true;
                            break;
                        }
                    }

                    shouldSet = !found;
                    pvpGreatResult = null;
                    pvpUltraResult = null;
                }
                else {
                    shouldSet = false;
                }
            }
        }
        else {
            pvpGreatResult = null;
            pvpUltraResult = null;
            pvpStatus = 1;
            shouldSet = false;
        }

        if (shouldSet) {
            // Each league takes the first entry of its list; an empty list leaves that league's
            // previous result in place.
            if (fullResult.fullResultsGreat.size() > 0) {
                pvpGreatResult = fullResult.fullResultsGreat.get(0);
            }
            if (fullResult.fullResultsUltra.size() > 0) {
                pvpUltraResult = fullResult.fullResultsUltra.get(0);
            }
            if (fullResult.fullResultsLittle.size() > 0) {
                pvpLittleResult = fullResult.fullResultsLittle.get(0);
            }

            // For species 412 with a result for 413 and a gender other than 1, a new PvPCalcResult
            // built from the first entry is widened by each 413 entry through mergePvPResults. It
            // then gets their mean rankAvg and the form "Unknown". The great league version also
            // requires an equal shadow value; the other two do not.
            if (pvpGreatResult != null && (pokemonNumber == 412) && pvpGreatResult.pokeNum == 413 && (gender != 1)) {
                pvpGreatResult = new PvPCalcResult(pvpGreatResult);
                double avg = 0;
                int qty = 0;
                for (PvPCalcResult p : fullResult.fullResultsGreat) {
                    if ((p.pokeNum == 413) && (pvpGreatResult.shadow == p.shadow)) {
                        avg += p.rankAvg;
                        qty++;
                        mergePvPResults(pvpGreatResult, p);
                    }
                }
                if (qty > 0) {
                    pvpGreatResult.rankAvg = avg / (double)qty;
                    pvpGreatResult.form = "Unknown";
                }
            }

            if (pvpUltraResult != null && (pokemonNumber == 412) && pvpUltraResult.pokeNum == 413 && (gender != 1)) {
                pvpUltraResult = new PvPCalcResult(pvpUltraResult);
                double avg = 0;
                int qty = 0;
                for (PvPCalcResult p : fullResult.fullResultsUltra) {
                    if ((p.pokeNum == 413)) {
                        avg += p.rankAvg;
                        qty++;
                        mergePvPResults(pvpUltraResult, p);
                    }
                }
                if (qty > 0) {
                    pvpUltraResult.rankAvg = avg / (double)qty;
                    pvpUltraResult.form = "Unknown";
                }
            }

            if (pvpLittleResult != null && (pokemonNumber == 412) && pvpLittleResult.pokeNum == 413 && (gender != 1)) {
                pvpLittleResult = new PvPCalcResult(pvpLittleResult);
                double avg = 0;
                int qty = 0;
                for (PvPCalcResult p : fullResult.fullResultsLittle) {
                    if ((p.pokeNum == 413)) {
                        avg += p.rankAvg;
                        qty++;
                        mergePvPResults(pvpLittleResult, p);
                    }
                }
                if (qty > 0) {
                    pvpLittleResult.rankAvg = avg / (double)qty;
                    pvpLittleResult.form = "Unknown";
                }
            }

            boolean purified = DATA_M.getM().pvpIvPreferences.prioritizePurified;
            boolean shadow = DATA_M.getM().pvpIvPreferences.prioritizeShadow;
            boolean prioritize40 = DATA_M.getM().pvpIvPreferences.prioritizeLvl40;
            boolean littleLower = DATA_M.getM().pvpIvPreferences.littleCupLowerPriority;
            boolean eventLower = DATA_M.getM().pvpIvPreferences.eventEvolutionLowerPriority;
            if (littleLower == false) {
                boolean littleEligible = DATA_M.getM().pvpIvPreferences.lowestEvolutionHigherPriority;
                if (littleEligible) {
                    littleEligible = DATA_M.getM().littleCupEvolveEligible(pokemonNumber, form);
                    if (littleEligible == false) {
                        littleLower = true;
                    }
                }
            }

            int useShadow = shadow ? 1 : 0;
            if (purified) {
                useShadow = 2;
            }

            final int shadowFinal = useShadow;

            // With great and ultra both present, the results are sorted best first and pvpStatus
            // points at the winner; when exactly one league has a result, the status points at it.
            // Other combinations keep the old status, and selection and pin are cleared in every
            // case.
            if (pvpGreatResult != null && pvpUltraResult != null) {

                ArrayList<PvPCalcResult> results = new ArrayList<>();
                results.add(pvpGreatResult);
                results.add(pvpUltraResult);
                if (! littleLower && pvpLittleResult != null) {
                    results.add(pvpLittleResult);
                }

                Collections.sort(results, new Comparator<PvPCalcResult>() {
                    @Override
                    public int compare(PvPCalcResult p, PvPCalcResult p2) {

                        return p2.rankCompareSh(p, shadowFinal, prioritize40, eventLower, false);
                    }
                });

                PvPCalcResult bestResult = results.get(0);
                if (bestResult == pvpUltraResult) {
                    pvpStatus = 3;
                }
                else if (bestResult == pvpGreatResult) {
                    pvpStatus = 2;
                }
                else if (bestResult == pvpLittleResult) {
                    pvpStatus = 4;
                }
            }

            else if (pvpGreatResult != null && pvpUltraResult == null && pvpLittleResult == null) {
                pvpStatus = 2;
            }

            else if (pvpUltraResult != null && pvpGreatResult == null && pvpLittleResult == null) {
                pvpStatus = 3;
            }

            else if (pvpLittleResult != null && pvpGreatResult == null && pvpUltraResult == null) {
                pvpStatus = 4;
            }

            pvpSelected = false;
            pvpPinned = false;
        }
    }

    /**
     * True when any set move is found in the species' lists with its old flag on; names the
     * species does not list are ignored.
     */
    public boolean hasLegacyMove() {

        PokemonObject pokemonObject = DATA_M.getM().pokemonByNumber(pokemonNumber, form);

        if (pokemonObject == null) {
            return false;
        }

        if (GFun.isValidString(quickMove)) {
            PokemonMoveObject pmo = pokemonObject.getQuickMove(quickMove);
            if ((pmo != null) && pmo.old) {
                return true;
            }
        }

        if (GFun.isValidString(chargeMove)) {
            PokemonMoveObject pmo = pokemonObject.getChargeMove(chargeMove);
            if ((pmo != null) && pmo.old) {
                return true;
            }
        }

        if (GFun.isValidString(chargeMove2)) {
            PokemonMoveObject pmo = pokemonObject.getChargeMove(chargeMove2);
            if ((pmo != null) && pmo.old) {
                return true;
            }
        }

        return false;
    }

    public boolean basicMergeCheck(ScanResultObject s1) {
        return !(s1 == this);
    }

    /**
     * Both records must have exactly one combination. Then species and form against megaPoke,
     * shadow, gender, catch date, and identical IVs and level are checked in that order, stopping
     * at the first failure.
     */
    public boolean megaMergeCheck(ScanResultObject s1, PokemonObject megaPoke) {
        boolean mergeFlag = true;
        if (singleIVComb && s1.singleIVComb) {

            if (pokemonObjectMergeCheck(megaPoke, s1) == false) {
                mergeFlag = false;
            }
            else if (shadowMergeCheck(s1) == false) {
                mergeFlag = false;
            }
            else if (genderMergeCheck(s1) == false) {
                mergeFlag = false;
            }
            else if (captureDateCheck(s1) == false) {
                mergeFlag = false;
            }
            else if (exactIvCheck2(s1) == false) {
                mergeFlag = false;
            }
        }
        else {
            mergeFlag = false;
        }

        return mergeFlag;
    }

    /**
     * After the shadow, gender and date checks, the other record's single combination is turned
     * into CP and HP for this record's species and form at the same level; the merge is allowed
     * only when both equal this record's values.
     */
    public boolean megaMergeCheckComplete(ScanResultObject s1) {

        boolean mergeFlag = true;

        if (shadowMergeCheck(s1) == false) {
            mergeFlag = false;
        }
        else if (genderMergeCheck(s1) == false) {
            mergeFlag = false;
        }
        else if (captureDateCheck(s1) == false) {
            mergeFlag = false;
        }
        else if (!s1.singleIVComb) {
            mergeFlag = false;
        }
        else {
            IVComb onlyComb = s1.singleValidIvComb;

            PokemonObject targetMega = getPokemonObject();

            DATA_M dm = DATA_M.getM();
            double cpm = dm.cpmForLevel(onlyComb.pokemonLevel);
            int cp = dm.cpFromAttackIV(onlyComb.attackIV, onlyComb.defenseIV, onlyComb.staminaIV, cpm, targetMega, null);
            int hp = dm.hpFromStaminaIV(onlyComb.staminaIV, cpm, targetMega, null);
            if ((cp != this.cp) || (hp != this.hp)) {
                mergeFlag = false;
            }
        }

        return mergeFlag;
    }

    /**
     * When the other record has exact IVs, HP must match and a weight/height match is not needed;
     * otherwise weight and height must both be present and equal. Conflicting weight and height
     * fail in either case.
     */
    public boolean movesetMergeCheck(ScanResultObject s1, int candy) {
        boolean mergeFlag = true;

        if (pokemonCandyMergeCheck(s1, candy) == false) {
            mergeFlag = false;
        }
        else if (genderMergeCheck(s1) == false) {
            mergeFlag = false;
        }
        else if (shadowMergeCheck(s1) == false) {
            mergeFlag = false;
        }
        else if (weightHeightStrictCheck(s1) == false) {
            mergeFlag = false;
        }
        else if (s1.newIVSystemStrict()) {
            if (hp != s1.hp) {
                mergeFlag = false;
            }
        }
        else if (weightHeightMergeCheck(s1) == false) {
            mergeFlag = false;
        }

        return mergeFlag;
    }

    /**
     * Weight and height are compared only within the same species; when both records have exact
     * IVs those must be equal, with the level ignored.
     */
    public boolean mergeEvolutionCheck(ScanResultObject s1) {
        boolean mergeFlag = true;

        if (basicMergeCheck(s1) == false) {
            mergeFlag = false;
        }
        else if (captureDateCheck(s1) == false) {
            mergeFlag = false;
        }
        else if ((pokemonNumber == s1.pokemonNumber) && (weightHeightStrictCheck(s1) == false)) {
            mergeFlag = false;
        }
        else if (newIVSystemStrict() && s1.newIVSystemStrict()) {
            if (exactIvWithoutLevelCheck(s1) == false) {
                mergeFlag = false;
            }
        }

        return mergeFlag;
    }

    /**
     * After the species, shadow, gender and weight/height consistency tests, an exact weight and
     * height match passes at once, skipping the date and IV tests. Otherwise the dates must agree.
     * Two exact readings must match in IVs and level, and a single exact reading needs the other
     * record's chosen level, if any, to equal its level, plus equal CP and HP. Two readings
     * without exact IVs pass at that point.
     */
    public boolean completeMergeCheck(ScanResultObject s1) {
        boolean mergeFlag = true;

        if (pokemonMergeCheck(s1) == false) {
            mergeFlag = false;
        }
        else if (shadowMergeCheck(s1) == false) {
            mergeFlag = false;
        }
        else if (genderMergeCheck(s1) == false) {
            mergeFlag = false;
        }
        else if (weightHeightStrictCheck(s1) == false) {
            mergeFlag = false;
        }
        else if (weightHeightMergeCheck(s1)) {
            mergeFlag = true;
        }
        else if (captureDateCheck(s1) == false) {
            mergeFlag = false;
        }
        else if (newIVSystemStrict() && s1.newIVSystemStrict()) {
            if (exactIvCheck(s1) == false) {
                mergeFlag = false;
            }
        }
        else if (newIVSystemStrict() && (s1.newIVSystemStrict() == false)) {
            if (levelMergeNewCheck(this, s1) == false) {
                mergeFlag = false;
            }
            else if (cpHpCheck(s1) == false) {
                mergeFlag = false;
            }
        }
        else if ((newIVSystemStrict() == false) && s1.newIVSystemStrict()) {
            if (levelMergeNewCheck(s1, this) == false) {
                mergeFlag = false;
            }
            else if (cpHpCheck(s1) == false) {
                mergeFlag = false;
            }
        }

        return mergeFlag;
    }

    /**
     * Unlike completeMergeCheck, weight and height must be present and equal, and levelCheckQuick
     * decides the rest.
     */
    public boolean incompleteMergeCheck(ScanResultObject s1, int candy) {
        boolean mergeFlag = true;

        if (pokemonCandyMergeCheck(s1, candy) == false) {
            mergeFlag = false;
        }
        else if (shadowMergeCheck(s1) == false) {
            mergeFlag = false;
        }
        else if (genderMergeCheck(s1) == false) {
            mergeFlag = false;
        }
        else if (weightHeightMergeCheck(s1) == false) {
            mergeFlag = false;
        }
        else if (levelCheckQuick(s1) == false) {
            mergeFlag = false;
        }

        return mergeFlag;
    }

    /**
     * Ascending by scan time; a null time sorts before any date and two nulls compare equal.
     */
    public int timeCompare(ScanResultObject otherScan) {
        if (otherScan.timeOfScan == null) {
            return timeOfScan == null ? 0 : 1;
        } else if (timeOfScan == null) {
            return -1;
        } else {
            return timeOfScan.compareTo(otherScan.timeOfScan);
        }
    }

    /**
     * Newest first; both times must be non-null, since Date.compareTo throws NullPointerException
     * on null.
     */
    public int scanDateCompare(ScanResultObject otherScan) {
        return otherScan.timeOfScan.compareTo(timeOfScan);
    }

    /**
     * Mega records compare as greater than non-mega ones; after that the higher species number
     * compares as smaller, and equal numbers fall back to scanDateCompare.
     */
    public int linkEvolutionCompare(ScanResultObject otherScan) {

        if (isMegaPokemon() && !otherScan.isMegaPokemon()) {
            return 1;
        }
        else if (!isMegaPokemon() && otherScan.isMegaPokemon()) {
            return -1;
        }

        if (pokemonNumber > otherScan.pokemonNumber) {
            return -1;
        } else if (pokemonNumber < otherScan.pokemonNumber) {
            return 1;
        } else {
            return scanDateCompare(otherScan);
        }

    }

    /**
     * Higher number compares as smaller; equal numbers fall back to ascending CP.
     */
    public int pokeNumCompare(ScanResultObject otherScan) {
        int compare = 0;
        if (getPokemonNumber() > otherScan.getPokemonNumber()) {
            compare = -1;
        } else if (getPokemonNumber() < otherScan.getPokemonNumber()) {
            compare = 1;
        } else {
            compare = 0;
        }
        if (compare == 0) {
            compare = this.cpCompare(otherScan);
        }
        return compare;
    }

    /**
     * Ties on the localized name fall back to cpCompare; the names are passed with the other
     * record first.
     */
    public int nameCompare(ScanResultObject otherScan) {
        int compare = GFun.localizedCompare(otherScan.localizedName(), this.localizedName());
        if (compare == 0) {
            compare = this.cpCompare(otherScan);
        }
        return compare;
    }

    public int cpCompare(ScanResultObject otherScan) {
        if (this.cp < otherScan.cp) {
            return -1;
        }
        else if (this.cp > otherScan.cp) {
            return 1;
        }
        return 0;
    }

    /**
     * Runs calculateMaxCP on either record whose upper value is 0 or less, which changes that
     * record's stored bounds.
     */
    public int maxcpCompare(ScanResultObject otherScan) {
        if (maxCPUpper <= 0) {
            calculateMaxCP();
        }
        int a = maxCPUpper;
        if (otherScan.maxCPUpper <= 0) {
            otherScan.calculateMaxCP();
        }
        int b = otherScan.maxCPUpper;
        if (a < b) {
            return -1;
        }
        else if (a > b) {
            return 1;
        }
        return 0;
    }

    /**
     * Uses calculateMaxCP as well, since it fills the HP bounds together with the CP bounds.
     */
    public int maxhpCompare(ScanResultObject otherScan) {
        if (maxHPUpper <= 0) {
            calculateMaxCP();
        }
        int a = maxHPUpper;
        if (otherScan.maxHPUpper <= 0) {
            otherScan.calculateMaxCP();
        }
        int b = otherScan.maxHPUpper;
        if (a < b) {
            return -1;
        }
        else if (a > b) {
            return 1;
        }
        return 0;
    }

    /**
     * Compares the highest possible level of each record, then CP.
     */
    public int levelCompare(ScanResultObject otherScan) {
        float a = GFun.stringToFloat(this.pokemonLevelUpperForced());
        float b = GFun.stringToFloat(otherScan.pokemonLevelUpperForced());
        if (a < b) {
            return -1;
        }
        else if (a > b) {
            return 1;
        }
        return this.cpCompare(otherScan);
    }

    public int ivCompare(ScanResultObject otherScan) {
        if (this.ivPercentage < otherScan.ivPercentage) {
            return -1;
        }
        else if (this.ivPercentage > otherScan.ivPercentage) {
            return 1;
        }
        return this.cpCompare(otherScan);
    }

    public int hpCompare(ScanResultObject otherScan) {
        if (this.hp < otherScan.hp) {
            return -1;
        }
        else if (this.hp > otherScan.hp) {
            return 1;
        }
        return this.cpCompare(otherScan);
    }

    /**
     * Only records without a chosen level are checked, and only when the current player level is
     * not 50. It returns true when possibleLeveledUp is set and a filtered combination sits at
     * leveledUpPokeLevel.
     */
    public boolean checkForLevelup(int currentPlayerLevel) {

        if (setPokemonLevel != -1) {
            return false;
        }

        if (currentPlayerLevel == 50) {
            return false;
        }
        else if (possibleLeveledUp) {
            ArrayList<IVComb> ivcombs = filteredPossibleIVs();
            for (Iterator<IVComb> iterator = ivcombs.iterator(); iterator.hasNext(); ) {
                IVComb next = iterator.next();
                if (DATA_M.getM().levelToIndex(next.pokemonLevel) == leveledUpPokeLevel) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A record with a little league result compares as greater than one without; when both have
     * one, rankCompare2 decides.
     */
    public int littleCupCompare(ScanResultObject otherScan) {
        PvPCalcResult ourRank = getCurrentPvPResult(2);
        PvPCalcResult theirRank = otherScan.getCurrentPvPResult(2);
        if ((ourRank != null) && (theirRank == null)) {
            return 1;
        }
        else if ((ourRank == null) && (theirRank != null)) {
            return -1;
        }
        else if ((ourRank == null) && (theirRank == null)) {
            return 0;
        }

        return ourRank.rankCompare2(theirRank);
    }

    public int greatLeagueCompare(ScanResultObject otherScan) {
        PvPCalcResult ourRank = getCurrentPvPResult(0);
        PvPCalcResult theirRank = otherScan.getCurrentPvPResult(0);
        if ((ourRank != null) && (theirRank == null)) {
            return 1;
        }
        else if ((ourRank == null) && (theirRank != null)) {
            return -1;
        }
        else if ((ourRank == null) && (theirRank == null)) {
            return 0;
        }

        return ourRank.rankCompare2(theirRank);
    }

    public int ultraLeagueCompare(ScanResultObject otherScan) {
        PvPCalcResult ourRank = getCurrentPvPResult(1);
        PvPCalcResult theirRank = otherScan.getCurrentPvPResult(1);
        if ((ourRank != null) && (theirRank == null)) {
            return 1;
        }
        else if ((ourRank == null) && (theirRank != null)) {
            return -1;
        }
        else if ((ourRank == null) && (theirRank == null)) {
            return 0;
        }

        return ourRank.rankCompare2(theirRank);
    }

    /**
     * Year, month, day and capturePriority through GFun.compareInt, then the scan time.
     */
    public int catchDateCompare(ScanResultObject otherScan) {

        int ret = GFun.compareInt(captureYear, otherScan.captureYear, true);
        if (ret == 0) {
            ret = GFun.compareInt(captureMonth, otherScan.captureMonth, true);
        }
        if (ret == 0) {
            ret = GFun.compareInt(captureDay, otherScan.captureDay, true);
        }
        if (ret == 0) {
            ret = GFun.compareInt(capturePriority, otherScan.capturePriority, true);
        }
        if (ret == 0) {
            ret = timeCompare(otherScan);
        }
        return ret;
    }

    /**
     * catchDateFormat 2 forces day/month/year and 1 forces month/day/year. Otherwise the app
     * language picks the pattern, and languages without a fixed one use dateFormatShowDayFirst to
     * choose between day-first and month-first. Lang_Jap and Lang_Kor pad month and day to two
     * digits in year/month/day order.
     */
    public String captureDateString() {

        String ret = "";
        GFun.LangEnum lang = GFun.getCurrentLang();
        if (DATA_M.getM().userPreferences.catchDateFormat == 2) {
            ret = String.format("%d/%d/%d", captureDay, captureMonth, captureYear);
        }
        else if (DATA_M.getM().userPreferences.catchDateFormat == 1) {
            ret = String.format("%d/%d/%d", captureMonth, captureDay, captureYear);
        }
        else if (lang == GFun.LangEnum.Lang_Tw) {
            if (DATA_M.getM().dateFormatShowDayFirst()) {
                ret = String.format("%d/%d/%d", captureDay, captureMonth, captureYear);
            }
            else {
                ret = String.format("%d/%d/%d", captureYear, captureMonth, captureDay);
            }
        }
        else if (lang == GFun.LangEnum.Lang_Jap) {
            ret = String.format("%d/%02d/%02d", captureYear, captureMonth, captureDay);
        }
        else if (lang == GFun.LangEnum.Lang_Kor) {
            ret = String.format("%d/%02d/%02d", captureYear, captureMonth, captureDay);
        }
        else if (lang == GFun.LangEnum.Lang_German) {
            ret = String.format("%02d.%02d.%d", captureDay, captureMonth, captureYear);
        }
        else if (lang == GFun.LangEnum.Lang_Por) {
            ret = String.format("%d/%d/%d", captureDay, captureMonth, captureYear);
        }
        else if ((lang == GFun.LangEnum.Lang_French) || (lang == GFun.LangEnum.Lang_ES) || (lang == GFun.LangEnum.Lang_IT)) {
            ret = String.format("%02d/%02d/%d", captureDay, captureMonth, captureYear);
        }
        else {
            if (DATA_M.getM().dateFormatShowDayFirst()) {
                ret = String.format("%d/%d/%d", captureDay, captureMonth, captureYear);
            }
            else {
                ret = String.format("%d/%d/%d", captureMonth, captureDay, captureYear);
            }
        }
        return ret;
    }

    /**
     * An unset selection (0) counts as 100, so any set value up to 99 compares as greater. A lower
     * selection number also compares as greater, and equal values fall back to nameCompare.
     */
    public int favoriteCompare(ScanResultObject otherScan) {

        int val1 = favSelection;
        if (val1 == 0) {
            val1 = 100;
        }
        int val2 = otherScan.favSelection;
        if (val2 == 0) {
            val2 = 100;
        }
        if (val1 < val2) {
            return 1;
        } else if (val1 > val2) {
            return -1;
        } else {
            return nameCompare(otherScan);
        }
    }

    /**
     * Date passed to the IV calculation and level lookups; legacyTimeOfScan takes precedence when
     * present.
     */
    public Date effectiveScanDate() {
        if (legacyTimeOfScan == null) {
            return timeOfScan;
        }
        return legacyTimeOfScan;
    }

    public String getWeight() {
        return weight;
    }

    /**
     * The lookup entry is removed under the old key before the field changes and inserted under
     * the new one after, because weightHeightKey is built from the current fields; an unchanged
     * value skips both steps.
     */
    public void setWeight(String value) {

        boolean changed = false;
        if (((weight == null) && (value != null)) || ((weight != null) && (!weight.equals(value)))) {
            changed = true;
        }
        if (changed) {
            DATA_M.getM().removeWHKey(weightHeightKey(), id);
        }
        weight = value;
        if (changed) {
            DATA_M.getM().insertWHKey(weightHeightKey(), id);
        }
    }

    public String getHeight() {
        return height;
    }

    /**
     * Same bookkeeping as setWeight.
     */
    public void setHeight(String value) {

        boolean changed = false;
        if (((height == null) && (value != null)) || ((height != null) && (!height.equals(value)))) {
            changed = true;
        }
        if (changed) {
            DATA_M.getM().removeWHKey(weightHeightKey(), id);
        }

        height = value;
        if (changed) {
            DATA_M.getM().insertWHKey(weightHeightKey(), id);
        }
    }

    /**
     * "weight_height", for example "5.2_0.6"; null unless both strings are valid.
     */
    public String weightHeightKey() {

        String whKey = null;
        if (GFun.isValidString(weight) && GFun.isValidString(height)) {
            whKey = String.format("%s_%s", weight, height);
        }

        return whKey;
    }

    public int getPokemonNumber() {
        return pokemonNumber;
    }

    /**
     * Same remove-then-insert pattern as setWeight, applied to the CP/HP key, which includes the
     * number.
     */
    public void setPokemonNumber(int value) {

        boolean changed = false;
        if (pokemonNumber != value) {
            changed = true;
        }
        if (changed) {
            DATA_M.getM().removeCpHpKey(CpHpKey(), id);
        }

        pokemonNumber = value;
        if (changed) {
            DATA_M.getM().insertCpHpKey(CpHpKey(), id);
        }
    }

    public PokemonObject getPokemonObject() {
        return DATA_M.getM().pokemonByNumber(effectivePokemonNumber(), form);
    }

    /**
     * "cp_hp_number", for example "1500_120_25"; null while any of the three is 0 or less.
     */
    public String CpHpKey() {

        if ((cp > 0) && (hp > 0) && (pokemonNumber > 0)) {
            return String.format("%d_%d_%d", cp, hp, pokemonNumber);
        }
        else {
            return null;
        }
    }

    /**
     * Removes the entry under the old key and re-inserts it under the new one; an equal value does
     * nothing.
     */
    public void setCP(int newCP) {

        boolean changed = false;
        if (cp != newCP) {
            changed = true;
        }
        if (changed) {
            DATA_M.getM().removeCpHpKey(CpHpKey(), id);
        }
        cp = newCP;
        if (changed) {
            DATA_M.getM().insertCpHpKey(CpHpKey(), id);
        }
    }

    /**
     * Same as setCP for HP.
     */
    public void setHP(int newHP) {

        boolean changed = false;
        if (hp != newHP) {
            changed = true;
        }
        if (changed) {
            DATA_M.getM().removeCpHpKey(CpHpKey(), id);
        }
        hp = newHP;
        if (changed) {
            DATA_M.getM().insertCpHpKey(CpHpKey(), id);
        }
    }

    public boolean mergeScanWithScan(ScanResultObject scan) {
        return mergeScanWithScan(scan, false);
    }

    /**
     * Folds a scan of the same species into this record and reports whether it did. The cases, in
     * order: a mega species with differing forms takes the other's CP, HP and form; equal CP and
     * HP merge directly; an exact reading here can adopt the other's higher level; and two
     * readings without exact IVs merge when their combinations overlap. A null, this record itself
     * or another species gives false.
     */
    public boolean mergeScanWithScan(ScanResultObject scan, boolean isImportMerge) {
        boolean mergeStatus = false;

        if (scan == null) {
            return false;
        }

        boolean samePokemonNumber = false;
        if (scan.pokemonNumber == pokemonNumber) {
            samePokemonNumber = true;
        }

        boolean otherScanned = scan.scannedIvComb != null;
        boolean thisScanned = scannedIvComb != null;

        if (scan == null || scan == this || !samePokemonNumber) {
            return false;
        }

        else if (samePokemonNumber && DATA_M.getM().hasMegaEvolution(scan.pokemonNumber) && (!GFun.formIsSame(form, scan.form))) {
            mergeScanWithScanHelper(scan, isImportMerge, true);
            return true;
        }

        else if (samePokemonNumber && (hp == scan.hp) && (cp == scan.cp)) {
            mergeScanWithScanHelper(scan, isImportMerge, false);
            return true;
        }

        else if (thisScanned && !otherScanned && GFun.isValidString(scan.weight) && scan.weight.equals(weight) && GFun.isValidString(scan.height) && scan.height.equals(height)) {
            // The exact IVs must appear once among the other scan's combinations; appearing at two
            // levels is ambiguous and gives false. A single match at a higher level moves this
            // record to the other scan's CP, HP and level. For example ours at "20" and a match at
            // "22" merges, while a match at "18" falls through.
            ScanResultObject otherScan = scan;
            ArrayList<IVComb> otherScanCombs = otherScan.possibleIVsWithoutFilter();
            IVComb matchedIV = null;
            for (IVComb otherIV : otherScanCombs) {
                if ((otherIV.attackIV == scannedIvComb.attackIV) && (otherIV.defenseIV == scannedIvComb.defenseIV) && (otherIV.staminaIV == scannedIvComb.staminaIV)) {
                    if (matchedIV != null) {
                        return false;
                    }
                    else {
                        matchedIV = otherIV;
                    }
                }
            }
            if (matchedIV != null && (scannedIvComb != null)) {
                if (matchedIV.pokemonLevel != null && scannedIvComb.pokemonLevel != null && (GFun.stringToFloat(matchedIV.pokemonLevel) > GFun.stringToFloat(scannedIvComb.pokemonLevel))) {
                    mergeScanWithScanHelper(scan, isImportMerge, false);
                    setCP(otherScan.cp);
                    setHP(otherScan.hp);
                    scannedIvComb.pokemonLevel = matchedIV.pokemonLevel;
                    calculateMaxCP();
                    updateIVStats();

                    return true;
                }
            }
        }

        // From here, an exact reading on either side ends without merging.
        if (thisScanned || otherScanned) {
            ;
        }
        else {

            // Our combinations pass through our cpNext filter while the other scan's are used
            // unfiltered. They are matched by ivString, and the overlap must survive this record's
            // appraisal filter.
            ArrayList<IVComb> ourScanCombs = filterNextCP(possibleIVsWithoutFilter());
            ArrayList<IVComb> otherScanCombs = scan.possibleIVsWithoutFilter();

            HashSet<String> ourFingerprints = new HashSet<>();
            for (IVComb iv : ourScanCombs) {
                String fp = iv.ivString();
                ourFingerprints.add(fp);
            }

            ArrayList<IVComb> foundMatches = new ArrayList<>();

            for (IVComb iv : otherScanCombs) {
                String fp = iv.ivString();
                if (ourFingerprints.contains(fp)) {
                    foundMatches.add(iv);
                }
            }

            if (foundMatches.size() == 0) {
                return false;
            }

            ArrayList<IVComb> appFiltered = filterAppraisals(foundMatches);

            if (appFiltered.size() == 0) {
                return false;
            }

            // The overlap becomes the cache. This record's current reading is added to
            // prevScanResults before its CP, HP, dust, level and times are replaced with the other
            // scan's, and calculateIV later replays that history.
            cachedPossibleIVs = foundMatches;

            if (prevScanResults == null) {
                prevScanResults = new ArrayList<MergeScan>();
            }
            MergeScan mr = new MergeScan(this);
            prevScanResults.add(mr);
            cachedPossibleIVs = foundMatches;
            timeOfScan = scan.timeOfScan;
            legacyTimeOfScan = scan.legacyTimeOfScan;
            setCP(scan.cp);
            setHP(scan.hp);
            dust = scan.dust;
            setPokemonLevel = scan.setPokemonLevel;
            weatherBoostedPossibleLevels = scan.weatherBoostedPossibleLevels;
            weatherBoost = scan.weatherBoost;
            trainerLevel = scan.trainerLevel;
            cpNext = scan.cpNext;
            userManuallySetPokemonLevel = false;

            mergeScanWithScanHelper(scan, isImportMerge, false);
            calculateMaxCP();
            updateIVStats();

            return true;
        }

        return mergeStatus;
    }

    /**
     * True with all three scanned IV values or a stored exact combination; newIVSystemStrict
     * accepts only the latter.
     */
    public boolean newIVSystem() {

        if ((scannedAtkIV >= 0) && (scannedDefIV >= 0) && (scannedStaIV >= 0)) {
            return true;
        }

        else if (scannedIvComb != null) {
            return true;
        }
        else {
            return false;
        }
    }

    public boolean newIVSystemStrict() {
        return (scannedIvComb != null);
    }

    /**
     * Same species and form test as pokemonMergeCheck, without rejecting the record itself.
     */
    boolean isSamePokemon(ScanResultObject otherScan) {
        boolean mergeFlag = true;

        if (otherScan.pokemonNumber != pokemonNumber) {
            mergeFlag = false;
        }
        else if ((DATA_M.getM().formsWithDifferentMove(pokemonNumber) == false) && (GFun.formIsSame(otherScan.form, form) == false)) {
            mergeFlag = false;
        }

        return mergeFlag;
    }

    /**
     * Dates are compared only when both records have one; a missing date never blocks.
     */
    boolean captureDateCheck(ScanResultObject otherScan) {
        boolean mergeFlag = true;

        if (hasCatchDate() && otherScan.hasCatchDate()) {

            if (captureDay != otherScan.captureDay) {
                mergeFlag = false;
            }
            else if (captureMonth != otherScan.captureMonth) {
                mergeFlag = false;
            }
            else if (captureYear != otherScan.captureYear) {
                mergeFlag = false;
            }
        }

        return mergeFlag;
    }

    /**
     * megaPoke and the other record must both be this record's species, and form is compared
     * between megaPoke and the other record unless formsWithDifferentMove holds.
     */
    public boolean pokemonObjectMergeCheck(PokemonObject po, ScanResultObject otherScan) {
        boolean mergeFlag = true;
        if (po.pokeNum != pokemonNumber) {
            mergeFlag = false;
        }
        else if (otherScan.pokemonNumber != pokemonNumber) {
            mergeFlag = false;
        }
        else if ((DATA_M.getM().formsWithDifferentMove(pokemonNumber) == false) && (GFun.formIsSame(po.form, otherScan.form) == false)) {
            mergeFlag = false;
        }

        return mergeFlag;
    }

    /**
     * Copies from the other scan: times and buddy flag in every case, CP, HP and form when
     * setPokemon is set, images on import, and dust only when non-zero. Shadow state, catch date
     * and the lucky flag are taken only to fill gaps, and lucky can only be turned on.
     */
    private void mergeScanWithScanHelper(ScanResultObject scan, boolean isImportMerge, boolean setPokemon) {
        boolean laterScan = scan.scannedIvComb != null;

        timeOfScan = scan.timeOfScan;
        legacyTimeOfScan = scan.legacyTimeOfScan;
        buddyBoost = scan.buddyBoost;

        if (setPokemon) {
            setCP(scan.cp);
            setHP(scan.hp);
            form = scan.form;
        }

        if (isImportMerge) {
            mergeScanImage(scan, 0);
            if (DATA_M.getM().hasMegaEvolution(scan.pokemonNumber)) {
                mergeScanImage(scan, 1);
                mergeScanImage(scan, 2);
            }
        }

        if (DATA_M.getM().hasMegaEvolution(scan.pokemonNumber)) {
            selectedMegaEvol = scan.selectedMegaEvol;
        }
        if (scan.dust != 0) {
            dust = scan.dust;
        }
        if (shadowPokemon == 0) {
            shadowPokemon = scan.shadowPokemon;
        }
        if (!hasCatchDate() && scan.hasCatchDate()) {
            captureMonth = scan.captureMonth;
            captureDay = scan.captureDay;
            captureYear = scan.captureYear;
        }
        if (scan.isLuckyPokemon) {
            isLuckyPokemon = scan.isLuckyPokemon;
        }

        // A known gender is replaced only by another known one other than 3, while an unknown
        // gender takes the other's value, 3 included. For example 1 with 3 stays 1, while 0 with 3
        // becomes 3.
        if (gender != 0) {
            if (scan.gender != 0) {
                if (scan.gender != 3) {
                    gender = scan.gender;
                }
            }
        } else {
            gender = scan.gender;
        }

        // For species where formsWithDifferentMove holds, a normal form is upgraded to the other
        // scan's non-normal one.
        if (DATA_M.getM().formsWithDifferentMove(scan.getPokemonNumber()) && GFun.isNormalForm(form) && !GFun.isNormalForm(scan.form)) {
            form = scan.form;
        }

        // When the other scan has exact IVs, those are copied and the derived values recalculated,
        // and moves and weight/height are not taken. Otherwise moves, hidden power type and
        // missing weight/height are filled from it, the last two skipped when the other record is
        // mega.
        if (laterScan) {
            scannedIvComb = scan.scannedIvComb;
            scannedAtkIV = scan.scannedAtkIV;
            scannedDefIV = scan.scannedDefIV;
            scannedStaIV = scan.scannedStaIV;
            calculateMaxCP();
            updateIVStats();
        }
        else {
            if (GFun.isValidString(scan.quickMove)) {
                quickMove = scan.quickMove;
            }
            if (GFun.isValidString(scan.chargeMove)) {
                if (isDiffChargeMove(chargeMove, scan.chargeMove)) {
                    chargeMove = scan.chargeMove;
                }
            }
            if (GFun.isValidString(scan.chargeMove2)) {
                if (isDiffChargeMove(chargeMove2, scan.chargeMove2)) {
                    chargeMove2 = scan.chargeMove2;
                }
            }
            if (GFun.isValidString(scan.hiddenPowerType)) {
                hiddenPowerType = scan.hiddenPowerType;
            }
            if (scan.isMegaPokemon() == false) {
                if (GFun.isEmptyString(weight)) {
                    setWeight(scan.weight);
                }
                if (GFun.isEmptyString(height)) {
                    setHeight(scan.height);
                }
            }
        }
    }

    /**
     * Works on one slot, 0 to 2, and only queues ids in DATA_M.imageIdsToDelete; no image is
     * deleted here.
     */
    public void mergeScanImage(ScanResultObject scan, int imageIndex) {
        // only take over the other scan's image if that image exists

        String otherFid = scan.imageIdFromIndex(imageIndex);
        if (DATA_M.getM().imageExist(otherFid)) {
            String currentImageId = imageIdFromIndex(imageIndex);
            if (currentImageId != null && (currentImageId.equals(scan.imageIdFromIndex(imageIndex)) == false)) {
                // delete current image since it is replaced
                DATA_M.getM().imageIdsToDelete.add(currentImageId);
            }
            String newImage = scan.imageIdFromIndex(imageIndex);
            if (imageIndex == 0) {
                imageId = newImage;
            } else if (imageIndex == 1) {
                megaImageId1 = newImage;
            } else if (imageIndex == 2) {
                megaImageId2 = newImage;
            }
        } else {
            if ((otherFid != null) && (otherFid.equals(imageIdFromIndex(imageIndex)) == false)) {
                // the other image does not exist, delete it
                DATA_M.getM().imageIdsToDelete.add(otherFid);
            }
        }
    }

    /**
     * Stricter variant: exact IVs must be on both sides or on neither. With them, IVs and level
     * must match; without them, CP, HP and the chosen level must all be equal.
     */
    public boolean iVisionCheckSameScan2(ScanResultObject s1) {
        boolean mergeFlag = true;

        if (isSamePokemon(s1) == false) {
            mergeFlag = false;
        }
        else if (shadowMergeCheck(s1) == false) {
            mergeFlag = false;
        }
        else if (newIVSystemStrict() && s1.newIVSystemStrict()) {
            if (exactIvCheck(s1) == false) {
                mergeFlag = false;
            }
        }
        else if (newIVSystemStrict() && (s1.newIVSystemStrict() == false)) {
            mergeFlag = false;
        }
        else if ((newIVSystemStrict() == false) && s1.newIVSystemStrict()) {
            mergeFlag = false;
        }
        else if (cpHpCheck(s1) == false) {
            mergeFlag = false;
        }
        else if (setPokemonLevel != s1.setPokemonLevel) {
            mergeFlag = false;
        }

        return mergeFlag;
    }

    /**
     * Follows completeMergeCheck, except that a full weight/height match goes through
     * levelMergeOldCheck instead of passing directly.
     */
    public boolean iVisionCheckSameScan(ScanResultObject s1) {
        boolean mergeFlag = true;

        if (isSamePokemon(s1) == false) {
            mergeFlag = false;
        }
        else if (shadowMergeCheck(s1) == false) {
            mergeFlag = false;
        }
        else if (genderMergeCheck(s1) == false) {
            mergeFlag = false;
        }
        else if (weightHeightStrictCheck(s1) == false) {
            mergeFlag = false;
        }
        else if (captureDateCheck(s1) == false) {
            mergeFlag = false;
        }
        else if (weightHeightMergeCheck(s1)) {
            if (levelMergeOldCheck(s1) == false) {
                mergeFlag = false;
            }
        }
        else if (newIVSystemStrict() && s1.newIVSystemStrict()) {
            if (exactIvCheck(s1) == false) {
                mergeFlag = false;
            }
        }
        else if (newIVSystemStrict() && (s1.newIVSystemStrict() == false)) {
            if (levelMergeNewCheck(this, s1) == false) {
                mergeFlag = false;
            }
            else if (cpHpCheck(s1) == false) {
                mergeFlag = false;
            }
        }
        else if ((newIVSystemStrict() == false) && s1.newIVSystemStrict()) {
            if (levelMergeNewCheck(s1, this) == false) {
                mergeFlag = false;
            }
            else if (cpHpCheck(s1) == false) {
                mergeFlag = false;
            }
        }

        return mergeFlag;
    }

    /**
     * Unknown (0) on either side passes; two known values must be equal.
     */
    boolean shadowMergeCheck(ScanResultObject s1) {
        boolean mergeFlag = true;

        if ((shadowPokemon == 0) || (s1.shadowPokemon == 0)) {

        }
        else if (shadowPokemon != s1.shadowPokemon) {
            mergeFlag = false;
        }

        return mergeFlag;
    }

    /**
     * Only 1 against 2 conflicts; 0 and 3 never block.
     */
    boolean genderMergeCheck(ScanResultObject s1) {
        boolean mFlag = true;
        if ((s1.gender == 1) && (gender == 2)) {
            mFlag = false;
        }
        else if ((s1.gender == 2) && (gender == 1)) {
            mFlag = false;
        }
        return mFlag;
    }

    /**
     * Both records need scannedIvComb, so callers check newIVSystemStrict first; the level indices
     * and all three IVs must be equal.
     */
    boolean exactIvCheck(ScanResultObject s1) {
        boolean mFlag = true;
        if (DATA_M.getM().levelToIndex(s1.scannedIvComb.pokemonLevel) == DATA_M.getM().levelToIndex(scannedIvComb.pokemonLevel)) {
            if (s1.scannedIvComb.staminaIV == scannedIvComb.staminaIV) {
                if (s1.scannedIvComb.defenseIV == scannedIvComb.defenseIV) {
                    if (s1.scannedIvComb.attackIV == scannedIvComb.attackIV) {
                    } else mFlag = false;
                } else mFlag = false;
            } else mFlag = false;
        } else mFlag = false;
        return mFlag;
    }

    /**
     * Uses the single filtered combinations instead, and a missing one on either side fails.
     */
    public boolean exactIvCheck2(ScanResultObject s1) {
        boolean mFlag = true;

        IVComb onlyComb = singleValidIvComb;
        IVComb s1IvComb = s1.singleValidIvComb;
        if ((onlyComb == null) || (s1IvComb == null)) {
            mFlag = false;
        }
        else if (DATA_M.getM().levelToIndex(s1IvComb.pokemonLevel) == DATA_M.getM().levelToIndex(onlyComb.pokemonLevel)) {
            if (s1IvComb.staminaIV == onlyComb.staminaIV) {
                if (s1IvComb.defenseIV == onlyComb.defenseIV) {
                    if (s1IvComb.attackIV == onlyComb.attackIV) {
                    } else mFlag = false;
                } else mFlag = false;
            } else mFlag = false;
        } else mFlag = false;
        return mFlag;
    }

    /**
     * Like exactIvCheck without the level; both scannedIvComb values must be set.
     */
    public boolean exactIvWithoutLevelCheck(ScanResultObject s1) {
        boolean mFlag = true;

        if (s1.scannedIvComb.staminaIV == scannedIvComb.staminaIV) {
            if (s1.scannedIvComb.defenseIV == scannedIvComb.defenseIV) {
                if (s1.scannedIvComb.attackIV == scannedIvComb.attackIV) {
                } else mFlag = false;
            } else mFlag = false;
        } else mFlag = false;
        return mFlag;
    }

    /**
     * The later scan's chosen level, when it is a concrete index, must equal the level index of
     * onTimeScan's exact reading; unset or weather-coded levels pass.
     */
    boolean levelMergeNewCheck(ScanResultObject onTimeScan, ScanResultObject latterScan) {
        boolean levelCheck = true;
        if (latterScan.setPokemonLevel == ScanResultObject.maxLevelWeatherBoostCode) {

        }
        else if (latterScan.setPokemonLevel == -1) {

        }
        else {
            int val = DATA_M.getM().levelToIndex(onTimeScan.scannedIvComb.pokemonLevel);
            if (latterScan.setPokemonLevel != val) {
                levelCheck = false;
            }
        }
        return levelCheck;
    }

    /**
     * Species data or gender code 3 make it genderless; without a species entry only the code
     * decides. isFemale and isMale follow the same pattern with codes 2 and 1.
     */
    public boolean isGenderless() {
        PokemonObject p = DATA_M.getM().pokemonByNumber(pokemonNumber);
        if (p != null) {
            if (p.isGenderless() || (gender == 3)) {
                return true;
            } else {
                return false;
            }

        }
        return gender == 3;
    }

    public boolean isFemale() {
        PokemonObject p = DATA_M.getM().pokemonByNumber(pokemonNumber);
        if (p != null) {
            if (p.isFemaleOnly() || (gender == 2)) {
                return true;
            } else {
                return false;
            }

        }
        return gender == 2;
    }

    public boolean isMale() {
        PokemonObject p = DATA_M.getM().pokemonByNumber(pokemonNumber);
        if (p != null) {
            return p.isMaleOnly() || (gender == 1);
        }
        return gender == 1;
    }

    boolean levelMergeOldCheck(ScanResultObject s1) {
        return true;
    }

    public boolean isMegaPokemon() {
        return DATA_M.getM().isMegaPokemon(pokemonNumber, form);
    }

    /**
     * Passes when any of the four values is empty, so it only rejects two records that both have
     * weight and height and disagree.
     */
    boolean weightHeightStrictCheck(ScanResultObject s1) {

        boolean t1 = GFun.isEmptyString(s1.weight);
        boolean t12 = GFun.isEmptyString(weight);
        boolean t2 = GFun.isEmptyString(s1.height);
        boolean t22 = GFun.isEmptyString(height);
        if (t1 || t12 || t2 || t22) {
            return true;
        }
        if (s1.weight.equals(weight) && s1.height.equals(height)) {
            return true;
        }
        return false;
    }

    /**
     * Stricter: all four values present and both pairs equal.
     */
    boolean weightHeightMergeCheck(ScanResultObject s1) {

        if (GFun.isEmptyString(s1.weight)) {
            return false;
        }
        else if (GFun.isEmptyString(weight)) {
            return false;
        }
        else if (GFun.isEmptyString(s1.height)) {
            return false;
        }
        else if (GFun.isEmptyString(height)) {
            return false;
        }
        else {
            if (s1.weight.equals(weight) && s1.height.equals(height)) {
                return true;
            }
            else {
                return false;
            }
        }
    }

    /**
     * Both HP and CP must be equal.
     */
    boolean cpHpCheck(ScanResultObject s1) {

        if (s1.hp == hp) {
            if (s1.cp == cp) {
                return true;
            }
        }
        return false;
    }

    /**
     * Deletes every stored image through DATA_M but leaves the id fields as they are.
     */
    public void deleteAllImages() {
        if (imageId != null) {
            DATA_M.getM().deleteImage(imageId);
        }
        if (megaImageId1 != null) {
            DATA_M.getM().deleteImage(megaImageId1);
        }
        if (megaImageId2 != null) {
            DATA_M.getM().deleteImage(megaImageId2);
        }
    }

    /**
     * Deletes only the selected slot's image; its id field is kept.
     */
    public void deleteCurrentImage() {

        if (selectedMegaEvol == 0) {
            if (imageId != null) {
                DATA_M.getM().deleteImage(imageId);
            }
        }
        else if (selectedMegaEvol == 1) {
            if (megaImageId1 != null) {
                DATA_M.getM().deleteImage(megaImageId1);
            }
        }
        else if (selectedMegaEvol == 2) {
            if (megaImageId2 != null) {
                DATA_M.getM().deleteImage(megaImageId2);
            }
        }
    }

    /**
     * Only the exact string "Normal" maps to empty; other spellings pass through unchanged.
     */
    public String effectiveForm() {
        String effForm = form;
        if (effForm != null && effForm.equals("Normal")) {
            effForm = "";
        }
        if (effForm == null) {
            effForm = "";
        }
        return effForm;
    }

    /**
     * Requires exactly one possible combination with all three IVs at 15.
     */
    public boolean isPerfectIV() {
        if (singleIVComb) {
            if ((singleValidIvComb.attackIV == 15)
            && (singleValidIvComb.defenseIV == 15)
            && (singleValidIvComb.staminaIV == 15)) {
                return true;
            }
        }
        return false;
    }
}
