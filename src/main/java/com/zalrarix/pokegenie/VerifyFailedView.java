/*
 * Shows a floating modal, inflated from verify_raid_fail_modal, over other apps through a
 * WindowManager to tell the user a verification failed. The constructor inflates the layout,
 * styles it and binds its buttons. attachView adds the layout to the window with a 300 ms fade-in,
 * and removeView takes it down, with or without a fade-out. The click handlers pass cancel and
 * manual-verification actions to the Context, which must implement VerificationFailedCallback, and
 * then remove the view. updateErrorMessage and updateWithMessage only touch the inflated layout,
 * so they work whether or not it is attached.
 */
package com.zalrarix.pokegenie;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zalrarix.pokegenie.circularProgress.cpUtils;
import com.zalrarix.pokegenie.pokegenie.GFun;

import java.util.ArrayList;

public class VerifyFailedView {
    private static final int WRITE_STORAGE_REQ_CODE = 1236;

    @BindView(R.id.wrong_screenshot_background)
    LinearLayout backgroundView;
    @BindView(R.id.header_layout)
    LinearLayout headerView;

    /**
     * Root of the inflated modal; this is the view handed to the window manager for adding and
     * removing.
     */
    public LinearLayout layout;
    public final WindowManager.LayoutParams layoutParams;
    /**
     * Keeps attachView from adding the layout twice and makes removeView do nothing when nothing
     * is shown.
     */
    boolean attached = false;
    Context mContext;
    WindowManager windowManager;
    Handler handler;
    VerificationFailedCallback callback = null;
    Bitmap screenshot;

    public VerifyFailedView(Context context) {
        final int LAYOUT_FLAG;
        // From Android O on, overlay windows must use TYPE_APPLICATION_OVERLAY; older versions use
        // TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
        }

        // The window is full width and as tall as its content, and it cannot take focus, so key
        // input keeps going to the window beneath.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSPARENT
        );

        mContext = context;
        // The context also serves as the callback target, so it must implement
        // VerificationFailedCallback or this cast throws ClassCastException.
        this.callback = (VerificationFailedCallback) context;

        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layout = (LinearLayout) layoutInflater.inflate(R.layout.verify_raid_fail_modal, null);

        layoutParams.gravity = Gravity.CENTER;
        layoutParams.y = (int) cpUtils.dp2px(mContext.getResources(), 0);
        // Binding must come after inflation because it looks up backgroundView, headerView and the
        // four buttons inside layout; the styling below needs the bound fields.
        ButterKnife.bind(this, layout);

        int radius = (int) cpUtils.dp2px(mContext.getResources(), 8);
        int strokeColor = Color.rgb(100, 100, 100);
        GradientDrawable g = GFun.getBackgroundDrawable(radius, Color.rgb(255, 255, 255), strokeColor, 1);
        backgroundView.setBackground(g);

        GradientDrawable gh = new GradientDrawable();
        gh.setShape(GradientDrawable.RECTANGLE);
        // The eight radii are x,y pairs for top-left, top-right, bottom-right and bottom-left, so
        // with 8 dp only the header's top corners are rounded and its bottom edge meets the body
        // square.
        gh.setCornerRadii(new float[]{radius, radius, radius, radius, 0f, 0f, 0f, 0f});
        gh.setColor(GFun.getColorC(R.color.md_blue_grey_50, mContext));
        gh.setStroke(1, strokeColor);
        headerView.setBackground(gh);
    }


    public void attachView(WindowManager windowManager) {
        attachView(windowManager, 3200);
    }

    /**
     * The layout is added only once. It starts fully transparent and fades to opaque over 300 ms,
     * and the window manager is kept so removeView can later take the layout out of the same
     * window.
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
            // Setting alpha to 0 before the animator starts keeps the first frame from flashing at
            // full opacity.
            layout.setAlpha(0);

            ObjectAnimator[] a = new ObjectAnimator[la.size()];
            a = la.toArray(a);
            setl.playTogether(a);

            setl.setDuration(300);
            setl.start();

            attached = true;
        }
    }

    /**
     * Tells the callback that hosting was cancelled, then fades out; continue and close only fade
     * out.
     */
    @OnClick(R.id.cancel_host)
    public void cancelPressed() {
        if (callback != null) {
            callback.cancelHostPressed();
        }
        removeView(true);
    }

    @OnClick(R.id.wrong_screenshot_continue)
    public void continuePressed() {
        removeView(true);
    }

    @OnClick(R.id.close_button)
    public void closePressed() {
        removeView(true);
    }

    /**
     * Hands the stored screenshot field to the callback's verifyManualPressed, then fades out.
     */
    @OnClick(R.id.manual_verification_button)
    public void manualInputPressed() {
        if (callback != null) {
            callback.verifyManualPressed(screenshot);
        }
        removeView(true);
    }

    /**
     * Any pending handler callbacks are dropped first. With fadeOut, the layout is hidden and
     * removed only when the 300 ms fade ends, but attached becomes false at once. Without fadeOut,
     * the layout is removed right away.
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
     * Sets the title to the request_failed string, puts message in the body and hides the
     * screenshot image.
     */
    public void updateErrorMessage(String message) {
        TextView titleText = layout.findViewById(R.id.title_text);
        titleText.setText(mContext.getString(R.string.request_failed));

        TextView text = layout.findViewById(R.id.wrong_screenshot_text);
        text.setText(message);

        ImageView screenshot = layout.findViewById(R.id.image_view);
        screenshot.setVisibility(View.GONE);
    }

    public void updateWithMessage(String message, boolean isRaid) {
        ImageView screenshot = layout.findViewById(R.id.image_view);
        screenshot.setVisibility(View.GONE);

        TextView text = layout.findViewById(R.id.wrong_screenshot_text);
        text.setText(message);

        // For raids, update_entry_button takes the place of the continue button.
        if (isRaid) {
            Button update = layout.findViewById(R.id.update_entry_button);
            update.setVisibility(View.VISIBLE);

            Button continueButton = layout.findViewById(R.id.wrong_screenshot_continue);
            continueButton.setVisibility(View.GONE);
        }

        // not_correct_text is shown for every message except the unable_to_verify string; message
        // must not be null, because equals is called on it.
        if (!message.equals(mContext.getString(R.string.unable_to_verify))) {
            TextView notCorrect = layout.findViewById(R.id.not_correct_text);
            notCorrect.setVisibility(View.VISIBLE);
        }

        // This button is relabeled as a bug report action but is still wired to
        // manualInputPressed, which forwards the screenshot to the callback.
        Button manualVerification = layout.findViewById(R.id.manual_verification_button);
        manualVerification.setText(GFun.capitalizeFully(mContext.getString(R.string.send_bug_report)));
        manualVerification.setVisibility(View.VISIBLE);
    }

}
