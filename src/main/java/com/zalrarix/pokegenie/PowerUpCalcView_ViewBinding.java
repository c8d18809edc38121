/*
 * Looks up every view PowerUpCalcView needs in the inflated source hierarchy, stores each one in
 * the matching field of the target, and wires five buttons to the view's click methods. The
 * constructor does all of this in one pass, so a missing id or a wrong view type fails in
 * ButterKnife's Utils before the view is ever used. The binding keeps the target and the five
 * clicked views so that unbind can later null the target's fields, detach the listeners and drop
 * its own references. Unbind may run only once per binding.
 */
package com.zalrarix.pokegenie;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import info.hoang8f.android.segmented.SegmentedGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

/**
 * Written by hand in the form ButterKnife's processor gives: ButterKnife.bind(target, source) finds
 * this class by name and binds every @BindView field and @OnClick method of PowerUpCalcView.
 */
public class PowerUpCalcView_ViewBinding implements Unbinder {
    /**
     * Held only so unbind can reach the bound fields. It is nulled by unbind, and that null is how
     * a second unbind is detected.
     */
    private PowerUpCalcView target;

    /**
     * These are the five views that carry click listeners, kept because unbind must remove those
     * listeners. The decrement and increment expand buttons have no field on the target, so this
     * binding holds the only reference to them.
     */
    private View viewPowerupContinue;
    private View viewPowerupHide;
    private View viewPowerupRefineButton;
    private View viewButtonDecrementExpand;
    private View viewButtonIncrementExpand;

    /**
     * Must run on the main thread because it sets listeners on views. The source must be a root
     * that contains every id looked up below.
     */
    @UiThread
    public PowerUpCalcView_ViewBinding(final PowerUpCalcView target, View source) {
        this.target = target;

        // Reused for each view that gets a listener, so the same object receives the typed field,
        // the stored reference and the listener.
        View view;
        // The string argument only names the field in the error raised when the id is missing or
        // the view has another type; it has no effect when binding succeeds.
        target.adViewFrame = Utils.findRequiredViewAsType(source, R.id.adview_layout, "field 'adViewFrame'", ViewGroup.class);
        target.below2500Divider = Utils.findRequiredViewAsType(source, R.id.below_2500_divider, "field 'below2500Divider'", TextView.class);
        target.below2500DividerSection = Utils.findRequiredViewAsType(source, R.id.below_2500_divider_section, "field 'below2500DividerSection'", LinearLayout.class);
        target.below2500Text = Utils.findRequiredViewAsType(source, R.id.below_2500_text, "field 'below2500Text'", TextView.class);
        target.below1500Divider = Utils.findRequiredViewAsType(source, R.id.below_1500_divider, "field 'below1500Divider'", TextView.class);
        target.below1500DividerSection = Utils.findRequiredViewAsType(source, R.id.below_1500_divider_section, "field 'below1500DividerSection'", LinearLayout.class);
        target.below1500Text = Utils.findRequiredViewAsType(source, R.id.below_1500_text, "field 'below1500Text'", TextView.class);
        target.shadowRadio = Utils.findRequiredViewAsType(source, R.id.powerup_shadow, "field 'shadowRadio'", RadioButton.class);
        target.purifiedRadio = Utils.findRequiredViewAsType(source, R.id.powerup_purifed, "field 'purifiedRadio'", RadioButton.class);
        target.calcRadio = Utils.findRequiredViewAsType(source, R.id.powerup_calc, "field 'calcRadio'", RadioButton.class);
        // The view is found as a plain View and then cast with castView, rather than found already
        // typed, because the same reference is also stored for unbinding and given the click
        // listener.
        view = Utils.findRequiredView(source, R.id.powerup_continue, "field 'continueButton' and method 'continuePressed'");
        target.continueButton = Utils.castView(view, R.id.powerup_continue, "field 'continueButton'", Button.class);
        viewPowerupContinue = view;
        // DebouncingOnClickListener passes a click to doClick and then drops any click on any such
        // listener until its posted re-enable has run on the main thread. So a quick double tap
        // calls continuePressed once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                // This calls the captured target parameter, not this.target, so the call does not
                // depend on the binding's field. Only removing the listener in unbind stops it.
                target.continuePressed();
            }
        });
        view = Utils.findRequiredView(source, R.id.powerup_hide, "field 'hideButton' and method 'hidePressed'");
        target.hideButton = Utils.castView(view, R.id.powerup_hide, "field 'hideButton'", Button.class);
        viewPowerupHide = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.hidePressed();
            }
        });
        target.refineRadio = Utils.findRequiredViewAsType(source, R.id.powerup_refine, "field 'refineRadio'", RadioButton.class);
        target.cpPicker = Utils.findRequiredViewAsType(source, R.id.powerup_cp_picker, "field 'cpPicker'", ThemedNumberPicker.class);
        target.refineText = Utils.findRequiredViewAsType(source, R.id.powerup_refine_text, "field 'refineText'", TextView.class);
        target.unableText = Utils.findRequiredViewAsType(source, R.id.powerup_unable, "field 'unableText'", TextView.class);
        view = Utils.findRequiredView(source, R.id.powerup_refine_button, "field 'refineIVButton' and method 'refinePressed'");
        target.refineIVButton = Utils.castView(view, R.id.powerup_refine_button, "field 'refineIVButton'", Button.class);
        viewPowerupRefineButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.refinePressed();
            }
        });
        target.refineContent = Utils.findRequiredViewAsType(source, R.id.powerup_refine_content, "field 'refineContent'", LinearLayout.class);
        target.segment = Utils.findRequiredViewAsType(source, R.id.powerup_segment, "field 'segment'", SegmentedGroup.class);
        target.segmentSha = Utils.findRequiredViewAsType(source, R.id.powerup_segment_sha, "field 'segmentSha'", SegmentedGroup.class);
        target.cpPerectionText = Utils.findRequiredViewAsType(source, R.id.calc_cp_perfection, "field 'cpPerectionText'", TextView.class);
        target.cp0Text = Utils.findRequiredViewAsType(source, R.id.calc_cp0_value, "field 'cp0Text'", TextView.class);
        target.cp100Text = Utils.findRequiredViewAsType(source, R.id.calc_cp100_value, "field 'cp100Text'", TextView.class);
        target.ivPerfectionGroup = Utils.findRequiredViewAsType(source, R.id.calc_ivPerfectGroup, "field 'ivPerfectionGroup'", LinearLayout.class);
        target.ivSection = Utils.findRequiredViewAsType(source, R.id.calc_iv_section, "field 'ivSection'", LinearLayout.class);
        target.ivTextView = Utils.findRequiredViewAsType(source, R.id.calc_iv, "field 'ivTextView'", TextView.class);
        target.expandedLevelSeekbar = Utils.findRequiredViewAsType(source, R.id.expandedLevelSeekbar, "field 'expandedLevelSeekbar'", SeekBar.class);
        target.exResultCP = Utils.findRequiredViewAsType(source, R.id.exResultCP, "field 'exResultCP'", TextView.class);
        target.exResultHP = Utils.findRequiredViewAsType(source, R.id.exResultHP, "field 'exResultHP'", TextView.class);
        target.exResLevel = Utils.findRequiredViewAsType(source, R.id.exResLevel, "field 'exResLevel'", TextView.class);
        target.exResStardust = Utils.findRequiredViewAsType(source, R.id.exResStardust, "field 'exResStardust'", TextView.class);
        target.exResCandy = Utils.findRequiredViewAsType(source, R.id.exResCandy, "field 'exResCandy'", TextView.class);
        // Bound with findRequiredView and no type, so these fields receive the view as a plain
        // View, whatever its class.
        target.progressRedBackground = Utils.findRequiredView(source, R.id.progress_red_background, "field 'progressRedBackground'");
        target.progressRedLeft = Utils.findRequiredView(source, R.id.progress_red_left, "field 'progressRedLeft'");
        target.progressRedRight = Utils.findRequiredView(source, R.id.progress_red_right, "field 'progressRedRight'");
        target.paddingLeft = Utils.findRequiredView(source, R.id.button_padding_left, "field 'paddingLeft'");
        target.paddingRight = Utils.findRequiredView(source, R.id.button_padding_right, "field 'paddingRight'");
        target.refineSection = Utils.findRequiredViewAsType(source, R.id.powerup_refine_section, "field 'refineSection'", LinearLayout.class);
        target.calcSection = Utils.findRequiredViewAsType(source, R.id.powerup_calc_section, "field 'calcSection'", LinearLayout.class);
        target.evolutionSpinnerContentView = Utils.findRequiredViewAsType(source, R.id.extendedEvolutionView, "field 'evolutionSpinnerContentView'", RelativeLayout.class);
        // Only the method is bound for this view, and the description string says so for the error
        // message.
        view = Utils.findRequiredView(source, R.id.button_decrement_expand, "method 'decrementLevelExpanded'");
        viewButtonDecrementExpand = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.decrementLevelExpanded();
            }
        });
        view = Utils.findRequiredView(source, R.id.button_increment_expand, "method 'incrementLevelExpanded'");
        viewButtonIncrementExpand = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.incrementLevelExpanded();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        // The target is read into a local and the field is nulled before anything is cleared. A
        // second call then fails at the check with "Bindings already cleared." instead of running
        // into view fields that were already nulled.
        PowerUpCalcView target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // This drops the target's references to its views. After unbind the target must not use
        // any of these fields.
        target.adViewFrame = null;
        target.below2500Divider = null;
        target.below2500DividerSection = null;
        target.below2500Text = null;
        target.below1500Divider = null;
        target.below1500DividerSection = null;
        target.below1500Text = null;
        target.shadowRadio = null;
        target.purifiedRadio = null;
        target.calcRadio = null;
        target.continueButton = null;
        target.hideButton = null;
        target.refineRadio = null;
        target.cpPicker = null;
        target.refineText = null;
        target.unableText = null;
        target.refineIVButton = null;
        target.refineContent = null;
        target.segment = null;
        target.segmentSha = null;
        target.cpPerectionText = null;
        target.cp0Text = null;
        target.cp100Text = null;
        target.ivPerfectionGroup = null;
        target.ivSection = null;
        target.ivTextView = null;
        target.expandedLevelSeekbar = null;
        target.exResultCP = null;
        target.exResultHP = null;
        target.exResLevel = null;
        target.exResStardust = null;
        target.exResCandy = null;
        target.progressRedBackground = null;
        target.progressRedLeft = null;
        target.progressRedRight = null;
        target.paddingLeft = null;
        target.paddingRight = null;
        target.refineSection = null;
        target.calcSection = null;
        target.evolutionSpinnerContentView = null;

        // Listeners are removed before the references are dropped because each anonymous listener
        // holds the target. A view kept alive elsewhere would otherwise keep calling into it.
        viewPowerupContinue.setOnClickListener(null);
        viewPowerupContinue = null;
        viewPowerupHide.setOnClickListener(null);
        viewPowerupHide = null;
        viewPowerupRefineButton.setOnClickListener(null);
        viewPowerupRefineButton = null;
        viewButtonDecrementExpand.setOnClickListener(null);
        viewButtonDecrementExpand = null;
        viewButtonIncrementExpand.setOnClickListener(null);
        viewButtonIncrementExpand = null;
    }
}
