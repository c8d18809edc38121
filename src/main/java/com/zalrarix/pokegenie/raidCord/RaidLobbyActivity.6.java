package com.zalrarix.pokegenie.raidCord;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrarix.pokegenie.BaseActivity;
import com.zalrarix.pokegenie.BattleSimulator.Data.BattlePokemonObject;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.circularProgress.cpUtils;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DatabaseReference;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;

public class RaidLobbyActivity extends BaseActivity
{
    private ServerLobby             lobby;
    private DatabaseReference       ref;
    private boolean                 isHost;

    private RaidLobbyCallback callback;
    private Handler timerHandler = null;
    TextView    guestCountdownLabel = null;
    private static int MAX_GUESTS = 5;
    private int tier;
    public ArrayList<RaidLobbyUserView> userViews;

    /**
     * The guest layout starts hidden, and the countdown label starts empty and is kept for timer
     * updates.
     */
    void setupGeustView() {
        findViewById(R.id.guest_layout).setVisibility(View.INVISIBLE);

        TextView btn = findViewById(R.id.report_host);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportHostPressed();
            }
        });

        TextView timeView = findViewById(R.id.guest_time_left_text);
        timeView.setText("");
        guestCountdownLabel = timeView;

        Button friendBtn = findViewById(R.id.guest_friend_request_button);
        friendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                friendInvitePressed();
            }
        });

        int dp8 = GFun.dp2px(getResources(), 8);
        RelativeLayout clipView = (RelativeLayout)findViewById(R.id.guest_clipboard_view);
        int color1 = Color.parseColor("#F0F0F0");
        clipView.setBackground(GFun.getBackgroundDrawable(dp8, color1, color1, 0));
        // Tapping the clipboard box copies the friend code again.
        clipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                friendCopyAgainPressed();
            }
        });
    }

    void setupViews() {
        // user views: the host first, then one per guest slot
        LinearLayout contentView = (LinearLayout) findViewById(R.id.user_content_view);
        userViews = new ArrayList<>();
        // This builds MAX_GUESTS + 1 views, which is 6. All of them start invisible until the
        // lobby data fills them.
        for (int i = 0; i < MAX_GUESTS + 1; i++) {
            RaidLobbyUserView v = new RaidLobbyUserView(this, null);
            v.setVisibility(View.INVISIBLE);
            final int index = i;
            View nameView = v.findViewById(R.id.name_section);
            nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (index == 0) {
                        if (lobby != null && lobby.host != null) {
                            userInfoTapped(lobby.host, true);
                        }
                    } else {
                        // Slot 0 is the host, so guest slots are offset by one. Taps on slots
                        // beyond the current guest count do nothing.
                        int i = index - 1;
                        if (lobby != null && lobby.guests != null && i < lobby.guests.size()) {
                            userInfoTapped(lobby.guests.get(i), false);
                        }
                    }
                }
            });
            contentView.addView(v);
            userViews.add(v);
        }

        ///// counter //////
        timerHandler = new Handler(Looper.getMainLooper());
        Runnable newTimerRunnable = new Runnable() {
            @Override
            public void run() {
                updateTimer();
            }
        };
        timerHandler.postDelayed(newTimerRunnable, 1000);
    }

    View feedbackPage0;
    protected Dialog finishDialog = null;
    protected RelativeLayout finishLayout = null;

    LinearLayout fbContentView = null;
    public int     raidFailedSelectedIndex = -1;
    SegmentedGroup question6Switch;
    RadioButton q6Yes, q6No;

    TipAdapter tipAdapter;
    Spinner tipSpinner;
    RadioButton q1No, q1Yes;

    void showFinishModal() {
        // The finish dialog is built only once. Later calls just show it again, so the answers and
        // raidFailedSelectedIndex from the earlier showing are kept.
        if (finishDialog != null) {
            finishDialog.show();
            return;
        }

        raidFailedSelectedIndex = -1;

        int marginSize = 10;
        int width = (int)(GFun.getScreenWidth() - cpUtils.dp2px(getResources(), marginSize));

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.raid_feedback_modal, null);
        this.finishLayout = layout;

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        ImageButton closeButton = layout.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (finishDialog != null) {
                    finishDialog.dismiss();
                }
            }
        });

        // The host participation question is only filled in when the lobby has a host. Otherwise
        // the layout's own text remains.
        boolean isParticipating = false;
        TextView participatingQuestion = (TextView)layout.findViewById(R.id.q6_text);
        if (lobby != null) {
            isParticipating = lobby.host != null;
        }
        if (isParticipating) {
            String question = String.format(getString(R.string.raid_finish_question_host_participate), lobby.host.trainerName);
            participatingQuestion.setText(question);
        }

        // thanks host
        View thx0 = layout.findViewById((R.id.thank_host_divider));
        Spinner thx1 = (Spinner)layout.findViewById(R.id.thank_host_spinner);

        if (isHost) {
            thx0.setVisibility(View.GONE);
            thx1.setVisibility(View.GONE);
        } else {
            ImageView thx2 = (ImageView)layout.findViewById(R.id.thank_host_info);
            thx2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GFun.displayAlertDialogWithTitle(getString(R.string.thank_host), getString(R.string.thank_host_des), RaidLobbyActivity.this);
                }
            });

            // The tip range falls back to 1 when this user is not found in the lobby. Otherwise it
            // uses the user's battleLevel.
            int max = 1;
            LobbyUser user = getMyUserObj();
            if (user != null) {
                max = user.battleLevel;
            }
            TipAdapter tipAdapter = new TipAdapter(this, max);
            thx1.setAdapter(tipAdapter);
            // This preselects position 2 of the tip list.
            thx1.setSelection(2);

            this.tipAdapter = tipAdapter;
            this.tipSpinner = thx1;
        }

        this.fbContentView = (LinearLayout)layout.findViewById(R.id.content_layout_view);
        this.feedbackPage0 = layout.findViewById(R.id.scroll_view_page_1);

        SegmentedGroup q1Group = layout.findViewById(R.id.q1_segment);
        RadioButton q1No = layout.findViewById(R.id.q1_no);
        RadioButton q1Yes = layout.findViewById(R.id.q1_yes);
        this.q1No = q1No;
        this.q1Yes = q1Yes;

        // reason
        View reasonSection = layout.findViewById(R.id.reason_section);
        reasonSection.setVisibility(View.GONE);

        ////////// Q2, q3 section ///////////
        final View q2Section = this.finishLayout.findViewById(R.id.questions_2_section);
        final View q3Section = this.finishLayout.findViewById(R.id.questions_3_4_section);

        // Q2 and Q3 start dimmed until Q1 is answered, and both Q1 branches restore alpha 1.
        q2Section.setAlpha(0.4f);
        q3Section.setAlpha(0.4f);

        RadioButton q2d = this.finishLayout.findViewById(R.id.q2_d);
        RadioButton q3d = this.finishLayout.findViewById(R.id.q3_d);
        RadioButton q4d = this.finishLayout.findViewById(R.id.q4_d);
        RadioButton q5d = this.finishLayout.findViewById(R.id.q5_d);
        RadioButton q6d = this.finishLayout.findViewById(R.id.q6_d);

        // Each question starts with its "d" option checked.
        q2d.setChecked(true);
        q3d.setChecked(true);
        q4d.setChecked(true);
        q5d.setChecked(true);
        q6d.setChecked(true);

        View q4NaText = layout.findViewById(R.id.q4_na_text);

        // q3
        SegmentedGroup q3Segment = (SegmentedGroup)layout.findViewById(R.id.q3_segment);
        TextView q3Text = (TextView)layout.findViewById(R.id.q3_text);

        q3Segment.setAlpha(0.4f);
        q3Text.setAlpha(0.4f);


        RadioButton q3m1 = layout.findViewById(R.id.q3_1);
        RadioButton q3m2 = layout.findViewById(R.id.q3_2);
        RadioButton q3m3 = layout.findViewById(R.id.q3_3);
        RadioButton q3m4 = layout.findViewById(R.id.q3_4);
        RadioButton q3m5 = layout.findViewById(R.id.q3_5);

        // extraPlayers counts empty guest slots, floored at 0, and shifts the Q3 labels down by
        // that amount. For example, 2 guests gives 3, so the labels read ≤2, 3, 4, 5, ≥6. With 5
        // or more guests the labels stay ≤5 through ≥9.
        int extraPlayers = 0;
        if (this.lobby != null && this.lobby.guests != null) {
            extraPlayers = Math.max(5-this.lobby.guests.size(), 0);
        }
        q3m1.setText(String.format("≤%d", 5-extraPlayers));
        q3m2.setText(String.format("%d", 6-extraPlayers));
        q3m3.setText(String.format("%d", 7-extraPlayers));
        q3m4.setText(String.format("%d", 8-extraPlayers));
        q3m5.setText(String.format("≥%d", 9-extraPlayers));

        // q4 - win loss
        View q4WinSeg = layout.findViewById(R.id.q4_segment);
        this.question6Switch = (SegmentedGroup)layout.findViewById(R.id.q6_segment);
        this.q6No = (RadioButton)layout.findViewById(R.id.q6_no);
        this.q6Yes = (RadioButton)layout.findViewById(R.id.q6_yes);

        View q4Text = layout.findViewById(R.id.q4_text);

        /////////// Q1 //////////////
        q1Group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton btn = (RadioButton)group.findViewById(checkedId);

                // These are identity checks against the buttons captured above, so the same
                // layout's buttons must be compared.
                if (btn == q1No) {
                    q3Text.setText(getString(R.string.raid_finish_how_many_participated_lobby));
                    if (isHost) {
                        q4NaText.setVisibility(View.VISIBLE);
                        q4WinSeg.setVisibility(View.GONE);
                        q4Text.setAlpha(0.4f);
                    } else {
                        reasonSection.setVisibility(View.VISIBLE);
                        q3Section.setVisibility(View.GONE);
                        // Only reason codes 0 and 2 change the Q2 and Q3 switches here. Codes 4
                        // and 20, and -1 when nothing is picked, leave them as they are.
                        if (raidFailedSelectedIndex == 0) {
                            setQ3SwitchEnabled(false);
                            setQ2SwitchEnabled(false);
                        } else if (raidFailedSelectedIndex == 2) {
                            setQ3SwitchEnabled(false);
                            setQ2SwitchEnabled(true);
                        }
                    }

                    q2Section.setAlpha(1);
                    q3Section.setAlpha(1);
                    q3Segment.setAlpha(1);
                    q3Text.setAlpha(1);

                }  else if (btn == q1Yes) {
                    setQ2SwitchEnabled(true);
                    setQ3SwitchEnabled(true);
                    q3Text.setText(getString(R.string.raid_finish_how_many_participated));
                    if (isHost) {
                        q4NaText.setVisibility(View.GONE);
                        q4WinSeg.setVisibility(View.VISIBLE);
                        q4Text.setAlpha(1);
                        q3Text.setAlpha(1);
                    }
                    reasonSection.setVisibility(View.GONE);
                    q3Section.setVisibility(View.VISIBLE);

                    q2Section.setAlpha(1);
                    q3Section.setAlpha(1);
                    q3Segment.setAlpha(1);
                    q3Text.setAlpha(1);
                }
                updateFeedbackButtonText();
                updateFeedbackButtonAlpha();
            }
        });

        /////////////// Q3 ///////////
        SegmentedGroup q3Group = layout.findViewById(R.id.q3_segment);
        final View featureSection = layout.findViewById(R.id.questions_6_section);

        q3Group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The feature question is only considered for guests in tier 5 and above. For the
                // host and lower tiers the section keeps its current visibility.
                if (!isHost && tier >= 5) {
                    int index = getQ3Index();
                    if (index == 0) {
                        featureSection.setVisibility(View.GONE);
                    } else {
                        // getQ3Index is mapped to a head count as index + 4 and compared with
                        // lobby.extraPlayers + 6. With lobby.extraPlayers at 0, index 1 gives 5
                        // and can show the feature section, while index 2 gives 6 and hides it.
                        // This reads lobby without a null check, so lobby must be set for guests
                        // in tier 5 and above.
                        int count = index + 4;
                        if (count >= lobby.extraPlayers + 6) {
                            featureSection.setVisibility(View.GONE);
                        } else {
                            if (q1Yes.isChecked()) {
                                featureSection.setVisibility(View.VISIBLE);
                            } else {
                                featureSection.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                updateFeedbackButtonText();
            }
        });

        SegmentedGroup q5Group = layout.findViewById(R.id.q5_segment);
        q5Group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                updateFeedbackButtonText();
            }
        });

        SegmentedGroup q6Group = layout.findViewById(R.id.q6_segment);
        q6Group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                updateFeedbackButtonText();
            }
        });

        TextView q1Text = layout.findViewById(R.id.q1_text);
        TextView q5Text = layout.findViewById(R.id.q5_text);
        SegmentedGroup q5Segment = layout.findViewById(R.id.q5_segment);
        // The host gets Q5 in place of Q2 and has no failure reasons. Guests get the reason rows
        // instead.
        if (isHost) {
            q1Text.setText(R.string.raid_finish_question_1_host);
            q2Section.setVisibility(View.GONE);
            q5Text.setText(R.string.raid_finish_question_2_host);
            q5Text.setVisibility(View.VISIBLE);
            q5Segment.setVisibility(View.VISIBLE);
        } else {
            q5Text.setVisibility(View.GONE);
            q5Segment.setVisibility(View.GONE);
            q1Text.setText(R.string.raid_finish_question_1);
            // reason section
            View r1 = layout.findViewById(R.id.reaon_1_section);
            r1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The reason codes are 0, 2, 4 and 20. Only 0 and 2 are checked again in the
                    // Q1 listener.
                    failedReasonPressed(0);
                }
            });
            View r2 = layout.findViewById(R.id.reaon_3_section);
            r2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    failedReasonPressed(2);
                }
            });

            View r3 = layout.findViewById(R.id.reaon_5_section);
            r3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    failedReasonPressed(4);
                }
            });

            View r4 = layout.findViewById(R.id.reaon_o_section);
            r4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    failedReasonPressed(20);
                }
            });
        }

        Button yesToAllButton = finishLayout.findViewById(R.id.yes_to_all_button);
        Button submitButton = finishLayout.findViewById(R.id.submit_button);

        yesToAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                yesToAllPressed();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishFeedbackPressed();
            }
        });

        // This sets the initial button alpha before any answer is given.
        updateFeedbackButtonAlpha();

        dialog.setContentView(layout);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Copying the window's current attributes means only the width, screen minus 10 dp, and
        // the height change.
        params.copyFrom(dialog.getWindow().getAttributes());
        params.width = width;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // The dialog is not cancelable, so back and outside taps do not dismiss it. Only the close
        // button does.
        dialog.setCancelable(false);
        dialog.show();
        dialog.getWindow().setAttributes(params);

        this.finishDialog = dialog;
    }

    private Dialog retryQueueDialog = null;
    public TextView retryOfferText = null;
    boolean isRemoved           = false;

    /**
     * Unlike the finish modal, this builds a new dialog on every call and replaces the stored
     * reference.
     */
    public void showRetryQueueModal(boolean isRemoved) {
        this.isRemoved = isRemoved;
        int marginSize = 10;
        int width = (int)(GFun.getScreenWidth() - cpUtils.dp2px(getResources(), marginSize));

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.raid_retry_queue_modal, null);

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        Button retryButton = layout.findViewById(R.id.retry_button);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryButtonPressed();
            }
        });
        TextView retryLeave = layout.findViewById(R.id.leave_label);
        retryLeave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryLeavePressed();
            }
        });
        retryOfferText = layout.findViewById(R.id.offer_ends_text);
        updateOfferText();

        TextView reasonText = layout.findViewById(R.id.reason_text);
        String reason = null;

        if (isRemoved) {
            reason = getString(R.string.you_have_been_removed);
        } else if (this.lobby.requeueStatus == 1) {
            reason = getString(R.string.host_left);
        } else if (this.lobby.requeueStatus == 2) {
            reason = getString(R.string.host_invalid_trainer_code);
        } else if (this.lobby.requeueStatus == 3) {
            reason = getString(R.string.host_friend_list_full);
        } else {
            reasonText.setVisibility(View.GONE);
        }

        if (reason != null) {
            String rstring = String.format("%s: %s", getString(R.string.Status), reason);
            SpannableString st = new SpannableString(rstring);
            if (!GFun.isEmptyString(reason)) {
                // The span covers the first occurrence of the reason text in the combined string.
                // The index >= 0 check skips styling when it is not found.
                int index = rstring.indexOf(reason);
                int endIndex = index+ reason.length();
                if (index >= 0) {
                    st.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)),
                            index, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    st.setSpan(new StyleSpan(Typeface.BOLD),
                            index, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            reasonText.setText(st, TextView.BufferType.SPANNABLE);
        }

        TextView reasonText2 = (TextView)layout.findViewById(R.id.reason_text_2);
        if (isRemoved) {
            reasonText2.setVisibility(View.VISIBLE);
        }

        dialog.setContentView(layout);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(dialog.getWindow().getAttributes());
        params.width = width;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.setCancelable(false);
        dialog.show();
        dialog.getWindow().setAttributes(params);

        this.retryQueueDialog = dialog;
    }


    void showTimeoutAlert(boolean isValidTrainerCode) {
        if (callback == null) {
            return;
        }
        // alertType is passed to the callback. It is 2 for the host, 3 for a guest whose trainer
        // code is valid, and 1 for any other guest.
        int alertType = 0;
        if (isHost) {
            alertType = 2;
        } else if (isValidTrainerCode) {
            alertType = 3;
        } else {
            alertType = 1;
        }
        String msg;
        if (alertType == 3) {
            msg = String.format(getString(R.string.remote_raid_join_msg_o), GFun.RAID_JOIN_TIME_OUT);
            FirebaseAnalytics.getInstance(this).logEvent("raid_lobby_to1", null);

        } else {
            String main = getString(isHost ? R.string.host_raid_ins_5 : R.string.friend_invite_ins_5);
            // This strips the "4) " step numbering from the reused instruction text. Both the
            // ASCII and the full-width parenthesis forms are removed because localized strings use
            // either one.
            main = main.replace("4) ", "");
            main = main.replace("4）", "");
            msg = String.format("%s\n\n%s", main, getString(R.string.timed_out_message));
            if (!isHost) {
                FirebaseAnalytics.getInstance(this).logEvent("raid_lobby_to2", null);
            } else {
                FirebaseAnalytics.getInstance(this).logEvent("raid_lobby_toh", null);
            }
        }

        if (this.callback != null) {
            callback.dismissAndShowAlert(getString(R.string.timed_out), msg, alertType);
        }
    }

    ArrayList<BattlePokemonObject> firstTeam = null;
    ArrayList<BattlePokemonObject> secondTeam = null;
    ArrayList<BattlePokemonObject> thirdTeam = null;
    private int currentTeamNum = 0;

    /**
     * currentTeamNum 0, 1 or 2 selects the team. Any other value, a null team, or p at or beyond
     * the team size copies nothing.
     */
    void teamPokemonPressedAtIndex(int p) {
        ArrayList<BattlePokemonObject> team = null;
        if (this.currentTeamNum == 0) {
            team = this.firstTeam;
        } else if (this.currentTeamNum == 1) {
            team = this.secondTeam;
        } else if (this.currentTeamNum == 2) {
            team = this.thirdTeam;
        }
        if (team != null && p < team.size()) {

            FirebaseAnalytics.getInstance(this).logEvent("lobby_single_copy", null);

            BattlePokemonObject poke = team.get(p);
            String cpString = getString(R.string.CP);
            String quickMove = DATA_M.getM().localizedMove(poke.quickMove);
            String chargeMove = DATA_M.getM().localizedMove(poke.chargeMove);
            String[] moveList = DATA_M.getM().processMoveSearchString(quickMove, chargeMove);
            String quickMoveStr = moveList[0];
            String chargeMoveStr = moveList[1];

            // The search string joins the effective number, the localized CP label with the CP,
            // and the two moves, each separated by "&", with "@" before each move. For example,
            // with number 150 and CP 3000 it gives "150&CP3000&@quick&@charge".
            String copyString = String.format("%d&%s%d&@%s&@%s",
                    GFun.effectivePokemonNum(poke.pokemonNum), cpString, poke.cp(), quickMoveStr, chargeMoveStr);
            ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Pkmn search string", copyString);
            clipboard.setPrimaryClip(clip);
            String msgString = String.format(getString(R.string.single_poke_copy_text), poke.pokemonName());
            Toast.makeText(this, msgString, Toast.LENGTH_SHORT).show();
        }
    }

    void testing() {
        if (!GFun.isFirebaseDev()) {
            return;
        }
        // This only runs on the Firebase dev project. The host writes state 2 to every guest's
        // g/<userId>/s node.
        if (isHost && lobby.guests != null) {
            for (LobbyUser user: lobby.guests) {
                String userId = user.userId;

                DatabaseReference guestState = ref.child("g").child(userId).child("s");
                guestState.setValue(2);
            }
        }

    }
}
