package com.zalrarix.pokegenie;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.zalrarix.pokegenie.circularProgress.DonutProgress;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

/**
 * Written by hand in the form ButterKnife's processor gives: ButterKnife.bind(target, source) finds
 * this class by name and binds every @BindView field and @OnClick method of IVStatsView.
 */
public class IVStatsView_ViewBinding implements Unbinder {
    private IVStatsView target;

    private View viewViewPokeGenie;
    private View viewDeleteScan;
    private View viewIvSetAppraisal;
    private View viewIvEditStats;
    private View viewAllCombButton;
    private View viewPvpIvDividerTop;
    private View viewPvpIvDividerBottom;

    @UiThread
    public IVStatsView_ViewBinding(final IVStatsView target, View source) {
        this.target = target;

        View view;
        target.singleIVSection = Utils.findRequiredViewAsType(source, R.id.single_iv_group, "field 'singleIVSection'", LinearLayout.class);
        target.infoSection = Utils.findRequiredViewAsType(source, R.id.iv_info_section, "field 'infoSection'", LinearLayout.class);
        view = Utils.findRequiredView(source, R.id.view_poke_genie, "field 'viewInPokeGenieButton' and method 'viewInPokeGenie'");
        target.viewInPokeGenieButton = Utils.castView(view, R.id.view_poke_genie, "field 'viewInPokeGenieButton'", Button.class);
        viewViewPokeGenie = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.viewInPokeGenie();
            }
        });
        view = Utils.findRequiredView(source, R.id.delete_scan, "field 'deleteScanButton' and method 'deleteScan'");
        target.deleteScanButton = Utils.castView(view, R.id.delete_scan, "field 'deleteScanButton'", Button.class);
        viewDeleteScan = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.deleteScan();
            }
        });
        target.atkValue = Utils.findRequiredViewAsType(source, R.id.iv_atk_value, "field 'atkValue'", TextView.class);
        target.defValue = Utils.findRequiredViewAsType(source, R.id.iv_def_value, "field 'defValue'", TextView.class);
        target.staValue = Utils.findRequiredViewAsType(source, R.id.iv_sta_value, "field 'staValue'", TextView.class);
        target.atkText = Utils.findRequiredViewAsType(source, R.id.iv_atk_textView, "field 'atkText'", TextView.class);
        target.defText = Utils.findRequiredViewAsType(source, R.id.iv_def_textView, "field 'defText'", TextView.class);
        target.staText = Utils.findRequiredViewAsType(source, R.id.iv_sta_textView, "field 'staText'", TextView.class);
        target.rateText = Utils.findRequiredViewAsType(source, R.id.iv_rate_textView, "field 'rateText'", TextView.class);
        target.ivTextShort = Utils.findRequiredViewAsType(source, R.id.iv_text_short, "field 'ivTextShort'", TextView.class);
        target.moveSection = Utils.findRequiredViewAsType(source, R.id.iv_move_section, "field 'moveSection'", LinearLayout.class);
        target.moveQuick = Utils.findRequiredViewAsType(source, R.id.iv_move_quick, "field 'moveQuick'", TextView.class);
        target.moveCharge = Utils.findRequiredViewAsType(source, R.id.iv_move_charge, "field 'moveCharge'", TextView.class);
        target.moveCharge2 = Utils.findRequiredViewAsType(source, R.id.iv_move_charge2, "field 'moveCharge2'", TextView.class);
        target.legacyStatsSection = Utils.findRequiredViewAsType(source, R.id.legacy_stats_section, "field 'legacyStatsSection'", LinearLayout.class);
        target.legacyStatsText = Utils.findRequiredViewAsType(source, R.id.legacy_stats_text, "field 'legacyStatsText'", TextView.class);
        target.moveDivider = Utils.findRequiredView(source, R.id.iv_move_divider, "field 'moveDivider'");
        target.moveRateOffSection = Utils.findRequiredViewAsType(source, R.id.iv_move_off, "field 'moveRateOffSection'", LinearLayout.class);
        target.moveRateOffText = Utils.findRequiredViewAsType(source, R.id.iv_move_rate_off, "field 'moveRateOffText'", TextView.class);
        target.moveRateDefSection = Utils.findRequiredViewAsType(source, R.id.iv_move_def, "field 'moveRateDefSection'", LinearLayout.class);
        target.moveRateDefText = Utils.findRequiredViewAsType(source, R.id.iv_move_rate_def, "field 'moveRateDefText'", TextView.class);
        target.shieldImage = Utils.findRequiredViewAsType(source, R.id.iv_shield, "field 'shieldImage'", ImageView.class);
        target.swordImage = Utils.findRequiredViewAsType(source, R.id.iv_sword, "field 'swordImage'", ImageView.class);
        target.pokeName = Utils.findRequiredViewAsType(source, R.id.iv_poke_name, "field 'pokeName'", TextView.class);
        target.pokeCP = Utils.findRequiredViewAsType(source, R.id.iv_poke_CP, "field 'pokeCP'", TextView.class);
        target.pokeHP = Utils.findRequiredViewAsType(source, R.id.iv_poke_hp, "field 'pokeHP'", TextView.class);
        target.detailsShadow = Utils.findRequiredViewAsType(source, R.id.iv_details_shadow, "field 'detailsShadow'", ImageView.class);
        target.detailsPadding = Utils.findRequiredView(source, R.id.iv_details_padding, "field 'detailsPadding'");
        target.pokeLevel = Utils.findRequiredViewAsType(source, R.id.iv_poke_level, "field 'pokeLevel'", TextView.class);
        target.pokeLevelText = Utils.findRequiredViewAsType(source, R.id.iv_poke_level_text, "field 'pokeLevelText'", TextView.class);
        target.cpConstantLabel = Utils.findRequiredViewAsType(source, R.id.iv_cp_text, "field 'cpConstantLabel'", TextView.class);
        target.hpConstantLabel = Utils.findRequiredViewAsType(source, R.id.iv_hp_text, "field 'hpConstantLabel'", TextView.class);
        target.ivStatsBackground = Utils.findRequiredView(source, R.id.iv_stats_background, "field 'ivStatsBackground'");
        view = Utils.findRequiredView(source, R.id.iv_set_appraisal, "field 'setAppraisalButton' and method 'setAppraisal'");
        target.setAppraisalButton = Utils.castView(view, R.id.iv_set_appraisal, "field 'setAppraisalButton'", Button.class);
        viewIvSetAppraisal = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.setAppraisal();
            }
        });
        target.ivRatingSection = Utils.findRequiredView(source, R.id.iv_rating_section, "field 'ivRatingSection'");
        target.progressBackground = Utils.findRequiredViewAsType(source, R.id.iv_progress_background, "field 'progressBackground'", FrameLayout.class);
        target.progress = Utils.findRequiredViewAsType(source, R.id.iv_donut_progress, "field 'progress'", DonutProgress.class);
        target.padding1 = Utils.findRequiredView(source, R.id.iv_padding_1, "field 'padding1'");
        target.padding2 = Utils.findRequiredView(source, R.id.iv_padding_2, "field 'padding2'");
        target.padding4 = Utils.findRequiredView(source, R.id.iv_padding_4, "field 'padding4'");
        target.padding5 = Utils.findRequiredView(source, R.id.iv_padding_5, "field 'padding5'");
        target.padding6 = Utils.findRequiredView(source, R.id.iv_padding_6, "field 'padding6'");
        target.divider = Utils.findRequiredView(source, R.id.iv_divider, "field 'divider'");
        view = Utils.findRequiredView(source, R.id.all_comb_button, "field 'allCombButton' and method 'allCombPressed'");
        target.allCombButton = Utils.castView(view, R.id.all_comb_button, "field 'allCombButton'", Button.class);
        viewAllCombButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.allCombPressed();
            }
        });
        target.pvpIvView = Utils.findRequiredViewAsType(source, R.id.pvp_iv_view, "field 'pvpIvView'", LinearLayout.class);
        target.pvpIvClose = Utils.findRequiredViewAsType(source, R.id.pvp_iv_close, "field 'pvpIvClose'", FrameLayout.class);
        target.pvpIvDivider = Utils.findRequiredViewAsType(source, R.id.pvp_iv_divider, "field 'pvpIvDivider'", LinearLayout.class);
        view = Utils.findRequiredView(source, R.id.pvp_iv_divider_top, "field 'pvpIvDividerTop' and method 'pvpIvInfoPressed'");
        target.pvpIvDividerTop = view;
        viewPvpIvDividerTop = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.pvpIvInfoPressed();
            }
        });
        view = Utils.findRequiredView(source, R.id.pvp_iv_divider_bottom, "field 'pvpIvDividerBottom' and method 'pvpIvInfoPressed2'");
        target.pvpIvDividerBottom = view;
        viewPvpIvDividerBottom = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.pvpIvInfoPressed2();
            }
        });
        target.pvpIvPin = Utils.findRequiredViewAsType(source, R.id.pvp_iv_pin, "field 'pvpIvPin'", FrameLayout.class);
        target.pvpIvPinImage = Utils.findRequiredViewAsType(source, R.id.pvp_iv_pin_image, "field 'pvpIvPinImage'", ImageView.class);
        target.pvpIvDetails = Utils.findRequiredViewAsType(source, R.id.pvp_iv_details, "field 'pvpIvDetails'", FrameLayout.class);
        target.pvpIvDetailsBackground = Utils.findRequiredViewAsType(source, R.id.pvp_iv_details_layout, "field 'pvpIvDetailsBackground'", LinearLayout.class);
        target.pvpIvTitle = Utils.findRequiredViewAsType(source, R.id.pvp_iv_title, "field 'pvpIvTitle'", LinearLayout.class);
        target.pvpIvTitleText = Utils.findRequiredViewAsType(source, R.id.pvp_iv_title_text, "field 'pvpIvTitleText'", TextView.class);
        target.pvpIvTitleBuddy = Utils.findRequiredViewAsType(source, R.id.pvp_iv_title_buddy, "field 'pvpIvTitleBuddy'", ImageView.class);
        target.pvpIvTitleShadow = Utils.findRequiredViewAsType(source, R.id.pvp_iv_title_shadow, "field 'pvpIvTitleShadow'", ImageView.class);
        view = Utils.findRequiredView(source, R.id.iv_edit_stats, "field 'editButton' and method 'editStats'");
        target.editButton = Utils.castView(view, R.id.iv_edit_stats, "field 'editButton'", ImageButton.class);
        viewIvEditStats = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.editStats();
            }
        });
        target.adViewFrame = Utils.findRequiredViewAsType(source, R.id.overlay_adview_layout, "field 'adViewFrame'", ViewGroup.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        IVStatsView target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.singleIVSection = null;
        target.infoSection = null;
        target.viewInPokeGenieButton = null;
        target.deleteScanButton = null;
        target.atkValue = null;
        target.defValue = null;
        target.staValue = null;
        target.atkText = null;
        target.defText = null;
        target.staText = null;
        target.rateText = null;
        target.ivTextShort = null;
        target.moveSection = null;
        target.moveQuick = null;
        target.moveCharge = null;
        target.moveCharge2 = null;
        target.legacyStatsSection = null;
        target.legacyStatsText = null;
        target.moveDivider = null;
        target.moveRateOffSection = null;
        target.moveRateOffText = null;
        target.moveRateDefSection = null;
        target.moveRateDefText = null;
        target.shieldImage = null;
        target.swordImage = null;
        target.pokeName = null;
        target.pokeCP = null;
        target.pokeHP = null;
        target.detailsShadow = null;
        target.detailsPadding = null;
        target.pokeLevel = null;
        target.pokeLevelText = null;
        target.cpConstantLabel = null;
        target.hpConstantLabel = null;
        target.ivStatsBackground = null;
        target.setAppraisalButton = null;
        target.ivRatingSection = null;
        target.progressBackground = null;
        target.progress = null;
        target.padding1 = null;
        target.padding2 = null;
        target.padding4 = null;
        target.padding5 = null;
        target.padding6 = null;
        target.divider = null;
        target.allCombButton = null;
        target.pvpIvView = null;
        target.pvpIvClose = null;
        target.pvpIvDivider = null;
        target.pvpIvDividerTop = null;
        target.pvpIvDividerBottom = null;
        target.pvpIvPin = null;
        target.pvpIvPinImage = null;
        target.pvpIvDetails = null;
        target.pvpIvDetailsBackground = null;
        target.pvpIvTitle = null;
        target.pvpIvTitleText = null;
        target.pvpIvTitleBuddy = null;
        target.pvpIvTitleShadow = null;
        target.editButton = null;
        target.adViewFrame = null;

        viewViewPokeGenie.setOnClickListener(null);
        viewViewPokeGenie = null;
        viewDeleteScan.setOnClickListener(null);
        viewDeleteScan = null;
        viewIvSetAppraisal.setOnClickListener(null);
        viewIvSetAppraisal = null;
        viewIvEditStats.setOnClickListener(null);
        viewIvEditStats = null;
        viewAllCombButton.setOnClickListener(null);
        viewAllCombButton = null;
        viewPvpIvDividerTop.setOnClickListener(null);
        viewPvpIvDividerTop = null;
        viewPvpIvDividerBottom.setOnClickListener(null);
        viewPvpIvDividerBottom = null;
    }
}
