package com.zalrarix.pokegenie.raidCord;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;

import com.zalrarix.pokegenie.BaseActivity;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.circularProgress.cpUtils;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.widgets.PlayerTeamAdapter;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import java.util.Date;
import java.util.HashSet;

/**
 * Lobby screen for a raid. It shows a trainer details modal for any lobby member and drives the
 * paged feedback form shown in finishLayout.
 */
public class RaidLobbyActivity extends BaseActivity {

    private boolean            isHost;
    private ServerLobby        lobby;
    private int                tier;

    protected RelativeLayout finishLayout = null;

    SaveLobbyContext savedLobbyContext = null;

    View feedbackPage0;
    int fbCurPage;

    HashSet<String> removeUserRequest;

    /**
     * Builds and shows the details modal for one user. Does nothing for a null user. A fake user
     * never gets the remove option. The dialog is stored in activeBaseDialog so the close button
     * can dismiss it.
     */
    void userInfoTapped (final LobbyUser user, boolean isFakeUser) {
        if (null == user)
            return;

        final float MIN_WIDTH = 30.0f;
        // The modal is the screen width minus 30dp. For example, a 1080px screen at density 3
        // gives 1080 - 90 = 990px.
        int dialogWidth = (int)(GFun.getScreenWidth() - cpUtils.dp2px(getResources(), MIN_WIDTH));

        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.raid_user_details_modal, null);
        final Dialog alertDialog = new Dialog(this);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        TextView titleText = (TextView) layout.findViewById(R.id.title_text);
        titleText.setText(user.trainerName);

        TextView raidLevelBText = (TextView)layout.findViewById(R.id.raid_level_battle_text);
        raidLevelBText.setText(String.format("%d", user.battleLevel));

        TextView raidLevelHText = (TextView)layout.findViewById(R.id.raid_level_host_text);
        raidLevelHText.setText(String.format("%d", user.hostLevel));

        View teamSection = (View)layout.findViewById(R.id.team_section);
        // Only team values 1 to 3 show the team row. Zero or any other value hides the whole
        // section.
        if (user.team > 0 && user.team <= 3) {
            int themeColor = 0;
            teamSection.setVisibility(View.VISIBLE);

            themeColor = PlayerTeamAdapter.getTeamColor(user.team);

            ImageView teamImage = (ImageView) layout.findViewById(R.id.team_image);
            TextView teamValueText = (TextView) layout.findViewById(R.id.team_value);
            TextView teamText = (TextView) findViewById(R.id.team_text);
            teamText.setText(String.format("%s: ", getString(R.string.Team)));

            if (user.team > 0 && user.team <= 3) {

                teamImage.setVisibility(View.VISIBLE);
                teamImage.setColorFilter(GFun.colorFilterFromColor(themeColor));

                if (user.team == 1) {
                    teamValueText.setText(getString(R.string.Mystic));
                    teamImage.setImageResource(R.drawable.teams_blue);
                }
                else if (user.team == 2) {
                    teamValueText.setText(getString(R.string.Valor));
                    teamImage.setImageResource(R.drawable.teams_red);
                }
                else if (user.team == 3) {
                    teamValueText.setText(getString(R.string.Instinct));
                    teamImage.setImageResource(R.drawable.teams_yellow);
                }

                teamValueText.setTextColor(themeColor);
            } else {
                teamImage.setVisibility(View.GONE);
                teamValueText.setTextColor(GFun.getColorC(R.color.dark_black, this));
                teamValueText.setText(R.string.not_selected);
            }
        }
        else {
            teamSection.setVisibility(View.GONE);
        }

        View dvSection = layout.findViewById(R.id.damage_verification_section);
        // Damage verification is only shown for tier 5 and above.
        if (tier >= 5) {
            dvSection.setVisibility(View.VISIBLE);
            TextView dvText = (TextView) layout.findViewById(R.id.damage_verification_text);
            TextView dvTextValue = (TextView) layout.findViewById(R.id.damage_verification_value_text);

            String dvStrFmt = "%s: ";

            SpannableString dvSpanString = new SpannableString(String.format(dvStrFmt, getString(R.string.damage_verification)));
            dvText.setText(dvSpanString, TextView.BufferType.SPANNABLE);

            ImageView tmpImage = (ImageView) layout.findViewById(R.id.damage_image);

            // A positive level shows the badge image in place of the text value. Zero or below
            // shows the text and hides the image.
            if (user.damageVerifiedLevel > 0) {
                tmpImage.setVisibility(View.VISIBLE);
                tmpImage.setImageResource(RaidQueueManager.damageImageForLevel(user.damageVerifiedLevel));
                dvTextValue.setVisibility(View.GONE);
            }
            else {
                tmpImage.setVisibility(View.GONE);
                dvTextValue.setVisibility(View.VISIBLE);
            }
        }
        else {
            dvSection.setVisibility(View.GONE);
        }

        TextView levelText = (TextView) layout.findViewById(R.id.trainer_level_text);
        TextView levelTextValue = (TextView) layout.findViewById(R.id.trainer_level_value);
        levelTextValue.setText(String.format("%d", user.trainerLevel));
        String levelStrFmt = "%s: ";

        SpannableString levelSpanString = new SpannableString(String.format(levelStrFmt, getString(R.string.trainer_level)));
        levelText.setText(levelSpanString, TextView.BufferType.SPANNABLE);

        final View flagView = layout.findViewById(R.id.flag_section);

        // The flag shows only when the report map exists, this user has no entry in it yet, and
        // the user is not the current player. user.userId must be non-null for the equals call.
        boolean reportVisible = savedLobbyContext != null &&
                savedLobbyContext.reprtedUsers != null &&
                savedLobbyContext.reprtedUsers.get(user.userId) == null &&
                ! user.userId.equals(myUserId());

        if (reportVisible) {
            flagView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick (final View v){
                    String dialogTitle = String.format(getString(R.string.report_username), user.trainerName);
                    String reportText  = String.format(getString(R.string.report_trainer_level_full), user.trainerName, user.trainerLevel);

                    final AlertDialog.Builder alertDialogBuilder = GFun.getAlertDialogWithTitle(dialogTitle, reportText, RaidLobbyActivity.this);

                    //yes button

                    alertDialogBuilder.setNegativeButton(R.string.Yes, new DialogInterface.OnClickListener() {
                        public void onClick (DialogInterface arg0,int arg1){
                            GFun.displayAlertDialog(getString(R.string.report_trainer_confirm), RaidLobbyActivity.this);
                            savedLobbyContext.reprtedUsers.put(user.userId, 2);
                            saveLobbyContext();

                            flagView.setVisibility(View.INVISIBLE);
                        }
                    });

                    alertDialogBuilder.setPositiveButton(R.string.No, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            savedLobbyContext.reprtedUsers.put(user.userId, 1);
                            saveLobbyContext();

                            flagView.setVisibility(View.INVISIBLE);
                        }
                    });

                    alertDialogBuilder.setNeutralButton(R.string.Cancel, null);

                    alertDialogBuilder.show();
                }
            });
        } else {
            flagView.setVisibility(View.INVISIBLE);
        }

        boolean userRemoveDisabled = savedLobbyContext != null && (savedLobbyContext.disableRemoveUser.get(user.userId) != null);

        boolean localRemove = removeUserRequest != null  && removeUserRequest.contains(user.userId);


        // Only the host may remove a user. The user must have status 2 or more, must not be
        // disabled or already requested locally, and the lobby must have retried fewer than 2
        // times.
        boolean canRemoveUser = isHost && ! isFakeUser &&
            ! userRemoveDisabled && ! localRemove &&
            user.status >= 2 &&
            lobby != null && lobby.retried < 2;

        // Any remote config value for disable_remove_user accepted by GFun.isValidString turns
        // removal off for everyone.
        if (GFun.isValidString(FirebaseRemoteConfig.getInstance().getString("disable_remove_user")))
            canRemoveUser = false;

        // A first attempt allows removal only in status 2, and a retry only in status 1. A locked
        // lobby never allows it.
        if (lobby != null) {
            if (lobby.retried == 0 && lobby.status != 2)
                canRemoveUser = false;

            if (lobby.retried == 1 && lobby.status != 1)
                canRemoveUser = false;

            if (lobby.lobbyLocked)
                canRemoveUser = false;

            // In status 2, removal closes once more than GFun.removePlayerTime seconds have passed
            // since the host's last action. Both times are in seconds. For example, a host action
            // 100s ago gives 100. The max with 0 keeps a future timestamp from producing a
            // negative gap.
            if (canRemoveUser && lobby.status == 2) {
                long t = new Date().getTime() / 1000; // current time in seconds since epoch
                LobbyUser host = lobby.host;

                if (host != null && host.lastActionTime != null) {
                    double timeFromWarped = Math.max(t - host.lastActionTime.getTime() / 1000, 0);

                    if (timeFromWarped > GFun.removePlayerTime)
                        canRemoveUser = false;
                }
            }
        }

        LinearLayout removeUserSection = (LinearLayout)layout.findViewById(R.id.remove_user_section);
        View bottomPadding = layout.findViewById(R.id.bottom_padding);

        // The remove section takes the bottom of the modal, so the spacer is hidden.
        if (canRemoveUser) {
            bottomPadding.setVisibility(View.GONE);

            removeUserSection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    kickUserPressed(user);
                }
            });
        }
        else {
            removeUserSection.setVisibility(View.GONE);
        }

        ImageButton closeButton = (ImageButton) layout.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissal goes through activeBaseDialog, which is only assigned after show() at
                // the end of userInfoTapped.
                if (activeBaseDialog != null) {
                    activeBaseDialog.dismiss();
                    activeBaseDialog = null;
                }
            }
        });

        alertDialog.setContentView(layout);
        // The current window attributes are copied so only width and height change. They are
        // applied after show(), and WRAP_CONTENT lets the modal fit its rows.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(alertDialog.getWindow().getAttributes());
        params.width = dialogWidth;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        alertDialog.show();
        alertDialog.getWindow().setAttributes(params);
        activeBaseDialog = alertDialog;
    }

    /**
     * Does nothing without finishLayout. On a later page it steps back one page. On page 0 it
     * answers yes to q1, q2, q4 and q5; q3 is left as it is.
     */
    void yesToAllPressed() {
        if (null == finishLayout)
            return;

        if (fbCurPage > 0) {
            feedbackTransitionToPage(fbCurPage - 1, true);
        }
        else {
            RadioButton q1Yes = (RadioButton) feedbackPage0.findViewById(R.id.q1_yes);
            RadioButton q2Yes = (RadioButton) feedbackPage0.findViewById(R.id.q2_yes);
            RadioButton q4Yes = (RadioButton) feedbackPage0.findViewById(R.id.q4_yes);
            RadioButton q5Yes = (RadioButton) feedbackPage0.findViewById(R.id.q5_yes);

            q1Yes.setChecked(true);
            q2Yes.setChecked(true);
            q4Yes.setChecked(true);
            q5Yes.setChecked(true);

            // Full alpha marks the follow-up sections as active once the answers are yes. The
            // button text and alpha are then refreshed to match.
            feedbackPage0.findViewById(R.id.questions_2_section).setAlpha(1.0f);
            feedbackPage0.findViewById(R.id.questions_3_4_section).setAlpha(1.0f);

            updateFeedbackButtonText();
            updateFeedbackButtonAlpha();
        }
    }

}
