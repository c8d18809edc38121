/*
 * Binds MovesetView's views from an inflated layout. The constructor looks up each id, checks that
 * it has the expected view class, and stores it in the matching MovesetView field. It also wires
 * the back and continue buttons to backPressed and continuePressed through debounced listeners.
 * unbind undoes exactly this: it nulls each field the constructor set and detaches both listeners,
 * and it may run only once. The two methods must be kept in step, and every id looked up here must
 * exist in the layout passed as source.
 */
package com.zalrarix.pokegenie;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

/**
 * Written by hand in the form ButterKnife's processor gives: ButterKnife.bind(target, source) finds
 * this class by name and binds every @BindView field and @OnClick method of MovesetView.
 */
public class MovesetView_ViewBinding implements Unbinder {
    /**
     * Set by the constructor and nulled by unbind; null here means the bindings are already
     * cleared.
     */
    private MovesetView target;

    /**
     * The two clickable views are kept so that unbind can remove their listeners; move_continue
     * has no field on MovesetView, so viewMoveContinue is its only reference here.
     */
    private View viewMoveBack;
    private View viewMoveContinue;

    /**
     * Runs on the UI thread, after the layout holding all these ids has been inflated into source.
     */
    @UiThread
    public MovesetView_ViewBinding(final MovesetView target, View source) {
        this.target = target;

        View view;
        // findRequiredView throws an IllegalStateException, with the field and method named in its
        // message, when move_back is absent from source.
        view = Utils.findRequiredView(source, R.id.move_back, "field 'backButton' and method 'backPressed'");
        // castView fails with a message if the view at move_back is not a Button.
        target.backButton = Utils.castView(view, R.id.move_back, "field 'backButton'", Button.class);
        viewMoveBack = view;
        // ButterKnife's debouncing listener lets one click through and ignores further clicks
        // until it is re-enabled on the next main-thread pass, so a double tap calls backPressed
        // once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.backPressed();
            }
        });
        // Each lookup both finds and type-checks its view. A missing id or a wrong view class
        // stops binding with an exception at that point, and the fields after it stay unset.
        target.charge1Section = Utils.findRequiredViewAsType(source, R.id.charge1_section, "field 'charge1Section'", LinearLayout.class);
        target.charge2Section = Utils.findRequiredViewAsType(source, R.id.charge2_section, "field 'charge2Section'", LinearLayout.class);
        target.charge1MoveDef = Utils.findRequiredViewAsType(source, R.id.charge1_move_def, "field 'charge1MoveDef'", LinearLayout.class);
        target.charge2MoveDef = Utils.findRequiredViewAsType(source, R.id.charge2_move_def, "field 'charge2MoveDef'", LinearLayout.class);
        target.charge1MoveOff = Utils.findRequiredViewAsType(source, R.id.charge1_move_off, "field 'charge1MoveOff'", LinearLayout.class);
        target.charge2MoveOff = Utils.findRequiredViewAsType(source, R.id.charge2_move_off, "field 'charge2MoveOff'", LinearLayout.class);
        target.charge1RateOff = Utils.findRequiredViewAsType(source, R.id.charge1_rate_off, "field 'charge1RateOff'", TextView.class);
        target.charge2RateOff = Utils.findRequiredViewAsType(source, R.id.charge2_rate_off, "field 'charge2RateOff'", TextView.class);
        target.charge1RateDef = Utils.findRequiredViewAsType(source, R.id.charge1_rate_def, "field 'charge1RateDef'", TextView.class);
        target.charge2RateDef = Utils.findRequiredViewAsType(source, R.id.charge2_rate_def, "field 'charge2RateDef'", TextView.class);
        // charge1Move and charge2Move are TextViews, while the MoveDef and MoveOff entries above
        // are LinearLayout containers; the class passed here must match the layout's element, or
        // the cast fails.
        target.charge1Move = Utils.findRequiredViewAsType(source, R.id.charge1_move, "field 'charge1Move'", TextView.class);
        target.charge2Move = Utils.findRequiredViewAsType(source, R.id.charge2_move, "field 'charge2Move'", TextView.class);
        target.charge1Text = Utils.findRequiredViewAsType(source, R.id.charge1_text, "field 'charge1Text'", TextView.class);
        target.charge2Text = Utils.findRequiredViewAsType(source, R.id.charge2_text, "field 'charge2Text'", TextView.class);
        target.charge1Sword = Utils.findRequiredViewAsType(source, R.id.charge1_sword, "field 'charge1Sword'", ImageView.class);
        target.charge1Shield = Utils.findRequiredViewAsType(source, R.id.charge1_shield, "field 'charge1Shield'", ImageView.class);
        target.charge2Sword = Utils.findRequiredViewAsType(source, R.id.charge2_sword, "field 'charge2Sword'", ImageView.class);
        target.charge2Shield = Utils.findRequiredViewAsType(source, R.id.charge2_shield, "field 'charge2Shield'", ImageView.class);
        target.gymOffSection = Utils.findRequiredViewAsType(source, R.id.gym_off_section, "field 'gymOffSection'", LinearLayout.class);
        target.gymDefSection = Utils.findRequiredViewAsType(source, R.id.gym_def_section, "field 'gymDefSection'", LinearLayout.class);
        // Spinners for the quick move, the charge move and the Hidden Power type; a second charge
        // spinner sits in its own section below.
        target.quickMoveSpinner = Utils.findRequiredViewAsType(source, R.id.move_quick_spinner, "field 'quickMoveSpinner'", Spinner.class);
        target.chargeMoveSpinner = Utils.findRequiredViewAsType(source, R.id.move_charge_spinner, "field 'chargeMoveSpinner'", Spinner.class);
        target.hpTypeSpinner = Utils.findRequiredViewAsType(source, R.id.hidden_power_type_spinner, "field 'hpTypeSpinner'", Spinner.class);
        target.hpTypeText = Utils.findRequiredViewAsType(source, R.id.hidden_power_type_text, "field 'hpTypeText'", TextView.class);
        target.chargeMoveSpinner2Section = Utils.findRequiredViewAsType(source, R.id.move_charge_spinner2_section, "field 'chargeMoveSpinner2Section'", LinearLayout.class);
        target.chargeMoveSpinner2 = Utils.findRequiredViewAsType(source, R.id.move_charge_spinner2, "field 'chargeMoveSpinner2'", Spinner.class);
        target.movesetRankingText = Utils.findRequiredViewAsType(source, R.id.moveset_ranking_text, "field 'movesetRankingText'", TextView.class);
        target.invalidComb = Utils.findRequiredViewAsType(source, R.id.invalidComb, "field 'invalidComb'", TextView.class);
        // adViewFrame is typed only as ViewGroup, so any layout container with this id is
        // accepted.
        target.adViewFrame = Utils.findRequiredViewAsType(source, R.id.adview_layout, "field 'adViewFrame'", ViewGroup.class);
        target.offRate = Utils.findRequiredViewAsType(source, R.id.move_move_rate_off, "field 'offRate'", TextView.class);
        target.defRate = Utils.findRequiredViewAsType(source, R.id.move_move_rate_def, "field 'defRate'", TextView.class);
        target.moveOffBubble = Utils.findRequiredViewAsType(source, R.id.move_move_off, "field 'moveOffBubble'", LinearLayout.class);
        target.moveDefBubble = Utils.findRequiredViewAsType(source, R.id.move_move_def, "field 'moveDefBubble'", LinearLayout.class);
        target.swordImage = Utils.findRequiredViewAsType(source, R.id.move_sword, "field 'swordImage'", ImageView.class);
        target.shieldImage = Utils.findRequiredViewAsType(source, R.id.move_shield, "field 'shieldImage'", ImageView.class);
        target.attackingGymText = Utils.findRequiredViewAsType(source, R.id.attackingGymText, "field 'attackingGymText'", TextView.class);
        target.defendingGymText = Utils.findRequiredViewAsType(source, R.id.defendingGymText, "field 'defendingGymText'", TextView.class);
        target.attackingGymPercentage = Utils.findRequiredViewAsType(source, R.id.attackingGymPercentage, "field 'attackingGymPercentage'", TextView.class);
        target.defendingGymPercentage = Utils.findRequiredViewAsType(source, R.id.defendingGymPercentage, "field 'defendingGymPercentage'", TextView.class);
        // These two are kept as plain Views with no cast, so their layout elements can be of any
        // class.
        target.buttonPadding = Utils.findRequiredView(source, R.id.button_padding, "field 'buttonPadding'");
        target.bottomDivider = Utils.findRequiredView(source, R.id.move_bottom_divider, "field 'bottomDivider'");
        // The continue button is looked up only for its click; no field on MovesetView receives
        // it.
        view = Utils.findRequiredView(source, R.id.move_continue, "method 'continuePressed'");
        viewMoveContinue = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.continuePressed();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        MovesetView target = this.target;
        // A second unbind fails with an exception rather than doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The target is detached before its fields are nulled, so any repeated call is caught by
        // the check above.
        this.target = null;

        // Every field set in the constructor is nulled here in the same order; a field bound above
        // but left out here would keep its view after unbind.
        target.backButton = null;
        target.charge1Section = null;
        target.charge2Section = null;
        target.charge1MoveDef = null;
        target.charge2MoveDef = null;
        target.charge1MoveOff = null;
        target.charge2MoveOff = null;
        target.charge1RateOff = null;
        target.charge2RateOff = null;
        target.charge1RateDef = null;
        target.charge2RateDef = null;
        target.charge1Move = null;
        target.charge2Move = null;
        target.charge1Text = null;
        target.charge2Text = null;
        target.charge1Sword = null;
        target.charge1Shield = null;
        target.charge2Sword = null;
        target.charge2Shield = null;
        target.gymOffSection = null;
        target.gymDefSection = null;
        target.quickMoveSpinner = null;
        target.chargeMoveSpinner = null;
        target.hpTypeSpinner = null;
        target.hpTypeText = null;
        target.chargeMoveSpinner2Section = null;
        target.chargeMoveSpinner2 = null;
        target.movesetRankingText = null;
        target.invalidComb = null;
        target.adViewFrame = null;
        target.offRate = null;
        target.defRate = null;
        target.moveOffBubble = null;
        target.moveDefBubble = null;
        target.swordImage = null;
        target.shieldImage = null;
        target.attackingGymText = null;
        target.defendingGymText = null;
        target.attackingGymPercentage = null;
        target.defendingGymPercentage = null;
        target.buttonPadding = null;
        target.bottomDivider = null;

        // The listeners are removed before the references are dropped, so a later click on these
        // views no longer reaches the MovesetView.
        viewMoveBack.setOnClickListener(null);
        viewMoveBack = null;
        viewMoveContinue.setOnClickListener(null);
        viewMoveContinue = null;
    }
}
