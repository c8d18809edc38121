/*
 * Connects a WrongBackgroundView to its inflated layout. The constructor stores the background
 * LinearLayout on the target and routes clicks on the continue and bug report buttons to
 * continuePressed and sendBugReport through debouncing listeners. unbind undoes this exactly once;
 * a second call throws IllegalStateException because the target has already been cleared.
 */
package com.zalrarix.pokegenie;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class WrongBackgroundView_ViewBinding implements Unbinder {
    private WrongBackgroundView target;

    private View view7f0a0995;
    private View view7f0a0994;

    @UiThread
    public WrongBackgroundView_ViewBinding(final WrongBackgroundView target, View source) {
        this.target = target;

        View view;
        // The lookups fail if either button id is missing from source or if the background view is
        // not a LinearLayout.
        target.backgroundView = Utils.findRequiredViewAsType(source, R.id.wrong_screenshot_background, "field 'backgroundView'", LinearLayout.class);
        view = Utils.findRequiredView(source, R.id.wrong_screenshot_continue, "method 'continuePressed'");
        view7f0a0995 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.continuePressed();
            }
        });
        view = Utils.findRequiredView(source, R.id.wrong_screenshot_bug_report, "method 'sendBugReport'");
        view7f0a0994 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.sendBugReport();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        WrongBackgroundView target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Clearing the field lets the target drop its reference to the layout.
        target.backgroundView = null;

        // Removing the listeners keeps later clicks from reaching the released target.
        view7f0a0995.setOnClickListener(null);
        view7f0a0995 = null;
        view7f0a0994.setOnClickListener(null);
        view7f0a0994 = null;
    }
}
