/*
 * Runs the floating overlay as a foreground service: onStartCommand reads the trainer level,
 * status-bar height and mode from the intent, starts screen capture or screenshot polling, and
 * adds a draggable button. A tap grabs one frame while the button is hidden. scanBitmap then runs
 * OCR, processScanResult resolves species, level and IV combinations, and showProcessedScan picks
 * the result, input or wrong-screen panel. When their DATA_M flags are set, raid hosting and
 * damage verification take the scan before that. A long press toggles iVision, whose helper shares
 * scanConfig's edges and frame height with the manual scans. Each panel lives in one field,
 * opening one removes its predecessor, and onDestroy removes every window before clearing the
 * static instance.
 */
package com.zalrarix.pokegenie;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.media.Image;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalrarix.pokegenie.BattleSimulator.BattleOverlayCallback;
import com.zalrarix.pokegenie.BattleSimulator.BattleTeamOverlayView;
import com.zalrarix.pokegenie.BattleSimulator.Data.BattlePokemonObject;
import com.zalrarix.pokegenie.BattleSimulator.Data.DefenderPlaceholderObject;
import com.zalrarix.pokegenie.BattleSimulator.Data.SimulationSaveData;
import com.zalrarix.pokegenie.PvPIV.PvPCalcFullResult;
import com.zalrarix.pokegenie.circularProgress.cpUtils;
import com.zalrarix.pokegenie.data.CGSize;
import com.zalrarix.pokegenie.data.ProcessScanResult;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.signIn.SignInManager;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.GlobalState;
import com.zalrarix.pokegenie.pokegenie.IVComb;
import com.zalrarix.pokegenie.pokegenie.PokemonObject;
import com.zalrarix.pokegenie.pokegenie.ScanResultObject;
import com.zalrarix.pokegenie.raidCord.DamageVerificationSaveObj;
import com.zalrarix.pokegenie.raidCord.RaidCordFragment;
import com.zalrarix.pokegenie.raidCord.RaidDetectObject;
import com.zalrarix.pokegenie.raidCord.ServerHelper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

/**
 * The overlay service: a floating IV button over the game. A tap scans the screen (or, in manual
 * screenshot mode, each new screenshot is scanned); the result opens in the overlay panels. With
 * iVision on, IVisionHelper scans the frames by itself and the bubble shows each result.
 * Pokefly is the host of every overlay panel and routes their callbacks.
 */
public class Pokefly extends Service implements IVisionCallback, InputStatsCallback, IVStatsCallBack,
        PowerupCalcCallback, MovesetCallback, VerificationFailedCallback, BattleOverlayCallback {

    /**
     * Broadcast locally at the end of each successful start and in onDestroy, so screens showing
     * the overlay state can refresh.
     */
    public static final String ACTION_UPDATE_UI = "com.zalrarix.pokegenie.ACTION_UPDATE_UI";
    /**
     * Intent extra keys written by createIntent and read back in onStartCommand.
     */
    private static final String KEY_TRAINER_LEVEL = "key_trainer_level";
    private static final String KEY_STATUS_BAR_HEIGHT = "key_status_bar_height";
    private static final String KEY_SCREENSHOT_MODE = "key_screenshot_mode";
    private static final String KEY_START_WITH_IVISION = "key_start_with_ivision";
    private static final String CHANNEL_ID = "pokegenie_overlay";
    /**
     * Fixed id, so the ongoing notification is the same one each time the service enters the
     * foreground.
     */
    private static final int NOTIFICATION_ID = 8335;
    /** How often the screenshot folders are checked for a new screenshot in manual screenshot mode. */
    private static final int SCREENSHOT_POLL_MS = 1000;

    /**
     * Set in onStartCommand after the service is in the foreground and cleared in onDestroy; other
     * screens reach the running overlay through getInstance.
     */
    private static Pokefly instance = null;
    /**
     * Also ends the screenshot polling loop, which only reschedules itself while this is true.
     */
    private static boolean running = false;

    /**
     * Comes from the start intent, or from DATA_M when the intent is null; it feeds OCR, level
     * detection and the arc angle.
     */
    private int trainerLevel;
    private int statusBarHeight;
    /**
     * In screenshot mode nothing is captured, iVision can't start and a tap only asks for a
     * screenshot.
     */
    private boolean screenShotMode;

    private WindowManager windowManager;
    /**
     * Stays null in screenshot mode, and also when ScreenGrabber.getInstance returns null; taps
     * and iVision try to fetch it again.
     */
    private ScreenGrabber screenGrabber;
    /**
     * Shared with IVisionHelper: the game-area edges and frame height written by applyEdges are
     * what every scan crops by.
     */
    private ScanConfig scanConfig;
    private OcrHelper ocrHelper;
    /**
     * Main-thread handler that runs the long-press timer, the delayed grab and the screenshot
     * polling; onDestroy clears everything posted to it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public IVisionView ivisionView;
    public IVisionHelper ivisionHelper;
    /**
     * Stamped on every edge detection, whether or not a frame was available.
     */
    public long lastDetectEdgeTime = 0;
    private boolean ivisionActive = false;

    private ImageView ivButton;
    private WindowManager.LayoutParams ivButtonParams;
    /**
     * Guards the removeView in onDestroy and the layout updates while dragging.
     */
    private boolean ivButtonAttached = false;
    /**
     * Set whether or not the button exists, so ivButtonIsHidden reports the requested state.
     */
    private boolean ivButtonHidden = false;
    /**
     * Remembered so that toggling iVision can redraw the right image without losing the greyed
     * state.
     */
    private boolean ivButtonImageActive = true;

    private IVStatsView ivStatsView;
    private InputStatsView inputStatsView;
    private PowerUpCalcView powerUpCalcView;
    private MovesetView movesetView;
    private WrongBackgroundView wrongBackgroundView;
    private VerifyFailedView verifyFailedView;
    /**
     * The scan behind the current verification-failed card, read by verifyManualPressed for the
     * bug report.
     */
    private ScanResultObject verifyFailedScan;
    /**
     * The save object whose team is being checked; when DATA_M switches to another one,
     * verifiedTeam starts over.
     */
    private DamageVerificationSaveObj verifyingObj;
    /**
     * Indices into the team array of the members already matched by a scan.
     */
    private final HashSet<Integer> verifiedTeam = new HashSet<>();
    private BattleTeamOverlayView battleOverlayView;
    private LinearLayout pickerLayout;
    private ImageView arcPointer;
    /**
     * Last scan the arc marker was placed for, kept so updateArcPointer can move the marker.
     */
    private ScanResultObject arcPointerScan;

    private ScanResultObject currentScan;
    private Toast activeToast;
    /**
     * Blocks further taps during the 100 ms between hiding the button and grabbing the frame.
     */
    private boolean scanInProgress = false;

    /**
     * Last screenshot file scanned, or the newest one present when polling began.
     */
    private File lastScreenshotFile;
    /**
     * Only files modified at or after this time are scanned; it is moved one millisecond past each
     * scanned file.
     */
    private long screenshotWatchStart;

    // ---------------------------------------------------------------------------------------------
    // Statics

    public static boolean isRunning() {
        return running;
    }

    public static Pokefly getInstance() {
        return instance;
    }

    /**
     * Builds the start intent whose extras onStartCommand reads back.
     */
    public static Intent createIntent(Context context, int trainerLevel, int statusBarHeight, boolean screenShotMode, boolean startWithIVision) {
        Intent intent = new Intent(context, Pokefly.class);
        intent.putExtra(KEY_TRAINER_LEVEL, trainerLevel);
        intent.putExtra(KEY_STATUS_BAR_HEIGHT, statusBarHeight);
        intent.putExtra(KEY_SCREENSHOT_MODE, screenShotMode);
        intent.putExtra(KEY_START_WITH_IVISION, startWithIVision);
        return intent;
    }

    // ---------------------------------------------------------------------------------------------
    // Lifecycle

    @Override
    public IBinder onBind(Intent intent) {
        // The service can't be bound; it is driven by start intents and static access only.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once per service object; onStartCommand relies on all three.
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        scanConfig = new ScanConfig();
        ocrHelper = new OcrHelper();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start of the running service changes nothing.
        if (running && instance == this) {
            return START_NOT_STICKY;
        }
        // With a null intent the DATA_M values are used, and screenShotMode keeps its current
        // value.
        if (intent != null) {
            trainerLevel = intent.getIntExtra(KEY_TRAINER_LEVEL, DATA_M.getM().trainerLevel);
            statusBarHeight = intent.getIntExtra(KEY_STATUS_BAR_HEIGHT, DATA_M.getM().statusBarHeight);
            screenShotMode = intent.getBooleanExtra(KEY_SCREENSHOT_MODE, false);
        } else {
            trainerLevel = DATA_M.getM().trainerLevel;
            statusBarHeight = DATA_M.getM().statusBarHeight;
        }
        // A null intent never starts iVision.
        boolean startWithIVision = intent != null && intent.getBooleanExtra(KEY_START_WITH_IVISION, false);

        // Enters the foreground before capture starts, because on newer Android versions a media
        // projection needs a running foreground service of that type.
        startInForeground();
        instance = this;
        running = true;
        // Records when the overlay was last started.
        GlobalState.sharedState().lastPokeFlyStart = (new Date()).getTime();

        // Capture starts only in live mode; in screenshot mode the frames come from saved files.
        if (!screenShotMode) {
            screenGrabber = ScreenGrabber.getInstance();
            if (screenGrabber != null) {
                screenGrabber.startCapture();
            }
        }
        createIvButton();

        // The two modes exclude each other: screenshot mode polls files, and only live mode can
        // start with iVision on.
        if (screenShotMode) {
            startScreenshotWatch();
        } else if (startWithIVision) {
            setIVisionActive(true);
        }

        // One-shot request: the flag is cleared before the battle overlay opens, so a later start
        // won't open it again.
        if (DATA_M.getM().passBy.needToShowBattleOverlay) {
            DATA_M.getM().passBy.needToShowBattleOverlay = false;
            showBattleOverlayWithData(false);
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_UPDATE_UI));
        return START_NOT_STICKY;
    }

    private void startInForeground() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Android O and later need a notification channel; low importance keeps the ongoing
        // notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.pokefly_notification_channel), NotificationManager.IMPORTANCE_LOW);
            nm.createNotificationChannel(channel);
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        Intent openApp = new Intent(this, MainActivity.class);
        // Tapping the notification opens the main screen; the pending intent is immutable, as
        // newer Android versions require a mutability flag.
        PendingIntent pending = PendingIntent.getActivity(this, 0, openApp, PendingIntent.FLAG_IMMUTABLE);
        builder.setContentTitle(getString(R.string.pokefly_notification_title))
                .setContentText(getString(R.string.pokefly_notification_text))
                .setSmallIcon(R.drawable.pokefly_iv_button)
                .setContentIntent(pending)
                .setOngoing(true);
        // The media-projection service type is declared only when the screen is captured, on
        // Android Q and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !screenShotMode) {
            startForeground(NOTIFICATION_ID, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTIFICATION_ID, builder.build());
        }
    }

    @Override
    public void onDestroy() {
        // Dropping pending callbacks first stops polling, the long-press timer and a delayed grab
        // from touching windows that are removed below.
        handler.removeCallbacksAndMessages(null);
        stopIVision();
        removeActiveToast();
        closeAllPanels();
        if (battleOverlayView != null) {
            battleOverlayView.removeView();
            battleOverlayView = null;
        }
        removeArcPointer();
        if (wrongBackgroundView != null) {
            wrongBackgroundView.removeView(false);
            wrongBackgroundView = null;
        }
        if (verifyFailedView != null) {
            verifyFailedView.removeView(false);
            verifyFailedView = null;
        }
        // The button is removed only if it was added, since removing an unattached view throws.
        if (ivButton != null && ivButtonAttached) {
            windowManager.removeView(ivButton);
            ivButtonAttached = false;
        }
        // Cleared after the windows are gone; a polling run that is already executing will not
        // reschedule once this is false.
        running = false;
        instance = null;
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_UPDATE_UI));
        super.onDestroy();
    }

    private int overlayType() {
        // Android O and later only allow application-overlay windows; older versions use the phone
        // window type.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
    }

    // ---------------------------------------------------------------------------------------------
    // IV button

    private void createIvButton() {
        // A 52 dp square placed 8 dp from the left edge and a third of the way down the screen.
        int size = (int) cpUtils.dp2px(getResources(), 52);
        ivButton = new ImageView(this);
        ivButton.setImageResource(R.drawable.pokefly_iv_button);
        ivButton.setContentDescription(getString(R.string.pokefly_iv_button));
        ivButtonParams = new WindowManager.LayoutParams(size, size, overlayType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
        ivButtonParams.gravity = Gravity.TOP | Gravity.LEFT;
        ivButtonParams.x = (int) cpUtils.dp2px(getResources(), 8);
        ivButtonParams.y = getResources().getDisplayMetrics().heightPixels / 3;
        // Tells drag, tap and long press apart by hand, because the button both moves and clicks.
        ivButton.setOnTouchListener(new View.OnTouchListener() {
            float downX, downY;
            int startX, startY;
            boolean moved;
            boolean longPressed;
            final Runnable longPress = new Runnable() {
                @Override
                public void run() {
                    longPressed = true;
                    ivButton.performLongClick();
                }
            };

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getRawX();
                        downY = event.getRawY();
                        startX = ivButtonParams.x;
                        startY = ivButtonParams.y;
                        moved = false;
                        longPressed = false;
                        // The long press fires after the system long-press timeout unless a drag
                        // or a release cancels it first.
                        handler.postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        float dx = event.getRawX() - downX;
                        float dy = event.getRawY() - downY;
                        // A move of more than 10 raw pixels on either axis counts as a drag: a 6
                        // px wobble is still a tap, while 12 px cancels the long press and starts
                        // moving the button.
                        if (Math.abs(dx) > 10 || Math.abs(dy) > 10) {
                            moved = true;
                            handler.removeCallbacks(longPress);
                        }
                        if (moved && ivButtonAttached) {
                            // The new position is the start position plus the finger's travel, for
                            // example startX 21 with dx 40 gives x 61.
                            ivButtonParams.x = startX + (int) dx;
                            ivButtonParams.y = startY + (int) dy;
                            windowManager.updateViewLayout(ivButton, ivButtonParams);
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        handler.removeCallbacks(longPress);
                        // A release counts as a click only if the finger neither dragged nor held
                        // long enough for a long press.
                        if (!moved && !longPressed) {
                            v.performClick();
                        }
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        handler.removeCallbacks(longPress);
                        return true;
                }
                // Other pointer actions are not consumed.
                return false;
            }
        });
        ivButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivButtonPressed();
            }
        });
        ivButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press toggles iVision in live mode and does nothing in screenshot mode,
                // but it is still consumed.
                if (!screenShotMode) {
                    setIVisionActive(!ivisionActive);
                }
                return true;
            }
        });
        windowManager.addView(ivButton, ivButtonParams);
        ivButtonAttached = true;
        // Applies the remembered active state to the new button.
        updateIVButtonImage(ivButtonImageActive);
    }

    /** Shows the IV button; with animated false it appears at once. */
    public void showIvButton(boolean animated) {
        ivButtonHidden = false;
        if (ivButton == null) {
            return;
        }
        ivButton.setVisibility(View.VISIBLE);
        if (animated) {
            // Fades in over 200 ms from fully transparent.
            ivButton.setAlpha(0f);
            ivButton.animate().alpha(1f).setDuration(200).start();
        } else {
            ivButton.setAlpha(1f);
        }
    }

    public void hideIvButton() {
        ivButtonHidden = true;
        if (ivButton != null) {
            // Cancels any running fade so it can't finish on a hidden button.
            ivButton.animate().cancel();
            ivButton.setVisibility(View.GONE);
        }
    }

    public boolean ivButtonIsHidden() {
        return ivButtonHidden;
    }

    /**
     * The button's image says whether it scans: active shows the iVision or IV image, inactive
     * (e.g. while a raid is hosted or verified) the greyed one.
     */
    public void updateIVButtonImage(boolean active) {
        ivButtonImageActive = active;
        if (ivButton == null) {
            return;
        }
        // The inactive image wins over the iVision image; the iVision image appears only while the
        // button is active and iVision runs.
        if (!active) {
            ivButton.setImageResource(R.drawable.pokefly_iv_button_off);
        } else if (ivisionActive) {
            ivButton.setImageResource(R.drawable.pokefly_ivision_button);
        } else {
            ivButton.setImageResource(R.drawable.pokefly_iv_button);
        }
    }

    private void ivButtonPressed() {
        // Taps are ignored while a grab is pending.
        if (scanInProgress) {
            return;
        }
        if (screenShotMode) {
            showToastWithMessage(getString(R.string.pokefly_take_screenshot));
            return;
        }
        // With a result or input panel open, a tap only closes the panels.
        if (inputStatsView != null || ivStatsView != null) {
            closeAllPanels();
            return;
        }
        if (screenGrabber == null) {
            screenGrabber = ScreenGrabber.getInstance();
            if (screenGrabber == null) {
                showToastWithMessage(getString(R.string.pokefly_no_capture));
                return;
            }
        }
        scanInProgress = true;
        hideIvButton();
        // The button must be off the screen before the frame is taken.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The grab happens while the button is hidden; the button is shown again and the
                // tap lock released before the result is checked, so a failed grab leaves both
                // restored.
                Bitmap bitmap = screenGrabber.grabScreen(getScreenDisplayHeight(), null);
                showIvButton(false);
                scanInProgress = false;
                if (bitmap == null) {
                    showToastWithMessage(getString(R.string.pokefly_no_capture));
                    return;
                }
                scanBitmap(bitmap);
            }
        }, 100);
    }

    /** A manual scan: OCR, then the result panel, the input panel or the wrong-screenshot card. */
    void scanBitmap(Bitmap bitmap) {
        // Edges are detected again when none exist yet or when the frame height differs from the
        // last one.
        if (scanConfig.edges == null || scanConfig.screenHeight != bitmap.getHeight()) {
            detectEdgesOn(bitmap);
        }
        // Mode -1 is the normal scan; ocrImage keeps its own copy of the frame, so the bitmap can
        // be recycled right after.
        ScanResultObject scan = ocrImage(bitmap, -1);
        bitmap.recycle();
        // Raid hosting takes the scan first and skips IV processing; damage verification comes
        // next, and only then the normal panels.
        if (DATA_M.getM().hostingRaid) {
            detectHostRaid(scan);
            return;
        }
        ProcessScanResult result = processScanResult(scan, false, false);
        if (DATA_M.getM().verifyingRaid && DATA_M.getM().verifySaveObj != null) {
            verifyScan(result);
            return;
        }
        showProcessedScan(result);
    }

    private void showProcessedScan(ProcessScanResult result) {
        // Checked in order: a level-up notice, then the wrong-screen card when nothing was read,
        // then manual input when no IV combination or an error was found, and only then the result
        // panel.
        if (result.leveledup) {
            showToastWithMessage(getString(R.string.pokefly_level_up_check));
            return;
        }
        if (result.allError) {
            showWrongBackground(result.scan);
            return;
        }
        if (result.ivCombNotFound() || result.responce != 0) {
            showInputStats(result.scan, false);
            return;
        }
        showIVStats(result.scan);
    }

    // ---------------------------------------------------------------------------------------------
    // Manual screenshot mode

    /** The folders the device writes screenshots to. */
    private ArrayList<File> screenshotFolders() {
        ArrayList<File> folders = new ArrayList<>();
        // Both the Pictures and DCIM folders are searched, each in a Screenshots subfolder.
        folders.add(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots"));
        folders.add(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Screenshots"));
        return folders;
    }

    /**
     * Picks the most recently modified png, jpg or jpeg file across those folders, skipping any
     * folder that can't be listed; returns null when none exists.
     */
    private File newestScreenshot() {
        File newest = null;
        for (File folder : screenshotFolders()) {
            File[] files = folder.listFiles();
            if (files == null) {
                continue;
            }
            for (File f : files) {
                String name = f.getName().toLowerCase();
                if (!f.isFile() || !(name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg"))) {
                    continue;
                }
                if (newest == null || f.lastModified() > newest.lastModified()) {
                    newest = f;
                }
            }
        }
        return newest;
    }

    private final Runnable screenshotWatch = new Runnable() {
        @Override
        public void run() {
            File newest = newestScreenshot();
            // Scans the newest file only when it is at or after the watch start and is either
            // another file or the same file modified later than when it was last scanned.
            if (newest != null && newest.lastModified() >= screenshotWatchStart
                    && (lastScreenshotFile == null || !newest.equals(lastScreenshotFile) || newest.lastModified() > lastScreenshotFile.lastModified())) {
                // Stored as a new File, so later checks compare against the path rather than the
                // scanned object.
                lastScreenshotFile = new File(newest.getPath());
                // One millisecond past the scanned file, so the same timestamp is not scanned
                // twice.
                screenshotWatchStart = newest.lastModified() + 1;
                // A file that can't be decoded is skipped but still counts as seen.
                Bitmap bitmap = decodeImageFile(newest);
                if (bitmap != null) {
                    scanBitmap(bitmap);
                }
            }
            // Polls once a second and stops rescheduling once the service has stopped.
            if (running) {
                handler.postDelayed(this, SCREENSHOT_POLL_MS);
            }
        }
    };

    /**
     * Returns null when the file can't be read; BitmapFactory also returns null for data it can't
     * decode.
     */
    private static Bitmap decodeImageFile(File file) {
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    private void startScreenshotWatch() {
        // Only screenshots taken after the start are scanned.
        File newest = newestScreenshot();
        lastScreenshotFile = newest;
        screenshotWatchStart = System.currentTimeMillis();
        // A screenshot stamped in the future relative to the clock would otherwise be scanned at
        // once, so the start moves one millisecond past it.
        if (newest != null && newest.lastModified() >= screenshotWatchStart) {
            screenshotWatchStart = newest.lastModified() + 1;
        }
        handler.postDelayed(screenshotWatch, SCREENSHOT_POLL_MS);
    }

    // ---------------------------------------------------------------------------------------------
    // Scanning

    public OcrHelper getOcrHelper() {
        return ocrHelper;
    }

    /** Height of the captured screen, the frame height the scans are cut to. */
    public int getScreenDisplayHeight() {
        // The height from the last edge detection wins; before any detection the display height is
        // used.
        if (scanConfig.screenHeight > 0) {
            return scanConfig.screenHeight;
        }
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    /**
     * Finds the edges of the game area in the latest frame (dark borders left, right, below and
     * above) and the frame height.
     */
    public void detectEdges() {
        lastDetectEdgeTime = System.currentTimeMillis();
        if (screenGrabber == null) {
            return;
        }
        Image image = screenGrabber.retriveLatestImage();
        if (image == null) {
            return;
        }
        // The image is closed in every case, so the capture reader's buffer is released even if
        // reading pixels throws.
        try {
            int w = image.getWidth();
            int h = image.getHeight();
            int[] pixels = ScreenGrabber.readPixels(image, 0, 0, w, h);
            if (pixels != null) {
                applyEdges(OcrHelper.detectGameEdges(pixels, w, h), h);
            }
        } finally {
            image.close();
        }
    }

    private void detectEdgesOn(Bitmap bitmap) {
        lastDetectEdgeTime = System.currentTimeMillis();
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Copies the whole frame as w × h ARGB values for edge detection.
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        applyEdges(OcrHelper.detectGameEdges(pixels, w, h), h);
    }

    /**
     * heightChanged is set only when a known height changes: 0 to 2400 leaves it false, while 2400
     * to 2340 sets it true.
     */
    private void applyEdges(int[] edges, int height) {
        if (scanConfig.screenHeight != height) {
            scanConfig.heightChanged = scanConfig.screenHeight != 0;
            scanConfig.screenHeight = height;
        }
        scanConfig.edges = edges;
    }

    /**
     * Reads a stats screen. mode -1 is a normal scan, 1 a full scan of the appraisal screen.
     */
    public ScanResultObject ocrImage(Bitmap bitmap, int mode) {
        // Edges are detected on first use only; scanBitmap checks the frame height itself.
        if (scanConfig.edges == null) {
            detectEdgesOn(bitmap);
        }
        ScanResultObject scan = ocrHelper.scanStatsScreen(bitmap, scanConfig.edges, mode, trainerLevel);
        // A separate immutable copy is kept, so recycling the input bitmap leaves the scan's
        // screenshot intact.
        scan.originalScreenshot = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        return scan;
    }

    /** Reads only the appraisal (the three IV bars and the appraised name). */
    public ScanResultObject ocrImageAppraisalOnly(Bitmap bitmap) {
        if (scanConfig.edges == null) {
            detectEdgesOn(bitmap);
        }
        return ocrHelper.scanAppraisal(bitmap, scanConfig.edges);
    }

    /** Reads the move names of the moves panel into the scan's possible moves. */
    public void ocrMovesOnly(ScanResultObject scan, Bitmap move1, Bitmap move2, Bitmap move3) {
        // scanMoves writes into the helper's current scan, so that field is set first.
        ocrHelper.currentScanResult = scan;
        ocrHelper.scanMoves(move1, move2, move3);
    }

    /**
     * Resolves a raw scan into a result: species, CP/HP/dust checks, level and IV combinations.
     * Scans with combinations are stored through DATA_M.
     * isIVision: called from the iVision loop; isRetry: called after a CP/arc retry.
     */
    public ProcessScanResult processScanResult(ScanResultObject scan, boolean isIVision, boolean isRetry) {
        ProcessScanResult result = new ProcessScanResult();
        result.scan = scan;
        // A null scan counts as a complete failure, with responce 1.
        if (scan == null) {
            result.allError = true;
            result.responce = 1;
            return result;
        }

        DATA_M m = DATA_M.getM();
        PokemonObject pokemon = null;
        // The scanned number is tried first; the name is the fallback and, when it matches, fills
        // in the number.
        if (scan.getPokemonNumber() > 0) {
            pokemon = m.pokemonByNumber(scan.getPokemonNumber());
        }
        if (pokemon == null && GFun.isValidString(scan.pokemonName)) {
            pokemon = m.getPokemonByName(scan.pokemonName);
            if (pokemon != null) {
                scan.setPokemonNumber(pokemon.pokeNum);
            }
        }
        result.nameError = pokemon == null;
        // Valid ranges are CP 10 to 10000 and HP 1 to 1000: CP 9 or HP 0 sets the error.
        result.cpError = scan.getCP() < 10 || scan.getCP() > 10000;
        result.hpError = scan.getHP() < 1 || scan.getHP() > 1000;
        result.dustError = scan.dust <= 0;
        // Only all three failing at once means this is not a stats screen; a missing dust value
        // never counts here.
        result.allError = result.nameError && result.cpError && result.hpError;

        if (result.allError) {
            result.responce = 1;
            result.errorMessageString = getString(R.string.pokefly_not_stats_screen);
            return result;
        }

        // id, time and trainer level are filled only after the screen is known to be a stats
        // screen.
        if (scan.id == null) {
            scan.id = UUID.randomUUID().toString();
        }
        if (scan.timeOfScan == null) {
            scan.timeOfScan = new Date();
        }
        scan.trainerLevel = trainerLevel;
        // The base form stays null, as the screens read it.
        if (pokemon != null && scan.form == null && GFun.isValidString(pokemon.form)) {
            scan.form = pokemon.form;
        }

        // Appraisal IVs fix the combination; the level then follows from CP and HP.
        if (scan.scannedIvComb == null && scan.scannedAtkIV >= 0 && scan.scannedDefIV >= 0 && scan.scannedStaIV >= 0) {
            // A combination is built only when all three appraisal IVs were read (each 0 or more)
            // and none exists yet.
            IVComb comb = new IVComb();
            comb.attackIV = scan.scannedAtkIV;
            comb.defenseIV = scan.scannedDefIV;
            comb.staminaIV = scan.scannedStaIV;
            scan.scannedIvComb = comb;
        }
        // With a known combination, a level that can't be matched to CP and HP ends the scan with
        // responce 1, and nothing is saved.
        if (scan.scannedIvComb != null && pokemon != null && !result.cpError && !result.hpError) {
            if (scan.calcLevelFromCpHp(pokemon) == null) {
                result.responce = 1;
                return result;
            }
            scan.updateIVStats();
            scan.calculateMaxCP();
            m.saveScanResultToFile(scan);
            return result;
        }

        // Without a combination, the level is worked out from the trainer level, and any cached IV
        // list is cleared so it is recomputed for that level.
        if (!result.nameError && !result.cpError && !result.hpError) {
            scan.determineSetPokemonLevel(trainerLevel);
            scan.cachedPossibleIVs = null;
            // A leveled-up result stops here and is not saved.
            if (scan.checkForLevelup(trainerLevel)) {
                result.leveledup = true;
                return result;
            }
            if (!result.ivCombNotFound()) {
                scan.updateIVStats();
                scan.calculateMaxCP();
                m.saveScanResultToFile(scan);
                // Only this path sets responce 0 explicitly; every later path ends with responce
                // 1.
                result.responce = 0;
                return result;
            }
        }
        result.responce = 1;
        if (result.nameError) {
            // Only a name error adds the prompt to edit; other failures keep an empty message.
            result.errorMessageString = String.format("%s\n%s", getString(R.string.user_input_required), getString(R.string.tap_to_edit));
        }
        return result;
    }

    // ---------------------------------------------------------------------------------------------
    // Panels

    private void closeAllPanels() {
        // Closes every panel except the wrong-screen card, the failed card and the battle overlay,
        // then lets iVision scan again.
        if (ivStatsView != null) {
            ivStatsView.removeView();
            ivStatsView = null;
        }
        if (inputStatsView != null) {
            inputStatsView.removeView();
            inputStatsView = null;
        }
        closePowerUpCalc();
        closeMoveset();
        removePicker();
        if (ivisionHelper != null) {
            ivisionHelper.pauseScan = false;
        }
    }

    private void closePowerUpCalc() {
        if (powerUpCalcView != null) {
            powerUpCalcView.removeView();
            powerUpCalcView = null;
        }
    }

    private void closeMoveset() {
        if (movesetView != null) {
            movesetView.removeView();
            movesetView = null;
        }
    }

    /**
     * Stops iVision scanning while a panel is open and hides a visible bubble, marking it
     * dismissed.
     */
    private void pauseIVision() {
        if (ivisionHelper != null) {
            ivisionHelper.pauseScan = true;
        }
        if (ivisionView != null && ivisionView.layout.getVisibility() == View.VISIBLE) {
            ivisionView.layout.setVisibility(View.GONE);
            markIVisionDismissed();
        }
    }

    private void markIVisionDismissed() {
        if (ivisionHelper != null) {
            ivisionHelper.lastDismissTime = System.currentTimeMillis();
        }
    }

    /**
     * Closes the other panels before pausing iVision, because closeAllPanels would otherwise
     * resume it.
     */
    void showIVStats(ScanResultObject scan) {
        closeAllPanels();
        pauseIVision();
        currentScan = scan;
        ivStatsView = new IVStatsView(this);
        ivStatsView.update(scan, true);
        ivStatsView.attachView(windowManager);
    }

    void showInputStats(ScanResultObject scan, boolean editMode) {
        closeAllPanels();
        pauseIVision();
        currentScan = scan;
        inputStatsView = new InputStatsView(this, scan, editMode);
        inputStatsView.attachView(windowManager);
    }

    void showWrongBackground(ScanResultObject scan) {
        // The wrong-screen card is independent of the other panels and only replaces an earlier
        // card of its own.
        if (wrongBackgroundView != null) {
            wrongBackgroundView.removeView(false);
        }
        wrongBackgroundView = new WrongBackgroundView(this, scan);
        wrongBackgroundView.attachView(windowManager);
    }

    // ---------------------------------------------------------------------------------------------
    // iVision

    public void setIVisionActive(boolean active) {
        // Setting the current state again does nothing.
        if (active == ivisionActive) {
            return;
        }
        if (active) {
            // iVision is refused in screenshot mode and when no screen grabber can be obtained,
            // and ivisionActive stays false in both cases.
            if (screenShotMode) {
                return;
            }
            if (screenGrabber == null) {
                screenGrabber = ScreenGrabber.getInstance();
                if (screenGrabber == null) {
                    showToastWithMessage(getString(R.string.pokefly_no_capture));
                    return;
                }
            }
            ivisionActive = true;
            // The bubble is added once and hidden until the helper has a result to show.
            if (ivisionView == null) {
                ivisionView = new IVisionView(this);
                ivisionView.layout.setVisibility(View.GONE);
                ivisionView.attachView(windowManager);
            }
            if (ivisionHelper == null) {
                // The helper gets the shared scanConfig and this service as its callback.
                ivisionHelper = new IVisionHelper(screenGrabber, ocrHelper, this, scanConfig);
            } else {
                ivisionHelper.resetNumScans();
                ivisionHelper.start();
            }
        } else {
            stopIVision();
        }
        // Redraws the button so it shows the iVision image, or the greyed one if the button is
        // inactive.
        updateIVButtonImage(ivButtonImageActive);
    }

    public void stopIVision() {
        ivisionActive = false;
        if (ivisionHelper != null) {
            // The helper's trial-end handler is cleared as well, so a pending trial-end message
            // can't fire after iVision stops.
            ivisionHelper.stop();
            if (ivisionHelper.trialEndHandler != null) {
                ivisionHelper.trialEndHandler.removeCallbacksAndMessages(null);
                ivisionHelper.trialEndHandler = null;
            }
            ivisionHelper = null;
        }
        if (ivisionView != null) {
            ivisionView.removeView();
            ivisionView = null;
        }
        // The button is shown again at full opacity.
        showIvButton(false);
        updateIVButtonImage(ivButtonImageActive);
    }

    /**
     * Ignored when iVision is off.
     */
    public void updateIVisionView(ScanResultObject scan, ProcessScanResult processed, boolean firstTime) {
        if (ivisionView == null) {
            return;
        }
        ivisionView.update(scan, processed, firstTime);
    }

    public void setIVisionVisible() {
        if (ivisionView != null) {
            ivisionView.setVisibleInScreen();
        }
    }

    public void dismissIVisionViewAnimated() {
        if (ivisionView == null) {
            return;
        }
        // The view is held in a final local, so the end action hides the faded view even if the
        // field changes before the animation ends.
        final IVisionView view = ivisionView;
        markIVisionDismissed();
        view.layout.animate().alpha(0f).setDuration(200).withEndAction(new Runnable() {
            @Override
            public void run() {
                view.layout.setVisibility(View.GONE);
            }
        }).start();
    }

    @Override
    public void IVisionOverlayPressed(ScanResultObject scanResult, ProcessScanResult processedResult) {
        // Presses on an empty result, or one from an ended trial, open nothing.
        if (scanResult == null || processedResult == null || processedResult.trialEnded) {
            return;
        }
        // Results still waiting for a CP or arc retry open nothing.
        if (processedResult.retryCP || processedResult.retryArc) {
            return;
        }
        // A clean result with IV combinations opens the result panel; anything else opens manual
        // input.
        if (processedResult.responce == 0 && !processedResult.ivCombNotFound()) {
            showIVStats(scanResult);
        } else {
            showInputStats(scanResult, false);
        }
    }

    @Override
    public void IVisionTouchOutside() {
        // Each outside touch is reported to the helper, even when the bubble is hidden.
        if (ivisionHelper != null) {
            ivisionHelper.touchDetected();
        }
        PokeGenieSettings settings = PokeGenieSettings.getInstance(this);
        if (ivisionView != null && ivisionView.layout.getVisibility() == View.VISIBLE
                && ivisionHelper != null && !ivisionHelper.trialEnded) {
            // A touch dismisses the visible bubble or dims it to half opacity, depending on the
            // user setting, but not after the trial has ended.
            if (settings.shouldDismissOverlayOnTouch()) {
                dismissIVisionViewAnimated();
            } else {
                markIVisionDismissed();
                ivisionView.layout.setAlpha(0.5f);
            }
        }
    }

    /** The bubble's PvP ranks are ready; an open result panel of the same scan shows them too. */
    @Override
    public void IVisionPvPFinished(ScanResultObject scanResult) {
        // Compared by identity: only the same scan object as the open panel updates its PvP
        // button.
        if (ivStatsView != null && currentScan == scanResult) {
            ivStatsView.updatePvPButton();
        }
    }

    /**
     * Shows a marker on the game's level arc at the level found for the scan, so the user can see
     * whether the arc was read right.
     */
    public void updateArcPointer(ScanResultObject scan) {
        arcPointerScan = scan;
        if (arcPointer != null) {
            placeArcPointer();
        }
    }

    private void placeArcPointer() {
        if (arcPointerScan == null || scanConfig.edges == null || screenGrabber == null) {
            removeArcPointer();
            return;
        }
        // Uses the first set level index, or else the first level string converted to an index;
        // with neither, the marker is removed.
        ArrayList<Integer> levels = arcPointerScan.setPokemonLevels();
        int levelIndex;
        if (levels != null && levels.size() > 0) {
            levelIndex = levels.get(0);
        } else {
            String[] strings = arcPointerScan.pokemonLevelsString();
            if (strings.length == 0) {
                removeArcPointer();
                return;
            }
            levelIndex = DATA_M.getM().levelToIndex(strings[0]);
        }
        double angle = DATA_M.getM().angleForPlayerLevel2(trainerLevel, levelIndex);
        // The arc is placed in the cropped game area: capture width minus the left and right
        // edges, and frame height minus the bottom edge and the crop top; a 1080-wide capture with
        // no side edges keeps 1080.
        int cropW = screenGrabber.getCaptureWidth() - scanConfig.edges[0] - scanConfig.edges[1];
        int cropH = scanConfig.screenHeight - scanConfig.edges[2] - scanConfig.cropTop();
        double[] p = OcrHelper.arcPointForAngle(new CGSize(cropW, cropH), angle);
        int size = (int) cpUtils.dp2px(getResources(), 16);
        // The marker is created once and then only moved.
        if (arcPointer == null) {
            arcPointer = new ImageView(this);
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(Color.argb(160, 255, 0, 0));
            dot.setStroke(2, Color.WHITE);
            arcPointer.setImageDrawable(dot);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(size, size, overlayType(),
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
            lp.gravity = Gravity.TOP | Gravity.LEFT;
            // Shifts crop coordinates back to the screen by the left edge and crop top, and
            // centres the 16 dp dot on the point.
            lp.x = (int) (p[0] + scanConfig.edges[0]) - size / 2;
            lp.y = (int) (p[1] + scanConfig.cropTop()) - size / 2;
            windowManager.addView(arcPointer, lp);
        } else {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) arcPointer.getLayoutParams();
            lp.x = (int) (p[0] + scanConfig.edges[0]) - size / 2;
            lp.y = (int) (p[1] + scanConfig.cropTop()) - size / 2;
            windowManager.updateViewLayout(arcPointer, lp);
        }
    }

    private void removeArcPointer() {
        if (arcPointer != null) {
            windowManager.removeView(arcPointer);
            arcPointer = null;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Toasts and pickers

    @Override
    public void showToastWithMessage(String message) {
        // Only one toast exists at a time; a new message cancels the one before.
        removeActiveToast();
        activeToast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        activeToast.show();
    }

    public void removeActiveToast() {
        if (activeToast != null) {
            activeToast.cancel();
            activeToast = null;
        }
    }

    private void removePicker() {
        if (pickerLayout != null) {
            windowManager.removeView(pickerLayout);
            pickerLayout = null;
        }
    }

    /** An overlay list with a title; a pick calls onPick with the position. */
    private void showPicker(String title, BaseAdapter adapter, final AdapterView.OnItemClickListener onPick) {
        // One picker at a time; a new one replaces any open one.
        removePicker();
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(cpUtils.dp2px(getResources(), 8));
        bg.setStroke(1, Color.rgb(100, 100, 100));
        layout.setBackground(bg);
        int pad = (int) cpUtils.dp2px(getResources(), 12);
        layout.setPadding(pad, pad, pad, pad);
        TextView titleView = new TextView(this);
        titleView.setText(title);
        titleView.setTextColor(Color.rgb(33, 33, 33));
        titleView.setTextSize(18);
        layout.addView(titleView);
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The picker is removed before the callback, so the callback may open another
                // picker.
                removePicker();
                onPick.onItemClick(parent, view, position, id);
            }
        });
        // The list is fixed at 320 dp high and scrolls within it.
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) cpUtils.dp2px(getResources(), 320)));
        TextView close = new TextView(this);
        close.setText(getString(R.string.Close));
        close.setTextColor(Color.rgb(2, 119, 189));
        close.setPadding(0, pad, 0, 0);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removePicker();
            }
        });
        layout.addView(close);
        // 85% of the screen width, centred, and not focusable.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                (int) (getResources().getDisplayMetrics().widthPixels * 0.85), WindowManager.LayoutParams.WRAP_CONTENT, overlayType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.CENTER;
        windowManager.addView(layout, lp);
        pickerLayout = layout;
    }

    @Override
    public void overlaySpinnerPressed(BaseAdapter adapter, final Spinner spinner, String title) {
        showPicker(title, adapter, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                spinner.setSelection(position);
            }
        });
    }

    @Override
    public void overlaySearchPressed(final AutoCompleteTextView textView, ArrayList<String> names, String current) {
        final ArrayList<String> matches = new ArrayList<>();
        // A case-insensitive substring match on the trimmed text; null or blank text lists every
        // name, and "abc" would match "XAbCy".
        String query = current == null ? "" : current.trim().toLowerCase();
        for (String name : names) {
            if (query.isEmpty() || name.toLowerCase().contains(query)) {
                matches.add(name);
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, matches);
        showPicker(getString(R.string.pokemon_name), adapter, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes matches, the filtered list the adapter was built from.
                textView.setText(matches.get(position));
                textView.setSelection(textView.getText().length());
            }
        });
    }

    // ---------------------------------------------------------------------------------------------
    // InputStatsCallback

    @Override
    public void InputStatsClosePressed() {
        closeAllPanels();
    }

    @Override
    public void InputStatsBackButtonPressed(ScanResultObject scanResult) {
        // Going back removes the input panel, then opens the result panel if none exists and the
        // scan has IVs, or shows the hidden result panel again.
        if (inputStatsView != null) {
            inputStatsView.removeView();
            inputStatsView = null;
        }
        if (ivStatsView == null && scanResult != null && !noIVs(scanResult)) {
            showIVStats(scanResult);
        } else if (ivStatsView != null) {
            ivStatsView.showAllViews();
        }
    }

    /** Edit mode: the values of a shown result were changed. */
    @Override
    public void InputStatsSaveButtonPressed(ScanResultObject scanResult) {
        DATA_M.getM().saveScanResultToFile(scanResult);
        showIVStats(scanResult);
    }

    /** Scan mode: the values the scan lacked were entered. */
    @Override
    public void InputStatsContineButtonPressed(ScanResultObject scanResult) {
        // Fills in id, time and trainer level if the scan path never set them, then recomputes the
        // stats before saving and showing the result.
        if (scanResult.id == null) {
            scanResult.id = UUID.randomUUID().toString();
        }
        if (scanResult.timeOfScan == null) {
            scanResult.timeOfScan = new Date();
        }
        scanResult.trainerLevel = trainerLevel;
        scanResult.updateIVStats();
        scanResult.calculateMaxCP();
        DATA_M.getM().saveScanResultToFile(scanResult);
        showIVStats(scanResult);
    }

    /**
     * The panel writes the report next; with the storage permission it opens the e-mail chooser,
     * so the panels make way for it. Without it the panel stays so the user can tap again once
     * the permission is granted.
     */
    @Override
    public void InputSendBugReport() {
        // Without the storage permission the panels stay open.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            closeAllPanels();
        }
    }

    @Override
    public void InputStatsLegacyInfoPressed(Date date) {
        // A null date gives an empty string in the message.
        String dateString = date == null ? "" : DateFormat.getDateInstance().format(date);
        showToastWithMessage(String.format(getString(R.string.pokefly_legacy_stats_info), dateString));
    }

    /**
     * Wraps the scan in a throwaway result just to reuse ivCombNotFound.
     */
    private static boolean noIVs(ScanResultObject scan) {
        ProcessScanResult r = new ProcessScanResult();
        r.scan = scan;
        return r.ivCombNotFound();
    }

    // ---------------------------------------------------------------------------------------------
    // IVStatsCallBack

    @Override
    public void viewInPokeGenie(ScanResultObject scanResult) {
        // Opens the scan's detail screen by its id, as a new task since it starts from a service.
        closeAllPanels();
        Intent intent = new Intent(this, ScanDetailsActivity.class);
        intent.putExtra("ScanResultId", scanResult.id);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void deleteScan(ScanResultObject scanResult) {
        // Deletes the stored scan by id and closes every panel.
        DATA_M.getM().deleteScanResult(scanResult.id);
        closeAllPanels();
    }

    @Override
    public void appraisalPressed(ScanResultObject scanResult) {
        editStatsPressed(scanResult);
    }

    @Override
    public void editStatsPressed(ScanResultObject scanResult) {
        // The result panel is only hidden, so back or save can show it again; any older input
        // panel is replaced.
        if (ivStatsView != null) {
            ivStatsView.hideAllViews();
        }
        if (inputStatsView != null) {
            inputStatsView.removeView();
        }
        currentScan = scanResult;
        inputStatsView = new InputStatsView(this, scanResult, true);
        inputStatsView.attachView(windowManager);
    }

    @Override
    public void ShowAllIVPressed(ScanResultObject scanResult) {
        viewInPokeGenie(scanResult);
    }

    @Override
    public void movesetPressed(ScanResultObject scanResult) {
        // One sub-panel at a time: both the moveset and power-up panels close before the moveset
        // panel opens over the hidden result panel.
        closeMoveset();
        closePowerUpCalc();
        if (ivStatsView != null) {
            ivStatsView.hideAllViews();
        }
        movesetView = new MovesetView(this);
        movesetView.update(scanResult);
        movesetView.attachView(windowManager);
    }

    @Override
    public void calculatorPressed(ScanResultObject scanResult) {
        closeMoveset();
        closePowerUpCalc();
        if (ivStatsView != null) {
            ivStatsView.hideAllViews();
        }
        // Built with DATA_M's ad setting, then filled with the scan.
        powerUpCalcView = new PowerUpCalcView(this, DATA_M.getM().disableAds);
        powerUpCalcView.update(scanResult);
        powerUpCalcView.attachView(windowManager);
    }

    @Override
    public void alignArcPressed(ScanResultObject scanResult) {
        // Acts as a toggle: pressed while the marker shows, it removes it.
        if (arcPointer != null) {
            removeArcPointer();
            return;
        }
        arcPointerScan = scanResult;
        // The scan is kept even when the marker can't be placed yet.
        if (scanConfig.edges == null || screenGrabber == null) {
            showToastWithMessage(getString(R.string.pokefly_arc_unavailable));
            return;
        }
        placeArcPointer();
    }

    @Override
    public void pokedexPressed(ScanResultObject scanResult) {
        closeAllPanels();
        Intent intent = new Intent(this, com.zalrarix.pokegenie.Pokedex.PokedexDetailsActivity.class);
        intent.putExtra("pokeNum", scanResult.getPokemonNumber());
        intent.putExtra("form", scanResult.form);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void IVStatsClosed(ScanResultObject scanResult) {
        // Also removes the arc marker and brings the button back.
        closeAllPanels();
        removeArcPointer();
        showIvButton(false);
    }

    @Override
    public void pvpIvInfoPressed(int league) {
        // League 0 has its own info text; any other league shares the second one.
        showToastWithMessage(getString(league == 0 ? R.string.pokefly_pvp_info : R.string.pokefly_pvp_info2));
    }

    @Override
    public void pvpIvPressed(ScanResultObject scanResult, PvPCalcFullResult pvpFullResult, int league) {
        closeAllPanels();
        // The scan, PvP result and league travel to the candidate screen through DATA_M's passBy
        // holder, not through the intent.
        DATA_M.getM().passBy.passByScan = scanResult;
        DATA_M.getM().passBy.pvpFullResult = pvpFullResult;
        DATA_M.getM().passBy.defaultLeague = league;
        Intent intent = new Intent(this, com.zalrarix.pokegenie.PvPIV.PvpCandidateActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    // ---------------------------------------------------------------------------------------------
    // PowerupCalcCallback / MovesetCallback

    @Override
    public void powerupCalcContinueButtonPressed(ScanResultObject scanResult) {
        closePowerUpCalc();
        if (ivStatsView != null) {
            ivStatsView.showAllViews();
        }
    }

    @Override
    public void powerupCalcHidePressed() {
        if (powerUpCalcView != null) {
            powerUpCalcView.setHidden(true);
        }
    }

    @Override
    public void powerupCalcRefineIvPressed(ScanResultObject scanResult) {
        closePowerUpCalc();
        // Saved before the result panel refreshes, and the panel is shown again if it exists.
        DATA_M.getM().saveScanResultToFile(scanResult);
        if (ivStatsView != null) {
            ivStatsView.update(scanResult, true);
            ivStatsView.showAllViews();
        }
    }

    @Override
    public void movesetContinueButtonPressed(ScanResultObject scanResult) {
        closeMoveset();
        DATA_M.getM().saveScanResultToFile(scanResult);
        if (ivStatsView != null) {
            ivStatsView.update(scanResult, false);
            ivStatsView.showAllViews();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // VerificationFailedCallback

    @Override
    public void cancelHostPressed() {
        // Ends verification mode entirely and makes the button active again.
        DATA_M.getM().verifyingRaid = false;
        DATA_M.getM().verifySaveObj = null;
        if (verifyFailedView != null) {
            verifyFailedView.removeView(true);
            verifyFailedView = null;
        }
        updateIVButtonImage(true);
    }

    /** Sends the failed scan as a raid bug report; the card then closes itself. */
    @Override
    public void verifyManualPressed(Bitmap screenshot) {
        RaidDetectObject detectObj = null;
        if (verifyFailedScan != null) {
            detectObj = new RaidDetectObject();
            detectObj.scannedName = verifyFailedScan.pokemonName;
            detectObj.cp = verifyFailedScan.getCP();
        }
        RaidCordFragment.sendBugReport(1, null, new DefenderPlaceholderObject(DATA_M.getM().verifySaveObj.raid), detectObj, screenshot, this);
        // Only the reference is dropped here.
        verifyFailedView = null;
    }

    /**
     * Raid damage verification (DATA_M.verifyingRaid, set by DamageVerificationActivity): each scan
     * must show a Pokémon of the team in the verification search string (its first six), by species
     * and CP. When the whole team has been scanned, the level is sent to the server and the app
     * opens again. A scan that can't be read or is not of the team shows the failed card.
     */
    private void verifyScan(ProcessScanResult result) {
        DamageVerificationSaveObj saveObj = DATA_M.getM().verifySaveObj;
        // Progress is tied to one save object: a different one clears the matched members.
        if (saveObj != verifyingObj) {
            verifyingObj = saveObj;
            verifiedTeam.clear();
        }
        ScanResultObject scan = result.scan;
        // A scan without a name or a CP fails verification; HP is not checked.
        if (result.nameError || result.cpError) {
            showVerifyFailed(getString(R.string.unable_to_verify), scan);
            return;
        }
        // At most the first six members are checked, so a larger team still completes after six
        // matches.
        int teamSize = Math.min(6, saveObj.result.teamArray.size());
        int found = -1;
        // Picks the first unmatched member of the same species and CP; if every match is already
        // verified, found keeps the last match, so scanning one again does not fail. With two
        // members of equal species and CP, the first scan marks index 0 and the second, skipping
        // 0, marks index 1.
        for (int i = 0; i < teamSize; i++) {
            BattlePokemonObject poke = saveObj.result.teamArray.get(i);
            if (GFun.effectivePokemonNum(poke.pokemonNum) == GFun.effectivePokemonNum(scan.getPokemonNumber()) && poke.cp() == scan.getCP()) {
                found = i;
                if (!verifiedTeam.contains(i)) {
                    break;
                }
            }
        }
        if (found < 0) {
            showVerifyFailed(getString(R.string.verify_not_in_team), scan);
            return;
        }
        verifiedTeam.add(found);
        // Shows progress until every checked member is matched, for example "2 of 6".
        if (verifiedTeam.size() < teamSize) {
            showToastWithMessage(String.format(getString(R.string.verify_progress), verifiedTeam.size(), teamSize));
            return;
        }
        submitVerification(saveObj);
    }

    /**
     * A failed request shows the card; the server's reply goes back to the app: with an error the
     * verification screen opens again and shows it, otherwise the raid screen shows the success.
     */
    private void submitVerification(final DamageVerificationSaveObj saveObj) {
        Map<String, Object> params = new HashMap<>();
        // Sends the raid id and the level to reach, plus version info, to the verifyDamage
        // callable function.
        params.put("pokeId", saveObj.raid.getRaidIdSimple());
        params.put("level", saveObj.meetVerificationLevel);
        ServerHelper.addVersionInfo(params, this);
        FirebaseFunctions.getInstance().getHttpsCallable("verifyDamage").call(params)
                .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                    @Override
                    public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                        // On a failed call the failed card shows the exception message, with "Rate
                        // Limit" replaced by the localized text and a null message by a generic
                        // one.
                        if (!task.isSuccessful()) {
                            String msg = task.getException().getMessage();
                            showVerifyFailed(msg == null ? getString(R.string.something_went_wrong)
                                    : msg.equals("Rate Limit") ? getString(R.string.rate_limit_message) : msg, null);
                            return;
                        }
                        saveObj.serverData = (Map) task.getResult().getData();
                        boolean failed = ServerHelper.processError(saveObj.serverData, null);
                        // Verification mode ends once the server has answered, whether or not the
                        // reply is an error.
                        DATA_M.getM().verifyingRaid = false;
                        DATA_M.getM().verifySaveObj = null;
                        updateIVButtonImage(true);
                        // The save object is kept only on error, so the reopened verification
                        // screen can show it.
                        GlobalState.sharedState().damageVerificationSaveObj = failed ? saveObj : null;
                        if (!failed) {
                            // The server updated the user's verified levels: load them again.
                            SignInManager.manager().initUser(null);
                        }
                        Intent intent = new Intent(Pokefly.this, MainActivity.class);
                        intent.putExtra(MainActivity.EXTRA_NAVIGATION, failed ? "damage_verification" : "damage_verification_finish");
                        // Clears activities above an existing main screen and reuses it, as the
                        // intent comes from a service.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    }
                });
    }

    /** The failed card for a scan (with its screenshot for the bug report) or, with no scan, a failed request. */
    private void showVerifyFailed(String message, ScanResultObject scan) {
        if (verifyFailedView != null) {
            verifyFailedView.removeView(false);
        }
        verifyFailedScan = scan;
        verifyFailedView = new VerifyFailedView(this);
        if (scan != null) {
            verifyFailedView.updateWithMessage(message, false);
            verifyFailedView.screenshot = scan.originalScreenshot;
        } else {
            verifyFailedView.updateErrorMessage(message);
        }
        verifyFailedView.attachView(windowManager);
    }

    /**
     * Raid hosting (DATA_M.hostingRaid, set by the raid screen's start button): the game's raid
     * screen is read like a stats screen (the boss's CP and name) and handed with the frame to the
     * raid screen, whose host section matches it against the raid bosses (RaidCordFragment
     * .detectHostRaid). The gym team is not read (0: the user picks it).
     */
    private void detectHostRaid(ScanResultObject scan) {
        // Hands the read name, CP and species to the raid screen through GlobalState along with
        // the frame.
        RaidDetectObject detectObj = new RaidDetectObject();
        detectObj.scannedName = scan.pokemonName;
        detectObj.cp = scan.getCP();
        detectObj.scannedPokemon = DATA_M.getM().pokemonByNumber(scan.getPokemonNumber());
        GlobalState.sharedState().raidDetectObj = detectObj;
        GlobalState.sharedState().raidDetectScreenshot = scan.originalScreenshot;
        // Hosting is one-shot: the flag is cleared after the first scan.
        DATA_M.getM().hostingRaid = false;
        updateIVButtonImage(true);
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(MainActivity.EXTRA_NAVIGATION, "host");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    // ---------------------------------------------------------------------------------------------
    // Battle overlay

    public void showBattleOverlayWithData(boolean autoTeamCopy) {
        // Opens with DATA_M's saved battle data and 0 as the team count.
        showBattleOverlay(DATA_M.getM().battleSaveData, autoTeamCopy, 0);
    }

    public void showBattleOverlay(SimulationSaveData data, boolean autoTeamCopy, int numTeams) {
        // One overlay is reused and refreshed on each call, then shown again if it was minimized.
        if (battleOverlayView == null) {
            battleOverlayView = new BattleTeamOverlayView(this);
        }
        battleOverlayView.update(data, autoTeamCopy, numTeams);
        battleOverlayView.attachView(windowManager);
        battleOverlayView.setHidden(false);
    }

    @Override
    public void battleOverlayMinizePressed() {
        // Minimizing only hides the overlay; showBattleOverlay unhides it.
        if (battleOverlayView != null) {
            battleOverlayView.setHidden(true);
        }
    }

    @Override
    public void battleOverlaySimulationPressed() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    @Override
    public void battleOverlayTeamCopyPressed() {
        showToastWithMessage(getString(R.string.pokefly_team_copied));
    }

    @Override
    public void battleOverlayCopyPressed(BattlePokemonObject battlePokemon) {
        showToastWithMessage(getString(R.string.pokefly_search_copied));
    }
}
