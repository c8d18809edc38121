package com.zalrarix.pokegenie.pokegenie;

import android.content.Context;
import android.graphics.Color;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalrarix.pokegenie.BattleSimulator.Data.BattlePokemonObject;
import com.zalrarix.pokegenie.Pokedex.EvolutionObject;
import com.zalrarix.pokegenie.PvPIV.PvPIvCalculator;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.Reference.TypeOutputObject;
import com.zalrarix.pokegenie.pokegenie.plists.Stardust;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The game data and its math: species, forms, families and evolutions, moves and movesets,
 * types/effectiveness/weather, levels/CPM/CP-HP/IV math, stardust and the level arc, trainer XP,
 * names and localisation. The data is read from the asset gamedata.json (built by
 * build/gamedata.py) by loadGameData. DATA_M extends this class with the app state.
 *
 * Level indices: index = (level - 1) * 2, so 0 is level 1, 78 level 40, 98 level 50, 100 level 51.
 */
public class DataManager {

    public static final String GAME_DATA_ASSET = "gamedata.json";

    public int trainerLevel = 0;
    public ArrayList<Integer> pokemonNumsArray = new ArrayList<>();

    // species
    public double maxBaseAtk = 0;
    public double maxBaseDef = 0;
    public double maxBaseSta = 0;
    public double maxCP = 0;
    public double maxHP = 0;
    /** GFun.uniquePokeId keys of species that evolve only during events; the data file has none */
    public ArrayList<String> eventEvolutionPokeList = new ArrayList<>();

    // moves, keyed by English name
    public HashMap<String, BaseMoveObject> quickMoveObjectDict = new HashMap<>();
    public HashMap<String, BaseMoveObject> chargedMoveObjectDict = new HashMap<>();

    // types and weather
    public ArrayList<String> allPokemonTypes = new ArrayList<>();
    public ArrayList<String> weatherArray = new ArrayList<>();

    // stardust picker entries
    public ArrayList<Stardust> stardustArray = new ArrayList<>();

    // strings
    public String supportEmailAddress;
    public String raidEmailAddress;

    // ---- loaded data ----
    private Context gameDataContext;
    boolean gameDataLoaded = false;
    /** base object (first form) per species number */
    private final HashMap<Integer, PokemonObject> pokemonDict = new HashMap<>();
    private final HashMap<String, PokemonObject> pokemonByEnglishName = new HashMap<>();
    private final ArrayList<PokemonObject> allPokemonObjects = new ArrayList<>();
    private final HashMap<Integer, HashMap<String, String>> pokemonLocalNames = new HashMap<>();
    private final HashMap<String, HashMap<String, String>> moveLocalNames = new HashMap<>();
    private final HashSet<Integer> babySet = new HashSet<>();
    private final HashMap<String, HashMap<String, Double>> typeChart = new HashMap<>();
    private final HashMap<String, String[]> weatherBoost = new HashMap<>();
    private double[] cpmTable = new double[0];
    private int[] powerupDust = new int[0];
    private int[] powerupCandy = new int[0];
    private int[] powerupXL = new int[0];
    private int[] trainerXp = new int[0];
    private double[] attackBuffMultiplier;
    private int buffMinStage = -4;
    private Date legacyStatsDate;

    // ================= loading =================

    /**
     * Reads the game data asset. Called once by DATA_M.setup at app start.
     */
    public void loadGameData(Context context) {
        gameDataContext = context;
        try (InputStream in = context.getAssets().open(GAME_DATA_ASSET)) {
            loadGameData(in);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read assets/" + GAME_DATA_ASSET, e);
        }
    }

    /**
     * Parses the game data file (the JSON written by build/gamedata.py).
     */
    public void loadGameData(InputStream in) {
        Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
        JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();

        legacyStatsDate = new Date(root.get("legacyStatsDate").getAsLong());

        JsonArray cpmArr = root.getAsJsonArray("cpm");
        cpmTable = new double[cpmArr.size()];
        for (int i = 0; i < cpmArr.size(); i++) {
            cpmTable[i] = cpmArr.get(i).getAsDouble();
        }
        JsonObject pu = root.getAsJsonObject("powerup");
        powerupDust = intArray(pu.getAsJsonArray("dust"));
        powerupCandy = intArray(pu.getAsJsonArray("candy"));
        powerupXL = intArray(pu.getAsJsonArray("xl"));
        trainerXp = intArray(root.getAsJsonArray("trainerXp"));

        stardustArray.clear();
        TreeSet<Integer> dusts = new TreeSet<>();
        for (int d : powerupDust) {
            dusts.add(d);
        }
        for (int d : dusts) {
            stardustArray.add(new Stardust(d));
        }

        // types
        allPokemonTypes.clear();
        Collections.addAll(allPokemonTypes, GFun.allPokemonType);
        typeChart.clear();
        JsonObject chart = root.getAsJsonObject("typeChart");
        for (Map.Entry<String, JsonElement> e : chart.entrySet()) {
            HashMap<String, Double> row = new HashMap<>();
            for (Map.Entry<String, JsonElement> e2 : e.getValue().getAsJsonObject().entrySet()) {
                row.put(e2.getKey(), e2.getValue().getAsDouble());
            }
            typeChart.put(e.getKey(), row);
        }
        weatherBoost.clear();
        JsonObject wb = root.getAsJsonObject("weatherBoost");
        for (Map.Entry<String, JsonElement> e : wb.entrySet()) {
            JsonArray a = e.getValue().getAsJsonArray();
            String[] types = new String[a.size()];
            for (int i = 0; i < a.size(); i++) {
                types[i] = a.get(i).getAsString();
            }
            weatherBoost.put(e.getKey(), types);
        }
        weatherArray.clear();
        Collections.addAll(weatherArray, "Weather_Extreme", "Weather_Sunny", "Weather_Rainy", "Weather_partly_cloudy",
                "Weather_Cloudy", "Weather_Windy", "Weather_Snow", "Weather_Fog");
        JsonObject buff = root.getAsJsonObject("buffMultiplier");
        if (buff != null) {
            JsonArray a = buff.getAsJsonArray("attack");
            attackBuffMultiplier = new double[a.size()];
            for (int i = 0; i < a.size(); i++) {
                attackBuffMultiplier[i] = a.get(i).getAsDouble();
            }
            buffMinStage = buff.get("minStage").getAsInt();
        }

        // moves
        quickMoveObjectDict.clear();
        chargedMoveObjectDict.clear();
        for (JsonElement el : root.getAsJsonArray("moves")) {
            JsonObject m = el.getAsJsonObject();
            BaseMoveObject move = new BaseMoveObject();
            move.moveName = m.get("name").getAsString();
            move.type = m.get("type").getAsString();
            move.chargeMove = m.get("charge").getAsBoolean();
            move.damage = m.get("power").getAsInt();
            move.energy = m.get("energy").getAsInt();
            move.coolDown = m.get("durationMs").getAsInt();
            move.damageStart = m.get("damageStartMs").getAsInt();
            move.pvpDamage = optInt(m, "pvpPower", 0);
            move.pvpEnergy = optInt(m, "pvpEnergy", 0);
            move.pvpTurns = optInt(m, "pvpTurns", 1);
            if (m.has("buffChance")) {
                move.pvpBuffChance = m.get("buffChance").getAsDouble();
                JsonArray b = m.getAsJsonArray("buffs");
                move.pvpAtkAtkBuff = b.get(0).getAsInt();
                move.pvpAtkDefBuff = b.get(1).getAsInt();
                move.pvpTgtAtkBuff = b.get(2).getAsInt();
                move.pvpTgtDefBuff = b.get(3).getAsInt();
            }
            if (move.chargeMove) {
                chargedMoveObjectDict.put(move.moveName, move);
            } else {
                quickMoveObjectDict.put(move.moveName, move);
            }
        }
        moveLocalNames.clear();
        readLocalNames(root.getAsJsonObject("moveNames"), moveLocalNames);
        pokemonLocalNames.clear();
        HashMap<String, HashMap<String, String>> pn = new HashMap<>();
        readLocalNames(root.getAsJsonObject("pokemonNames"), pn);
        for (Map.Entry<String, HashMap<String, String>> e : pn.entrySet()) {
            pokemonLocalNames.put(Integer.parseInt(e.getKey()), e.getValue());
        }

        // species
        pokemonDict.clear();
        pokemonByEnglishName.clear();
        allPokemonObjects.clear();
        babySet.clear();
        HashMap<PokemonObject, JsonObject> raw = new HashMap<>();
        for (JsonElement el : root.getAsJsonArray("pokemon")) {
            JsonObject p = el.getAsJsonObject();
            PokemonObject po = new PokemonObject();
            po.pokeNum = p.get("num").getAsInt();
            po.form = p.get("form").getAsString();
            po.name = p.get("name").getAsString();
            for (JsonElement t : p.getAsJsonArray("types")) {
                po.typeArray.add(t.getAsString());
            }
            po.attack = p.get("atk").getAsInt();
            po.defense = p.get("def").getAsInt();
            po.stamina = p.get("sta").getAsInt();
            if (p.has("legacy")) {
                JsonArray l = p.getAsJsonArray("legacy");
                po.legacyAtk = l.get(0).getAsInt();
                po.legacyDef = l.get(1).getAsInt();
                po.legacySta = l.get(2).getAsInt();
                po.legacyDate = legacyStatsDate;
            }
            addMoves(po.quickMoveArray, p.getAsJsonArray("quick"), false, false);
            addMoves(po.quickMoveArray, p.getAsJsonArray("legacyQuick"), true, false);
            addMoves(po.chargeMoveArray, p.getAsJsonArray("charge"), false, true);
            addMoves(po.chargeMoveArray, p.getAsJsonArray("legacyCharge"), true, true);
            po.family = optInt(p, "family", po.pokeNum);
            po.parentNum = optInt(p, "parent", 0);
            po.parentForm = p.has("parentForm") ? p.get("parentForm").getAsString() : null;
            po.buddyDistance = optInt(p, "buddyKm", 0);
            po.isMega = p.has("mega") && p.get("mega").getAsBoolean();
            po.cannotDefendGym = p.has("noGym") && p.get("noGym").getAsBoolean();
            po.released = po.quickMoveArray.size() > 0 && po.chargeMoveArray.size() > 0;
            JsonElement g = p.get("gender");
            if (g != null && g.isJsonArray()) {
                po.maleRatio = (int) Math.round(g.getAsJsonArray().get(0).getAsDouble());
                po.femaleRatio = (int) Math.round(g.getAsJsonArray().get(1).getAsDouble());
            } else if (g != null) {
                po.genderless = true;
            }
            if (p.has("evolve")) {
                boolean first = true;
                for (JsonElement ev : p.getAsJsonArray("evolve")) {
                    JsonObject evo = ev.getAsJsonObject();
                    int candy = optInt(evo, "candy", 0);
                    po.evolveTo.add(GFun.uniquePokeIdNorm(evo.get("to").getAsInt(), evo.get("form").getAsString()));
                    po.evolveCandy.add(candy);
                    if (first) {
                        po.costToEvolve = candy;
                        first = false;
                    }
                }
            }
            if (p.has("baby") && p.get("baby").getAsBoolean()) {
                babySet.add(po.pokeNum);
            }

            PokemonObject base = pokemonDict.get(po.pokeNum);
            if (base == null) {
                pokemonDict.put(po.pokeNum, po);
                po.basePokemon = po;
                pokemonByEnglishName.put(po.name.toLowerCase(Locale.ENGLISH), po);
            } else {
                po.basePokemon = base;
                base.otherForms.add(po);
            }
            allPokemonObjects.add(po);
            raw.put(po, p);
        }

        // stages, max CP/HP and the pokedex maxima
        maxBaseAtk = maxBaseDef = maxBaseSta = maxCP = maxHP = 0;
        int capIndex = GFun.MAX_POKE_LEVEL_POWERUP_INDEX;
        for (PokemonObject po : allPokemonObjects) {
            po.evolutionStage = stageOf(po);
            double cpm = cpmForInd(capIndex);
            po.maxCP = cpFromAttackIV(15, 15, 15, cpm, po, null);
            po.maxHP = hpFromStaminaIV(15, cpm, po, null);
            maxBaseAtk = Math.max(maxBaseAtk, po.attack);
            maxBaseDef = Math.max(maxBaseDef, po.defense);
            maxBaseSta = Math.max(maxBaseSta, po.stamina);
            maxCP = Math.max(maxCP, po.maxCP);
            maxHP = Math.max(maxHP, po.maxHP);
        }

        pokemonNumsArray.clear();
        for (int n : GFun.pokemonNumsArrayBase) {
            if (pokemonDict.containsKey(n)) {
                pokemonNumsArray.add(n);
            }
        }
        gameDataLoaded = true;
    }

    private static int[] intArray(JsonArray a) {
        int[] r = new int[a.size()];
        for (int i = 0; i < a.size(); i++) {
            r[i] = a.get(i).getAsInt();
        }
        return r;
    }

    private static int optInt(JsonObject o, String key, int def) {
        JsonElement e = o.get(key);
        return (e == null || e.isJsonNull()) ? def : e.getAsInt();
    }

    private static void addMoves(ArrayList<PokemonMoveObject> list, JsonArray names, boolean old, boolean charge) {
        if (names == null) {
            return;
        }
        for (JsonElement n : names) {
            list.add(new PokemonMoveObject(n.getAsString(), old, charge));
        }
    }

    private static void readLocalNames(JsonObject obj, HashMap<String, HashMap<String, String>> out) {
        if (obj == null) {
            return;
        }
        for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
            HashMap<String, String> names = new HashMap<>();
            for (Map.Entry<String, JsonElement> e2 : e.getValue().getAsJsonObject().entrySet()) {
                names.put(e2.getKey(), e2.getValue().getAsString());
            }
            out.put(e.getKey(), names);
        }
    }

    /** 1 baby, 2 first non-baby stage, 3 its evolution, 4 the one after */
    private int stageOf(PokemonObject po) {
        if (babySet.contains(po.pokeNum)) {
            return 1;
        }
        int stage = 2;
        PokemonObject p = parentOf(po);
        int guard = 0;
        while (p != null && !babySet.contains(p.pokeNum) && guard++ < 5) {
            stage++;
            p = parentOf(p);
        }
        return stage;
    }

    /** The object (species and form) that evolves into po, or null. */
    PokemonObject parentOf(PokemonObject po) {
        if (po.isMega) {
            return null;
        }
        int parentNum = po.parentNum;
        if (parentNum == 0) {
            return null;
        }
        PokemonObject base = pokemonDict.get(parentNum);
        if (base == null) {
            return null;
        }
        String myId = GFun.uniquePokeIdNorm(po.pokeNum, po.form);
        if (base.evolveTo.contains(myId)) {
            return base;
        }
        for (PokemonObject f : base.otherForms) {
            if (f.evolveTo.contains(myId)) {
                return f;
            }
        }
        if (po.parentForm != null) {
            return base.findPokemonWithForm(po.parentForm);
        }
        return base;
    }

    /** The evolution targets of po (species and form objects). */
    ArrayList<PokemonObject> evolutionsOf(PokemonObject po) {
        ArrayList<PokemonObject> result = new ArrayList<>();
        for (String id : po.evolveTo) {
            PokemonObject t = pokemonByUniqueId(id);
            if (t != null && !result.contains(t)) {
                result.add(t);
            }
        }
        return result;
    }

    private PokemonObject pokemonByUniqueId(String id) {
        int idx = id.indexOf('_');
        int num = Integer.parseInt(idx < 0 ? id : id.substring(0, idx));
        String form = idx < 0 ? "" : id.substring(idx + 1);
        PokemonObject base = pokemonDict.get(num);
        if (base == null) {
            return null;
        }
        if (form.length() == 0) {
            return base;
        }
        if (form.equals(base.form)) {
            return base;
        }
        for (PokemonObject f : base.otherForms) {
            if (form.equals(f.form)) {
                return f;
            }
        }
        return base;
    }

    // ================= species =================

    public PokemonObject pokemonByNumber(int num) {
        return pokemonDict.get(num);
    }

    /**
     * null, "" and "Normal" give the base form; an unknown form gives the base form too.
     */
    public PokemonObject pokemonByNumber(int num, String form) {
        PokemonObject base = pokemonDict.get(num);
        if (base == null) {
            return null;
        }
        return base.findPokemonWithForm(form);
    }

    /**
     * index runs from 1 to totalNumPokemon(); index 1 is number 1, index 810 the first number
     * of pokemonNumsArray.
     */
    public PokemonObject pokemonByNumberIndex(int index) {
        if (index < 1 || index > totalNumPokemon()) {
            return null;
        }
        return pokemonDict.get(GFun.convertIndexToPokemonNum(index - 1));
    }

    public PokemonObject getPokemonByName(String name) {
        if (name == null) {
            return null;
        }
        return pokemonByEnglishName.get(name.toLowerCase(Locale.ENGLISH));
    }

    public int totalNumPokemon() {
        return GFun.numSequentialPokemonNum() + pokemonNumsArray.size();
    }

    /** The species the candy family is named after (6 gives 4, 172 gives 25). */
    public int getBasePokemon(int num) {
        PokemonObject po = pokemonDict.get(num);
        return po != null ? po.family : num;
    }

    /** The baby of the family whose base is num, or 0. */
    public int babyPokemonForId(int num) {
        for (int baby : babySet) {
            PokemonObject po = pokemonDict.get(baby);
            if (po != null && po.family == num) {
                return baby;
            }
        }
        return 0;
    }

    /** Every species (base form objects) of the candy family of base number num. */
    public ArrayList<PokemonObject> getAllPokemonInFamily(int num) {
        ArrayList<PokemonObject> result = new ArrayList<>();
        for (PokemonObject po : allPokemonObjects) {
            if (po.basePokemon == po && po.family == num) {
                result.add(po);
            }
        }
        return result;
    }

    /**
     * The scanned species and form, then every species it can evolve into (same regional line), and
     * with includeMega the mega forms of all of them.
     */
    public ArrayList<PokemonObject> getAllPokemonInEvolutionLineScan(ScanResultObject scan, boolean includeMega) {
        ArrayList<PokemonObject> result = new ArrayList<>();
        PokemonObject start = pokemonByNumber(scan.getPokemonNumber(), scan.form);
        if (start == null) {
            return result;
        }
        if (start.isMega) {
            start = start.basePokemon;
        }
        ArrayList<PokemonObject> queue = new ArrayList<>();
        queue.add(start);
        for (int i = 0; i < queue.size(); i++) {
            PokemonObject po = queue.get(i);
            if (!result.contains(po)) {
                result.add(po);
                queue.addAll(evolutionsOf(po));
            }
        }
        if (includeMega) {
            ArrayList<PokemonObject> megas = new ArrayList<>();
            for (PokemonObject po : result) {
                if (GFun.isNormalForm(po.form) || po == po.basePokemon) {
                    for (PokemonObject f : po.basePokemon.otherForms) {
                        if (f.isMega) {
                            megas.add(f);
                        }
                    }
                }
            }
            result.addAll(megas);
        }
        return result;
    }

    /**
     * The evolution chains from num (a family's base or baby): every path to a final stage of the
     * normal forms, and the regional line (Alola 0, Galar 1, Hisui 2) when the family has one.
     */
    public EvolutionObject generateEvolutionObjectForBasePokemon(int num) {
        PokemonObject start = pokemonDict.get(num);
        if (start == null) {
            return null;
        }
        EvolutionObject result = new EvolutionObject();
        ArrayList<PokemonObject> path = new ArrayList<>();
        collectChains(start, path, result.evolutions, null);

        String[] regional = new String[]{"Alola", "Galarian", "Hisuian"};
        result.alolanEvolutions = null;
        for (int t = 0; t < regional.length && result.alolanEvolutions == null; t++) {
            String form = regional[t];
            ArrayList<ArrayList<PokemonObject>> chains = new ArrayList<>();
            collectChains(start, new ArrayList<PokemonObject>(), chains, form);
            for (ArrayList<PokemonObject> chain : chains) {
                boolean hasRegional = false;
                for (PokemonObject p : chain) {
                    if (form.equals(p.form)) {
                        hasRegional = true;
                    }
                }
                if (hasRegional) {
                    result.alolanEvolutions = chain;
                    result.formType = t;
                    break;
                }
            }
        }
        return result;
    }

    private void collectChains(PokemonObject po, ArrayList<PokemonObject> path, ArrayList<ArrayList<PokemonObject>> out, String regionalForm) {
        PokemonObject node = po;
        if (regionalForm != null) {
            PokemonObject r = po.basePokemon.findPokemonWithForm(regionalForm);
            if (regionalForm.equals(r.form)) {
                node = r;
            }
        }
        if (path.contains(node) || path.size() > 5) {
            return;
        }
        path.add(node);
        ArrayList<PokemonObject> next = new ArrayList<>();
        for (PokemonObject t : evolutionsOf(node)) {
            boolean regionalTarget = isRegionalForm(t.form);
            if (regionalForm == null ? !regionalTarget : true) {
                next.add(t);
            }
        }
        if (regionalForm != null) {
            // prefer the regional targets when there are any
            ArrayList<PokemonObject> reg = new ArrayList<>();
            for (PokemonObject t : next) {
                if (regionalForm.equals(t.form)) {
                    reg.add(t);
                }
            }
            if (reg.size() > 0) {
                next = reg;
            }
        }
        if (next.size() == 0) {
            out.add(new ArrayList<>(path));
        } else {
            for (PokemonObject t : next) {
                collectChains(t, path, out, regionalForm);
            }
        }
        path.remove(path.size() - 1);
    }

    private static boolean isRegionalForm(String form) {
        return "Alola".equals(form) || "Galarian".equals(form) || "Hisuian".equals(form);
    }

    public boolean pokemonCanEvolve(int num, String form) {
        PokemonObject po = pokemonByNumber(num, form);
        return po != null && !po.isMega && po.evolveTo.size() > 0;
    }

    /** Whether the species evolves into a species of generations 1 to 3 (number up to 386). */
    public boolean pokemonCanEvolveGen3(int num) {
        PokemonObject po = pokemonDict.get(num);
        if (po == null) {
            return false;
        }
        for (PokemonObject t : evolutionsOf(po)) {
            if (t.pokeNum <= 386) {
                return true;
            }
        }
        return false;
    }

    /**
     * Candy to evolve from one species into another along the line (0 when to is from itself or
     * not reachable).
     */
    public int candyCostFrom(PokemonObject from, PokemonObject to) {
        if (from == null || to == null || from == to) {
            return 0;
        }
        int cost = candyPath(from, to, 0);
        return Math.max(cost, 0);
    }

    private int candyPath(PokemonObject from, PokemonObject to, int depth) {
        if (depth > 5) {
            return -1;
        }
        for (int i = 0; i < from.evolveTo.size(); i++) {
            PokemonObject t = pokemonByUniqueId(from.evolveTo.get(i));
            if (t == null) {
                continue;
            }
            int candy = from.evolveCandy.get(i);
            if (t == to || (t.pokeNum == to.pokeNum && GFun.formIsSame(t.form, to.form))) {
                return candy;
            }
            int rest = candyPath(t, to, depth + 1);
            if (rest >= 0) {
                return candy + rest;
            }
        }
        return -1;
    }

    /** More than one non-mega form. */
    public boolean pokemonHasMultipleForms(int num) {
        PokemonObject po = pokemonDict.get(num);
        if (po == null) {
            return false;
        }
        for (PokemonObject f : po.otherForms) {
            if (!f.isMega) {
                return true;
            }
        }
        return false;
    }

    /** Whether the non-mega forms of the species have different move lists. */
    public boolean formsWithDifferentMove(int num) {
        PokemonObject po = pokemonDict.get(num);
        if (po == null) {
            return false;
        }
        HashSet<String> baseQuick = moveNames(po.quickMoveArray);
        HashSet<String> baseCharge = moveNames(po.chargeMoveArray);
        for (PokemonObject f : po.otherForms) {
            if (f.isMega) {
                continue;
            }
            if (!moveNames(f.quickMoveArray).equals(baseQuick) || !moveNames(f.chargeMoveArray).equals(baseCharge)) {
                return true;
            }
        }
        return false;
    }

    private static HashSet<String> moveNames(ArrayList<PokemonMoveObject> moves) {
        HashSet<String> r = new HashSet<>();
        for (PokemonMoveObject m : moves) {
            r.add(m.name);
        }
        return r;
    }

    public boolean hasMegaEvolution(int num) {
        PokemonObject po = pokemonDict.get(num);
        if (po == null) {
            return false;
        }
        for (PokemonObject f : po.otherForms) {
            if (f.isMega) {
                return true;
            }
        }
        return false;
    }

    public boolean isMegaPokemon(int num, String form) {
        if (GFun.isNormalForm(form)) {
            return false;
        }
        PokemonObject po = pokemonByNumber(num, form);
        return po != null && po.isMega && po.form.equals(form);
    }

    /** Mega forms are named "Mega", "Mega X", "Mega Y"; the primal reversions "Primal". */
    public boolean isMegaForm(String form) {
        return form != null && (form.startsWith("Mega") || form.equals("Primal"));
    }

    public ArrayList<Integer> megaEvolArray() {
        ArrayList<Integer> result = new ArrayList<>();
        for (int num = 1; num <= totalNumPokemon(); num++) {
            int n = GFun.convertIndexToPokemonNum(num - 1);
            if (hasMegaEvolution(n) && !result.contains(n)) {
                result.add(n);
            }
        }
        return result;
    }

    /**
     * The form label shown after a name: the localised form name ("" for the base form).
     */
    public String getFormShort(String form) {
        if (GFun.isNormalForm(form)) {
            return "";
        }
        if (gameDataContext != null) {
            return GFun.getStringResourceByName(form.replace(' ', '_'), gameDataContext).replace('_', ' ');
        }
        return form.replace('_', ' ');
    }

    public boolean isLegendary(int num) {
        return GFun.isLegendary(num);
    }

    public ArrayList<Integer> genLegendaryArray() {
        ArrayList<Integer> result = new ArrayList<>();
        for (int i = 1; i <= totalNumPokemon(); i++) {
            int n = GFun.convertIndexToPokemonNum(i - 1);
            if (GFun.isLegendary(n)) {
                result.add(n);
            }
        }
        return result;
    }

    public boolean isPokemonGen1(int num) { return num >= 1 && num <= 151; }
    public boolean isPokemonGen2(int num) { return num >= 152 && num <= 251; }
    public boolean isPokemonGen3(int num) { return num >= 252 && num <= 386; }
    public boolean isPokemonGen4(int num) { return num >= 387 && num <= 493; }
    public boolean isPokemonGen5(int num) { return num >= 494 && num <= 649; }
    public boolean isPokemonGen6(int num) { return num >= 650 && num <= 721; }
    public boolean isPokemonGen7(int num) { return num >= 722 && num <= 809; }
    public boolean isPokemonGalar(int num) { return num >= 810 && num <= 898; }
    public boolean isPokemonHisui(int num) { return num >= 899 && num <= 905; }

    /** Megas, and species the game does not let into gyms (Shedinja). */
    public boolean cannotDefendGym(int num, String form) {
        PokemonObject po = pokemonByNumber(num, form);
        return po != null && (po.cannotDefendGym || po.isMega);
    }

    /** Whether the data has a move set for the species (and form). */
    public boolean showMoveSet(int num, String form) {
        PokemonObject po = pokemonByNumber(num, form);
        return po != null && po.released;
    }

    /** showMoveSet for the 1-based pokedex index (see pokemonByNumberIndex). */
    public boolean showMoveSetIndex(int index, String form) {
        if (index < 1 || index > totalNumPokemon()) {
            return false;
        }
        return showMoveSet(GFun.convertIndexToPokemonNum(index - 1), form);
    }

    /** The date up to which the species had other (legacy) stats, or null. */
    public Date dateForLegacyStats(int num, String form) {
        PokemonObject po = pokemonByNumber(num, form);
        return po != null ? po.legacyDate : null;
    }

    /** An unevolved species (no pre-evolution) that can evolve: Little Cup material. */
    public boolean littleCupEvolveEligible(int num, String form) {
        PokemonObject po = pokemonByNumber(num, form);
        if (po == null || po.isMega) {
            return false;
        }
        return parentOf(po) == null && po.evolveTo.size() > 0;
    }

    /** A scan gets PvP ranks when its species is known, it is not a mega form and it has IVs. */
    public boolean eligibleForPvP(ScanResultObject scan) {
        if (scan == null) {
            return false;
        }
        PokemonObject po = pokemonByNumber(scan.getPokemonNumber(), scan.form);
        if (po == null || po.isMega) {
            return false;
        }
        ArrayList<IVComb> ivs = scan.filteredPossibleIVs();
        return ivs != null && ivs.size() > 0;
    }

    /**
     * Whether the league ranking of the species differs between the level 40 and the level 50
     * cap: true when the weakest IVs (0/0/0) still fit the league's CP cap above level 40, so some
     * combinations reach their best level only with XL candy.
     */
    public boolean pokePvPIvWillChange(PokemonObject po, int league, boolean flag) {
        if (po == null) {
            return false;
        }
        int idx = GFun.MAX_POKE_LEVEL_POWERUP_INDEX_LEGACY + 1;
        return cpFromAttackIV(0, 0, 0, cpmForInd(idx), po, null) <= PvPIvCalculator.leagueCap(league);
    }

    /**
     * Species (uniquePokeId) whose PvP ranks change with the best buddy boost: some member of its
     * line fits a league cap with 0/0/0 above level 50.
     */
    public HashSet<String> genBuddyPvPReCalcArray() {
        HashSet<String> result = new HashSet<>();
        int idx = GFun.MAX_POKE_LEVEL_POWERUP_INDEX + 1;
        for (PokemonObject po : allPokemonObjects) {
            if (po.isMega) {
                continue;
            }
            for (PokemonObject member : lineFrom(po)) {
                if (cpFromAttackIV(0, 0, 0, cpmForInd(idx), member, null) <= PvPIvCalculator.leagueCap(PvPIvCalculator.LEAGUE_ULTRA)) {
                    result.add(GFun.uniquePokeId(po.pokeNum, po.form));
                    break;
                }
            }
        }
        return result;
    }

    /** Species (uniquePokeId) whose line includes a mega evolution. */
    public HashSet<String> genMegaPvPReCalcArray() {
        HashSet<String> result = new HashSet<>();
        for (PokemonObject po : allPokemonObjects) {
            if (po.isMega) {
                continue;
            }
            for (PokemonObject member : lineFrom(po)) {
                if (hasMegaEvolution(member.pokeNum)) {
                    result.add(GFun.uniquePokeId(po.pokeNum, po.form));
                    break;
                }
            }
        }
        return result;
    }

    private ArrayList<PokemonObject> lineFrom(PokemonObject start) {
        ArrayList<PokemonObject> queue = new ArrayList<>();
        queue.add(start);
        for (int i = 0; i < queue.size() && i < 20; i++) {
            for (PokemonObject t : evolutionsOf(queue.get(i))) {
                if (!queue.contains(t)) {
                    queue.add(t);
                }
            }
        }
        return queue;
    }

    // ================= moves and movesets =================

    public int colorForQuickMove(String move) {
        BaseMoveObject m = move != null ? quickMoveObjectDict.get(move) : null;
        return colorForType(m != null ? m.type : null);
    }

    public int colorForChargeMove(String move) {
        BaseMoveObject m = move != null ? chargedMoveObjectDict.get(move) : null;
        return colorForType(m != null ? m.type : null);
    }

    /**
     * Cycle DPS of a quick + charged move pair, with STAB: as attacker, (n quick + 1 charged) over
     * their durations; as gym defender each move takes 2 s more. n = charge cost / quick gain,
     * rounded up, at least 1.
     */
    double[] movesetDps(BaseMoveObject quick, BaseMoveObject charge, PokemonObject po, boolean hpStab) {
        double stabQ = po.typeArray.contains(quick.type) || (hpStab && quick.moveName.startsWith("Hidden Power")) ? GFun.STAB_MULTIPLIER : 1.0;
        double stabC = po.typeArray.contains(charge.type) ? GFun.STAB_MULTIPLIER : 1.0;
        double dmgQ = quick.damage * stabQ;
        double dmgC = charge.damage * stabC;
        int n = Math.max(1, (int) Math.ceil(charge.energy / (double) Math.max(quick.energy, 1)));
        double off = (dmgQ * n + dmgC) / ((n * quick.coolDown + charge.coolDown) / 1000.0);
        double def = (dmgQ * n + dmgC) / ((n * (quick.coolDown + 2000) + charge.coolDown + 2000) / 1000.0);
        return new double[]{off * po.attack, def * po.attack};
    }

    private double[] bestDps(PokemonObject po, boolean hpStab) {
        double bestOff = 0;
        double bestDef = 0;
        for (PokemonMoveObject q : po.quickMoveArray) {
            BaseMoveObject qm = quickMoveObjectDict.get(q.name);
            if (qm == null) {
                continue;
            }
            for (PokemonMoveObject c : po.chargeMoveArray) {
                BaseMoveObject cm = chargedMoveObjectDict.get(c.name);
                if (cm == null) {
                    continue;
                }
                double[] d = movesetDps(qm, cm, po, hpStab);
                bestOff = Math.max(bestOff, d[0]);
                bestDef = Math.max(bestDef, d[1]);
            }
        }
        return new double[]{bestOff, bestDef};
    }

    /**
     * Every quick/charged pair of the species (legacy moves only with showLegacy), rated in percent
     * of the species' best pair.
     */
    public ArrayList<MovesetObject> moveRankingForPokemon(int num, String form, boolean showLegacy) {
        ArrayList<MovesetObject> result = new ArrayList<>();
        PokemonObject po = pokemonByNumber(num, form);
        if (po == null) {
            return result;
        }
        double[] best = bestDps(po, false);
        for (PokemonMoveObject q : po.quickMoveArray) {
            BaseMoveObject qm = quickMoveObjectDict.get(q.name);
            if (qm == null || (q.old && !showLegacy)) {
                continue;
            }
            for (PokemonMoveObject c : po.chargeMoveArray) {
                BaseMoveObject cm = chargedMoveObjectDict.get(c.name);
                if (cm == null || (c.old && !showLegacy)) {
                    continue;
                }
                double[] d = movesetDps(qm, cm, po, false);
                MovesetObject ms = new MovesetObject();
                ms.quickMove = q.name;
                ms.chargeMove = c.name;
                ms.quickMoveOld = q.old;
                ms.chargeMoveOld = c.old;
                ms.offDPS = d[0];
                ms.defDPS = d[1];
                ms.offPercentage = best[0] > 0 ? d[0] / best[0] * 100.0 : 0;
                ms.defPercentage = best[1] > 0 ? d[1] / best[1] * 100.0 : 0;
                ms.offRank = rankForMovesetRate((int) Math.round(ms.offPercentage));
                ms.defRank = rankForMovesetRate((int) Math.round(ms.defPercentage));
                result.add(ms);
            }
        }
        return result;
    }

    /** [attack rank, defence rank] of the pair, or null when it cannot be rated. */
    public String[] rankForMoveset(String quick, String charge, PokemonObject po, boolean hpStab) {
        String[] dps = dpsForMoveset(quick, charge, po, hpStab);
        if (dps == null) {
            return null;
        }
        return new String[]{rankForMovesetRate(Integer.parseInt(dps[0])), rankForMovesetRate(Integer.parseInt(dps[1]))};
    }

    /** Rank letter for a rating in percent of the best pair. */
    public String rankForMovesetRate(int rate) {
        if (rate >= 95) {
            return "A";
        } else if (rate >= 85) {
            return "B";
        } else if (rate >= 75) {
            return "C";
        }
        return "D";
    }

    /**
     * [attack %, defence %] of the pair against the species' best pair, as whole numbers, or null
     * when the pair is not in the species' move lists.
     */
    public String[] dpsForMoveset(String quick, String charge, PokemonObject po, boolean hpStab) {
        if (po == null || quick == null || charge == null) {
            return null;
        }
        if (po.getQuickMove(quick) == null || po.getChargeMove(charge) == null) {
            return null;
        }
        BaseMoveObject qm = quickMoveObjectDict.get(quick);
        BaseMoveObject cm = chargedMoveObjectDict.get(charge);
        if (qm == null || cm == null) {
            return null;
        }
        double[] best = bestDps(po, hpStab);
        double[] d = movesetDps(qm, cm, po, hpStab);
        int off = best[0] > 0 ? (int) Math.round(d[0] / best[0] * 100.0) : 0;
        int def = best[1] > 0 ? (int) Math.round(d[1] / best[1] * 100.0) : 0;
        return new String[]{String.valueOf(off), String.valueOf(def)};
    }

    public int colorForMoveRank(String rank, Context c) {
        int id;
        if ("A".equals(rank)) {
            id = R.color.md_green_600;
        } else if ("B".equals(rank)) {
            id = R.color.md_blue_600;
        } else if ("C".equals(rank)) {
            id = R.color.md_amber_800;
        } else if ("D".equals(rank)) {
            id = R.color.md_red_600;
        } else {
            id = R.color.md_grey_500;
        }
        return GFun.getColorC(id, c);
    }

    /** Neither the attack nor the defence rating of the pair reaches rank A. */
    public boolean isSubOptimalMove(String quick, String charge, int num, String hiddenPowerType, String form) {
        PokemonObject po = pokemonByNumber(num, form);
        if (po == null) {
            return false;
        }
        boolean hpStab = hiddenPowerType != null && hiddenPowerType.length() > 0 && po.typeArray.contains(hiddenPowerType);
        String[] ranks = rankForMoveset(quick, charge, po, hpStab);
        if (ranks == null) {
            return false;
        }
        return !"A".equals(ranks[0]) && !"A".equals(ranks[1]);
    }

    /**
     * Move names as the game's search accepts them after "@": the "+" markers are dropped and the
     * search operators (, & ; : ! |) removed.
     */
    public String[] processMoveSearchString(String quick, String charge) {
        return new String[]{searchSafe(quick), searchSafe(charge)};
    }

    private static String searchSafe(String s) {
        if (s == null) {
            return "";
        }
        String r = s;
        while (r.endsWith("+")) {
            r = r.substring(0, r.length() - 1);
        }
        r = r.replaceAll("[,&;:!|]", "");
        return r.trim();
    }

    /** The attack/defence multiplier of a PvP buff stage (clamped to the table's stages). */
    public double pvpBuffMultiplier(int stage) {
        if (attackBuffMultiplier == null || attackBuffMultiplier.length == 0) {
            return 1.0;
        }
        int i = Math.max(0, Math.min(stage - buffMinStage, attackBuffMultiplier.length - 1));
        return attackBuffMultiplier[i];
    }

    // ================= types, effectiveness, weather =================

    private static final HashMap<String, String> TYPE_COLORS = new HashMap<>();
    static {
        TYPE_COLORS.put("Normal", "#A8A77A");
        TYPE_COLORS.put("Fighting", "#C22E28");
        TYPE_COLORS.put("Flying", "#A98FF3");
        TYPE_COLORS.put("Poison", "#A33EA1");
        TYPE_COLORS.put("Ground", "#E2BF65");
        TYPE_COLORS.put("Rock", "#B6A136");
        TYPE_COLORS.put("Bug", "#A6B91A");
        TYPE_COLORS.put("Ghost", "#735797");
        TYPE_COLORS.put("Steel", "#B7B7CE");
        TYPE_COLORS.put("Fire", "#EE8130");
        TYPE_COLORS.put("Water", "#6390F0");
        TYPE_COLORS.put("Grass", "#7AC74C");
        TYPE_COLORS.put("Electric", "#F7D02C");
        TYPE_COLORS.put("Psychic", "#F95587");
        TYPE_COLORS.put("Ice", "#96D9D6");
        TYPE_COLORS.put("Dragon", "#6F35FC");
        TYPE_COLORS.put("Dark", "#705746");
        TYPE_COLORS.put("Fairy", "#D685AD");
    }

    public int colorForType(String type) {
        String c = type != null ? TYPE_COLORS.get(capitalizeType(type)) : null;
        return Color.parseColor(c != null ? c : "#9E9E9E");
    }

    private static String capitalizeType(String type) {
        if (type.length() == 0) {
            return type;
        }
        return type.substring(0, 1).toUpperCase(Locale.ENGLISH) + type.substring(1).toLowerCase(Locale.ENGLISH);
    }

    private double scalar(String attack, String defend) {
        if (attack == null || defend == null || defend.length() == 0) {
            return 1.0;
        }
        HashMap<String, Double> row = typeChart.get(capitalizeType(attack));
        if (row == null) {
            return 1.0;
        }
        Double v = row.get(capitalizeType(defend));
        return v != null ? v : 1.0;
    }

    /** Damage multiplier of an attack type against one or two defending types (1.6 / 0.625 / 0.390625 each). */
    public double multiplierForAttackType(String attackType, String defType1, String defType2) {
        return scalar(attackType, defType1) * scalar(attackType, defType2);
    }

    static String multiplierKey(double m) {
        if (Math.abs(m - 1.0) < 0.001) {
            return "1";
        }
        String s = String.format(Locale.US, "%.3f", m);
        while (s.endsWith("0")) {
            s = s.substring(0, s.length() - 1);
        }
        if (s.endsWith(".")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    private static void addToMap(Map<String, TypeOutputObject> map, double multi, String type) {
        String key = multiplierKey(multi);
        TypeOutputObject o = map.get(key);
        if (o == null) {
            o = new TypeOutputObject(multi);
            map.put(key, o);
        }
        o.types.add(type);
    }

    /**
     * Attack types grouped by their multiplier against a defender of type1 (and type2), keyed by the
     * multiplier as text ("2.56", "1.6", "1", "0.625", "0.391", "0.244"). Key "1" is always there.
     */
    public Map<String, TypeOutputObject> weaknessResistanceForDoubleType(String type1, String type2, boolean flag) {
        Map<String, TypeOutputObject> map = new TreeMap<>();
        map.put("1", new TypeOutputObject(1.0));
        for (String attack : GFun.allPokemonType) {
            addToMap(map, multiplierForAttackType(attack, type1, type2), attack);
        }
        return map;
    }

    /**
     * Defending types grouped by the multiplier of an attack of this type, keyed as in
     * weaknessResistanceForDoubleType. Key "1" is always there.
     */
    public Map<String, TypeOutputObject> strongWeakVsForType(String type, boolean flag) {
        Map<String, TypeOutputObject> map = new TreeMap<>();
        map.put("1", new TypeOutputObject(1.0));
        for (String defend : GFun.allPokemonType) {
            addToMap(map, scalar(type, defend), defend);
        }
        return map;
    }

    /** The types a weather (a "Weather_*" key) boosts; empty for Weather_Extreme, null if unknown. */
    public String[] boostedTypeForWeather(String weather) {
        return weather != null ? weatherBoost.get(weather) : null;
    }

    /** The weathers ("Weather_*" keys) that boost one of the species' types. */
    public ArrayList<String> weatherBoostForPokemon(PokemonObject po) {
        ArrayList<String> result = new ArrayList<>();
        if (po == null) {
            return result;
        }
        for (String w : weatherArray) {
            String[] types = weatherBoost.get(w);
            if (types == null) {
                continue;
            }
            for (String t : types) {
                if (po.typeArray.contains(t) && !result.contains(w)) {
                    result.add(w);
                }
            }
        }
        return result;
    }

    // ================= levels, CPM, CP/HP, IV math =================

    public double cpmForLevel(String level) {
        return cpmForInd(levelToIndex(level));
    }

    /** CP multiplier of a level index (0 = level 1); indices outside the table are clamped. */
    public double cpmForInd(int levelIndex) {
        if (cpmTable.length == 0) {
            throw new IllegalStateException("game data not loaded");
        }
        int i = Math.max(0, Math.min(levelIndex, cpmTable.length - 1));
        return cpmTable[i];
    }

    public String indexToLevel(int levelIndex) {
        return GFun.indexToLevel(levelIndex);
    }

    public double indexToLevelFloat(int levelIndex) {
        return (levelIndex + 2) / 2.0;
    }

    public int levelToIndex(String level) {
        return GFun.levelToIndex(level);
    }

    public int levelToIndexFloat(float level) {
        return (int) (((level - 1.0f) * 2.0f) + 0.5f);
    }

    /** The level with the best buddy boost: one level (two indices) higher. */
    public String buddyBoostLevel(String level) {
        return indexToLevel(levelToIndex(level) + GFun.POKE_LEVEL_BUDDY_BOOST);
    }

    /**
     * CP = max(10, floor((A + a) * sqrt(D + d) * sqrt(S + s) * cpm^2 / 10)), with the base stats in
     * force on legacyDate (the current ones for null).
     */
    public int cpFromAttackIV(int atkIV, int defIV, int staIV, double cpm, PokemonObject po, Date legacyDate) {
        double a = po.baseAtk(legacyDate) + atkIV;
        double d = po.baseDef(legacyDate) + defIV;
        double s = po.baseSta(legacyDate) + staIV;
        int cp = (int) Math.floor(a * Math.sqrt(d) * Math.sqrt(s) * cpm * cpm / 10.0);
        return Math.max(10, cp);
    }

    /** HP = max(10, floor((S + s) * cpm)). */
    public int hpFromStaminaIV(int staIV, double cpm, PokemonObject po, Date legacyDate) {
        int hp = (int) Math.floor((po.baseSta(legacyDate) + staIV) * cpm);
        return Math.max(10, hp);
    }

    /**
     * Every (a, d, s) in 0..15 whose CP and HP at the level index match, with the base stats in force
     * on scanDate. With allowed, only combinations whose ivString is in it. null when none match.
     */
    public ArrayList<IVComb> determineIVRange(PokemonObject po, int cp, int hp, int levelIndex, Date scanDate, HashSet<String> allowed) {
        if (po == null) {
            return null;
        }
        double cpm = cpmForInd(levelIndex);
        String level = indexToLevel(levelIndex);
        ArrayList<IVComb> result = new ArrayList<>();
        for (int s = 0; s <= 15; s++) {
            if (hpFromStaminaIV(s, cpm, po, scanDate) != hp) {
                continue;
            }
            for (int a = 0; a <= 15; a++) {
                for (int d = 0; d <= 15; d++) {
                    if (cpFromAttackIV(a, d, s, cpm, po, scanDate) == cp) {
                        IVComb iv = new IVComb(a, d, s, level);
                        if (allowed == null || allowed.contains(iv.ivString())) {
                            result.add(iv);
                        }
                    }
                }
            }
        }
        return result.size() > 0 ? result : null;
    }

    public HashSet<String> uniqueIVFromArray(ArrayList<IVComb> ivs) {
        HashSet<String> result = new HashSet<>();
        if (ivs != null) {
            for (IVComb iv : ivs) {
                result.add(iv.ivString());
            }
        }
        return result;
    }

    /**
     * Min, max and rounded average of each IV; percentages (fractions 0..1) of the IV sum over 45;
     * min/maxBattle the lowest and highest attack + defence.
     */
    public IVStatResponce statsFromIvs(ArrayList<IVComb> ivs) {
        IVStatResponce r = new IVStatResponce();
        if (ivs == null || ivs.size() == 0) {
            return r;
        }
        r.minAttack = r.minDefense = r.minStamina = r.minBattle = Integer.MAX_VALUE;
        int minSum = Integer.MAX_VALUE;
        int maxSum = 0;
        double sumA = 0, sumD = 0, sumS = 0, sumAll = 0;
        for (IVComb iv : ivs) {
            r.minAttack = Math.min(r.minAttack, iv.attackIV);
            r.maxAttack = Math.max(r.maxAttack, iv.attackIV);
            r.minDefense = Math.min(r.minDefense, iv.defenseIV);
            r.maxDefense = Math.max(r.maxDefense, iv.defenseIV);
            r.minStamina = Math.min(r.minStamina, iv.staminaIV);
            r.maxStamina = Math.max(r.maxStamina, iv.staminaIV);
            r.minBattle = Math.min(r.minBattle, iv.attackIV + iv.defenseIV);
            r.maxBattle = Math.max(r.maxBattle, iv.attackIV + iv.defenseIV);
            int sum = iv.ivSum();
            minSum = Math.min(minSum, sum);
            maxSum = Math.max(maxSum, sum);
            sumA += iv.attackIV;
            sumD += iv.defenseIV;
            sumS += iv.staminaIV;
            sumAll += sum;
        }
        int n = ivs.size();
        r.avgAttack = (int) Math.round(sumA / n);
        r.avgDefense = (int) Math.round(sumD / n);
        r.avgStamina = (int) Math.round(sumS / n);
        r.percentage = (float) (sumAll / n / 45.0);
        r.minPercentage = minSum / 45.0f;
        r.maxPercentage = maxSum / 45.0f;
        return r;
    }

    /** Keeps the combinations at one of the level indices; null indices means no filter. */
    public ArrayList<IVComb> filterIVLevels(ArrayList<IVComb> ivs, ArrayList<Integer> levelIndices) {
        if (levelIndices == null || ivs == null) {
            return ivs;
        }
        ArrayList<IVComb> result = new ArrayList<>();
        for (IVComb iv : ivs) {
            if (levelIndices.contains(levelToIndex(iv.pokemonLevel))) {
                result.add(iv);
            }
        }
        return result;
    }

    /**
     * Keeps the combinations whose highest IV(s) are exactly the listed stats ("atk", "def", "sta").
     * null or empty means no filter.
     */
    public ArrayList<IVComb> filterCombinations(ArrayList<IVComb> ivs, ArrayList<String> bestStats) {
        if (bestStats == null || bestStats.size() == 0 || ivs == null) {
            return ivs;
        }
        HashSet<String> want = new HashSet<>(bestStats);
        ArrayList<IVComb> result = new ArrayList<>();
        for (IVComb iv : ivs) {
            int max = Math.max(iv.attackIV, Math.max(iv.defenseIV, iv.staminaIV));
            HashSet<String> best = new HashSet<>();
            if (iv.attackIV == max) {
                best.add("atk");
            }
            if (iv.defenseIV == max) {
                best.add("def");
            }
            if (iv.staminaIV == max) {
                best.add("sta");
            }
            if (best.equals(want)) {
                result.add(iv);
            }
        }
        return result;
    }

    /**
     * The appraisal of the best stat: Top 15, Second 13-14, Third 8-12, Bottom 0-7.
     */
    public ArrayList<IVComb> appraisalFilterStats(ArrayList<IVComb> ivs, GFun.AppraisalStatsRating rating) {
        if (rating == null || rating == GFun.AppraisalStatsRating.AppraisalStatsRating_Unknown || ivs == null) {
            return ivs;
        }
        int lo, hi;
        switch (rating) {
            case AppraisalStatsRating_Top: lo = 15; hi = 15; break;
            case AppraisalStatsRating_Second: lo = 13; hi = 14; break;
            case AppraisalStatsRating_Third: lo = 8; hi = 12; break;
            default: lo = 0; hi = 7; break;
        }
        ArrayList<IVComb> result = new ArrayList<>();
        for (IVComb iv : ivs) {
            int max = Math.max(iv.attackIV, Math.max(iv.defenseIV, iv.staminaIV));
            if (max >= lo && max <= hi) {
                result.add(iv);
            }
        }
        return result;
    }

    /**
     * The overall appraisal of the IV sum: Top 37-45, Second 30-36, Third 23-29, Bottom 0-22.
     */
    public ArrayList<IVComb> appraisalFilterOverall(ArrayList<IVComb> ivs, GFun.AppraisalOverall overall) {
        if (overall == null || overall == GFun.AppraisalOverall.AppraisalOverall_Unknown || ivs == null) {
            return ivs;
        }
        int lo, hi;
        switch (overall) {
            case AppraisalOverall_Top: lo = 37; hi = 45; break;
            case AppraisalOverall_Second: lo = 30; hi = 36; break;
            case AppraisalOverall_Third: lo = 23; hi = 29; break;
            default: lo = 0; hi = 22; break;
        }
        ArrayList<IVComb> result = new ArrayList<>();
        for (IVComb iv : ivs) {
            int sum = iv.ivSum();
            if (sum >= lo && sum <= hi) {
                result.add(iv);
            }
        }
        return result;
    }

    /** A hatched Pokémon has every IV at 10 or more. */
    public ArrayList<IVComb> filterEgg(ArrayList<IVComb> ivs, boolean egg) {
        if (!egg || ivs == null) {
            return ivs;
        }
        ArrayList<IVComb> result = new ArrayList<>();
        for (IVComb iv : ivs) {
            if (iv.attackIV >= 10 && iv.defenseIV >= 10 && iv.staminaIV >= 10) {
                result.add(iv);
            }
        }
        return result;
    }

    /** The appraisal stars of an IV fraction (0..1): 3 from 37/45, 2 from 30/45, 1 from 23/45. */
    public String ivRatingForPercentage(float percentage) {
        int sum = Math.round(percentage * 45f);
        if (sum >= 37) {
            return "★★★";
        } else if (sum >= 30) {
            return "★★";
        } else if (sum >= 23) {
            return "★";
        }
        return "☆";
    }

    /** Stars of a PvP rank percentile (0..1): 3 from 99 %, 2 from 95 %, 1 from 90 %. */
    public String ivRatingForPvPPercentage(double percentage) {
        if (percentage >= 0.99) {
            return "★★★";
        } else if (percentage >= 0.95) {
            return "★★";
        } else if (percentage >= 0.90) {
            return "★";
        }
        return "☆";
    }

    /** Colour of an IV percentage (0..100) by its appraisal band; 100 % blue. */
    public int progressColor(float value, float min, float max, Context c) {
        int id;
        if (value >= 99.99f) {
            id = R.color.md_blue_600;
        } else if (value >= 37 / 45f * 100f - 0.01f) {
            id = R.color.md_green_600;
        } else if (value >= 30 / 45f * 100f - 0.01f) {
            id = R.color.md_amber_800;
        } else if (value >= 23 / 45f * 100f - 0.01f) {
            id = R.color.md_orange_800;
        } else {
            id = R.color.md_red_600;
        }
        return GFun.getColorC(id, c);
    }

    /** Colour of a PvP rank percentile in percent (0..100). */
    public int pvpProgressColor(float value, float min, float max, Context c) {
        int id;
        if (value >= 99f) {
            id = R.color.md_blue_600;
        } else if (value >= 95f) {
            id = R.color.md_green_600;
        } else if (value >= 90f) {
            id = R.color.md_amber_800;
        } else if (value >= 80f) {
            id = R.color.md_orange_800;
        } else {
            id = R.color.md_red_600;
        }
        return GFun.getColorC(id, c);
    }

    // ================= stardust / level arc =================

    /** Dust of the power-up from level index i to i+1 (0 past level 50). */
    public int powerupDustForIndex(int index) {
        return (index >= 0 && index < powerupDust.length) ? powerupDust[index] : 0;
    }

    public int powerupCandyForIndex(int index) {
        return (index >= 0 && index < powerupCandy.length) ? powerupCandy[index] : 0;
    }

    public int powerupXLCandyForIndex(int index) {
        return (index >= 0 && index < powerupXL.length) ? powerupXL[index] : 0;
    }

    /**
     * The levels whose next power-up costs baseDust (a maxed level 50 shows the last cost). Dust 0
     * means unknown and gives every level. A best buddy gets the same levels: a scan keeps the
     * Pokémon's own CP, HP and level, and the screens add the boost (ScanResultObject.boostCP,
     * buddyBoostLevel).
     */
    public ArrayList<String> levelsForStardust(int baseDust, boolean buddy) {
        ArrayList<String> levels = new ArrayList<>();
        int last = powerupDust.length; // index of level 50
        for (int i = 0; i <= last; i++) {
            int dust = i < last ? powerupDust[i] : powerupDust[last - 1];
            if (baseDust == 0 || dust == baseDust) {
                levels.add(indexToLevel(i));
            }
        }
        return levels;
    }

    /** Whether a Pokémon at the level index shows this power-up dust cost (dust 0: any). */
    public boolean stardustCheck(int dust, int levelIndex, int trainerLvl) {
        if (dust == 0) {
            return true;
        }
        int last = powerupDust.length;
        if (levelIndex < 0 || levelIndex > last) {
            return false;
        }
        int cost = levelIndex < last ? powerupDust[levelIndex] : powerupDust[last - 1];
        return cost == dust;
    }

    /** The level index at the right end of the arc: trainer level + 1 (index 2 * level + 2), at most 98. */
    int arcTopIndex(int trainerLvl) {
        return Math.max(1, Math.min(2 * trainerLvl + 2, GFun.MAX_POKE_LEVEL_POWERUP_INDEX));
    }

    /**
     * Degrees (0 to 180) of the level arc for a level index; the arc is linear in the CP multiplier
     * from index 0 to the arc top.
     */
    public double angleForPlayerLevel2(int trainerLvl, int levelIndex) {
        double c0 = cpmForInd(0);
        double top = cpmForInd(arcTopIndex(trainerLvl));
        double c;
        if (levelIndex < 0) {
            // below level 1: continue the first step of the arc
            c = c0 - (cpmForInd(1) - c0) * (-levelIndex);
        } else {
            c = cpmForInd(levelIndex);
        }
        return 180.0 * (c - c0) / (top - c0);
    }

    /**
     * The level index (up to the arc top) whose arc angle is nearest to arcAngle among the levels
     * that fit the dust (0: any). errOut[0] gets the angle error.
     */
    public int closestAngle(float arcAngle, int trainerLvl, int dust, double[] errOut) {
        int top = arcTopIndex(trainerLvl);
        int best = -1;
        double bestErr = Double.MAX_VALUE;
        for (int i = 0; i <= top; i++) {
            if (!stardustCheck(dust, i, trainerLvl)) {
                continue;
            }
            double err = Math.abs(angleForPlayerLevel2(trainerLvl, i) - arcAngle);
            if (err < bestErr) {
                bestErr = err;
                best = i;
            }
        }
        if (best < 0) {
            // no level fits the dust: nearest level of all
            for (int i = 0; i <= top; i++) {
                double err = Math.abs(angleForPlayerLevel2(trainerLvl, i) - arcAngle);
                if (err < bestErr) {
                    bestErr = err;
                    best = i;
                }
            }
        }
        if (errOut != null && errOut.length > 0) {
            errOut[0] = bestErr;
        }
        return best;
    }

    // ================= trainer =================

    /** Total XP needed to reach the trainer level. */
    public int getCurLevelTotalExp(int trainerLvl) {
        if (trainerLvl < 1 || trainerXp.length == 0) {
            return 0;
        }
        return trainerXp[Math.min(trainerLvl, trainerXp.length) - 1];
    }

    /** XP earned inside the current level: total XP minus the total needed for the level. */
    public int getCurLevelProgressFromTotalExp(int totalExp, int trainerLvl) {
        return Math.max(0, totalExp - getCurLevelTotalExp(trainerLvl));
    }

    // ================= names, localisation, strings =================

    static String langCode() {
        switch (GFun.getCurrentLang()) {
            case Lang_German: return "de";
            case Lang_French: return "fr";
            case Lang_Jap: return "ja";
            case Lang_Kor: return "ko";
            case Lang_Tw: return "zh";
            case Lang_Por: return "pt";
            case Lang_IT: return "it";
            case Lang_ES: return "es";
            default: return null;
        }
    }

    public String localizedPokemonName(int num) {
        PokemonObject po = pokemonDict.get(num);
        if (po == null) {
            return null;
        }
        String code = langCode();
        if (code != null) {
            HashMap<String, String> names = pokemonLocalNames.get(num);
            if (names != null && names.get(code) != null) {
                return names.get(code);
            }
        }
        return po.name;
    }

    /** The name for a number the data may not have: the localised name, or "#num". */
    public String getPokemonNameBackup(int num, String form) {
        String name = localizedPokemonName(num);
        return name != null ? name : String.format(Locale.US, "#%d", num);
    }

    public String localizedMove(String move) {
        if (move == null) {
            return null;
        }
        String code = langCode();
        if (code != null) {
            HashMap<String, String> names = moveLocalNames.get(move);
            if (names != null && names.get(code) != null) {
                return names.get(code);
            }
        }
        return move;
    }

    /** The type's string resource when the app has one, else the English type name. */
    public String localizedType(String type) {
        if (type == null) {
            return null;
        }
        if (gameDataContext != null) {
            return GFun.getStringResourceByName(type, gameDataContext);
        }
        return type;
    }

    private static final String DIGITS = "0123456789+-()=";
    private static final String SUB = "₀₁₂₃₄₅₆₇₈₉₊₋₍₎₌";
    private static final String SUPER = "⁰¹²³⁴⁵⁶⁷⁸⁹⁺⁻⁽⁾⁼";

    private static String mapChars(String s, String to) {
        if (s == null) {
            return null;
        }
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            int k = DIGITS.indexOf(ch);
            b.append(k >= 0 ? to.charAt(k) : ch);
        }
        return b.toString();
    }

    /** Digits and + - ( ) = as Unicode subscript characters. */
    public String subScript(String s) {
        return mapChars(s, SUB);
    }

    /** Digits and + - ( ) = as Unicode superscript characters. */
    public String superScript(String s) {
        return mapChars(s, SUPER);
    }

    /** Whether the device's short date format puts the day before the month. */
    public boolean dateFormatShowDayFirst() {
        DateFormat f = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        if (f instanceof SimpleDateFormat) {
            String p = ((SimpleDateFormat) f).toPattern();
            int d = p.indexOf('d');
            int m = p.indexOf('M');
            return d >= 0 && m >= 0 && d < m;
        }
        return false;
    }

    /**
     * A search string for the game's storage that finds the team: the distinct numbers joined by
     * "," and, with withCp, "&" and the distinct CP terms ("cp1234") joined by ",".
     */
    public String generateRaidTeamSearchStringScan(ArrayList<BattlePokemonObject> team, boolean withCp) {
        LinkedHashSet<String> nums = new LinkedHashSet<>();
        LinkedHashSet<String> cps = new LinkedHashSet<>();
        String cpWord = gameDataContext != null ? GFun.localizedCP(gameDataContext) : "cp";
        if (team != null) {
            for (BattlePokemonObject p : team) {
                if (p == null) {
                    continue;
                }
                nums.add(String.valueOf(GFun.effectivePokemonNum(p.pokemonNum)));
                cps.add(cpWord + p.cp());
            }
        }
        String s = android.text.TextUtils.join(",", nums);
        if (withCp && cps.size() > 0) {
            s = s + "&" + android.text.TextUtils.join(",", cps);
        }
        return s;
    }
}
