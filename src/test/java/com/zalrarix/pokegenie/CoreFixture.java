package com.zalrarix.pokegenie;

import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;

import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.PokemonObject;
import com.zalrarix.pokegenie.pokegenie.ScanResultObject;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Date;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Shared set-up of the app shell, history and details tests. Not a test.
 */
final class CoreFixture {
    private CoreFixture() {
    }

    /**
     * Runs the app's AsyncTasks (the history's sort) on the calling thread, so a screen's list is
     * built by the time the main looper is idle.
     */
    static void runTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The game's CP formula, written out: (A+a)*sqrt(D+d)*sqrt(S+s)*cpm^2/10, at least 10. */
    static int cp(PokemonObject p, int a, int d, int s, double cpm) {
        return Math.max(10, (int) Math.floor((p.baseAttack() + a) * Math.sqrt(p.baseDefense() + d)
                * Math.sqrt(p.baseStamina() + s) * cpm * cpm / 10));
    }

    static int hp(PokemonObject p, int s, double cpm) {
        return Math.max(10, (int) Math.floor((p.baseStamina() + s) * cpm));
    }

    /**
     * A scan as the overlay fills it in (Pokefly: id and time first, then CP, HP, species, dust),
     * for the given IVs at the given level, saved to the store.
     */
    static ScanResultObject storeScan(int num, int a, int d, int s, String level, int dust, long time) {
        return storeScan(num, null, a, d, s, level, dust, time);
    }

    /** The same, for a form of the species (its stats), e.g. "Mega". */
    static ScanResultObject storeScan(int num, String form, int a, int d, int s, String level, int dust, long time) {
        DATA_M m = DATA_M.getM();
        PokemonObject p = form == null ? m.pokemonByNumber(num) : m.pokemonByNumber(num, form);
        double cpm = m.cpmForLevel(level);
        ScanResultObject scan = new ScanResultObject();
        scan.id = UUID.randomUUID().toString();
        scan.timeOfScan = new Date(time);
        scan.setCP(cp(p, a, d, s, cpm));
        scan.setHP(hp(p, s, cpm));
        scan.setPokemonNumber(num);
        scan.form = form;
        scan.dust = dust;
        m.saveScanResultToFile(scan);
        return scan;
    }

    /**
     * A fresh start of the app process (AppProcess.restart) once the background work of the
     * screens shown so far is done.
     */
    static void restart() throws Exception {
        awaitBackground();
        AppProcess.restart();
    }

    /**
     * The main looper's queue is dropped between tests; running what is left (e.g. the re-enable
     * of ButterKnife's click debouncer, a static of the app's view binding) keeps it from leaking
     * into the next test.
     */
    static void finish() throws Exception {
        ShadowLooper.idleMainLooper();
        awaitBackground();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Waits for the work handed to AsyncTask's default (serial) executor so far, e.g. the details
     * screen's PvP calculation, so that no stale task writes into a restarted app.
     */
    static void awaitBackground() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        if (!done.await(20, TimeUnit.SECONDS)) {
            throw new AssertionError("background work did not finish");
        }
    }

    /** The first view of the given type in the tree, or null. */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
