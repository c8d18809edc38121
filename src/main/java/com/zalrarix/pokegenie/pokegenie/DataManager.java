package com.zalrarix.pokegenie.pokegenie;

import android.content.Context;

import com.zalrarix.pokegenie.BattleSimulator.Data.BattlePokemonObject;
import com.zalrarix.pokegenie.Pokedex.EvolutionObject;
import com.zalrarix.pokegenie.Reference.TypeOutputObject;
import com.zalrarix.pokegenie.pokegenie.plists.Stardust;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * The game data and its math: species, forms, families and evolutions, moves and movesets,
 * types/effectiveness/weather, levels/CPM/CP-HP/IV math, stardust and the level arc, trainer XP,
 * names and localisation. The data is read from the asset gamedata.json by loadGameData.
 * DATA_M extends this class with the app state.
 */
public class DataManager {

    static final String ISSUE = "issue 3: ";

    public int trainerLevel = 0;
    public ArrayList<Integer> pokemonNumsArray = new ArrayList<>();

    // species
    public double maxBaseAtk = 0;
    public double maxBaseDef = 0;
    public double maxBaseSta = 0;
    public double maxCP = 0;
    public double maxHP = 0;
    public ArrayList<String> eventEvolutionPokeList = new ArrayList<>();

    // moves
    public HashMap<String, BaseMoveObject> quickMoveObjectDict = new HashMap<>();
    public HashMap<String, BaseMoveObject> chargedMoveObjectDict = new HashMap<>();

    // types and weather
    public ArrayList<String> allPokemonTypes = new ArrayList<>();
    public ArrayList<String> weatherArray = new ArrayList<>();

    // stardust
    public ArrayList<Stardust> stardustArray = new ArrayList<>();

    // strings
    public String supportEmailAddress;
    public String raidEmailAddress;

    public void loadGameData(Context context) {
        throw new UnsupportedOperationException(ISSUE + "loadGameData");
    }

    // ---- Species ----

    public PokemonObject pokemonByNumber(int num) { throw new UnsupportedOperationException(ISSUE + "pokemonByNumber"); }
    public PokemonObject pokemonByNumber(int num, String form) { throw new UnsupportedOperationException(ISSUE + "pokemonByNumber"); }
    public PokemonObject pokemonByNumberIndex(int index) { throw new UnsupportedOperationException(ISSUE + "pokemonByNumberIndex"); }
    public PokemonObject getPokemonByName(String name) { throw new UnsupportedOperationException(ISSUE + "getPokemonByName"); }
    public int totalNumPokemon() { throw new UnsupportedOperationException(ISSUE + "totalNumPokemon"); }
    public int getBasePokemon(int num) { throw new UnsupportedOperationException(ISSUE + "getBasePokemon"); }
    public int babyPokemonForId(int num) { throw new UnsupportedOperationException(ISSUE + "babyPokemonForId"); }
    public ArrayList<PokemonObject> getAllPokemonInFamily(int num) { throw new UnsupportedOperationException(ISSUE + "getAllPokemonInFamily"); }
    public ArrayList<PokemonObject> getAllPokemonInEvolutionLineScan(ScanResultObject scan, boolean includeMega) { throw new UnsupportedOperationException(ISSUE + "getAllPokemonInEvolutionLineScan"); }
    public EvolutionObject generateEvolutionObjectForBasePokemon(int num) { throw new UnsupportedOperationException(ISSUE + "generateEvolutionObjectForBasePokemon"); }
    public boolean pokemonCanEvolve(int num, String form) { throw new UnsupportedOperationException(ISSUE + "pokemonCanEvolve"); }
    public boolean pokemonCanEvolveGen3(int num) { throw new UnsupportedOperationException(ISSUE + "pokemonCanEvolveGen3"); }
    public int candyCostFrom(PokemonObject from, PokemonObject to) { throw new UnsupportedOperationException(ISSUE + "candyCostFrom"); }
    public boolean pokemonHasMultipleForms(int num) { throw new UnsupportedOperationException(ISSUE + "pokemonHasMultipleForms"); }
    public boolean formsWithDifferentMove(int num) { throw new UnsupportedOperationException(ISSUE + "formsWithDifferentMove"); }
    public boolean hasMegaEvolution(int num) { throw new UnsupportedOperationException(ISSUE + "hasMegaEvolution"); }
    public boolean isMegaPokemon(int num, String form) { throw new UnsupportedOperationException(ISSUE + "isMegaPokemon"); }
    public boolean isMegaForm(String form) { throw new UnsupportedOperationException(ISSUE + "isMegaForm"); }
    public ArrayList<Integer> megaEvolArray() { throw new UnsupportedOperationException(ISSUE + "megaEvolArray"); }
    public String getFormShort(String form) { throw new UnsupportedOperationException(ISSUE + "getFormShort"); }
    public boolean isLegendary(int num) { throw new UnsupportedOperationException(ISSUE + "isLegendary"); }
    public ArrayList<Integer> genLegendaryArray() { throw new UnsupportedOperationException(ISSUE + "genLegendaryArray"); }
    public boolean isPokemonGen1(int num) { throw new UnsupportedOperationException(ISSUE); }
    public boolean isPokemonGen2(int num) { throw new UnsupportedOperationException(ISSUE); }
    public boolean isPokemonGen3(int num) { throw new UnsupportedOperationException(ISSUE); }
    public boolean isPokemonGen4(int num) { throw new UnsupportedOperationException(ISSUE); }
    public boolean isPokemonGen5(int num) { throw new UnsupportedOperationException(ISSUE); }
    public boolean isPokemonGen6(int num) { throw new UnsupportedOperationException(ISSUE); }
    public boolean isPokemonGen7(int num) { throw new UnsupportedOperationException(ISSUE); }
    public boolean isPokemonGalar(int num) { throw new UnsupportedOperationException(ISSUE); }
    public boolean isPokemonHisui(int num) { throw new UnsupportedOperationException(ISSUE); }
    public boolean cannotDefendGym(int num, String form) { throw new UnsupportedOperationException(ISSUE + "cannotDefendGym"); }
    public boolean showMoveSet(int num, String form) { throw new UnsupportedOperationException(ISSUE + "showMoveSet"); }
    public boolean showMoveSetIndex(int index, String form) { throw new UnsupportedOperationException(ISSUE + "showMoveSetIndex"); }
    public Date dateForLegacyStats(int num, String form) { throw new UnsupportedOperationException(ISSUE + "dateForLegacyStats"); }
    public boolean littleCupEvolveEligible(int num, String form) { throw new UnsupportedOperationException(ISSUE + "littleCupEvolveEligible"); }
    public boolean eligibleForPvP(ScanResultObject scan) { throw new UnsupportedOperationException(ISSUE + "eligibleForPvP"); }
    public boolean pokePvPIvWillChange(PokemonObject po, int league, boolean flag) { throw new UnsupportedOperationException(ISSUE + "pokePvPIvWillChange"); }
    public HashSet<String> genBuddyPvPReCalcArray() { throw new UnsupportedOperationException(ISSUE + "genBuddyPvPReCalcArray"); }
    public HashSet<String> genMegaPvPReCalcArray() { throw new UnsupportedOperationException(ISSUE + "genMegaPvPReCalcArray"); }

    // ---- Moves and movesets ----

    public int colorForQuickMove(String move) { throw new UnsupportedOperationException(ISSUE + "colorForQuickMove"); }
    public int colorForChargeMove(String move) { throw new UnsupportedOperationException(ISSUE + "colorForChargeMove"); }
    public ArrayList<MovesetObject> moveRankingForPokemon(int num, String form, boolean showLegacy) { throw new UnsupportedOperationException(ISSUE + "moveRankingForPokemon"); }
    public String[] rankForMoveset(String quick, String charge, PokemonObject po, boolean hpStab) { throw new UnsupportedOperationException(ISSUE + "rankForMoveset"); }
    public String rankForMovesetRate(int rate) { throw new UnsupportedOperationException(ISSUE + "rankForMovesetRate"); }
    public String[] dpsForMoveset(String quick, String charge, PokemonObject po, boolean hpStab) { throw new UnsupportedOperationException(ISSUE + "dpsForMoveset"); }
    public int colorForMoveRank(String rank, Context c) { throw new UnsupportedOperationException(ISSUE + "colorForMoveRank"); }
    public boolean isSubOptimalMove(String quick, String charge, int num, String hiddenPowerType, String form) { throw new UnsupportedOperationException(ISSUE + "isSubOptimalMove"); }
    public String[] processMoveSearchString(String quick, String charge) { throw new UnsupportedOperationException(ISSUE + "processMoveSearchString"); }

    // ---- Types, effectiveness, weather ----

    public int colorForType(String type) { throw new UnsupportedOperationException(ISSUE + "colorForType"); }
    public double multiplierForAttackType(String attackType, String defType1, String defType2) { throw new UnsupportedOperationException(ISSUE + "multiplierForAttackType"); }
    public Map<String, TypeOutputObject> weaknessResistanceForDoubleType(String type1, String type2, boolean flag) { throw new UnsupportedOperationException(ISSUE + "weaknessResistanceForDoubleType"); }
    public Map<String, TypeOutputObject> strongWeakVsForType(String type, boolean flag) { throw new UnsupportedOperationException(ISSUE + "strongWeakVsForType"); }
    public String[] boostedTypeForWeather(String weather) { throw new UnsupportedOperationException(ISSUE + "boostedTypeForWeather"); }
    public ArrayList<String> weatherBoostForPokemon(PokemonObject po) { throw new UnsupportedOperationException(ISSUE + "weatherBoostForPokemon"); }

    // ---- Levels, CPM, CP/HP, IV math ----

    public double cpmForLevel(String level) { throw new UnsupportedOperationException(ISSUE + "cpmForLevel"); }
    public double cpmForInd(int levelIndex) { throw new UnsupportedOperationException(ISSUE + "cpmForInd"); }
    public String indexToLevel(int levelIndex) { return GFun.indexToLevel(levelIndex); }
    public double indexToLevelFloat(int levelIndex) { return (levelIndex + 2) / 2.0; }
    public int levelToIndex(String level) { return GFun.levelToIndex(level); }
    public int levelToIndexFloat(float level) { return (int) (((level - 1.0f) * 2.0f) + 0.5f); }
    public String buddyBoostLevel(String level) { throw new UnsupportedOperationException(ISSUE + "buddyBoostLevel"); }
    public int cpFromAttackIV(int atkIV, int defIV, int staIV, double cpm, PokemonObject po, Date legacyDate) { throw new UnsupportedOperationException(ISSUE + "cpFromAttackIV"); }
    public int hpFromStaminaIV(int staIV, double cpm, PokemonObject po, Date legacyDate) { throw new UnsupportedOperationException(ISSUE + "hpFromStaminaIV"); }
    public ArrayList<IVComb> determineIVRange(PokemonObject po, int cp, int hp, int levelIndex, Date scanDate, HashSet<String> allowed) { throw new UnsupportedOperationException(ISSUE + "determineIVRange"); }
    public HashSet<String> uniqueIVFromArray(ArrayList<IVComb> ivs) { throw new UnsupportedOperationException(ISSUE + "uniqueIVFromArray"); }
    public IVStatResponce statsFromIvs(ArrayList<IVComb> ivs) { throw new UnsupportedOperationException(ISSUE + "statsFromIvs"); }
    public ArrayList<IVComb> filterIVLevels(ArrayList<IVComb> ivs, ArrayList<Integer> levelIndices) { throw new UnsupportedOperationException(ISSUE + "filterIVLevels"); }
    public ArrayList<IVComb> filterCombinations(ArrayList<IVComb> ivs, ArrayList<String> bestStats) { throw new UnsupportedOperationException(ISSUE + "filterCombinations"); }
    public ArrayList<IVComb> appraisalFilterStats(ArrayList<IVComb> ivs, GFun.AppraisalStatsRating rating) { throw new UnsupportedOperationException(ISSUE + "appraisalFilterStats"); }
    public ArrayList<IVComb> appraisalFilterOverall(ArrayList<IVComb> ivs, GFun.AppraisalOverall overall) { throw new UnsupportedOperationException(ISSUE + "appraisalFilterOverall"); }
    public ArrayList<IVComb> filterEgg(ArrayList<IVComb> ivs, boolean egg) { throw new UnsupportedOperationException(ISSUE + "filterEgg"); }
    public String ivRatingForPercentage(float percentage) { throw new UnsupportedOperationException(ISSUE + "ivRatingForPercentage"); }
    public String ivRatingForPvPPercentage(double percentage) { throw new UnsupportedOperationException(ISSUE + "ivRatingForPvPPercentage"); }
    public int progressColor(float value, float min, float max, Context c) { throw new UnsupportedOperationException(ISSUE + "progressColor"); }
    public int pvpProgressColor(float value, float min, float max, Context c) { throw new UnsupportedOperationException(ISSUE + "pvpProgressColor"); }

    // ---- Stardust / level arc ----

    public ArrayList<String> levelsForStardust(int baseDust, boolean buddy) { throw new UnsupportedOperationException(ISSUE + "levelsForStardust"); }
    public boolean stardustCheck(int dust, int levelIndex, int trainerLvl) { throw new UnsupportedOperationException(ISSUE + "stardustCheck"); }
    public int closestAngle(float arcAngle, int trainerLvl, int dust, double[] errOut) { throw new UnsupportedOperationException(ISSUE + "closestAngle"); }
    public double angleForPlayerLevel2(int trainerLvl, int levelIndex) { throw new UnsupportedOperationException(ISSUE + "angleForPlayerLevel2"); }

    // ---- Trainer ----

    public int getCurLevelTotalExp(int trainerLvl) { throw new UnsupportedOperationException(ISSUE + "getCurLevelTotalExp"); }
    public int getCurLevelProgressFromTotalExp(int totalExp, int trainerLvl) { throw new UnsupportedOperationException(ISSUE + "getCurLevelProgressFromTotalExp"); }

    // ---- Names, localisation, strings ----

    public String localizedPokemonName(int num) { throw new UnsupportedOperationException(ISSUE + "localizedPokemonName"); }
    public String getPokemonNameBackup(int num, String form) { throw new UnsupportedOperationException(ISSUE + "getPokemonNameBackup"); }
    public String localizedMove(String move) { throw new UnsupportedOperationException(ISSUE + "localizedMove"); }
    public String localizedType(String type) { throw new UnsupportedOperationException(ISSUE + "localizedType"); }
    public String subScript(String s) { throw new UnsupportedOperationException(ISSUE + "subScript"); }
    public String superScript(String s) { throw new UnsupportedOperationException(ISSUE + "superScript"); }
    public boolean dateFormatShowDayFirst() { throw new UnsupportedOperationException(ISSUE + "dateFormatShowDayFirst"); }
    public String generateRaidTeamSearchStringScan(ArrayList<BattlePokemonObject> team, boolean flag) { throw new UnsupportedOperationException(ISSUE + "generateRaidTeamSearchStringScan"); }
}
