package com.zalrarix.pokegenie;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;
import com.zalrarix.pokegenie.Billing.BillingManager;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.raidCord.RaidQueueManager;
import com.zalrarix.pokegenie.signIn.SignInManager;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.Map;

/**
 * Tests run in one JVM, where the app's singletons outlive a test. restart() drops them (and the
 * in-process document store) and runs the application's start-up again, as a new process of the
 * app would start over this test's application. Not a test.
 */
public final class AppProcess {
    private AppProcess() {
    }

    public static void restart() throws Exception {
        // The raid server stand-in, once used, serves the raid list the home screen reads from the
        // file its setting names (default stubs/data/raid_info.json, relative to the working
        // directory). Run from elsewhere, the tests' copy of the list is named instead.
        if (System.getProperty("pokegenie.raidInfo") == null && !new File("stubs/data/raid_info.json").exists()) {
            URL list = AppProcess.class.getResource("raidCord/raid_info.json");
            if (list != null) {
                System.setProperty("pokegenie.raidInfo", new File(list.toURI()).getAbsolutePath());
            }
        }
        for (Class<?> c : new Class<?>[]{DATA_M.class, BillingManager.class, SignInManager.class,
                RaidQueueManager.class, FirebaseAuth.class, PokeGenieSettings.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c && Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        FirebaseFirestore.reset();
        Field databases = FirebaseDatabase.class.getDeclaredField("instances");
        databases.setAccessible(true);
        ((Map<?, ?>) databases.get(null)).clear();
        ((PoGoApplication) RuntimeEnvironment.getApplication()).onCreate();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }
}
