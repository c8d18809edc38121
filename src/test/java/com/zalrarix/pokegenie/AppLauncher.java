/*
 * Runs the app's start-up under Robolectric by running its own single test through JUnit from a
 * plain main method. The test looks up the launcher activity declared for the app's package and
 * starts it through its full start-up. It then prints the visible view tree, one line per view
 * with its id name and text, and draws the window into a PNG file. The class annotations fix the
 * screen size and density and turn on native graphics so that the drawing produces real pixels.
 */
package com.zalrarix.pokegenie;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app as Android does, under Robolectric (the Android host here): the Application class that the manifest
 * names (PoGoApplication), then the manifest's launcher activity. Prints the screen's view tree with its texts and writes
 * a PNG of the screen. Not a unit test (surefire skips it: its name does not end in Test).
 * Run with: mvn -q test-compile exec:java
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    /**
     * Lets the Robolectric test run as an ordinary program. The exit code is 0 on success and 1 on
     * any failure, so scripts can check it.
     */
    public static void main(String[] args) {
        Result r = new JUnitCore().run(AppLauncher.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.out.println(r.wasSuccessful() ? "app ran" : "app failed");
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        // Limiting the intent to the app's own package keeps launcher activities from other
        // packages out of the match.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        // The first match is taken. With no launcher activity the list is empty and get(0) throws.
        Class<? extends Activity> launcher = Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("launcher: " + launcher.getName());

        // setup() takes the activity through create, start, resume and becoming visible, so its
        // views are laid out.
        Activity a = Robolectric.buildActivity(launcher, main).setup().get();
        // Runs the tasks still posted on the main thread, so the dump and picture show the screen
        // after them.
        ShadowLooper.idleMainLooper();
        View root = a.getWindow().getDecorView();
        dump(root, "");
        // The bitmap takes the decor view's laid-out size, which the screen qualifiers set. A zero
        // width or height would make createBitmap throw.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        // The system property "screenshot" overrides the default path.
        File out = new File(System.getProperty("screenshot", "target/app.png"));
        // The absolute form is needed because a bare relative name such as "app.png" has a null
        // parent.
        out.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
    }

    /**
     * Views that are GONE are skipped together with all their children, while INVISIBLE ones are
     * still printed.
     */
    private static void dump(View v, String indent) {
        if (v.getVisibility() == View.GONE) return;
        String id = "";
        if (v.getId() != View.NO_ID) {
            try {
                // Ids given in code have no resource entry, so this lookup throws and the view is
                // printed without a name.
                id = " #" + v.getResources().getResourceEntryName(v.getId());
            } catch (RuntimeException ignored) {
                // ids made in code have no name
            }
        }
        // Every TextView subclass, such as a Button or EditText, also gets its text shown in
        // quotes.
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Each level of nesting indents by two more spaces.
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}
