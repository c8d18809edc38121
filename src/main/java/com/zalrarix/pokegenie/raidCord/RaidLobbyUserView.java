/*
 * Renders one lobby participant row. The constructor inflates the layout and caches its child
 * views. update binds a LobbyUser, or null for an empty slot, and sets every view from it.
 * updateTimer redraws only the elapsed time since the user's last action. update stores the user
 * in a field so updateTimer can later be called on its own, and updateTimer shows nothing until
 * update has bound a user.
 */
package com.zalrarix.pokegenie.raidCord;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.widgets.PlayerTeamAdapter;

import java.util.Date;
import java.util.Locale;

/**
 * One row of the lobby: the host or a guest with trainer name, team colour, raid levels, status and
 * a timer since the user's last action. An empty guest slot reads "waiting for a trainer".
 */
public class RaidLobbyUserView extends LinearLayout {
    /**
     * The last user bound by update; updateTimer reads its lastActionTime, and null means an empty
     * slot.
     */
    private LobbyUser user;
    private boolean isHost;

    private final TextView nameText;
    private final TextView levelText;
    private final TextView statusText;
    private final TextView timerText;
    private final ImageView teamImage;
    private final ImageView roleImage;

    public RaidLobbyUserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Inflates with attachToRoot true, so the layout's views become children of this
        // LinearLayout and the findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.raid_lobby_user_view, this, true);
        nameText = findViewById(R.id.lobby_user_name);
        levelText = findViewById(R.id.lobby_user_levels);
        statusText = findViewById(R.id.lobby_user_status);
        timerText = findViewById(R.id.lobby_user_timer);
        teamImage = findViewById(R.id.lobby_user_team);
        roleImage = findViewById(R.id.lobby_user_role);
    }

    public void update(LobbyUser user, boolean isHost) {
        this.user = user;
        this.isHost = isHost;
        Context c = getContext();
        // Set before the null check, so even an empty slot shows whether it is the host or a guest
        // position.
        roleImage.setImageResource(isHost ? R.drawable.host_outline : R.drawable.guest_outline);
        // An empty slot clears levels, status, timer and team icon, then returns early because
        // there is no user to time.
        if (user == null) {
            nameText.setText(c.getString(R.string.waiting_for_trainer));
            nameText.setTextColor(GFun.getColorC(R.color.text_grey, c));
            levelText.setVisibility(View.GONE);
            statusText.setText("");
            timerText.setText("");
            teamImage.setVisibility(View.INVISIBLE);
            return;
        }
        nameText.setText(user.trainerName != null ? user.trainerName : "");
        // The name colour is set for every team value, but the icon only for teams 1 to 3 (1 blue,
        // 2 red, 3 yellow); other values hide the icon while keeping its space.
        nameText.setTextColor(PlayerTeamAdapter.getTeamColor(user.team));
        if (user.team >= 1 && user.team <= 3) {
            teamImage.setVisibility(View.VISIBLE);
            teamImage.setImageResource(user.team == 1 ? R.drawable.teams_blue
                    : user.team == 2 ? R.drawable.teams_red : R.drawable.teams_yellow);
        } else {
            teamImage.setVisibility(View.INVISIBLE);
        }
        levelText.setVisibility(View.VISIBLE);
        // The format resource takes three numbers: trainer, battle and host level, in that order.
        levelText.setText(String.format(Locale.getDefault(), c.getString(R.string.lobby_user_levels),
                user.trainerLevel, user.battleLevel, user.hostLevel));
        statusText.setText(statusString(user, isHost));
        // Draws the timer in grey; the owner calls updateTimer again when the host-invite or
        // requeue state applies.
        updateTimer(false, false);
    }

    private String statusString(LobbyUser user, boolean isHost) {
        Context c = getContext();
        // The host row has only two states: status 1 or above means invites sent, anything lower
        // means still waiting.
        if (isHost) {
            return user.status >= 1 ? c.getString(R.string.lobby_status_invite_sent)
                    : c.getString(R.string.lobby_status_host_waiting);
        }
        // Guests: 0 joining, 1 in lobby, and every other value, including negatives, reads as
        // ready.
        switch (user.status) {
            case 0:
                return c.getString(R.string.lobby_status_joining);
            case 1:
                return c.getString(R.string.lobby_status_in_lobby);
            default:
                return c.getString(R.string.lobby_status_ready);
        }
    }

    /**
     * Time since the user's last action (m:ss). hostInviteState: the host row while the host is
     * to send invites; requeue: the lobby is being requeued, so no timer is shown.
     */
    public void updateTimer(boolean hostInviteState, boolean requeue) {
        // The timer is also blanked during a requeue, so no stale time stays on screen.
        if (user == null || user.lastActionTime == null || requeue) {
            timerText.setText("");
            return;
        }
        // Whole seconds elapsed, clamped at 0 so a lastActionTime later than the device clock
        // shows 0:00.
        long seconds = Math.max(0, (new Date().getTime() - user.lastActionTime.getTime()) / 1000);
        // For example, 125 s gives 2:05; minutes are not capped, so 3700 s gives 61:40.
        String time = String.format(Locale.getDefault(), "%d:%02d", seconds / 60, seconds % 60);
        timerText.setTextColor(GFun.getColorC(hostInviteState ? R.color.md_red_600 : R.color.text_grey, getContext()));
        timerText.setText(time);
    }
}
