package com.zalrarix.pokegenie;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;
import com.zalrarix.pokegenie.Billing.BillingManager;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.raidCord.RaidQueueManager;
import com.zalrarix.pokegenie.signIn.SignInManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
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
