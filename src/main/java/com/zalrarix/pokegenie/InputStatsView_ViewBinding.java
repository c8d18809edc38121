package com.zalrarix.pokegenie;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import info.hoang8f.android.segmented.SegmentedGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

/**
 * Written by hand in the form ButterKnife's processor gives: ButterKnife.bind(target, source) finds
 * this class by name and binds every @BindView field and @OnClick method of InputStatsView.
 */
public class InputStatsView_ViewBinding implements Unbinder {
    private InputStatsView target;

    private View viewIsNameEdit;
    private View viewIsBackButton;
    private View viewIsSave;
    private View viewIsContinue;
    private View viewIsBugReport;
    private View viewLegacyStatsInfo;

    @UiThread
    public InputStatsView_ViewBinding(final InputStatsView target, View source) {
        this.target = target;

        View view;
        view = Utils.findRequiredView(source, R.id.is_bug_report, "field 'bugReportButton' and method 'sendBugReport'");
        target.bugReportButton = Utils.castView(view, R.id.is_bug_report, "field 'bugReportButton'", Button.class);
        viewIsBugReport = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.sendBugReport();
            }
        });
        view = Utils.findRequiredView(source, R.id.is_continue, "field 'continueButton' and method 'continuePressed'");
        target.continueButton = Utils.castView(view, R.id.is_continue, "field 'continueButton'", Button.class);
        viewIsContinue = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.continuePressed();
            }
        });
        target.saveGroup = Utils.findRequiredViewAsType(source, R.id.is_save_group, "field 'saveGroup'", LinearLayout.class);
        target.cpInput = Utils.findRequiredViewAsType(source, R.id.is_CP_input, "field 'cpInput'", EditText.class);
        target.hpInput = Utils.findRequiredViewAsType(source, R.id.is_HP_input, "field 'hpInput'", EditText.class);
        target.dustSelector = Utils.findRequiredViewAsType(source, R.id.is_dust_selector, "field 'dustSelector'", Spinner.class);
        target.nameSelector = Utils.findRequiredViewAsType(source, R.id.is_name_selector, "field 'nameSelector'", Spinner.class);
        target.autoNameView = Utils.findRequiredViewAsType(source, R.id.is_name_textView_auto, "field 'autoNameView'", AutoCompleteTextView.class);
        view = Utils.findRequiredView(source, R.id.is_name_edit, "field 'editNameButton' and method 'editNamePressed'");
        target.editNameButton = Utils.castView(view, R.id.is_name_edit, "field 'editNameButton'", ImageButton.class);
        viewIsNameEdit = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.editNamePressed();
            }
        });
        target.cpLabel = Utils.findRequiredViewAsType(source, R.id.is_CP_textView, "field 'cpLabel'", TextView.class);
        target.hpLabel = Utils.findRequiredViewAsType(source, R.id.is_HP_textView, "field 'hpLabel'", TextView.class);
        target.dustLabel = Utils.findRequiredViewAsType(source, R.id.is_dust_textView, "field 'dustLabel'", TextView.class);
        target.nameLabel = Utils.findRequiredViewAsType(source, R.id.is_name_textView, "field 'nameLabel'", TextView.class);
        target.luckyCheckbox = Utils.findRequiredViewAsType(source, R.id.lucky_pokemon_switch, "field 'luckyCheckbox'", CheckBox.class);
        target.buddyBoostCheckbox = Utils.findRequiredViewAsType(source, R.id.buddy_boost_switch, "field 'buddyBoostCheckbox'", CheckBox.class);
        target.genderSegment = Utils.findRequiredViewAsType(source, R.id.input_gender_segment, "field 'genderSegment'", SegmentedGroup.class);
        target.maleRadio = Utils.findRequiredViewAsType(source, R.id.input_gender_male, "field 'maleRadio'", RadioButton.class);
        target.femaleRadio = Utils.findRequiredViewAsType(source, R.id.input_gender_female, "field 'femaleRadio'", RadioButton.class);
        target.genderlessRadio = Utils.findRequiredViewAsType(source, R.id.input_gender_genderless, "field 'genderlessRadio'", RadioButton.class);
        target.shadowSegment = Utils.findRequiredViewAsType(source, R.id.input_shadow_segment, "field 'shadowSegment'", SegmentedGroup.class);
        target.shadowRadio = Utils.findRequiredViewAsType(source, R.id.input_shadow_shadow, "field 'shadowRadio'", RadioButton.class);
        target.shadowNonRadio = Utils.findRequiredViewAsType(source, R.id.input_shadow_none, "field 'shadowNonRadio'", RadioButton.class);
        target.purifiedRadio = Utils.findRequiredViewAsType(source, R.id.input_shadow_purified, "field 'purifiedRadio'", RadioButton.class);
        target.legacyStatsSection = Utils.findRequiredViewAsType(source, R.id.legacy_stats_section, "field 'legacyStatsSection'", LinearLayout.class);
        target.legacyStatsSwitch = Utils.findRequiredViewAsType(source, R.id.legacy_stats_switch, "field 'legacyStatsSwitch'", CheckBox.class);
        view = Utils.findRequiredView(source, R.id.legacy_stats_info, "field 'legacyStatsInfo' and method 'legacyInfoPressed'");
        target.legacyStatsInfo = Utils.castView(view, R.id.legacy_stats_info, "field 'legacyStatsInfo'", ImageButton.class);
        viewLegacyStatsInfo = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.legacyInfoPressed();
            }
        });
        view = Utils.findRequiredView(source, R.id.is_back_button, "method 'backPressed'");
        viewIsBackButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.backPressed();
            }
        });
        view = Utils.findRequiredView(source, R.id.is_save, "method 'savePressed'");
        viewIsSave = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.savePressed();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        InputStatsView target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.bugReportButton = null;
        target.continueButton = null;
        target.saveGroup = null;
        target.cpInput = null;
        target.hpInput = null;
        target.dustSelector = null;
        target.nameSelector = null;
        target.autoNameView = null;
        target.editNameButton = null;
        target.cpLabel = null;
        target.hpLabel = null;
        target.dustLabel = null;
        target.nameLabel = null;
        target.luckyCheckbox = null;
        target.buddyBoostCheckbox = null;
        target.genderSegment = null;
        target.maleRadio = null;
        target.femaleRadio = null;
        target.genderlessRadio = null;
        target.shadowSegment = null;
        target.shadowRadio = null;
        target.shadowNonRadio = null;
        target.purifiedRadio = null;
        target.legacyStatsSection = null;
        target.legacyStatsSwitch = null;
        target.legacyStatsInfo = null;

        viewIsNameEdit.setOnClickListener(null);
        viewIsNameEdit = null;
        viewIsBackButton.setOnClickListener(null);
        viewIsBackButton = null;
        viewIsSave.setOnClickListener(null);
        viewIsSave = null;
        viewIsContinue.setOnClickListener(null);
        viewIsContinue = null;
        viewIsBugReport.setOnClickListener(null);
        viewIsBugReport = null;
        viewLegacyStatsInfo.setOnClickListener(null);
        viewLegacyStatsInfo = null;
    }
}
