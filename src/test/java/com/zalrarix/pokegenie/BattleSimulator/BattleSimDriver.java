package com.zalrarix.pokegenie.BattleSimulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.IVComb;
import com.zalrarix.pokegenie.pokegenie.ScanResultObject;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** Drives the battle simulator screens the way the app joins them (not a test class). */
final class BattleSimDriver {
    private BattleSimDriver() {
    }

    /** The next activity this one started: checks its class and builds it from the intent. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Runs the main looper until the condition holds (the engine works on background threads). */
    static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 120_000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                break;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** True when the latest dialog is the Battle Pro purchase modal and it is showing. */
    static boolean proModalShowing(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return false;
        }
        TextView title = dialog.findViewById(R.id.upgrade_title_text);
        return title != null && title.getText().toString().equals(activity.getString(R.string.upg_battle_pro_title));
    }

    /**
     * Clicks "purchase" in the showing Pro modal; the billing stand-in answers unpaid and the app
     * says the purchase failed.
     */
    static void tryToBuyPro() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.upgrade_purchase_button).performClick();
        ShadowLooper.idleMainLooper();
        Dialog answer = ShadowDialog.getLatestDialog();
        assertTrue(answer != dialog && answer.isShowing());
        String failed = dialog.getContext().getString(R.string.upg_purchase_failed);
        assertTrue(hasText(answer.getWindow().getDecorView(), failed));
    }

    private static boolean hasText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasText(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Stores a scanned Pokemon with one IV combination, as the scanner leaves it. */
    static ScanResultObject storeScan(int num, String quick, String charge, String level, int atk, int def, int sta) {
        ScanResultObject s = new ScanResultObject();
        s.id = "bs" + num + "_" + quick + "_" + level + "_" + DATA_M.getM().scanResultsDict.size();
        s.setPokemonNumber(num);
        s.quickMove = quick;
        s.chargeMove = charge;
        IVComb iv = new IVComb();
        iv.attackIV = atk;
        iv.defenseIV = def;
        iv.staminaIV = sta;
        iv.pokemonLevel = level;
        s.singleValidIvComb = iv;
        DATA_M.getM().scanResultsDict.put(s.id, s);
        return s;
    }
}
