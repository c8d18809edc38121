package com.zalrarix.pokegenie;

import android.app.Application;
import android.content.Context;

import com.zalrarix.pokegenie.Upgrade.RemoveAdManager;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GlobalState;
import com.zalrarix.pokegenie.raidCord.RaidQueueManager;
import com.zalrarix.pokegenie.signIn.SignInManager;

/**
 * The application object. It keeps the application context for code without one at hand and
 * brings up the shared state every screen relies on before the first activity is created.
 */
public class PoGoApplication extends Application {
    private static Context appContext = null;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        appContext = getApplicationContext();

        // Game data and the persisted state (scans, preferences, flags).
        DATA_M.getM().setup(this);
        // Billing: prices, and the upgrades the store says are owned.
        RemoveAdManager.startUp();

        // In-memory state shared between screens.
        GlobalState.sharedState();

        PokeGenieSettings.getInstance(this);

        SignInManager.manager();
        RaidQueueManager.manager();
    }
}
