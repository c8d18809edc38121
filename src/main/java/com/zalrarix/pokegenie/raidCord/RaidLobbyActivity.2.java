package com.zalrarix.pokegenie.raidCord;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.transition.Fade;
import androidx.transition.TransitionManager;

import com.zalrarix.pokegenie.BaseActivity;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.signIn.SignInManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class RaidLobbyActivity extends BaseActivity {
    private String raidId;
    private String lobbyId;
    private int tier;
    private boolean isHost;
    private ServerLobby lobby;
    private boolean noPenalty;

    private RaidLobbyCallback callback;
    private Button lockButton = null;
    protected RelativeLayout finishLayout = null;

    private Handler requeueTimerHandler = null;

    int lastLobbyPosition;

    public boolean wentToBackgroundGuest = false;

    public int raidFailedSelectedIndex = -1;

    void finishPressed() {
        showFinishModal();
    }

    void dismissView(){
        if (requeueTimerHandler != null) {
            // Pending requeue callbacks are dropped so none run after the activity finishes.
            requeueTimerHandler.removeCallbacksAndMessages(null);
        }

        DATA_M.getM().deleteLobbyContext();
        finish();
    }

    ArrayList<String> getStatus0String(){
        String statusString = "";
        String countDownString = "";
        String timeOutString = null;
        // Only joining (0) and ready (1) produce text, so callers must handle a null return.
        if (lobby.status != 0 && lobby.status != 1) {
            return null;
        }
        {
            // room state
            if (lobby.created != null){
                // Seconds since creation, minus bonus time given in milliseconds. Created 3600 s
                // ago with bonusTime 600000 gives 3000 s.
                long seconds = ((new java.util.Date()).getTime())/1000;
                seconds -= lobby.created.getTime()/1000;

                // remove bonus time
                seconds -= lobby.bonusTime/1000;

                int timeoutInSec = GFun.LOBBY_TIME_OUT;
                // The timeout warning appears only in the last 300 seconds before LOBBY_TIME_OUT,
                // and the remaining time is clamped at 0 rather than shown negative.
                if (seconds > timeoutInSec - 300) {
                    timeOutString = String.format(getString(R.string.lobby_time_out), Math.max(timeoutInSec - (int)seconds, 0));
                }
            }

            if (lobby.status == 0 || lobby.status == 1) {
                // The old visibility is kept so the scroll view is re-laid out only when the lock
                // button actually toggles.
                int oldVisibility = lockButton.getVisibility();

                if (lobby.status == 1) {
                    statusString = getString(R.string.raid_status_ready);
                    if (isHost) {
                        statusString += "\n\n";
                        statusString += getString(R.string.host_do_not_start_raid);
                    }
                }else{
                    statusString = getString(R.string.raid_status_joining);
                }

                // check lock state
                if (lobby.placedTime != null && lobby.guests.size() > 0){
                    long seconds = ((new java.util.Date()).getTime())/1000;
                    seconds -= lobby.placedTime.getTime()/1000;

                    int timeOut = GFun.RAID_NOP_TIME;
                    if (tier <= 3) {
                        timeOut = GFun.RAID_NOP_TIME_T3;
                    }

                    // Everything below applies only after the no-penalty period since placement.
                    // From tier 5 up, only the not-full message is added and the lock button
                    // visibility is left as it was.
                    if ((int) seconds > timeOut) {
                        if (tier < 5) {

                            int lockCountDown = (tier <= 3) ? GFun.RAID_LOCK_TIME_T3 : GFun.RAID_LOCK_TIME;
                            // Remaining lock wait is the tier's lock time minus seconds since
                            // placement, and it can go negative. With a lock time of 600 and 450
                            // seconds elapsed it is 150; at 700 seconds it is -100, which still
                            // goes into countDownString.
                            lockCountDown = lockCountDown - (int) seconds;
                            countDownString = String.format("%d", lockCountDown);

                            String lockString = (lockCountDown > 0) ?
                                    String.format(getString(R.string.host_can_lock_room_in), lockCountDown) :
                                    getString(R.string.host_can_lock_room);


                            if (lobby.lobbyLocked) {
                                statusString += "\n\n";
                                statusString += getString(R.string.lobby_is_locked);
                            } else if (lobby.status == 0) {
                                statusString += "\n\n";
                                statusString += getString(R.string.room_not_full_message);

                                statusString += "\n\n";
                                statusString += lockString;

                                statusString += "\n\n";
                                statusString += getString(R.string.lock_room_des);
                            } else {
                                statusString += "\n\n";
                                statusString += lockString;
                                statusString += "\n\n";
                                statusString += getString(R.string.lock_room_des);
                            }

                            // The lock button is for the host only, once the countdown has reached
                            // zero, with at least one guest, and while the room is unlocked.
                            if (isHost && lockCountDown <= 0 && lobby.guests.size()>0 && !lobby.lobbyLocked){
                                lockButton.setVisibility(View.VISIBLE);

                            } else{
                                lockButton.setVisibility(View.GONE);
                            }

                        } else if (lobby.status == 0) {
                            statusString += "\n\n";
                            statusString += getString(R.string.room_not_full_message);
                        }
                        // Set once the no-penalty period has passed and never cleared here.
                        noPenalty = true;
                    }
                }else{
                    lockButton.setVisibility(View.GONE);
                }

                if (oldVisibility != lockButton.getVisibility()){
                    // layout changes when the lock button shows or hides
                    updateScrollViewBottom();
                }
            }
        }

        if (timeOutString != null){
            // The timeout warning is put ahead of all other status text.
            statusString = String.format("%s\n\n%s", timeOutString, statusString);
        }

        // Element 0 is the status text and element 1 the lock countdown, which is empty unless the
        // lock countdown was computed.
        ArrayList<String> ret = new ArrayList<>();
        ret.add(statusString);
        ret.add(countDownString);
        return ret;
    }

    void fetchCurrentPlacement(){
        if (checkPlacementLabel())
            return;
        // The next fetch is scheduled before the request is sent, so polling continues whether
        // this call succeeds, fails or is dropped.
        scheduleFetchPlacement();

        Map<String, Object> map = new HashMap<>();
        map.put("pokeId", raidId);
        map.put("lobbyId", lobbyId);
        if (express > 0) {
            map.put("express", 1);
        }

        FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();

        mFunctions.getHttpsCallable("getLobbyPosition")
                .call(map)
                .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                    @Override
                    public void onComplete(Task<HttpsCallableResult> task) {
                        // On failure the label keeps its previous value and only a log line is
                        // written.
                        if (!task.isSuccessful()) {
                            Exception e = task.getException();
                            Log.v("pgTest", String.format("request failed %s", e.getMessage()));
                        }
                        else {
                            Object obj = task.getResult().getData();
                            Map<String, Object> map = (Map<String, Object>)obj;
                            int pos = ServerHelper.processInt(map.get("pos"));
                            boolean hasMore = ServerHelper.processBoolean(map.get("more"));

                            // A position is shown only when it is not worse than the last one
                            // shown, when none has been shown yet (negative), or when it jumped by
                            // more than 20. Small increases are ignored, so with 10 shown, 15 is
                            // dropped but 35 is displayed.
                            if (pos >= 0 && (pos <= lastLobbyPosition || lastLobbyPosition < 0 ||
                                    pos - lastLobbyPosition > 20)) {
                                String posStr = GFun.formatNumber(pos);
                                // The "more" flag makes the number a lower bound, shown as "> n".
                                if (hasMore)
                                    posStr = String.format("> %s", posStr);
                                String displayString = String.format("%s: %s",
                                        (express > 0)
                                        ? getString(R.string.lobby_position_express)
                                        : getString(R.string.lobby_position),
                                        posStr);
                                Spannable spannable = new SpannableString(
                                        displayString);
                                if (!GFun.isEmptyString(posStr)) {
                                    int startIndex = displayString.indexOf(posStr);
                                    int endIndex = startIndex + posStr.length();
                                    // Bold and color cover only the number, and are skipped if it
                                    // is not found in the text.
                                    if (startIndex >= 0) {
                                        spannable.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, RaidLobbyActivity.this)),
                                                startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        spannable.setSpan(new StyleSpan(Typeface.BOLD),
                                                startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    }
                                }
                                if (lobbyPlacementLabel != null) {
                                    lobbyPlacementLabel.setText(spannable, TextView.BufferType.SPANNABLE);
                                    lobbyPlacementLabel.setVisibility(View.VISIBLE);
                                    // lastLobbyPosition advances only when the label exists and
                                    // the text was actually shown.
                                    lastLobbyPosition = pos;
                                }
                            }
                        }
                    }
                });

    }

    boolean isMultiWindow(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // isInMultiWindowMode exists only from API 24; older devices count as not
            // multi-window.
            return isInMultiWindowMode();
        }else{
            return false;
        }
    }

    boolean hostHasTimedOut(){
        long timeoutSeconds = GFun.HOST_INVITE_TIME_OUT;

        long seconds = (new Date()).getTime()/1000;
        long lastActionTime = 0;
        int status = 0;
        if (lobby != null) {
            LobbyUser host = lobby.host;
            // While resuming, host state comes from the saved lobby context instead of the live
            // host object.
            if (resuming) {
                if (savedLobbyContext != null) {
                    lastActionTime = savedLobbyContext.hostLastActionTime;
                    status = savedLobbyContext.hostStatus;
                }
            } else {
                if (host != null && host.lastActionTime != null) {
                    lastActionTime = host.lastActionTime.getTime();
                    status = host.status;
                }
            }
            // Only a host in status 0 with a known action time (milliseconds) can time out. With a
            // timeout of 300 and a last action 320 s ago, 300 - 320 = -20, which means timed out.
            // A future action time is clamped to 0 elapsed.
            if (status == 0 && lastActionTime > 0) {
                int timeDiff = (int) Math.max(seconds - lastActionTime/1000, 0);
                timeoutSeconds -= timeDiff;
                return (timeoutSeconds < 0);
            }
        }
        return false;
    }

    public void failedReasonPressed(int index){
        raidFailedSelectedIndex = index;
        // Alpha is refreshed even when the finish layout is absent, before the early return.
        updateFeedbackButtonAlpha();
        if (finishLayout == null)
            return;
        View reaon_1_check = finishLayout.findViewById(R.id.reaon_1_check);
        View reaon_3_check = finishLayout.findViewById(R.id.reaon_3_check);
        View reaon_5_check = finishLayout.findViewById(R.id.reaon_5_check);
        View reaon_o_check = finishLayout.findViewById(R.id.reaon_o_check);

        reaon_1_check.setVisibility(View.INVISIBLE);
        reaon_3_check.setVisibility(View.INVISIBLE);
        reaon_5_check.setVisibility(View.INVISIBLE);
        reaon_o_check.setVisibility(View.INVISIBLE);

        // Only indices 0, 2, 4 and 20 show a check; any other index hides every check and leaves
        // both switches as they were.
        if (index == 0) {
            reaon_1_check.setVisibility(View.VISIBLE);
            setQ3SwitchEnabled(false);
            setQ2SwitchEnabled(false);
        }
        else if (index == 2) {
            reaon_3_check.setVisibility(View.VISIBLE);
            setQ3SwitchEnabled(false);
            setQ2SwitchEnabled(true);
        }
        else if (index == 4) {
            reaon_5_check.setVisibility(View.VISIBLE);
            setQ3SwitchEnabled(true);
            setQ2SwitchEnabled(true);
        }
        else if (index == 20) {
            reaon_o_check.setVisibility(View.VISIBLE);
            setQ3SwitchEnabled(true);
            setQ2SwitchEnabled(true);
        }
        updateFeedbackButtonText();
        updateFeedbackButtonAlpha();
    }

    public boolean resuming = false;

    View feedbackPage0;
    View feedbackPage3;
    SegmentedGroup question6Switch;

    private TextView lobbyPlacementLabel = null;

    public int guestInviteSentCount = 0;

    int fbCurPage;
    Spinner tipSpinner;
    TipAdapter tipAdapter;

    ArrayList<View> feedbackPages;
    ArrayList<View> feedbackNameMismatchArray;
    ArrayList<View> feedbackNonPartArray;
    boolean fbHasNameMismatch;
    boolean fbNonParticipation;
    LinearLayout fbContentView = null;

    private int dbNum = 0;

    int getQ3Index() {
        SegmentedGroup segment = (SegmentedGroup)feedbackPage0.findViewById(R.id.q3_segment);
        View buttonView = segment.findViewById(segment.getCheckedRadioButtonId());
        if (buttonView != null) {
            int selectedIndex = segment.indexOfChild(buttonView);
            return selectedIndex;
        }

        // No checked button returns 0, the same value as the first segment being chosen.
        return 0;
    }

    void finishFeedbackPressed(){
        if (finishLayout != null) {

            // Before the last page the button only advances; feedback is sent from the last page.
            if (fbCurPage + 1 < feedbackPages.size()) {
                feedbackTransitionToPage(fbCurPage + 1, false);
                return;
            }

            addFullScreenLoaderView();


            // last page: collect answers and send feedback
            RadioButton q2_d = (RadioButton)feedbackPage0.findViewById(R.id.q2_d);
            RadioButton q4_d = (RadioButton)feedbackPage0.findViewById(R.id.q4_d);
            RadioButton q5_d = (RadioButton)feedbackPage0.findViewById(R.id.q5_d);
            RadioButton q6_d = (RadioButton)feedbackPage0.findViewById(R.id.q6_d);
            RadioButton q1_no = (RadioButton)feedbackPage0.findViewById(R.id.q1_no);
            RadioButton q2_no = (RadioButton)feedbackPage0.findViewById(R.id.q2_no);
            RadioButton q4_no = (RadioButton)feedbackPage0.findViewById(R.id.q4_no);
            RadioButton q5_no = (RadioButton)feedbackPage0.findViewById(R.id.q5_no);
            RadioButton q6_no = (RadioButton)feedbackPage0.findViewById(R.id.q6_no);
            RadioButton q1_yes = (RadioButton)feedbackPage0.findViewById(R.id.q1_yes);
            RadioButton q2_yes = (RadioButton)feedbackPage0.findViewById(R.id.q2_yes);
            RadioButton q4_yes = (RadioButton)feedbackPage0.findViewById(R.id.q4_yes);
            RadioButton q5_yes = (RadioButton)feedbackPage0.findViewById(R.id.q5_yes);
            RadioButton q6_yes = (RadioButton)feedbackPage0.findViewById(R.id.q6_yes);

            int q3a = getQ3Index();
            boolean hasQ6 = (question6Switch != null && question6Switch.getVisibility() == View.VISIBLE);

            // q1 is -1 when neither answer is checked; q2, q4 and q6 are 0 for default, 1 for no
            // and 2 for yes.
            int q1a = -1;
            if (q1_no.isChecked()) q1a = 0;
            if (q1_yes.isChecked()) q1a = 1;

            q2_d.isChecked();
            int q2a = q2_no.isChecked() ? 1 : 0;
            if (q2_yes.isChecked()) q2a = 2;

            q4_d.isChecked();
            int q4a = q4_no.isChecked() ? 1 : 0;
            if (q4_yes.isChecked()) q4a = 2;

            q5_d.isChecked();
            q5_no.isChecked();
            q5_yes.isChecked();

            int q6a = 0;
            if (hasQ6) {
                q6_d.isChecked();
                q6a = q6_no.isChecked() ? 1 : 0;
                if (q6_yes.isChecked()) q6a = 2;
            }

            Map<String, Object> map = new HashMap<>();

            map.put("q1", q1a);
            // The failure reason is sent only by guests who answered no; q4 is sent only after a
            // yes.
            if (q1a == 0) {
                if (!isHost) map.put("q1r", raidFailedSelectedIndex);
            } else if (q1a == 1) {
                map.put("q4", q4a);
            }
            map.put("q3", q3a);
            if (hasQ6) {
                map.put("q6", q6a);
            }
            if (!isHost) {
                map.put("q2", q2a);
            } else {
                if (fbHasNameMismatch) {
                    ArrayList<String> array = new ArrayList<>();
                    for (View arrayItem : feedbackNameMismatchArray) {
                        String id = (String)arrayItem.getTag();
                        if (id != null && id instanceof String) {
                            ImageView checkImage = (ImageView)arrayItem.findViewById(R.id.check_image);
                            if (checkImage.getVisibility() == View.VISIBLE) {
                                array.add(id);
                            }
                        }
                    }


                    if (array.size() > 0) {
                        // Ids of guests whose check image is visible, comma separated.
                        map.put("gnm", TextUtils.join(",", array));
                    }
                }


                if (fbNonParticipation) {
                    ArrayList<String> array = new ArrayList<>();
                    for (View arrayItem : feedbackNonPartArray) {
                        String id = (String)arrayItem.getTag();
                        if (id != null && id instanceof String) {
                            Spinner spinner = (Spinner)arrayItem.findViewById(R.id.report_spinner);
                            int selected = spinner.getSelectedItemPosition();
                            // Spinner position 3 is reported as 4; position 0 means no report and
                            // is never sent. An entry looks like "id:4", and entries are separated
                            // by ";".
                            if (selected == 3) selected = 4;
                            if (selected > 0 && selected <= 4) {
                                array.add(String.format("%s:%s", id, String.valueOf(selected)));
                            }
                        }
                    }


                    if (array.size() > 0) {
                        map.put("np", TextUtils.join(";", array));
                    }
                }

            }


            if (savedLobbyContext.reprtedUsers != null) {
                ArrayList<String> array = new ArrayList<>();
                if (savedLobbyContext.reprtedUsers.size()>0) {
                    for (String userId : savedLobbyContext.reprtedUsers.keySet()) {
                        array.add(String.format("%s:%s", userId, String.valueOf(savedLobbyContext.reprtedUsers.get(userId))));
                    }

                    // Reported users go out as "userId:level" pairs separated by ";".
                    map.put("r_lvl", TextUtils.join(";", array));
                }
            }

            if (!isHost && tipAdapter != null && tipSpinner != null) {
                int tip = (Integer)tipSpinner.getSelectedItem();
                map.put("tip", tip);
            }


            map.put("r", 1);


            // The raid and lobby ids are concatenated with no separator to form one key.
            String raidLobbyKey = String.format("%s%s", raidId, lobbyId);

            // updateChildren merges these fields into this user's node without waiting for the
            // write to finish.
            ServerHelper.getRaidDatabaseRef(dbNum)
                    .getReference("feedback")
                    .child(raidLobbyKey)
                    .child("u")
                    .child(myUserId())
                    .updateChildren(map);

            FirebaseAnalytics.getInstance(this).logEvent("feeback_sent", null);

            // A guest whose raid failed for any reason other than 3 or 4 gets the trainer-name
            // alert through the callback.
            if (!isHost && q1a == 0 && raidFailedSelectedIndex != 4 && raidFailedSelectedIndex != 3) {
                if (callback != null) {
                    callback.dismissedWithTrainerNameAlert();
                }
            }
        }

        // The loader is removed right away, since the database write above is not awaited.
        removeFullScreenLoaderView();


        if (isHost) {
            FirebaseAnalytics.getInstance(this).logEvent("raid_lobby_finish_feedback_host", null);
        } else {
            FirebaseAnalytics.getInstance(this).logEvent("raid_lobby_finish_feedback_guest", null);
        }

        dismissView();
    }

    void feedbackTransitionToPage(int newPage, boolean jump){
        View oldPageView = feedbackPages.get(fbCurPage);
        View page = feedbackPages.get(newPage);

        Fade fade = new Fade();
        fade.setDuration(200);
        // The transition must begin before the views are swapped, or the change would not fade.
        TransitionManager.beginDelayedTransition(fbContentView, fade);


        fbContentView.removeAllViews();

        fbContentView.addView(page);

        fbCurPage = newPage;

        updateFeedbackButtonText2();
        updateFeedbackButtonAlpha();

        if (page == feedbackPage3) {
            // Spinners on the non-participation page are re-enabled each time that page is shown.
            for (View nameView : feedbackNonPartArray) {
                Spinner spinner = (Spinner)nameView.findViewById(R.id.report_spinner);
                spinner.setEnabled(true);
                spinner.setAlpha(1.0f);
            }
        }
    }

    SaveLobbyContext savedLobbyContext = null;

    public int express = 0;

    void friendCopyAgainPressed() {
        String friendCode = copyFriendInviteToClipboard();
        String message = String.format(getString(R.string.copied_to_clipboard), friendCode);
        GFun.displayAlertDialog(message, this);
    }

    void friendInvitePressed() {
        // After the guest has gone to the background, invites are sent without any prompt.
        if (wentToBackgroundGuest) {
            sendFriendInvite();
        } else {

            // The first press outside multi-window only shows the notice and sends nothing; later
            // presses offer a confirm button that sends.
            if (guestInviteSentCount < 1 && !isMultiWindow()) {
                GFun.displayAlertDialog(getString(R.string.sent_friend_invite_first), this);
            } else {
                AlertDialog.Builder alertDialog = GFun.getAlertDialog(getString(R.string.sent_friend_invite_first), this);
                alertDialog.setPositiveButton(R.string.friend_request_sent, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendFriendInvite();
                    }
                });

                alertDialog.setNeutralButton(R.string.Cancel, null);
                alertDialog.show();
            }

            // The count rises on every press made before the background state, including the
            // notice-only one.
            guestInviteSentCount += 1;
        }
    }

    LobbyUser getMyUserObj(){
        if (lobby != null) {
            if (isHost) {
                return lobby.host;
            } else {
                // A guest is looked up by the signed-in user id.
                String myUserId = SignInManager.manager().getUserId();
                return lobby.findLobbyUser(myUserId);
            }
        } else {
            return null;
        }
    }

    String generateInviteString() {
        ArrayList<String> names = new ArrayList<>();
        for (LobbyUser user : lobby.guests) {
            names.add(user.trainerName);
        }
        // Names are joined with commas in guest order; with no guests the result is an empty
        // string.
        return TextUtils.join(",", names);
    }

    String getWeatherString() {
        // An index outside the weather list, including a negative one, yields an empty string.
        if (lobby.weatherIndex >= 0 && lobby.weatherIndex < DATA_M.getM().weatherArray.size()) {
            return DATA_M.getM().weatherArray.get(lobby.weatherIndex);
        } else {
            return "";
        }
    }

    @Override
    protected boolean hasAds() {
        return true;
    }
}
