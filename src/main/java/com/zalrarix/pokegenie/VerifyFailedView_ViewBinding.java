/*
 * Connects a VerifyFailedView to its inflated layout. The constructor finds two LinearLayouts and
 * four buttons inside source, stores the layouts on the target and routes each button's click to
 * the matching target method through a debouncing listener. unbind undoes this exactly once,
 * clearing the target's fields and every listener.
 */
package com.zalrarix.pokegenie;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class VerifyFailedView_ViewBinding implements Unbinder {
    /**
     * Set to null by unbind; a null value means the bindings are already released.
     */
    private VerifyFailedView target;

    private View view7f0a01c2;
    private View view7f0a0995;
    private View view7f0a0208;
    private View view7f0a04b0;

    @UiThread
    public VerifyFailedView_ViewBinding(final VerifyFailedView target, View source) {
        this.target = target;

        View view;
        // Each required lookup fails if its id is missing from source or, for the typed lookups,
        // if the view is not a LinearLayout. The layout therefore has to contain all six views.
        target.backgroundView = Utils.findRequiredViewAsType(source, R.id.wrong_screenshot_background, "field 'backgroundView'", LinearLayout.class);
        target.headerView = Utils.findRequiredViewAsType(source, R.id.header_layout, "field 'headerView'", LinearLayout.class);
        // Each button view is saved in its own field so unbind can detach its listener later.
        view = Utils.findRequiredView(source, R.id.cancel_host, "method 'cancelPressed'");
        view7f0a01c2 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.cancelPressed();
            }
        });
        view = Utils.findRequiredView(source, R.id.wrong_screenshot_continue, "method 'continuePressed'");
        view7f0a0995 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.continuePressed();
            }
        });
        view = Utils.findRequiredView(source, R.id.close_button, "method 'closePressed'");
        view7f0a0208 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.closePressed();
            }
        });
        view = Utils.findRequiredView(source, R.id.manual_verification_button, "method 'manualInputPressed'");
        view7f0a04b0 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.manualInputPressed();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        VerifyFailedView target = this.target;
        // A second unbind call throws instead of clearing the bindings twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Clearing the bound fields lets the target drop its references to the layout's views.
        target.backgroundView = null;
        target.headerView = null;

        // Removing the listeners stops later clicks from reaching the released target.
        view7f0a01c2.setOnClickListener(null);
        view7f0a01c2 = null;
        view7f0a0995.setOnClickListener(null);
        view7f0a0995 = null;
        view7f0a0208.setOnClickListener(null);
        view7f0a0208 = null;
        view7f0a04b0.setOnClickListener(null);
        view7f0a04b0 = null;
    }
}
