/*
 * Connects `BattleTeamOverlayView` to its inflated layout. The constructor looks up each required
 * view by id and stores the ones the target keeps as fields. It attaches debouncing click
 * listeners that call the matching handler methods on the target, and keeps each clickable view so
 * `unbind` can clear its listener. `unbind` then clears the target's view fields and drops the
 * reference to the target, so the binding can be released only once.
 */
package com.zalrarix.pokegenie.BattleSimulator;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zalrarix.pokegenie.R;

public class BattleTeamOverlayView_ViewBinding implements Unbinder {
    /**
     * Set to null by `unbind`; a null here means the bindings were already cleared.
     */
    private BattleTeamOverlayView target;

    /**
     * Held only so `unbind` can remove the click listeners from these views.
     */
    private View expandButtonView;
    private View closeButtonView;
    private View changePositionButtonView;
    private View close2ButtonView;
    private View leftButtonView;
    private View rightButtonView;
    private View copyButtonView;
    private View runSimulationButtonView;

    /**
     * Each `findRequiredView` call throws `IllegalStateException` with the given description if
     * the id is missing from `source`, so the layout must contain every id listed here.
     */
    public BattleTeamOverlayView_ViewBinding(final BattleTeamOverlayView target, View source) {
        this.target = target;

        target.raidBossText = Utils.findRequiredViewAsType(source, R.id.raid_boss_text, "field 'raidBossText'", TextView.class);
        View view = Utils.findRequiredView(source, R.id.expand_button, "field 'expandButton' and method 'expandPressed'");
        target.expandButton = Utils.castView(view, R.id.expand_button, "field 'expandButton'", ImageView.class);
        expandButtonView = view;
        // The debouncing listener drops a second click that arrives before the previous one has
        // been handled, so one tap cannot trigger a handler twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.expandPressed();
            }
        });

        view = Utils.findRequiredView(source, R.id.close_button, "field 'closeButton' and method 'closePressed'");
        target.closeButton = Utils.castView(view, R.id.close_button, "field 'closeButton'", ImageView.class);
        closeButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.closePressed();
            }
        });

        view = Utils.findRequiredView(source, R.id.change_position, "field 'changePositionButton' and method 'changePositionPressed'");
        target.changePositionButton = Utils.castView(view, R.id.change_position, "field 'changePositionButton'", ImageView.class);
        changePositionButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.changePositionPressed();
            }
        });

        target.battleParty = Utils.findRequiredViewAsType(source, R.id.battle_party, "field 'battleParty'", BattlePartyViewSmall.class);

        target.teamSection = Utils.findRequiredView(source, R.id.switch_team_section, "field 'teamSection'");
        target.teamText = Utils.findRequiredViewAsType(source, R.id.team_text, "field 'teamText'", TextView.class);

        target.contentView = Utils.findRequiredViewAsType(source, R.id.content_view, "field 'contentView'", LinearLayout.class);
        target.noContentView = Utils.findRequiredViewAsType(source, R.id.no_content_view, "field 'noContentView'", LinearLayout.class);

        // These ids have handlers but no matching field, so only their views are kept here for
        // `unbind`.
        view = Utils.findRequiredView(source, R.id.close_button_2, "method 'close2Pressed'");
        close2ButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.close2Pressed();
            }
        });

        view = Utils.findRequiredView(source, R.id.left_button, "method 'leftPressed'");
        leftButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.leftPressed();
            }
        });

        view = Utils.findRequiredView(source, R.id.right_button, "method 'rightPressed'");
        rightButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.rightPressed();
            }
        });

        view = Utils.findRequiredView(source, R.id.action_copy, "method 'copyPressed'");
        copyButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.copyPressed();
            }
        });

        view = Utils.findRequiredView(source, R.id.run_simulation, "method 'runSimulationPress'");
        runSimulationButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.runSimulationPress();
            }
        });
    }

    /**
     * A second call throws, because the target was already set to null.
     */
    @Override
    public void unbind() {
        BattleTeamOverlayView target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Set to null first, which marks the bindings as cleared.
        this.target = null;

        target.raidBossText = null;
        target.expandButton = null;
        target.closeButton = null;
        target.changePositionButton = null;
        target.battleParty = null;
        target.teamSection = null;
        target.teamText = null;
        target.contentView = null;
        target.noContentView = null;

        // Removing each listener breaks the view's reference to this binding and, through it, to
        // the target.
        expandButtonView.setOnClickListener(null);
        expandButtonView = null;

        closeButtonView.setOnClickListener(null);
        closeButtonView = null;

        changePositionButtonView.setOnClickListener(null);
        changePositionButtonView = null;

        close2ButtonView.setOnClickListener(null);
        close2ButtonView = null;

        leftButtonView.setOnClickListener(null);
        leftButtonView = null;

        rightButtonView.setOnClickListener(null);
        rightButtonView = null;

        copyButtonView.setOnClickListener(null);
        copyButtonView = null;

        runSimulationButtonView.setOnClickListener(null);
        runSimulationButtonView = null;
    }
}
