/*
 * Shows a floating notice, inflated from wrong_screenshot_layout, over other apps when a scan
 * result looks wrong. The user can dismiss it or email a bug report about that scan. attachView
 * adds the layout with a 300 ms fade-in and stores the window manager, and removeView takes it
 * down with or without a fade. sendBugReport builds an email from the ScanResultObject, the
 * trainer level, the settings and the display metrics, attaches the original screenshot as a PNG
 * and opens a chooser. It reads the window manager stored by attachView, so the notice must be
 * attached first.
 */
package com.zalrarix.pokegenie;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zalrarix.pokegenie.circularProgress.cpUtils;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.ScanResultObject;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class WrongBackgroundView {
    private static final int WRITE_STORAGE_REQ_CODE = 1236;

    public LinearLayout layout;
    public final WindowManager.LayoutParams layoutParams;
    @BindView(R.id.wrong_screenshot_background)
    LinearLayout backgroundView;
    boolean attached = false;
    /**
     * The scan being reported; its fields fill the bug report text, and its original screenshot
     * becomes the attachment.
     */
    public ScanResultObject scanResult;
    Context mContext;
    WindowManager windowManager;
    Handler handler;

    public WrongBackgroundView(Context mContext, ScanResultObject scanResult) {
        final int LAYOUT_FLAG;
        // Overlay windows use TYPE_APPLICATION_OVERLAY from Android O on and TYPE_PHONE before
        // that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
        }

        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSPARENT
        );

        this.mContext = mContext;
        this.scanResult = scanResult;

        LayoutInflater layoutInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layout = (LinearLayout) layoutInflater.inflate(R.layout.wrong_screenshot_layout, null);

        layoutParams.gravity = Gravity.CENTER;
        layoutParams.y = (int) cpUtils.dp2px(mContext.getResources(), 0);
        // Binding after inflation fills in backgroundView, which the styling below needs, and
        // wires up the continue and bug report clicks.
        ButterKnife.bind(this, layout);

        int bgColor = Color.rgb(255,255,255);
        int strokeColor = Color.rgb(100,100,100);
        int radius = (int) cpUtils.dp2px(mContext.getResources(), 8);
        GradientDrawable g = GFun.getBackgroundDrawable(radius, bgColor, strokeColor, 1);
        backgroundView.setBackground(g);
    }

    /**
     * Writes the bitmap to bug_report.png in the app's external files directory, deleting any
     * earlier copy so each report carries the current scan. A failure while writing is only
     * printed, and the file Uri is returned either way.
     */
    private Uri SaveImage(Bitmap finalBitmap) {
        File root = mContext.getExternalFilesDir(null);

        File file = new File(root, "bug_report.png");
        if (file.exists())
            file.delete();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 does not change the output.
            finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return Uri.fromFile(file);
    }

    public void attachView(WindowManager windowManager) {
        attachView(windowManager, 3200);
    }

    /**
     * The layout is added only once, fades in from transparent over 300 ms, and the window manager
     * is kept for removeView and sendBugReport.
     */
    public void attachView(final WindowManager windowManager, int duration) {
        if (!attached) {
            windowManager.addView(layout, layoutParams);

            // animate
            this.windowManager = windowManager;

            AnimatorSet setl = new AnimatorSet();
            ArrayList<ObjectAnimator> la = new ArrayList<>();
            ObjectAnimator at = ObjectAnimator.ofFloat(layout, "alpha", 0F, 1F);
            la.add(at);
            layout.setAlpha(0);

            ObjectAnimator[] a = new ObjectAnimator[la.size()];
            a = la.toArray(a);
            setl.playTogether(a);

            setl.setDuration(300);
            setl.start();

            attached = true;
        }
    }

    @OnClick(R.id.wrong_screenshot_continue)
    public void continuePressed() {
        removeView(true);
    }

    /**
     * Pending handler callbacks are dropped. With fadeOut, the layout is removed when the 300 ms
     * fade ends, while attached turns false at once; without it, the layout is removed
     * immediately.
     */
    public void removeView(boolean fadeOut) {
        if (!attached) {
            return;
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        if (fadeOut) {
            ArrayList<ObjectAnimator> la = new ArrayList<>();
            ObjectAnimator at = ObjectAnimator.ofFloat(layout, "alpha", 1F, 0F);
            la.add(at);

            ObjectAnimator[] a = new ObjectAnimator[la.size()];
            a = la.toArray(a);

            AnimatorSet setl = new AnimatorSet();
            setl.playTogether(a);
            setl.setDuration(300);
            setl.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (layout != null) {
                        layout.setVisibility(View.INVISIBLE);
                        if (windowManager != null) {
                            windowManager.removeView(layout);
                        }
                    }
                }
            });
            setl.start();
        } else {
            if (windowManager != null) {
                windowManager.removeView(layout);
            }
        }
        attached = false;
    }

    /**
     * If the storage permission is denied, the request goes through MainActivity's shared instance
     * and the method returns, so the user has to tap again after granting it.
     */
    @OnClick(R.id.wrong_screenshot_bug_report)
    public void sendBugReport() {
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(MainActivity.getSharedInstance(),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    WRITE_STORAGE_REQ_CODE);
            return;
        }

        // The mailto selector limits the chooser to email apps, while the ACTION_SEND intent
        // carries the recipient, subject, body and attachment.
        Intent selectorIntent = new Intent(Intent.ACTION_SENDTO);
        selectorIntent.setData(Uri.parse("mailto:"));

        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{DATA_M.getM().supportEmailAddress});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.bug_report));
        // The context need not be an activity, so the intent needs FLAG_ACTIVITY_NEW_TASK to
        // start.
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        emailIntent.setSelector(selectorIntent);

        DisplayMetrics dm = new DisplayMetrics();
        // Real metrics include the system bars, so the reported size is the whole display, for
        // example "1080x2340".
        windowManager.getDefaultDisplay().getRealMetrics(dm);

        String info = String.format("%dx%d, os version: %s, sdk: %d, device: %s, model: %s, prod: %s",
                dm.widthPixels, dm.heightPixels,
                System.getProperty("os.version"), android.os.Build.VERSION.SDK_INT, android.os.Build.DEVICE,
                android.os.Build.MODEL, android.os.Build.PRODUCT);
        // The mode tag is empty when there is no settings instance, "ss" when manual screenshot
        // mode is on, and "ca" otherwise.
        String screenshotMode = "";
        PokeGenieSettings pgs = PokeGenieSettings.getInstance();
        if (null != pgs) {
            screenshotMode = "ca";
            if (pgs.isManualScreenshotModeEnabled()) {
                screenshotMode = "ss";
            }
        }

        // The %d and %f specifiers need cpConfidence, dust, trainerLevel and shadowPokemon to be
        // integral and arcAngle to be floating point, or String.format throws. The device line
        // follows after a blank line.
        emailIntent.putExtra(Intent.EXTRA_TEXT,
                String.format("v%s (%d), %s: cName %s, hp %s, cp %s (%d), dust %d, angle %f, trainer level %d, sh %d\n\n%s",
                        "8.3.5", 337, screenshotMode,
                        scanResult.scannedCandyName, scanResult.originalHP, scanResult.originalCP,
                        scanResult.cpConfidence, scanResult.dust, scanResult.arcAngle,
                        DATA_M.getM().trainerLevel, scanResult.shadowPokemon, info));

        StrictMode.VmPolicy currentVmPolicy = StrictMode.getVmPolicy();
        StrictMode.VmPolicy vmPolicy = new StrictMode.VmPolicy.Builder().build();
        StrictMode.setVmPolicy(vmPolicy);

        // The attachment is added only when the scan kept its original screenshot.
        if(scanResult.originalScreenshot != null){
            emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, SaveImage(scanResult.originalScreenshot));
        }

        try {
            Intent chooser = Intent.createChooser(emailIntent, "Send email..");
            chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // On success, the notice is removed without a fade; if no activity can handle the
            // chooser, a toast appears and the notice stays.
            safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(mContext, chooser);
            removeView(false);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(mContext, mContext.getString(R.string.cannot_send_email), Toast.LENGTH_SHORT).show();
        }

        StrictMode.setVmPolicy(currentVmPolicy);
    }

    /**
     * Logs the call, returns without doing anything if the intent is null, and otherwise starts
     * the activity from the given context.
     */
    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null)
            return;
        context.startActivity(intent);
    }
}
