/*
 * Builds the inputs and observers for the overlay scan tests. shown computes, from the shared
 * DATA_M, the CP, HP, stardust and arc angle the game would display for a species, level index and
 * IVs. frame, appraisal, map and movesPanel paint such values into bitmaps, and writePng saves
 * them as PNG files. home and startOverlay drive the app through Robolectric until the Pokefly
 * service runs, and windows, shown(int), text and texts read back the views it adds to the window
 * manager. Every method is static, runs on the main looper that idle advances, and shares DATA_M
 * and the overlay windows with the tests.
 */
package com.zalrarix.pokegenie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.PokemonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host for the scan tests: draws the game's stats screen as the OcrHelper comment describes it
 * (640x1136 reference layout scaled to the game area, centred when the area is wider), stands in for
 * the user at the home screen, and looks into the overlay windows. Not a test itself.
 */
class ScanHost {
    /**
     * home writes this same level into DATA_M, so the angle and stardust that shown computes use
     * the trainer level the app is given.
     */
    static final int TRAINER_LEVEL = 40;
    /**
     * Kept in ascending order; shown takes the first entry DATA_M accepts, so this order decides
     * which value is drawn when several pass.
     */
    static final int[] DUSTS = {200, 400, 600, 800, 1000, 1300, 1600, 1900, 2200, 2500, 3000, 3500, 4000, 4500, 5000,
            6000, 7000, 8000, 9000, 10000};

    /** What the game shows for a Pokémon: CP, max HP, power-up stardust and the arc angle. */
    static class Shown {
        final String name;
        final int cp;
        final int hp;
        final int dust;
        /**
         * Degrees, as frame uses them: 0 puts the dot at the left end of the arc, 90 at its top
         * and 180 at its right end.
         */
        final double angle;
        /**
         * Kept so tests can turn it into a level with indexToLevel and compare it with the level
         * the scan reports.
         */
        final int levelIndex;

        Shown(String name, int cp, int hp, int dust, double angle, int levelIndex) {
            this.name = name;
            this.cp = cp;
            this.hp = hp;
            this.dust = dust;
            this.angle = angle;
            this.levelIndex = levelIndex;
        }
    }

    /**
     * CP and HP come from the IVs and the value m.cpmForInd returns for levelIndex; the arc angle
     * comes from TRAINER_LEVEL and levelIndex.
     */
    static Shown shown(String name, int levelIndex, int atk, int def, int sta) {
        DATA_M m = DATA_M.getM();
        PokemonObject p = m.getPokemonByName(name);
        int cp = m.cpFromAttackIV(atk, def, sta, m.cpmForInd(levelIndex), p, null);
        int hp = m.hpFromStaminaIV(sta, m.cpmForInd(levelIndex), p, null);
        // Stays 0 when no entry in DUSTS passes stardustCheck, and frame then draws the text "0".
        int dust = 0;
        for (int d : DUSTS) {
            if (m.stardustCheck(d, levelIndex, TRAINER_LEVEL)) {
                dust = d;
                break;
            }
        }
        return new Shown(name, cp, hp, dust, m.angleForPlayerLevel2(TRAINER_LEVEL, levelIndex), levelIndex);
    }

    static Bitmap frame(int w, int h, int border, Shown s) {
        // A CP of 0 or less leaves the CP text empty, and HP is always drawn as full, e.g. "35/35
        // HP".
        return frame(w, h, border, s.cp > 0 ? "CP " + s.cp : "", s.name, s.hp + "/" + s.hp + " HP", "" + s.dust, s.angle);
    }

    /**
     * A stats screen of w x h with near-black borders of the given width left, right and below.
     * cpText empty leaves the CP strip blank.
     */
    static Bitmap frame(int w, int h, int border, String cpText, String name, String hpText, String dust, double angle) {
        // The default lower page is off-white; the longer overload takes another page colour.
        return frame(w, h, border, cpText, name, hpText, dust, angle, Color.rgb(250, 250, 248));
    }

    /** page: the colour of the lower page (a lucky Pokémon's is gold). */
    static Bitmap frame(int w, int h, int border, String cpText, String name, String hpText, String dust, double angle, int page) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        // This black fill is what remains visible in the border columns and below the game area,
        // because the clip set next excludes them from all later drawing.
        c.drawColor(Color.BLACK);
        float gw = w - 2 * border;
        float gh = h - border;
        // 640 units fill the width; a wider area is scaled by its height and centred.
        float f = gw / 640f;
        float shift = 0;
        // Example: 1080x1920 with no border gives 0.5625, under 640/1136 ≈ 0.5634, so f stays
        // 1080/640 = 1.6875 and shift stays 0; 1200x1920 gives 0.625, so f = 1920/1136 ≈ 1.690 and
        // shift = (1200 - 1081.7)/2 ≈ 59.2 px.
        if (gw / gh > 640f / 1136f) {
            f = gh / 1136f;
            shift = (gw - 640 * f) / 2;
        }
        c.save();
        c.clipRect(border, 0, border + gw, gh);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.rgb(80, 170, 170));
        // The teal band and the lower page span the whole game width, before the translate, so a
        // centred column still has coloured sides; only the drawing after the translate is
        // shifted.
        c.drawRect(border, 0, border + gw, 500 * f, p);
        p.setColor(page);
        c.drawRect(border, 500 * f, border + gw, gh, p);
        // From here on coordinates are reference units times f, measured from the left edge of the
        // centred 640-unit column.
        c.translate(border + shift, 0);
        Paint t = new Paint(Paint.ANTI_ALIAS_FLAG);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setTextAlign(Paint.Align.CENTER);
        t.setColor(Color.WHITE);
        t.setTextSize(44 * f);
        c.drawText(cpText, 320 * f, 100 * f, t);
        Paint a = new Paint(Paint.ANTI_ALIAS_FLAG);
        a.setStyle(Paint.Style.STROKE);
        a.setStrokeWidth(4 * f);
        a.setColor(Color.rgb(200, 230, 230));
        // The box 80..560 by 180..660 is a circle of radius 240 around (320, 420); starting at 180
        // degrees and sweeping 180 clockwise draws its upper half.
        c.drawArc(80 * f, 180 * f, 560 * f, 660 * f, 180, 180, false, a);
        Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        dot.setColor(Color.WHITE);
        double rad = Math.toRadians(angle);
        // Puts the dot on that half circle: angle 0 gives (80, 420) and angle 90 gives (320, 180),
        // which with f = 1.6875 lands at (540, 303.75) px.
        c.drawCircle((float) (320 - 240 * Math.cos(rad)) * f, (float) (420 - 240 * Math.sin(rad)) * f, 11 * f, dot);
        t.setColor(Color.rgb(40, 40, 40));
        t.setTextSize(40 * f);
        c.drawText(name, 320 * f, 575 * f, t);
        p.setColor(Color.rgb(90, 210, 110));
        // A 300-unit green bar between the name and the HP text.
        c.drawRect(170 * f, 612 * f, 470 * f, 622 * f, p);
        t.setTextSize(26 * f);
        c.drawText(hpText, 320 * f, 668 * f, t);
        t.setTextSize(30 * f);
        // Centred at x 420 rather than at the column's centre of 320.
        c.drawText(dust, 420 * f, 938 * f, t);
        c.restore();
        return b;
    }

    /** The appraisal screen: the stats screen with the three IV bars. */
    static Bitmap appraisal(Bitmap stats, int atk, int def, int sta) {
        Canvas c = new Canvas(stats);
        Paint paint = new Paint();
        // The scale comes from the width alone, with no border or centring shift, so the bars
        // match a frame whose width sets f, such as 1080x1920 with border 0.
        float f = stats.getWidth() / 640f;
        int[] ivs = {atk, def, sta};
        for (int i = 0; i < 3; i++) {
            // Bars sit at reference y 980, 1030 and 1080, in attack, defence, stamina order.
            float y = (980 + 50 * i) * f;
            paint.setColor(Color.rgb(200, 200, 200));
            c.drawRect(60 * f, y, 300 * f, y + 16 * f, paint);
            paint.setColor(Color.rgb(240, 150, 40));
            // The filled part is 240 * iv / 15 units long: 15 fills the whole track, 9 fills 144
            // units and 0 leaves only the grey track.
            c.drawRect(60 * f, y, (60 + 240 * ivs[i] / 15f) * f, y + 16 * f, paint);
        }
        return stats;
    }

    /** A map screen, no stats: green ground crossed by light roads, a pond and a building. */
    static Bitmap map(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.rgb(120, 190, 110));
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.rgb(250, 240, 200));
        p.setStrokeWidth(w / 30f);
        // i runs from -2 to 7 so roads also start beyond the bitmap's edges and the grid reaches
        // every side.
        for (int i = -2; i < 8; i++) {
            c.drawLine(i * w / 4f, 0, i * w / 4f + w / 2f, h, p);
            c.drawLine(0, i * h / 6f, w, i * h / 6f - h / 8f, p);
        }
        p.setColor(Color.rgb(60, 90, 200));
        // The pond and the building share the same blue paint.
        c.drawCircle(w * 0.3f, h * 0.35f, w / 10f, p);
        c.drawRect(w * 0.6f, h * 0.78f, w * 0.75f, h * 0.83f, p);
        return b;
    }

    /** In the shown input panel, types the CP and continues to the result panel. */
    static void enterCpAndContinue(int cp) {
        // Fails here when no overlay window shows the input field, instead of later with a null
        // pointer.
        android.widget.EditText input = (android.widget.EditText) shown(R.id.is_CP_input);
        assertNotNull("input panel", input);
        input.setText("" + cp);
        shown(R.id.is_continue).performClick();
        // 100 ms of looper time lets the work posted by the continue click run before the result
        // panel is looked for.
        idle(100);
        assertNotNull("result panel", shown(R.id.iv_info_section));
    }

    static void writePng(File file, Bitmap b) throws Exception {
        // The PNG goes to a sibling .tmp file and is renamed afterwards, so it appears under its
        // final name only once it is completely written.
        File tmp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        if (!tmp.renameTo(file)) {
            throw new AssertionError("cannot write " + file);
        }
    }

    static File newFolder(String prefix) {
        // The nanoTime suffix gives each call its own folder under the JVM temp directory.
        File dir = new File(System.getProperty("java.io.tmpdir"), prefix + System.nanoTime());
        dir.mkdirs();
        return dir;
    }

    static void deleteFolder(File dir) {
        // A null folder or a path that is not a directory lists as null and nothing is deleted;
        // otherwise only the files directly inside are removed, then the folder itself.
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
            dir.delete();
        }
    }

    static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs every task that falls due;
        // idle(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // ---------------------------------------------------------------------------------------------
    // The user at the home screen

    static MainActivity home() {
        // Written to the shared DATA_M before the activity is built, so both values are in place
        // from its first lifecycle call.
        DATA_M.getM().overlayIntroShown = true;
        DATA_M.getM().trainerLevel = TRAINER_LEVEL;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // setup() takes the activity through create, start and resume to visible; idle(0) then
        // runs what those steps posted.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);
        return a;
    }

    /** Taps the home screen's start button and gives screen-capture consent when it is asked. */
    static ServiceController<Pokefly> startOverlay(MainActivity a) {
        // With overlay permission already granted, the tap goes past the settings request to
        // consent or straight to the service.
        ShadowSettings.setCanDrawOverlays(true);
        Button start = a.findViewById(R.id.start);
        start.performClick();
        idle(0);
        ShadowActivity sa = shadowOf(a);
        ShadowActivity.IntentForResult consent = sa.getNextStartedActivityForResult();
        // Screenshot mode asks for no consent, so a missing request is allowed here.
        if (consent != null) {
            sa.receiveResult(consent.intent, Activity.RESULT_OK, new Intent());
            idle(0);
        }
        Intent svc = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("the start button starts the overlay service", svc);
        assertEquals(Pokefly.class.getName(), svc.getComponent().getClassName());
        // Robolectric only records the start request, so the service is built from the recorded
        // intent and taken through onCreate and onStartCommand with flags 0 and start id 1.
        ServiceController<Pokefly> c = Robolectric.buildService(Pokefly.class, svc).create().startCommand(0, 1);
        idle(0);
        return c;
    }

    // ---------------------------------------------------------------------------------------------
    // Overlay windows

    static List<View> windows() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl s = Shadow.extract(wm);
        // A copy, so callers can click views that add or remove windows while they iterate.
        return new ArrayList<>(s.getViews());
    }

    /** The shown view with this id in any overlay window, or null. */
    static View shown(int id) {
        for (View w : windows()) {
            View v = w.findViewById(id);
            // isShown also needs every ancestor to be visible, so a view inside a hidden panel is
            // skipped; the first match in window order wins.
            if (v != null && v.isShown()) {
                return v;
            }
        }
        return null;
    }

    static View window(Class<?> type) {
        for (View w : windows()) {
            if (type.isInstance(w)) {
                return w;
            }
        }
        return null;
    }

    /** The overlay window with this content description (the IV button). */
    static View described(String description) {
        for (View w : windows()) {
            // A window without a content description compares as the empty string.
            if (description.contentEquals(w.getContentDescription() == null ? "" : w.getContentDescription())) {
                return w;
            }
        }
        return null;
    }

    static String text(int id) {
        View v = shown(id);
        // The resource entry name makes the failure readable; a view that is not a TextView fails
        // with a ClassCastException.
        assertNotNull("shown: " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id), v);
        return ((TextView) v).getText().toString();
    }

    /** All texts of the shown views of a window, for messages. */
    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // A hidden view ends the walk for its whole subtree, so text inside hidden panels stays
        // out of the message.
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            // Buttons and edit fields are TextViews too, so their text is collected; each entry
            // ends with " | ".
            sb.append(((TextView) v).getText()).append(" | ");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own runtime class, so a field declared in a
        // superclass throws NoSuchFieldException.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * The moves panel below the stats: a white page whose move rows (in the lowest 350 units) start
     * with a type icon at x 45-82, the move's name beside it from x 100.
     */
    static Bitmap movesPanel(int w, int h, String... moves) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        float f = w / 640f;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.rgb(80, 170, 170));
        c.drawRect(0, 0, w, 500 * f, p);
        p.setColor(Color.rgb(250, 250, 248));
        c.drawRect(0, 500 * f, w, h, p);
        Paint t = new Paint(Paint.ANTI_ALIAS_FLAG);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setColor(Color.rgb(40, 40, 40));
        t.setTextSize(28 * f);
        for (int i = 0; i < moves.length; i++) {
            // Rows are 80 units apart from y 880: three moves reach down to 1077, inside the
            // lowest 350 of the 1136 units.
            float y = (880 + 80 * i) * f;
            // The first name is looked up as a quick move and all later ones as charged moves; a
            // name missing from its dictionary leaves move null, and reading move.type then
            // throws.
            com.zalrarix.pokegenie.pokegenie.BaseMoveObject move = i == 0
                    ? DATA_M.getM().quickMoveObjectDict.get(moves[i]) : DATA_M.getM().chargedMoveObjectDict.get(moves[i]);
            p.setColor(DATA_M.getM().colorForType(move.type));
            c.drawRect(45 * f, y, 82 * f, y + 37 * f, p);
            // A baseline 29 units below the row top sets the name beside the 37-unit icon.
            c.drawText(moves[i], 100 * f, y + 29 * f, t);
        }
        return b;
    }
}
