package com.zalrarix.pokegenie.raidCord;

import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalrarix.pokegenie.BaseActivity;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.signIn.PokeGenieUser;
import com.zalrarix.pokegenie.signIn.SignInManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DatabaseReference;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * Screen for one raid lobby: host and guest rows, status text, countdowns and a feedback flow.
 * Several Handlers on the main looper each run a loop that reposts itself every second.
 */
public class RaidLobbyActivity extends BaseActivity {

    private ServerLobby lobby;
    private boolean closingView;
    private DatabaseReference ref;
    private boolean isHost;
    private RaidLobbyCallback callback;
    int fbCurPage;
    RadioButton q1Yes;
    View feedbackPage0;
    View feedbackPage1;
    View feedbackPage3;
    ArrayList<View> feedbackPages;
    private boolean simCalc;
    public ArrayList<RaidLobbyUserView> userViews;

    private Handler statusLoopHandler = null;
    private Handler timerHandler = null;
    private Handler requeueTimerHandler = null;

    public boolean hostCopiedToClipboard = false;
    public boolean guestCopiedToClipboard = false;
    private Button finishButton = null;
    private Button lockButton = null;
    private Button inviteSentButton = null;
    TextView guestCountdownLabel = null;

    protected RelativeLayout finishLayout = null;

    public TextView retryOfferText = null;
    private boolean inviteSentAlerted = false;
    int offerTextUpdateCount = 0;
    boolean fbHasNameMismatch;
    boolean fbNonParticipation;
    boolean isRemoved = false;

    /**
     * On page 0, Submit is enabled only once q1 has an answer, and Yes-to-all is disabled while q1
     * is answered No. On later pages both are enabled. Does nothing until finishLayout exists.
     */
    void updateFeedbackButtonAlpha() {
        if (finishLayout == null) return;

        Button btnYesToAll = (Button) finishLayout.findViewById(R.id.yes_to_all_button);
        Button btnSubmit = (Button) finishLayout.findViewById(R.id.submit_button);

        if (fbCurPage == 0) {
            RadioButton q1NoButton = (RadioButton) feedbackPage0.findViewById(R.id.q1_no);
            RadioButton q1YesButton = (RadioButton) feedbackPage0.findViewById(R.id.q1_yes);

            boolean answered = q1NoButton.isChecked() || q1YesButton.isChecked();
            if (answered) {
                btnSubmit.setAlpha(1f);
                btnSubmit.setEnabled(true);
            } else {
                btnSubmit.setAlpha(0.4f);
                btnSubmit.setEnabled(false);
            }

            if (q1NoButton.isChecked() && fbCurPage == 0) {
                btnYesToAll.setAlpha(0.4f);
                btnYesToAll.setEnabled(false);
            } else {
                btnYesToAll.setAlpha(1f);
                btnYesToAll.setEnabled(true);
            }
        } else {
            btnYesToAll.setAlpha(1f);
            btnYesToAll.setEnabled(true);

            btnSubmit.setAlpha(1f);
            btnSubmit.setEnabled(true);
        }
    }

    /**
     * Rebuilds the page list from the host's answers on page 0. Page 1 is added when q5 is No,
     * page 3 when q1 is Yes. Both flags are reset first, so guests only ever get page 0.
     */
    void updateFeedbackButtonText() {
        fbHasNameMismatch = false;
        fbNonParticipation = false;
        if (isHost) {
            RadioButton q5NoButton = (RadioButton) feedbackPage0.findViewById(R.id.q5_no);
            if (q1Yes.isChecked()) {
                fbNonParticipation = true;
            } else {
                fbNonParticipation = false;
            }

            if (q5NoButton.isChecked()) {
                fbHasNameMismatch = true;
            }
        }

        // Clearing first lets an answer change remove a page. Pages are created once and reused,
        // so their inputs persist, and list order (0, 1, 3) is the navigation order.
        feedbackPages.clear();
        feedbackPages.add(feedbackPage0);

        if (fbHasNameMismatch) {
            if (feedbackPage1 == null) feedbackPage1 = createFeedbackPage1();
            feedbackPages.add(feedbackPage1);
        }

        if (fbNonParticipation) {
            if (feedbackPage3 == null) feedbackPage3 = createFeedbackPage3();
            feedbackPages.add(feedbackPage3);
        }

        updateFeedbackButtonText2();
    }


    /**
     * Unlike updateFeedbackButtonAlpha there is no null check, so finishLayout must already exist.
     * With 3 pages, fbCurPage 1 shows "next" and fbCurPage 2 shows Submit.
     */
    void updateFeedbackButtonText2() {
        Button btnYesToAll = (Button) finishLayout.findViewById(R.id.yes_to_all_button);
        Button btnSubmit = (Button) finishLayout.findViewById(R.id.submit_button);

        if (fbCurPage + 1 < feedbackPages.size()) {
            btnSubmit.setText(getString(R.string.next));
        } else {
            btnSubmit.setText(getString(R.string.Submit));
        }

        if (fbCurPage == 0) {
            btnYesToAll.setText(getString(R.string.yes_to_all));
        } else {
            btnYesToAll.setText(GFun.capitalizeFully(getString(R.string.BACK)));
        }

    }

    void updateFinishButtonHidden() {
        if (finishButton == null) return; // view not loaded yet

        if (needToShowFinishButton()) {
            finishButton.setVisibility(View.VISIBLE);
        } else {
            finishButton.setVisibility(View.GONE);
        }
    }

    /**
     * Seconds left are RAID_READY_TIME_OUT minus the seconds since my last action. No label, no
     * lobby entry for me, or no action time leaves the label unchanged.
     */
    void updateGuestTimerLabel() {
        TextView label = guestCountdownLabel;
        if (label != null) {
            LobbyUser me = lobby.findLobbyUser(myUserId());
            if (me == null || me.lastActionTime == null) return;

            // Long millis divided by 1000 truncate to whole seconds before widening to double.
            double currentTime = new Date().getTime() / 1000;
            // Clamped at 0 so a last action time in the future never shows more than the full
            // timeout.
            double t = Math.max(currentTime - (me.lastActionTime.getTime() / 1000), 0);

            t = GFun.RAID_READY_TIME_OUT - t;
            String timeStr = String.format("%d", (int) t);

            // After expiry the label shows timed_out in red, unless the view is closing, in which
            // case it is left as is.
            if (t < 0) {
                if (closingView) {
                    return;
                }

                timeStr = getString(R.string.timed_out);
            }

            String labelStr = String.format("%s: %s", getString(R.string.time_left), timeStr); // time label

            Spannable spannable = new SpannableString(labelStr);
            if (!GFun.isEmptyString(timeStr)) {
                // Only the value part is styled; if it is not found in the label, no span is set.
                int start = labelStr.indexOf(timeStr);
                int end = start + timeStr.length();

                if (start >= 0) {
                    int color;
                    if (t < 0.0) {
                        color = GFun.getColorC(R.color.md_red_400, this);
                    } else {
                        color = GFun.getColorC(R.color.dark_black, this);
                    }

                    spannable.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            label.setText(spannable, TextView.BufferType.SPANNABLE);
        }
    }

    /**
     * Nothing is shown until host data has arrived. The friend invite is copied only once per
     * activity.
     */
    void updateGuestView() {
        if (lobby.host == null) return;

        if (!guestCopiedToClipboard) {
            copyFriendInviteToClipboard();
            guestCopiedToClipboard = true;
        }

        TextView hostNameLabel = (TextView) findViewById(R.id.guest_name_label);
        TextView hostCodeLabel = (TextView) findViewById(R.id.guest_code_label);
        hostNameLabel.setText(lobby.host.trainerName);
        hostCodeLabel.setText(lobby.host.trainerCodeString(true));

        (findViewById(R.id.guest_layout)).setVisibility(View.VISIBLE);
    }

    /**
     * Each call posts the next call, so starting it twice runs two chains. Displayed seconds are
     * REQUEUE_TIME_OUT minus the time since requeueTime, never below 0.
     */
    void updateOfferText() {
        if (requeueTimerHandler == null) {
            requeueTimerHandler = new Handler(Looper.getMainLooper());
        }

        long startTimeS = 0;
        if (lobby != null && lobby.requeueTime != null) {
            startTimeS = lobby.requeueTime.getTime() / 1000;
        }

        // A removed guest counts from the millisecond value stored under "c" in its removedGuests
        // entry instead.
        if (isRemoved) {
            // guest was removed, use the time set while removing the guest
            Map data = null;
            if (lobby != null && lobby.removedGuests != null) {
                data = lobby.removedGuests.get(myUserId());
            }
            if (data != null) {
                startTimeS = ServerHelper.processLong(data.get("c")) / 1000;
            }
        }

        // With no start time found, startTimeS stays 0, dt is the whole epoch time and the display
        // sits at 0.
        double currentTime = new Date().getTime() / 1000;
        double dt = currentTime - startTimeS;
        int t = GFun.REQUEUE_TIME_OUT - (int) dt;

        // Only a removed guest is dismissed, and only after at least 7 ticks and 10 s past the
        // timeout, so the offer stays visible briefly even when already expired. Returning before
        // the repost ends the loop.
        if (isRemoved && t < -10.0 && offerTextUpdateCount >= 7) {
            FirebaseAnalytics.getInstance(this).logEvent("raid_lobby_retry_timeout", null);
            dismissView(); // timeout
            return;
        }

        offerTextUpdateCount += 1;

        String valueStr = String.format("%d", Math.max(t, 0));

        // Posted before the label check so the loop keeps running while retryOfferText is null.
        requeueTimerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateOfferText();
            }
        }, 1000);

        TextView label = retryOfferText;

        if (retryOfferText != null) {
            String labelStr = String.format(getString(R.string.offer_ends_in), Math.max(t, 0));

            Spannable spannable = new SpannableString(labelStr);
            if (!GFun.isEmptyString(valueStr)) {
                int start = labelStr.indexOf(valueStr);
                int end = start + valueStr.length();

                if (start >= 0) {
                    spannable.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            label.setText(spannable, TextView.BufferType.SPANNABLE);
        }
    }

    /**
     * Buttons sit 10 dp above the bottom, plus 50 dp when ads show. The scroll view gets another
     * 53 dp when any of the three buttons is visible. Example: ads on and a button visible gives
     * 60 dp button margins and 113 dp padding. All three buttons must be non-null.
     */
    void updateScrollViewBottom() {
        // ScrollView
        int bottomMargin = GFun.dp2px(getResources(), 10);
        if (!DATA_M.getM().disableAds) {
            bottomMargin += GFun.dp2px(getResources(), 50);
        }
        boolean buttonVisible = false;

        {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) lockButton.getLayoutParams();
            layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, bottomMargin);
            lockButton.setLayoutParams(layoutParams);

            buttonVisible = lockButton.getVisibility() == View.VISIBLE;
        }

        {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) finishButton.getLayoutParams();
            layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, bottomMargin);
            finishButton.setLayoutParams(layoutParams);

            buttonVisible = buttonVisible || finishButton.getVisibility() == View.VISIBLE;
        }

        {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) inviteSentButton.getLayoutParams();
            layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, bottomMargin);
            inviteSentButton.setLayoutParams(layoutParams);

            buttonVisible = buttonVisible || inviteSentButton.getVisibility() == View.VISIBLE;
        }

        if (buttonVisible) {
            bottomMargin += GFun.dp2px(getResources(), 53);
        }
        ScrollView lobbyScrollView = (ScrollView) findViewById(R.id.lobby_scrollView);
        lobbyScrollView.setPadding(0, 0, 0, bottomMargin);
    }

    /**
     * Bolds the username and, for the host on status 1, the host_do_not_start_raid warning when
     * the title contains them. A null title leaves the label unchanged.
     */
    public void updateStatusText(String title, String username) {
        if (title == null) return;

        TextView statusLabel = (TextView) findViewById(R.id.status_label);

        Spannable spannable = new SpannableString(title);
        if (!GFun.isEmptyString(username)) {
            int start = title.indexOf(username);
            int end = start + username.length();

            if (start >= 0) {
                spannable.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        if (lobby.status == 1 && isHost) {
            String warningStr = getString(R.string.host_do_not_start_raid);
            int start = title.indexOf(warningStr);
            int end = start + warningStr.length();

            if (start >= 0) {
                spannable.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        statusLabel.setText(spannable, TextView.BufferType.SPANNABLE);
    }

    /**
     * Reposts only while status is 0 or 1, so a status change ends the loop on the next tick.
     * Relies on statusLoopHandler created in updateViews.
     */
    void updateStatusTextLoop() {
        if (lobby.status == 0 || lobby.status == 1) {
            ArrayList<String> strings = getStatus0String();
            if (strings != null) {
                updateStatusText(strings.get(0), strings.get(1));
            }

            statusLoopHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateStatusTextLoop();
                }
            }, 1000);
        }
    }

    /**
     * Reposted before the null check so the loop keeps running until a lobby arrives. Row 0 gets
     * the host flag only on status 2.
     */
    void updateTimer() {
        timerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateTimer();
            }
        }, 1000);

        if (lobby == null) return;

        int i = 0;
        for (RaidLobbyUserView v : userViews) {
            boolean host = i == 0 && lobby.status == 2;
            v.updateTimer(host, lobby.requeueStatus > 0);
            i++;
        }

        updateGuestTimerLabel();
    }

    /**
     * For a host whose lobby lacks host data, fills it from the signed-in user. Another signed-in
     * user, or none, closes the lobby. A user with a null userId is accepted.
     */
    void updateViews() {
        if (isHost && lobby.hostId != null && lobby.host == null) {
            PokeGenieUser user = SignInManager.manager().signedInUser;

            if (user == null || (user.userId != null && !user.userId.equals(lobby.hostId))) {
                // host log out
                if (callback != null) {
                    callback.dismissAndShowAlert(getString(R.string.invalid_lobby), getString(R.string.something_went_wrong), 0);
                }
                FirebaseAnalytics.getInstance(this).logEvent("raid_lobby_error_5", null);

                dismissView();
                return;
            }

            // Locally built so row 0 can render before host data arrives.
            lobby.host = new LobbyUser();
            lobby.host.trainerName = user.trainerName;
            lobby.host.trainerCode = user.trainerCode;
            lobby.host.userId = user.userId;
            lobby.host.status = 0;
        }

        {
            // host
            RaidLobbyUserView v = userViews.get(0);
            v.setVisibility(View.VISIBLE);

            v.update(lobby.host, true);
        }

        // Rows beyond the guest count are cleared with null rather than hidden.
        for (int i = 1; i < userViews.size(); ++i) {
            // guests
            RaidLobbyUserView v = userViews.get(i);
            v.setVisibility(View.VISIBLE);
            if (lobby.guests != null && i - 1 < lobby.guests.size()) {
                v.update(lobby.guests.get(i - 1), false);
            } else {
                v.update(null, false);
            }
        }

        {
            // extra players
            TextView extraPlayersLabel = (TextView) findViewById(R.id.additional_trainers_text);
            View divider3 = findViewById(R.id.additional_trainers_divider);

            if (lobby.extraPlayers > 0) {
                String valueStr = "";
                // Three or more is shown as "≥ 3".
                if (lobby.extraPlayers >= 3) {
                    valueStr = String.format("≥ %d", lobby.extraPlayers);
                } else {
                    valueStr = String.format("%d", lobby.extraPlayers);
                }
                String labelStr = String.format("%s: %s", getString(R.string.extra_players_joining_lobby_text), valueStr);

                Spannable spannable = new SpannableString(labelStr);
                if (!GFun.isEmptyString(valueStr)) {
                    int start = labelStr.indexOf(valueStr);
                    int end = start + valueStr.length();

                    if (start >= 0) {
                        spannable.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                extraPlayersLabel.setText(spannable, TextView.BufferType.SPANNABLE);

                divider3.setVisibility(View.VISIBLE);
                extraPlayersLabel.setVisibility(View.VISIBLE);
            } else {
                divider3.setVisibility(View.GONE);
                extraPlayersLabel.setVisibility(View.GONE);
            }
        }

        String statusStr = "";
        String actionStr = null;
        TextView copyAgainLabel = (TextView) findViewById(R.id.copy_again_label);
        TextView inviteLabel = (TextView) findViewById(R.id.invite_label);
        LinearLayout hostInstructionSection = (LinearLayout) findViewById(R.id.host_instruction_section);

        // Host controls are hidden first and only status 2 shows them again. Guests never change
        // them here.
        if (isHost) {
            copyAgainLabel.setVisibility(View.GONE);
            inviteLabel.setVisibility(View.GONE);
            inviteSentButton.setVisibility(View.GONE);
            lockButton.setVisibility(View.GONE);
            hostInstructionSection.setVisibility(View.GONE);
        }

        if (lobby.status == 0 || lobby.status == 1) {

            ArrayList<String> strings = getStatus0String();
            if (strings != null) {
                statusStr = strings.get(0);
                actionStr = strings.get(1);
            }

            // Clears every pending callback on this handler before posting, so repeated
            // updateViews calls leave a single status loop.
            if (statusLoopHandler != null) {
                statusLoopHandler.removeCallbacksAndMessages(null);
            } else {
                statusLoopHandler = new Handler(Looper.getMainLooper());
            }
            statusLoopHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateStatusTextLoop();
                }
            }, 1000);

        } else if (lobby.status == 2) {
            statusStr = getString(R.string.raid_status_host_invite);
            if (isHost) {
                // The invite is copied, and the phone vibrates, only once per activity.
                if (!hostCopiedToClipboard) {
                    copyInviteToClipboard();
                    hostCopiedToClipboard = true;
                    GFun.viboratePhone(this);
                }

                statusStr = String.format("%s\n\n%s", statusStr, getString(R.string.invite_copy));

                copyAgainLabel.setVisibility(View.VISIBLE);
                inviteSentButton.setVisibility(View.VISIBLE);
                hostInstructionSection.setVisibility(View.VISIBLE);
            }
        } else if (lobby.status == 3) {
            statusStr = getString(R.string.raid_status_host_invite_sent);

            // Guests vibrate once when status 3 is first seen.
            if (!isHost && !inviteSentAlerted) {
                GFun.viboratePhone(this);
                inviteSentAlerted = true;
            }
        }

        // Must run before updateScrollViewBottom, which reads the finish button's visibility.
        updateFinishButtonHidden();
        updateScrollViewBottom();

        updateStatusText(statusStr, actionStr);
    }

    /**
     * Writes "wtr" only when the index differs. Local state changes, and the sim reruns, only
     * after the write succeeds.
     */
    void updateWeatherIndex(final int i) {
        if (lobby.weatherIndex != i) {
            ref.child("wtr").setValue(i).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (task.isSuccessful()) {
                        lobby.weatherIndex = i;
                        simCalc = false;
                        runBattleSimIfDataAvaliable();
                    }
                }
            });
        }

        // The open dialog is closed whether or not a write happened, without waiting for it to
        // finish.
        if (activeBaseDialog != null) {
            activeBaseDialog.dismiss();
            activeBaseDialog = null;
        }
    }
}
