/*
 * Keeps the app's own state beside the game data and math it inherits from DataManager. getM
 * creates the single instance, and setup must run before any method that reaches files or
 * preferences, because each of those goes through the context field. setup loads the game data
 * first, then preferences, name-generator settings, the last battle simulation and finally every
 * stored scan. Scans live in memory in scanResultsDict, with two key indexes, and each one is
 * mirrored to its own file. Images, the temp folder and the JSON files serve backup and restore,
 * and most other members read or write one preference key each.
 */
package com.zalrarix.pokegenie.pokegenie;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.LruCache;
import android.view.View;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import com.applovin.mediation.ads.MaxAdView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.zalrarix.pokegenie.Backup.BackUpActivity;
import com.zalrarix.pokegenie.Backup.BackupMetaData;
import com.zalrarix.pokegenie.BaseActivity;
import com.zalrarix.pokegenie.BattleSimulator.BattleSimulatorManager;
import com.zalrarix.pokegenie.BattleSimulator.Data.BattleFilterObject;
import com.zalrarix.pokegenie.BattleSimulator.Data.BattleSimulationAdditionalSettings;
import com.zalrarix.pokegenie.BattleSimulator.Data.SimulationSaveData;
import com.zalrarix.pokegenie.Filter.FilterObject;
import com.zalrarix.pokegenie.PvPIV.PvPIvSettingsObj;
import com.zalrarix.pokegenie.Rename.RenamePreferences;
import com.zalrarix.pokegenie.raidCord.DamageVerificationSaveObj;
import com.zalrarix.pokegenie.raidCord.SaveLobbyContext;
import com.zalrarix.pokegenie.raidCord.SaveRaidContext;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

/**
 * The app-wide singleton. DataManager holds the game data and its math; this class holds the app
 * state: the context, the scan store (one file per scan by Java serialization), images, settings
 * and flags (SharedPreferences "Poke_Genie_pref", larger objects as Gson JSON), battle-simulator
 * and raid state, ad and purchase fields, and the screen hand-off holder passBy.
 * PoGoApplication.onCreate calls setup(this) once.
 */
public class DATA_M extends DataManager {

    private static final String TAG = "DATA_M";

    /**
     * Every preference read and write goes through prefs() with this name, so renaming it would
     * leave all stored settings, flags and JSON objects behind under the old name.
     */
    public static final String PREF_NAME = "Poke_Genie_pref";

    /** Folder under filesDir holding one serialized ScanResultObject per file, named by id. */
    static final String SCAN_FOLDER = "scans";
    /** Scan thumbnails are "i_<imageId>.jpg" and pokedex pictures "pokedex_<id>" in imageDir. */
    static final String IMAGE_DIR = "imageDir";
    /**
     * Holds images before they are moved into imageDir; created on demand by tempImageDir and
     * emptied by deleteAllTempImages or moveAlImagesFromTempFolder.
     */
    static final String TEMP_IMAGE_FOLDER = "tempImage";
    /**
     * allImageIds, allTempImageIds and deleteAllScanImages all rely on a scan image name being
     * exactly prefix + id + suffix, so any change here must keep those three in step.
     */
    static final String SCAN_IMAGE_PREFIX = "i_";
    static final String SCAN_IMAGE_SUFFIX = ".jpg";
    /**
     * Pokedex pictures take no suffix, so their file name is the whole image id that
     * pokedexImageId builds.
     */
    static final String POKEDEX_IMAGE_PREFIX = "pokedex_";

    /**
     * Name-generator settings as Gson JSON under filesDir, read by loadRenamePref and written by
     * saveRenamePref.
     */
    static final String RENAME_PREF_FILE = "renamePref";
    /**
     * Written with backupGson, so dates use the backup date format, unlike the files below, which
     * use the plain gson field.
     */
    static final String TEMP_SCAN_DATA_FILE = "tempScanDataPath";
    static final String SCAN_METADATA_FILE = "scanMetadataPath";
    /**
     * Raid and lobby state as JSON files under filesDir; a null save deletes the file instead of
     * writing one.
     */
    static final String RAID_CONTEXT_FILE = "raidContext";
    static final String LOBBY_CONTEXT_FILE = "lobbyContext";
    /**
     * The last battle simulation, written by saveBattleSimResult and read once during setup.
     */
    static final String BATTLE_SIM_RESULT_FILE = "battleSimResult";

    /** The highest step RenamePreferences.migrateDate knows. */
    static final int RENAME_PREF_VERSION = 4;

    /**
     * Created lazily by getM; it has no context until setup has run on it.
     */
    private static DATA_M sharedInstance = null;

    /**
     * Synchronized on the class, so two threads calling at once still get one instance.
     */
    public static synchronized DATA_M getM() {
        if (sharedInstance == null) {
            sharedInstance = new DATA_M();
        }
        return sharedInstance;
    }

    /**
     * Holds the application context after setup; prefs(), scanFolder(), imageDir() and the file
     * helpers all dereference it, so they throw NullPointerException if called before setup.
     */
    private Context context = null;

    // ---- Singleton / context ----
    public BaseActivity activeActivity = null;
    public int statusBarHeight = 0;

    // ---- Scan store ----
    public HashMap<String, ScanResultObject> scanResultsDict = new HashMap<>();
    /** "cp_hp_num" key -> scan ids, kept in step by ScanResultObject's setters. */
    private final HashMap<String, HashSet<String>> cpHpKeyDict = new HashMap<>();
    /** "weight_height" key -> scan ids. */
    private final HashMap<String, HashSet<String>> whKeyDict = new HashMap<>();
    /**
     * Id of the one scan that has the buddy boost, persisted under "buddyBoostId"; it is cleared
     * when that scan is deleted or when a restore replaces the store.
     */
    private String buddyBoostId = null;

    // ---- Backup ----
    public BackupOptions backupOptions = new BackupOptions();
    /**
     * Loaded from and saved to the "backedupBefore" key; nothing in this class sets it to true.
     */
    public boolean backedupBefore = false;
    /**
     * Ids of pokedex pictures the user saved, without the "pokedex_" prefix; the set is written as
     * JSON on every change and emptied by clearPokedexChangeId.
     */
    public HashSet<String> pokedexChangeId = new HashSet<>();

    // ---- Images ----
    public ArrayList<String> imageIdsToDelete = new ArrayList<>();
    /**
     * Stays null until the first cache() call, so deleteImage and clearImageCache check for null
     * instead of building a cache just to empty it.
     */
    private LruCache<String, RoundedBitmapDrawable> memoryCache = null;

    // ---- Settings / preferences ----
    public UserPreferences userPreferences = new UserPreferences();
    /**
     * Replaced during loadPreferences by the stored object or a fresh default, so it is non-null
     * after setup.
     */
    public PvPIvSettingsObj pvpIvPreferences = null;
    public RenamePreferences renamePreferences = null;
    public FilterObject historyFilterObject = null;
    public GFun.SortType savedSort = GFun.SortType.Sort_Date;
    public boolean reverseSort = false;
    /** null until the user picks one; the move list then sorts by name. */
    public GFun.SortType savedMoveListSort = null;
    public boolean movelistReverseSort = false;
    public String moveFilterType = null;
    public boolean showMovePvP = false;
    public boolean historyIntroShown = false;
    public boolean pokedexIntroShown = false;
    public boolean renameIntroShown = false;
    public boolean raidScreenShown = false;
    public boolean battleIntroShown = false;
    public boolean moveIntroShown = false;
    public boolean typeEffIntroShown = false;
    public boolean overlayIntroShown = false;
    public boolean pvpIvInstructionShown = false;
    public boolean leveledupShown = false;
    /** Scans left in the iVision trial; IVisionHelper clamps a session to 3..20 of them. */
    public int ivisionNumScansLeft = 20;

    // ---- Battle simulator state ----
    public BattleSimulatorManager battleM = null;
    /**
     * All three battle objects are filled during loadPreferences; battleSaveData stays null unless
     * the battleSimResult file loads.
     */
    public BattleSimulationAdditionalSettings battleSettings = null;
    public BattleFilterObject battleFilterObject = null;
    public SimulationSaveData battleSaveData = null;
    /** Raid time replacements in ms by "raid_battle_time_<level>[_mega]"; filled from remote config. */
    public HashMap<String, Integer> battleTimeReplacementDict = new HashMap<>();
    public boolean battleOverlayShowOnTop = false;
    public boolean rankBattleSimMyPoke = false;
    public boolean rankBattleSimAllPoke = false;
    /** 1-based option of the max-revive segment; 3 is the standard one (non-Pro). */
    public int regroupTimeIndex = 3;
    /** 1-based option of the backup-teams segment; 2 is the standard one (non-Pro). */
    public int regroupBackupTimeIndex = 2;
    /** 1-based group-size options (BattleSimulatorManager.groupSizeForIndex). */
    public int numInGroup3 = 1;
    public int numInGroup5 = 4;
    public boolean showBattleSimMovesetTip = false;

    // ---- Raid / lobby / verification ----
    public RaidFilterObject raidFilterObject = new RaidFilterObject();
    /**
     * Runtime flags for the raid screens, not saved as preferences here.
     */
    public boolean hostingRaid = false;
    public boolean verifyingRaid = false;
    public DamageVerificationSaveObj verifySaveObj = null;
    public int verificationCode = 0;
    /**
     * Persisted as a JSON array by saveMessageList and read back with a TypeToken in
     * loadPreferences.
     */
    public ArrayList<String> messageList = new ArrayList<>();

    // ---- Ads / purchases ----
    // Not stored here: the upgrades are restored from the store's purchases at start-up
    // (RemoveAdManager.startUp), so the purchase check stays with billing.
    public boolean disableAds = false;
    /**
     * The purchase flags and ad views live only in memory; resumeAds and resumeOverlayAds read
     * disableAds before restarting refresh.
     */
    public boolean battleProVersion = false;
    public String battlePurchaseFrom = null;
    public String purchaseFrom = null;
    public MaxAdView maxAdView = null;
    public MaxAdView maxAdViewOverlay = null;
    public View maxBackgroundView = null;
    public View maxBackgroundViewOverlay = null;

    // ---- Screen hand-off ----
    public PassBy passBy = new PassBy();

    /**
     * Shared by preference JSON and the local files; backup files use backupGson instead, so the
     * two can differ in how Date fields are written.
     */
    private final Gson gson = new Gson();

    /**
     * Private so getM is the only way to get the object; super() runs DataManager's constructor
     * before any field here is used.
     */
    private DATA_M() {
        super();
    }

    // =====================================================================================
    // Start-up
    // =====================================================================================

    /**
     * Stores the application context, loads the game data and then every persisted part of the
     * app state. Called once from PoGoApplication.onCreate.
     */
    public void setup(Context appContext) {
        // The application context is kept so the long-lived singleton holds no activity; the given
        // context is used only when getApplicationContext returns null.
        Context app = appContext.getApplicationContext();
        context = (app != null) ? app : appContext;

        // Runs before the stored state is read, so any value loadGameData leaves in the inherited
        // trainerLevel is then replaced by loadPreferences.
        loadGameData(context);

        // Fresh objects for a new start; historyFilterObject is set again by loadPreferences from
        // the stored JSON, or to another fresh filter.
        battleM = new BattleSimulatorManager();
        passBy = new PassBy();
        historyFilterObject = new FilterObject();

        // Preferences come first, and scans come last; loadAllScans replaces scanResultsDict and
        // clears both indexes before it fills them.
        loadPreferences();
        loadRenamePref();
        loadBattleSimResult();
        loadAllScans();
    }

    public Context getContext() {
        return context;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private void loadPreferences() {
        // Boolean keys default to false and int keys to the field's current value, so a key that
        // was never written leaves the declared initial value in place.
        SharedPreferences p = prefs();

        trainerLevel = p.getInt("trainerLevel", 0);

        historyIntroShown = p.getBoolean("historyIntroShown", false);
        pokedexIntroShown = p.getBoolean("pokedexIntroShown", false);
        renameIntroShown = p.getBoolean("renameIntroShown", false);
        raidScreenShown = p.getBoolean("raidScreenShown", false);
        battleIntroShown = p.getBoolean("battleIntroShown", false);
        moveIntroShown = p.getBoolean("moveIntroShown", false);
        typeEffIntroShown = p.getBoolean("typeEffIntroShown", false);
        overlayIntroShown = p.getBoolean("overlayIntroShown", false);
        pvpIvInstructionShown = p.getBoolean("pvpIvInstructionShown", false);
        leveledupShown = p.getBoolean("leveledupShown", false);
        // A first launch keeps the initial count of 20 scans.
        ivisionNumScansLeft = p.getInt("ivisionNumScansLeft", ivisionNumScansLeft);

        // savedMoveListSort stays null when never saved, because saveMoveSortOption writes the key
        // only for a non-null sort.
        savedSort = sortTypeFromPref(p, "savedSort", GFun.SortType.Sort_Date);
        reverseSort = p.getBoolean("reverseSort", false);
        savedMoveListSort = sortTypeFromPref(p, "savedMoveListSort", null);
        movelistReverseSort = p.getBoolean("movelistReverseSort", false);
        showMovePvP = p.getBoolean("showMovePvP", false);

        battleOverlayShowOnTop = p.getBoolean("battleOverlayShowOnTop", false);
        rankBattleSimMyPoke = p.getBoolean("rankBattleSimMyPoke", false);
        rankBattleSimAllPoke = p.getBoolean("rankBattleSimAllPoke", false);
        regroupTimeIndex = p.getInt("regroupTimeIndex", regroupTimeIndex);
        regroupBackupTimeIndex = p.getInt("regroupBackupTimeIndex", regroupBackupTimeIndex);
        numInGroup3 = p.getInt("numInGroup3", numInGroup3);
        numInGroup5 = p.getInt("numInGroup5", numInGroup5);

        backedupBefore = p.getBoolean("backedupBefore", false);
        buddyBoostId = p.getString("buddyBoostId", null);

        // fromJsonPref gives null for a missing key or broken JSON, so each object below falls
        // back to a fresh default and one bad setting does not stop start-up.
        UserPreferences up = fromJsonPref(p, "userPreferences", UserPreferences.class);
        userPreferences = (up != null) ? up : new UserPreferences();

        PvPIvSettingsObj pvp = fromJsonPref(p, "pvpIvPreferences", PvPIvSettingsObj.class);
        pvpIvPreferences = (pvp != null) ? pvp : new PvPIvSettingsObj();

        BackupOptions bo = fromJsonPref(p, "backupOptions", BackupOptions.class);
        backupOptions = (bo != null) ? bo : new BackupOptions();

        BattleSimulationAdditionalSettings bs = fromJsonPref(p, "battleSettings", BattleSimulationAdditionalSettings.class);
        battleSettings = (bs != null) ? bs : new BattleSimulationAdditionalSettings();

        BattleFilterObject bf = fromJsonPref(p, "battleFilterObject", BattleFilterObject.class);
        battleFilterObject = (bf != null) ? bf : new BattleFilterObject();

        FilterObject hf = fromJsonPref(p, "historyFilterObject", FilterObject.class);
        historyFilterObject = (hf != null) ? hf : new FilterObject();
        // Stays null when absent; saveMoveFilterType with null removes the key again through
        // putJson.
        moveFilterType = fromJsonPref(p, "moveFilterType", String.class);

        ArrayList<String> messages = null;
        String messagesJson = p.getString("messageList", null);
        if (messagesJson != null) {
            try {
                // A TypeToken keeps the element type that erasure would lose, so Gson builds an
                // ArrayList of String rather than a raw list.
                Type listType = new TypeToken<ArrayList<String>>(){}.getType();
                messages = gson.fromJson(messagesJson, listType);
            } catch (Exception e) {
                Log.e(TAG, "messageList", e);
            }
        }
        // A missing or unreadable list becomes empty, so callers never see null here.
        messageList = (messages != null) ? messages : new ArrayList<String>();

        HashSet<String> changed = null;
        String changedJson = p.getString("pokedexChangeId", null);
        if (changedJson != null) {
            try {
                Type setType = new TypeToken<HashSet<String>>(){}.getType();
                changed = gson.fromJson(changedJson, setType);
            } catch (Exception e) {
                Log.e(TAG, "pokedexChangeId", e);
            }
        }
        // The same fallback as messageList: pokedexChangeId is never null after loading.
        pokedexChangeId = (changed != null) ? changed : new HashSet<String>();
    }

    private GFun.SortType sortTypeFromPref(SharedPreferences p, String key, GFun.SortType def) {
        // The contains check matters because getInt with default 0 would map a missing key to
        // whatever sort number 0 stands for instead of to def.
        if (!p.contains(key)) {
            return def;
        }
        GFun.SortType type = GFun.SortType.fromInt(p.getInt(key, 0));
        // When fromInt gives null for a stored number, the default is used instead.
        return (type != null) ? type : def;
    }

    private <T> T fromJsonPref(SharedPreferences p, String key, Class<T> cls) {
        String json = p.getString(key, null);
        if (json == null) {
            return null;
        }
        try {
            // Any exception, such as a JSON syntax error, is logged and turns into null, which the
            // callers treat as "use the default".
            return gson.fromJson(json, cls);
        } catch (Exception e) {
            Log.e(TAG, "reading " + key, e);
            return null;
        }
    }

    private void putBoolean(String key, boolean value) {
        // apply() writes to disk in the background; the in-memory preference value changes at
        // once, so a later read sees it.
        prefs().edit().putBoolean(key, value).apply();
    }

    private void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    private void putJson(String key, Object value) {
        // A null value removes the key, so the next load takes the default branch instead of
        // parsing stored JSON.
        if (value == null) {
            prefs().edit().remove(key).apply();
            return;
        }
        prefs().edit().putString(key, gson.toJson(value)).apply();
    }

    // =====================================================================================
    // Trainer
    // =====================================================================================

    public void saveTrainerLevel(int level) {
        // The field is set first, so readers see the new level before the background write
        // finishes.
        trainerLevel = level;
        putInt("trainerLevel", level);
    }

    // =====================================================================================
    // Scan store
    // =====================================================================================

    private File scanFolder() {
        File folder = new File(context.getFilesDir(), SCAN_FOLDER);
        // Created on demand; if mkdirs fails, listFiles below gives null and the load finds no
        // scans.
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    /**
     * Reads every stored scan into scanResultsDict and rebuilds the CP/HP and weight/height
     * indexes. A file that no longer deserializes is skipped and left in place.
     */
    private void loadAllScans() {
        // A new map rather than clear(), so code still holding the old map keeps its contents; the
        // two index maps are final and are cleared in place.
        scanResultsDict = new HashMap<>();
        cpHpKeyDict.clear();
        whKeyDict.clear();

        File[] files = scanFolder().listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            // A ".tmp" file is what writeScanFile leaves if it stops before renaming, so it is
            // skipped rather than read as a scan.
            if (!f.isFile() || f.getName().endsWith(".tmp")) {
                continue;
            }
            ScanResultObject scan = readScanFile(f);
            if (scan == null) {
                continue;
            }
            // The file is named after the scan's id, so a scan without an id takes the file name
            // as its id again.
            if (scan.id == null) {
                scan.id = f.getName();
            }
            scanResultsDict.put(scan.id, scan);
            // insertKey ignores a null key, so a scan whose key method gives null is stored but
            // not indexed.
            insertCpHpKey(scan.CpHpKey(), scan.id);
            insertWHKey(scan.weightHeightKey(), scan.id);
        }
    }

    private ScanResultObject readScanFile(File f) {
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(f)));
            // Any failure here, including a class that no longer matches the stored form, is
            // logged and gives null, and a file holding some other object type is also skipped.
            Object obj = in.readObject();
            if (obj instanceof ScanResultObject) {
                ScanResultObject scan = (ScanResultObject) obj;
                // Runs on every scan read from disk, before it reaches scanResultsDict.
                restoreTransientDefaults(scan);
                return scan;
            }
        } catch (Exception e) {
            Log.e(TAG, "reading scan " + f.getName(), e);
        } finally {
            closeQuietly(in);
        }
        return null;
    }

    /**
     * Deserialization leaves transient fields at 0/null/false without running their initializers;
     * this puts back the declared defaults that differ, so a reloaded scan reads as "not scanned"
     * (e.g. newIVSystem() stays false for a dust-based scan).
     */
    private static void restoreTransientDefaults(ScanResultObject scan) {
        // Each value must match the field's declared initializer in ScanResultObject; a new
        // transient field whose default is not 0, null or false needs its own line here.
        scan.scannedCandyName = "";
        scan.preprocessedCandyName = "";
        scan.scannedBigName = "";
        scan.maxCPAvg = -1;
        scan.evoCPAvg = -1;
        scan.maxHPAvg = -1;
        scan.evoHPAvg = -1;
        scan.scannedAtkIV = -1;
        scan.scannedDefIV = -1;
        scan.scannedStaIV = -1;
    }

    /**
     * Stores the scan in scanResultsDict and writes it to its own file. Scans get their id when
     * the overlay creates them; a scan without one (a sample or placeholder) is not stored.
     */
    public synchronized void saveScanResultToFile(ScanResultObject scan) {
        // Scans without an id are dropped silently, neither cached nor written.
        if (scan == null || scan.id == null) {
            return;
        }
        // Index keys are inserted only on the first save; after that the scan's setters keep the
        // indexes current, and inserting again here would not move an entry whose key has changed.
        if (!scanResultsDict.containsKey(scan.id)) {
            insertCpHpKey(scan.CpHpKey(), scan.id);
            insertWHKey(scan.weightHeightKey(), scan.id);
        }
        // Put runs even for a known id, so a different object with the same id replaces the cached
        // one.
        scanResultsDict.put(scan.id, scan);
        writeScanFile(scan);
    }

    private void writeScanFile(ScanResultObject scan) {
        // The scan is written to "<id>.tmp" and then renamed over "<id>", so an interrupted write
        // leaves the previous file whole and only a stray .tmp behind.
        File folder = scanFolder();
        File target = new File(folder, scan.id);
        File temp = new File(folder, scan.id + ".tmp");
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
            out.writeObject(scan);
            out.flush();
            out.close();
            // Cleared after a successful close so the finally block has nothing left to close.
            out = null;
            // If the first rename fails, the old target is deleted and the rename tried again; if
            // that fails too, the IOException path removes the temp file and the in-memory scan
            // stays newer than its file.
            if (!temp.renameTo(target)) {
                target.delete();
                if (!temp.renameTo(target)) {
                    throw new IOException("cannot rename " + temp);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "saving scan " + scan.id, e);
            temp.delete();
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * Removes the scan from the store, its file and its index entries, and deletes its images.
     */
    public synchronized void deleteScanResult(String id) {
        if (id == null) {
            return;
        }
        // The scan leaves the map first, so the in-use set built below counts only the other
        // stored scans.
        ScanResultObject scan = scanResultsDict.remove(id);
        if (scan != null) {
            removeCpHpKey(scan.CpHpKey(), id);
            removeWHKey(scan.weightHeightKey(), id);
            // A merge can hand an image over to another scan, so an image still named by a
            // stored scan is kept.
            HashSet<String> inUse = new HashSet<>();
            // A null image id may go into the set; HashSet allows it, and the loop below skips
            // null ids anyway.
            for (ScanResultObject other : scanResultsDict.values()) {
                inUse.add(other.imageId);
                inUse.add(other.megaImageId1);
                inUse.add(other.megaImageId2);
            }
            // Example: scan A has imageId "x", and a merge gave "x" to scan B as well; deleting A
            // finds "x" in use and keeps i_x.jpg on disk.
            for (String imageId : new String[]{scan.imageId, scan.megaImageId1, scan.megaImageId2}) {
                if (imageId != null && !inUse.contains(imageId)) {
                    deleteImage(imageId);
                }
            }
        }
        // The file is deleted even when the id was not in the map, so a file whose scan never
        // loaded is removed too.
        new File(scanFolder(), id).delete();
        // Deleting the buddy clears both the field and its preference, so no stale id points at a
        // missing scan.
        if (id.equals(buddyBoostId)) {
            buddyBoostId = null;
            prefs().edit().remove("buddyBoostId").apply();
        }
    }

    public int numOfScans() {
        return scanResultsDict.size();
    }

    public void insertCpHpKey(String key, String id) {
        insertKey(cpHpKeyDict, key, id);
    }

    public void removeCpHpKey(String key, String id) {
        removeKey(cpHpKeyDict, key, id);
    }

    public void insertWHKey(String key, String id) {
        insertKey(whKeyDict, key, id);
    }

    public void removeWHKey(String key, String id) {
        removeKey(whKeyDict, key, id);
    }

    private static void insertKey(HashMap<String, HashSet<String>> dict, String key, String id) {
        if (key == null || id == null) {
            return;
        }
        // Several scans can share a key (for example the same CP, HP and number), so each key maps
        // to a set of ids.
        HashSet<String> ids = dict.get(key);
        if (ids == null) {
            ids = new HashSet<>();
            dict.put(key, ids);
        }
        ids.add(id);
    }

    private static void removeKey(HashMap<String, HashSet<String>> dict, String key, String id) {
        if (key == null || id == null) {
            return;
        }
        HashSet<String> ids = dict.get(key);
        if (ids != null) {
            ids.remove(id);
            // A set that becomes empty is dropped, so the maps hold only keys that still have ids.
            if (ids.isEmpty()) {
                dict.remove(key);
            }
        }
    }

    /**
     * Only one scan can be the buddy. Setting a new id turns the boost off on the scan that held
     * it before; null clears it.
     */
    public void setBuddyBoostId(String id) {
        // Passing the current id again does nothing to that scan; only a different id or null
        // turns off the old holder's flag, which is saved to its file.
        if (buddyBoostId != null && !buddyBoostId.equals(id)) {
            ScanResultObject previous = scanResultsDict.get(buddyBoostId);
            if (previous != null && previous.buddyBoost) {
                previous.buddyBoost = false;
                saveScanResultToFile(previous);
            }
        }
        // The new scan's own buddyBoost flag is not touched here; only the id is stored and
        // persisted.
        buddyBoostId = id;
        if (id == null) {
            prefs().edit().remove("buddyBoostId").apply();
        } else {
            prefs().edit().putString("buddyBoostId", id).apply();
        }
    }

    // =====================================================================================
    // Backup / restore
    // =====================================================================================

    private Gson backupGson() {
        // A new Gson on each call with the backup date format, so Date fields in backup JSON share
        // one format.
        return new GsonBuilder().setDateFormat(BackUpActivity.jsonDateFormat).create();
    }

    /**
     * Writes the scans as a JSON array to filesDir/tempScanDataPath, the file a backup uploads.
     */
    public void saveTempScanData(ArrayList<ScanResultObject> scans) {
        // Overwrites the file each time; a failed write is logged in writeString and its result is
        // ignored.
        writeString(new File(context.getFilesDir(), TEMP_SCAN_DATA_FILE), backupGson().toJson(scans));
    }

    /**
     * Replaces every stored scan with the restored list.
     */
    public synchronized void restoreDataFromBackup(ArrayList<ScanResultObject> scans) {
        // Every file in the scan folder goes, leftover .tmp files included; images are left alone
        // here.
        File[] files = scanFolder().listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
        // The in-memory store, both indexes and the buddy id are reset before the list is applied.
        scanResultsDict = new HashMap<>();
        cpHpKeyDict.clear();
        whKeyDict.clear();
        buddyBoostId = null;
        prefs().edit().remove("buddyBoostId").apply();

        if (scans != null) {
            for (ScanResultObject scan : scans) {
                if (scan == null) {
                    continue;
                }
                if (scan.id == null) {
                    // A restored scan without an id gets a random UUID, so it can be stored under
                    // a file name.
                    scan.id = UUID.randomUUID().toString();
                }
                scanResultsDict.put(scan.id, scan);
                insertCpHpKey(scan.CpHpKey(), scan.id);
                insertWHKey(scan.weightHeightKey(), scan.id);
                // When more than one restored scan has buddyBoost set, the last of them in list
                // order ends up as buddyBoostId.
                if (scan.buddyBoost) {
                    buddyBoostId = scan.id;
                }
                // Each scan is written through the temp-and-rename path, so a failure on one is
                // logged and the loop goes on.
                writeScanFile(scan);
            }
        }
        if (buddyBoostId != null) {
            prefs().edit().putString("buddyBoostId", buddyBoostId).apply();
        }
        // Cached drawables may belong to scans that are gone, so the whole image cache is emptied.
        clearImageCache();
    }

    /**
     * The whole file as UTF-8 text, or null when it is missing or cannot be read.
     */
    public String readString(File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            // All bytes are collected before decoding, so a multi-byte UTF-8 character split
            // across two buffer reads is still decoded correctly.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            // A zero-length file gives an empty string, not null.
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "reading " + file, e);
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    private boolean writeString(File file, String text) {
        Writer out = null;
        try {
            // Truncates any existing file; the stream is closed in finally whether or not the
            // write succeeded.
            out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
            out.write(text);
            out.flush();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "writing " + file, e);
            return false;
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * Writes the backup metadata as JSON to filesDir/scanMetadataPath, the file the backup
     * uploads as metadata.json.
     */
    public void saveBackupMetaData(BackupMetaData metaData) {
        writeString(new File(context.getFilesDir(), SCAN_METADATA_FILE), backupGson().toJson(metaData));
    }

    public void saveBackupOptions() {
        putJson("backupOptions", backupOptions);
    }

    public void saveBackedupBefore() {
        putBoolean("backedupBefore", backedupBefore);
    }

    private void savePokedexChangeId() {
        // The whole set is rewritten as JSON on each change.
        putJson("pokedexChangeId", pokedexChangeId);
    }

    public void clearPokedexChangeId() {
        pokedexChangeId.clear();
        // Removing the key makes the next load start with an empty set.
        prefs().edit().remove("pokedexChangeId").apply();
    }

    // =====================================================================================
    // Images
    // =====================================================================================

    private File imageDir() {
        // Context.getDir creates the private directory if needed and returns it.
        return context.getDir(IMAGE_DIR, Context.MODE_PRIVATE);
    }

    private File tempImageDir() {
        File folder = new File(context.getFilesDir(), TEMP_IMAGE_FOLDER);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    private static String scanImageFileName(String imageId) {
        // Example: imageId "abc" gives "i_abc.jpg".
        return SCAN_IMAGE_PREFIX + imageId + SCAN_IMAGE_SUFFIX;
    }

    public boolean imageExist(String imageId) {
        if (imageId == null) {
            return false;
        }
        return new File(imageDir(), scanImageFileName(imageId)).exists();
    }

    public void deleteImage(String imageId) {
        if (imageId == null) {
            return;
        }
        new File(imageDir(), scanImageFileName(imageId)).delete();
        // Only the cache entry keyed by this same id is dropped.
        if (memoryCache != null) {
            memoryCache.remove(imageId);
        }
    }

    /**
     * The scan image with this id, or null. A thumbnail is decoded at a reduced size for lists.
     */
    public Bitmap loadImage(String imageId, boolean thumbnail) {
        if (imageId == null) {
            return null;
        }
        return decodeFile(new File(imageDir(), scanImageFileName(imageId)), thumbnail);
    }

    /**
     * A thumbnail's shorter side is kept at or above this many pixels.
     */
    private static final int THUMBNAIL_MIN_SIZE = 256;

    private Bitmap decodeFile(File f, boolean thumbnail) {
        if (!f.exists()) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            if (thumbnail) {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(f.getAbsolutePath(), bounds);
                // Halves the sample size while the shorter side still stays at least 256 pixels.
                // Example: 1080x1920 gives sample 2 (540), then 4 (270), and stops before 8 (135),
                // so the image decodes at about 270x480. If the bounds cannot be read the sizes
                // are negative and the sample stays 1.
                int sample = 1;
                int shortSide = Math.min(bounds.outWidth, bounds.outHeight);
                while (shortSide / (sample * 2) >= THUMBNAIL_MIN_SIZE) {
                    sample *= 2;
                }
                options.inSampleSize = sample;
            }
            return BitmapFactory.decodeFile(f.getAbsolutePath(), options);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "decoding " + f, e);
            return null;
        }
    }

    private synchronized LruCache<String, RoundedBitmapDrawable> cache() {
        if (memoryCache == null) {
            // An eighth of the heap, counted in kilobytes.
            int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
            memoryCache = new LruCache<String, RoundedBitmapDrawable>(cacheSize) {
                @Override
                protected int sizeOf(String key, RoundedBitmapDrawable drawable) {
                    Bitmap bm = drawable.getBitmap();
                    if (bm == null) {
                        return 1;
                    }
                    // Entries are sized in kilobytes to match the capacity unit; a minimum of 1
                    // makes every entry count toward the limit.
                    return Math.max(1, bm.getByteCount() / 1024);
                }
            };
        }
        return memoryCache;
    }

    public RoundedBitmapDrawable getBitmapFromMemCache(String key) {
        if (key == null) {
            return null;
        }
        // cache() builds the cache on first use, so reads before any put work.
        return cache().get(key);
    }

    public void addBitmapToMemoryCache(String key, RoundedBitmapDrawable drawable) {
        if (key == null || drawable == null) {
            return;
        }
        cache().put(key, drawable);
    }

    public void clearImageCache() {
        if (memoryCache != null) {
            memoryCache.evictAll();
        }
    }

    /**
     * The ids of all scan images in imageDir ("i_<id>.jpg" gives "<id>"), the names used on the
     * backup server.
     */
    public HashSet<String> allImageIds() {
        HashSet<String> ids = new HashSet<>();
        String[] names = imageDir().list();
        if (names != null) {
            for (String name : names) {
                // Example: "i_abc.jpg" gives "abc"; files without both prefix and suffix, such as
                // pokedex pictures, are left out.
                if (name.startsWith(SCAN_IMAGE_PREFIX) && name.endsWith(SCAN_IMAGE_SUFFIX)) {
                    ids.add(name.substring(SCAN_IMAGE_PREFIX.length(), name.length() - SCAN_IMAGE_SUFFIX.length()));
                }
            }
        }
        return ids;
    }

    /**
     * The scan image names in the temp folder without the extension ("i_<id>").
     */
    public ArrayList<String> allTempImageIds() {
        ArrayList<String> ids = new ArrayList<>();
        String[] names = tempImageDir().list();
        if (names != null) {
            for (String name : names) {
                if (name.startsWith(SCAN_IMAGE_PREFIX) && name.endsWith(SCAN_IMAGE_SUFFIX)) {
                    // Unlike allImageIds, the "i_" prefix stays: "i_abc.jpg" gives "i_abc".
                    ids.add(name.substring(0, name.length() - SCAN_IMAGE_SUFFIX.length()));
                }
            }
        }
        return ids;
    }

    /**
     * The pokedex image names in the temp folder ("pokedex_<id>").
     */
    public ArrayList<String> allTempPokedexIds() {
        ArrayList<String> ids = new ArrayList<>();
        String[] names = tempImageDir().list();
        if (names != null) {
            for (String name : names) {
                // Whole file names are returned, since pokedex names have no suffix to strip.
                if (name.startsWith(POKEDEX_IMAGE_PREFIX)) {
                    ids.add(name);
                }
            }
        }
        return ids;
    }

    public void deleteAllTempImages() {
        // Deletes scan and pokedex images alike.
        File[] files = tempImageDir().listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    /**
     * Deletes every pokedex image except those whose id (without "pokedex_") is in keepIds.
     */
    public void deleteAllPokedexImages(HashSet<String> keepIds) {
        File[] files = imageDir().listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            String name = f.getName();
            if (name.startsWith(POKEDEX_IMAGE_PREFIX)) {
                String id = name.substring(POKEDEX_IMAGE_PREFIX.length());
                // A null keepIds deletes every pokedex picture.
                if (keepIds == null || !keepIds.contains(id)) {
                    f.delete();
                }
            }
        }
    }

    /**
     * Deletes every scan image except those whose id is in keepIds (the images a restore already
     * has on both sides).
     */
    public void deleteAllScanImages(HashSet<String> keepIds) {
        File[] files = imageDir().listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            String name = f.getName();
            if (name.startsWith(SCAN_IMAGE_PREFIX) && name.endsWith(SCAN_IMAGE_SUFFIX)) {
                String id = name.substring(SCAN_IMAGE_PREFIX.length(), name.length() - SCAN_IMAGE_SUFFIX.length());
                // As with pokedex pictures, a null keepIds deletes every scan image.
                if (keepIds == null || !keepIds.contains(id)) {
                    f.delete();
                }
            }
        }
    }

    /**
     * Moves every downloaded image from the temp folder into imageDir, replacing a file of the
     * same name. An image that cannot be moved stays in the temp folder for the next restore.
     */
    public void moveAlImagesFromTempFolder() {
        File[] files = tempImageDir().listFiles();
        if (files == null) {
            return;
        }
        File dir = imageDir();
        for (File f : files) {
            File target = new File(dir, f.getName());
            // The target is removed first, because a rename onto an existing file can fail.
            if (target.exists()) {
                target.delete();
            }
            // When the rename fails, the file is copied and the temp copy deleted only if the copy
            // succeeded.
            if (!f.renameTo(target)) {
                if (copyFile(f, target)) {
                    f.delete();
                }
            }
        }
    }

    private boolean copyFile(File from, File to) {
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(from);
            out = new FileOutputStream(to);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "copying " + from, e);
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * "pokedex_" followed by GFun.uniquePokeIdNorm, e.g. "pokedex_25_Alola"; also the image's
     * file name in imageDir.
     */
    public String pokedexImageId(int pokeNum, String form) {
        // The same string is both the file name in imageDir and, without the prefix, the id
        // recorded in pokedexChangeId.
        return POKEDEX_IMAGE_PREFIX + GFun.uniquePokeIdNorm(pokeNum, form);
    }

    public boolean hasPokedexImage(int pokeNum, String form) {
        return new File(imageDir(), pokedexImageId(pokeNum, form)).exists();
    }

    /**
     * The user's pokedex picture of the species and form, or null.
     */
    public Bitmap getPokedexImage(int pokeNum, String form, boolean thumbnail) {
        // Decoded like scan images, including the reduced thumbnail size.
        return decodeFile(new File(imageDir(), pokedexImageId(pokeNum, form)), thumbnail);
    }

    /**
     * Stores the user's pokedex picture of the species and form (JPEG, the format the backup
     * uploads) and records its id (without "pokedex_", as the backup names it) as changed.
     */
    public void savePokedexImage(int pokeNum, String form, Bitmap bmp) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(new File(imageDir(), pokedexImageId(pokeNum, form)));
            // Saved at full JPEG quality; the file name has no ".jpg" suffix, unlike scan images.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "savePokedexImage", e);
            return;
        } finally {
            closeQuietly(out);
        }
        // Recorded only when the file could be opened; an IOException returns before the id is
        // added.
        pokedexChangeId.add(GFun.uniquePokeIdNorm(pokeNum, form));
        savePokedexChangeId();
    }

    /**
     * Removes the user's pokedex picture, so the default one shows again. Its id leaves the
     * changed set: there is nothing to upload, and the backup deletes the server copy of an id
     * that has no local picture.
     */
    public void deletePokedexImage(int pokeNum, String form) {
        new File(imageDir(), pokedexImageId(pokeNum, form)).delete();
        // The set is saved even when the id was not in it.
        pokedexChangeId.remove(GFun.uniquePokeIdNorm(pokeNum, form));
        savePokedexChangeId();
    }

    // =====================================================================================
    // Settings / preferences
    // =====================================================================================

    public void saveUserPref() {
        // Replaces the whole stored object with the current one.
        putJson("userPreferences", userPreferences);
    }

    public void savePvpIvPref() {
        putJson("pvpIvPreferences", pvpIvPreferences);
    }

    /**
     * Reads the name-generator settings from filesDir/renamePref (Gson JSON), or starts with the
     * defaults, then rebuilds the recommended templates for this device and migrates old data.
     */
    private void loadRenamePref() {
        RenamePreferences loaded = null;
        String json = readString(new File(context.getFilesDir(), RENAME_PREF_FILE));
        if (json != null) {
            try {
                // A file that fails to parse is logged and treated like a missing one, so default
                // settings are built below.
                loaded = gson.fromJson(json, RenamePreferences.class);
            } catch (Exception e) {
                Log.e(TAG, "renamePref", e);
            }
        }
        if (loaded != null) {
            // Loaded settings still get their recommended blocks rebuilt for this context; new
            // settings get them from the constructor.
            loaded.setupRecommendedBlocks(context);
        } else {
            loaded = new RenamePreferences(context);
        }
        renamePreferences = loaded;
        // Example: a stored versionNum of 2 is migrated to 4 and saved once here; with no file,
        // the new settings are migrated if needed and then saved once by the check below, never
        // twice.
        if (renamePreferences.versionNum < RENAME_PREF_VERSION) {
            renamePreferences.migrateDate(RENAME_PREF_VERSION);
            if (json != null) {
                saveRenamePref();
            }
        }
        if (json == null) {
            saveRenamePref();
        }
    }

    public void saveRenamePref() {
        if (renamePreferences == null) {
            return;
        }
        // Called before serializing so the recommended-list conditions are part of the saved JSON.
        renamePreferences.saveRecommendedListCondtions();
        writeString(new File(context.getFilesDir(), RENAME_PREF_FILE), gson.toJson(renamePreferences));
    }

    public void saveHistoryFilter() {
        putJson("historyFilterObject", historyFilterObject);
    }

    public void saveMoveFilterType() {
        putJson("moveFilterType", moveFilterType);
    }

    public void saveMoveSortOption() {
        // A null sort is never written, so once the user has chosen one the stored key stays.
        if (savedMoveListSort != null) {
            putInt("savedMoveListSort", savedMoveListSort.getType());
        }
    }

    public void saveMoveListReverseSort() {
        putBoolean("movelistReverseSort", movelistReverseSort);
    }

    public void saveShowMovePvP() {
        putBoolean("showMovePvP", showMovePvP);
    }

    public void saveHistoryIntroShown() {
        putBoolean("historyIntroShown", historyIntroShown);
    }

    public void savePokedexIntroShown() {
        putBoolean("pokedexIntroShown", pokedexIntroShown);
    }

    public void saveRenameIntroShown() {
        putBoolean("renameIntroShown", renameIntroShown);
    }

    public void saveTypeEffIntroShown() {
        putBoolean("typeEffIntroShown", typeEffIntroShown);
    }

    public void saveRaidScreenShown() {
        putBoolean("raidScreenShown", raidScreenShown);
    }

    public void saveBattleIntroShown() {
        putBoolean("battleIntroShown", battleIntroShown);
    }

    public void savemoveIntroShown() {
        putBoolean("moveIntroShown", moveIntroShown);
    }

    public void saveOverlayIntroShown() {
        putBoolean("overlayIntroShown", overlayIntroShown);
    }

    public void savePvPIvInstructionShown() {
        putBoolean("pvpIvInstructionShown", pvpIvInstructionShown);
    }

    public void saveLevelupShown() {
        putBoolean("leveledupShown", leveledupShown);
    }

    public void saveIVisionNumScans() {
        putInt("ivisionNumScansLeft", ivisionNumScansLeft);
    }

    /**
     * Tool badges are shown until every tool's intro has been seen; HomeFragment then hides each
     * badge whose intro flag is set.
     */
    public boolean showBadges() {
        // overlayIntroShown and pvpIvInstructionShown do not count; the badges go away once the
        // seven listed flags are all true.
        return !(historyIntroShown && pokedexIntroShown && renameIntroShown && raidScreenShown
                && battleIntroShown && moveIntroShown && typeEffIntroShown);
    }

    // =====================================================================================
    // Battle simulator state
    // =====================================================================================

    public void saveBattlePref() {
        putJson("battleSettings", battleSettings);
    }

    public void saveBattleFilter() {
        putJson("battleFilterObject", battleFilterObject);
    }

    /**
     * Keeps the last simulation (the battle overlay shows it) in filesDir/battleSimResult.
     */
    public void saveBattleSimResult() {
        File f = new File(context.getFilesDir(), BATTLE_SIM_RESULT_FILE);
        // A null result deletes the file, so setup does not bring back an old simulation.
        if (battleSaveData == null) {
            f.delete();
            return;
        }
        try {
            writeString(f, gson.toJson(battleSaveData));
        } catch (RuntimeException | StackOverflowError e) {
            Log.e(TAG, "saveBattleSimResult", e);
        }
    }

    private void loadBattleSimResult() {
        String json = readString(new File(context.getFilesDir(), BATTLE_SIM_RESULT_FILE));
        if (json == null) {
            return;
        }
        try {
            // On a parse failure battleSaveData keeps its previous value, null at start-up.
            battleSaveData = gson.fromJson(json, SimulationSaveData.class);
        } catch (Exception e) {
            Log.e(TAG, "battleSimResult", e);
        }
    }

    public void saveBattleOverlayOnTop() {
        putBoolean("battleOverlayShowOnTop", battleOverlayShowOnTop);
    }

    public void saveRankBattleSimMyPoke() {
        putBoolean("rankBattleSimMyPoke", rankBattleSimMyPoke);
    }

    public void saveRankBattleSimAllPoke() {
        putBoolean("rankBattleSimAllPoke", rankBattleSimAllPoke);
    }

    public void saveRegroupTimeIndex() {
        putInt("regroupTimeIndex", regroupTimeIndex);
    }

    public void saveRegroupBackupTimeIndex() {
        putInt("regroupBackupTimeIndex", regroupBackupTimeIndex);
    }

    public void saveNumInGroup3() {
        putInt("numInGroup3", numInGroup3);
    }

    public void saveNumInGroup5() {
        putInt("numInGroup5", numInGroup5);
    }

    /**
     * Regroup (relobby) time in ms after a whole team has fainted, for the chosen max-revive
     * option: 1 Fast 5 s, 2 Medium 10 s (the moveset-ranking regroup), 3 Standard (the one
     * non-Pro users always have), the simulator's team switch time.
     */
    public int getRegroupTimeMiliSec() {
        return getRegroupTimeMiliSec(false);
    }

    public int getRegroupTimeMiliSec(boolean useDefault) {
        // Example: index 1 gives 5000 ms, 2 gives 10000 ms, and 3 or useDefault gives
        // SIM_SWITCH_TEAM_TIME; any other stored value also gives 5000.
        if (useDefault || regroupTimeIndex == 3) {
            return BattleSimulatorManager.SIM_SWITCH_TEAM_TIME;
        }
        return regroupTimeIndex == 2 ? 10000 : 5000;
    }

    /**
     * Regroup time in ms when a backup team is ready: Fast (1) is the Fast relobby time; the
     * standard option (2) gives no speed-up, the same time as a full regroup.
     */
    public int getRegroupBackupTimeMiliSec() {
        // Example: with regroupBackupTimeIndex 2 and regroupTimeIndex 2 the result is 10000 ms;
        // any other backup index gives 5000.
        return regroupBackupTimeIndex == 2 ? getRegroupTimeMiliSec() : 5000;
    }

    // =====================================================================================
    // Raid / lobby
    // =====================================================================================

    private <T> T readJsonFile(String name, Class<T> cls) {
        String json = readString(new File(context.getFilesDir(), name));
        if (json == null) {
            return null;
        }
        try {
            // A missing file or bad JSON gives null to the getters below, which callers read as
            // "nothing saved".
            return gson.fromJson(json, cls);
        } catch (Exception e) {
            Log.e(TAG, "reading " + name, e);
            return null;
        }
    }

    public void saveRaidContextToFile(SaveRaidContext raidContext) {
        if (raidContext == null) {
            deleteRaidContext();
            return;
        }
        // Overwrites the previous raid context; a failed write is only logged.
        writeString(new File(context.getFilesDir(), RAID_CONTEXT_FILE), gson.toJson(raidContext));
    }

    public SaveRaidContext getRaidContextFromFile() {
        return readJsonFile(RAID_CONTEXT_FILE, SaveRaidContext.class);
    }

    public void deleteRaidContext() {
        new File(context.getFilesDir(), RAID_CONTEXT_FILE).delete();
    }

    public void saveLobbyContextToFile(SaveLobbyContext lobbyContext) {
        if (lobbyContext == null) {
            deleteLobbyContext();
            return;
        }
        writeString(new File(context.getFilesDir(), LOBBY_CONTEXT_FILE), gson.toJson(lobbyContext));
    }

    public SaveLobbyContext getLobbyContextFromFile() {
        return readJsonFile(LOBBY_CONTEXT_FILE, SaveLobbyContext.class);
    }

    public void deleteLobbyContext() {
        new File(context.getFilesDir(), LOBBY_CONTEXT_FILE).delete();
    }

    public void saveMessageList() {
        // The whole list is rewritten as JSON each time.
        putJson("messageList", messageList);
    }

    // =====================================================================================
    // Ads
    // =====================================================================================

    public void pauseAds() {
        // Both banners stop refreshing, whatever disableAds is.
        if (maxAdView != null) {
            maxAdView.stopAutoRefresh();
        }
        if (maxAdViewOverlay != null) {
            maxAdViewOverlay.stopAutoRefresh();
        }
    }

    public void resumeAds() {
        // A banner restarts only while ads are enabled; the overlay banner has its own resume so
        // the two can run separately.
        if (!disableAds && maxAdView != null) {
            maxAdView.startAutoRefresh();
        }
    }

    public void resumeOverlayAds() {
        if (!disableAds && maxAdViewOverlay != null) {
            maxAdViewOverlay.startAutoRefresh();
        }
    }

    // =====================================================================================

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                // Close errors are ignored, since the caller's read or write has already succeeded
                // or been logged.
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
