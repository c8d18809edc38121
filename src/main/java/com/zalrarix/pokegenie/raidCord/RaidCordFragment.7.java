package com.zalrarix.pokegenie.raidCord;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.zalrarix.pokegenie.BaseActivity;
import com.zalrarix.pokegenie.BaseFragment;
import com.zalrarix.pokegenie.BattleSimulator.BattlePartyView;
import com.zalrarix.pokegenie.BattleSimulator.Data.BattlePokemonObject;
import com.zalrarix.pokegenie.BattleSimulator.Data.DefenderPlaceholderObject;
import com.zalrarix.pokegenie.PoGoApplication;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.GlobalState;
import com.zalrarix.pokegenie.signIn.PGNetworkHandler;
import com.zalrarix.pokegenie.signIn.SignInManager;
import com.google.firebase.database.DatabaseReference;

import info.hoang8f.android.segmented.SegmentedGroup;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class RaidCordFragment extends BaseFragment
        implements RaidAdapterCallback, RaidServerAdapterCallback, RaidLobbyCallback, RaidQueueCallback{

    protected Dialog addToQueueDialog = null;
    TextView queueLabel = null;
    TextView queueInfoLabel = null;
    TextView queueCompactPlacementLabel = null;

    public interface BanAlertHandler {
        public void finished();
    }

    private Handler placementHandler = null;
    RaidCordHostSection hostSection = null;

    public void removeFromQueueCompletion(PGNetworkHandler handler, String raidId, boolean forceRemove) {
        GlobalState.sharedState().raidInProgress = false;
        RaidQueueManager.manager().detachQueueListener();

        // Pending placement callbacks are dropped so they cannot run after the queue has been
        // left.
        if (placementHandler != null) {
            placementHandler.removeCallbacksAndMessages(null);
        }

        // Nulling the labels makes any later setQueuePlacement call skip the queue modal's labels.
        queueLabel = null;
        queueInfoLabel = null;
        attachDataListener();

        updateAds();

        // The raid id falls back to the saved context, which must still be present here. It is
        // deleted further down, after the database write.
        if (raidId == null && getSaveRaidContext() != null) {
            raidId = getSaveRaidContext().raidId;
        }
        String uid = SignInManager.manager().getUserId();
        if (raidId != null && getSaveRaidContext() != null && uid != null) {
            // The entry lives at queueName/raidId/uid in the database chosen by the context's
            // dbNum.
            DatabaseReference pokeRef = ServerHelper.getRaidDatabaseRef(getSaveRaidContext().dbNum)
                    .getReference(getSaveRaidContext().getQueueName()).child(raidId).child(uid);
            // Forced removals and queue 1 delete the entry; otherwise it is marked with "c" = "r"
            if (forceRemove || getSaveRaidContext().queueNum == 1) {
                pokeRef.removeValue();
            } else {
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("cl", getSaveRaidContext().timestamp);
                params.put("c", "r");
                pokeRef.updateChildren(params);
            }
        }

        hideQueueCompactView();
        removeQueueModal();

        // The file copy and the in-memory context are both cleared, so resumeFromContext will not
        // restore this raid.
        DATA_M.getM().deleteRaidContext();
        RaidQueueManager.manager().saveRaidContext = null;

        if (hostSection != null) {
            hostSection.hideRaidBlockerView();
        }

        // The handler, when given, is always told the removal finished, whether or not a database
        // write was made.
        if (handler != null) {
            handler.finished(null, true);
        }
    }

    void removeFromQueueConfirm() {
        AlertDialog.Builder dialog = GFun.getAlertDialog(getString(R.string.leave_queue_message), getContext())
                .setNegativeButton(R.string.Leave, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SaveRaidContext context = getSaveRaidContext();
                        if (context != null) {
                            // User-initiated leave uses forceRemove false, so queues other than 1
                            // mark the entry instead of deleting it.
                            removeFromQueueCompletion(null, context.raidId, false);
                        }
                    }
                }).setNeutralButton(R.string.Cancel, null);
        dialog.show();
    }

    void removeQueueModal() {
        if (addToQueueDialog != null) {
            addToQueueDialog.dismiss();
            addToQueueDialog = null;
        }
    }

    boolean resumeFromContext() {
        // A saved lobby takes priority, and while one exists the saved raid queue context is not
        // read. Returns true when either a lobby or a queue was resumed.
        if (!resumeLobbyFromContext()) {
            SaveRaidContext saveRaidContext = DATA_M.getM().getRaidContextFromFile();
            if (saveRaidContext != null) {
                // The manager's context has to be set before the queue view and listener, which
                // read it through getSaveRaidContext.
                RaidQueueManager.manager().saveRaidContext = saveRaidContext;
                String raidId = saveRaidContext.raidId;
                showQueueCompactView();

                RaidQueueManager.manager().attachRaidQueueListener(raidId, false, getContext());
                // Placement is fetched only for queues other than 1.
                if (saveRaidContext.queueNum != 1) {
                    fetchCurrentPlacement();
                }
                attachDataListener();
                return true;
            }
            return false;
        }
        return true;
    }

    boolean resumeLobbyFromContext() {
        // The loader is dismissed on both the lobby path and the empty path.
        addLoader();
        SaveLobbyContext lobbyContext = DATA_M.getM().getLobbyContextFromFile();
        // Any open queue modal and compact view are torn down before the lobby activity opens.
        if (lobbyContext != null) {
            queueLabel = null;
            queueInfoLabel = null;
            removeQueueModal();
            hideQueueCompactView();

            if (hostSection != null) {
                hostSection.hideRaidBlockerView();
            }

            GFun.logTimeStamp("lobby resume start");

            Intent lobbyIntent = new Intent(getActivity(), RaidLobbyActivity.class);
            lobbyIntent.putExtra("lobbyId", lobbyContext.lobbyId);
            lobbyIntent.putExtra("raidId", lobbyContext.raidId);
            lobbyIntent.putExtra("isHost", lobbyContext.isHost);
            lobbyIntent.putExtra("dbNum", lobbyContext.dbNum);
            lobbyIntent.putExtra("express", lobbyContext.express);
            lobbyIntent.putExtra("resuming", lobbyContext.isResuming);
            lobbyIntent.putExtra("matchedTime", lobbyContext.matchedTime);
            // This fragment is registered as the lobby callback before the activity starts, so the
            // lobby can report back.
            DATA_M.getM().passBy.raidLobbyCallback = this;
            safedk_RaidCordFragment_startActivity_9668acb5902370bca038d9244763ea00(this, lobbyIntent);

            dismissLoader();

            return true;
        }
        dismissLoader();
        return false;
    }

    void resumeQueue() {
        SaveRaidContext context = getSaveRaidContext();
        if (context != null) {
            // The data listener is detached while the queue modal is open.
            // removeFromQueueCompletion attaches it again.
            detachListener();
            showQueueModal(context.raidId, getSaveRaidContext().queueNum,
                    getSaveRaidContext().unverified, getSaveRaidContext().speedStatus);
            GlobalState.sharedState().raidInProgress = true;
        }
    }

    void retryCommit(String raidId, int dbNum) {
        String uid = SignInManager.manager().getUserId();
        // Nothing is written when either the user id or the raid id is null.
        if (uid != null && raidId != null) {
            Log.v("pgTest", "retry commit");
            DatabaseReference retryRef = ServerHelper.getRaidDatabaseRef(dbNum)
                    .getReference("retryQueue").child(raidId).child(uid);
            // Sets retryQueue/raidId/uid/r to 1 in the database chosen by dbNum.
            retryRef.child("r").setValue(1);
        }
    }

    void saveRaidContextToFile() {
        DATA_M.getM().saveRaidContextToFile(RaidQueueManager.manager().saveRaidContext);
    }

    private RaidDetectObject raidDetectObj = null;
    private ArrayList<DefenderPlaceholderObject> possibleRaidDetectPoke = null;
    Bitmap bugReportScreenshot = null;

    public void sendBugReport(int content) {
        // Without a host section the report is sent with a null defender.
        DefenderPlaceholderObject havePokemon = hostSection != null ? hostSection.getDefenderObject() : null;
        sendBugReport(content, possibleRaidDetectPoke, havePokemon, raidDetectObj, bugReportScreenshot, getContext());
    }

    @Override
    public void sendBugReportPressed() {
        sendBugReport(1);
    }

    /**
     * The six party slots map to indices 0 through 5. The listeners keep the same attackers list,
     * so later changes to it are seen on tap.
     */
    void setButtonClickForParty(BattlePartyView battlePartyView, final ArrayList<BattlePokemonObject> attackers) {
        battlePartyView.findViewById(R.id.pokemon1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                teamPokemonPressedAtIndex(0, attackers);
            }
        });
        battlePartyView.findViewById(R.id.pokemon2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                teamPokemonPressedAtIndex(1, attackers);
            }
        });
        battlePartyView.findViewById(R.id.pokemon3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                teamPokemonPressedAtIndex(2, attackers);
            }
        });
        battlePartyView.findViewById(R.id.pokemon4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                teamPokemonPressedAtIndex(3, attackers);
            }
        });
        battlePartyView.findViewById(R.id.pokemon5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                teamPokemonPressedAtIndex(4, attackers);
            }
        });
        battlePartyView.findViewById(R.id.pokemon6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                teamPokemonPressedAtIndex(5, attackers);
            }
        });
    }

    /**
     * A negative place means no position yet. With hasMore set, the place gets a trailing "+", so
     * 12 shows as "12+".
     */
    public void setQueuePlacement(int place, boolean hasMore) {
        if (queueLabel != null) {
            // If the fragment is detached, the application context is used to resolve strings and
            // colors.
            Context context = getContext();
            if (context == null) {
                context = PoGoApplication.getAppContext();
            }

            if (place < 0) {
                String waitingMessage = context.getString(R.string.queue_position_wait_messsage);
                Spannable spannable = new SpannableString(waitingMessage);
                int stringLength = waitingMessage.length();

                // The waiting message is drawn at 0.833 of the label's text size.
                spannable.setSpan(new RelativeSizeSpan(0.833f), 0, stringLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                queueLabel.setText(spannable, TextView.BufferType.SPANNABLE);
            } else {
                String placeString = GFun.formatNumber(place);
                if (hasMore) {
                    placeString = String.format("%s+", placeString);
                }
                String originalPlacementString = String.format("%s: %s", context.getString(R.string.your_position), placeString);
                Spannable spannable = new SpannableString(originalPlacementString);

                if (!GFun.isEmptyString(placeString)) {
                    // The span covers the first occurrence of the number in the full text. If it
                    // is not found, the text is shown without styling.
                    int startIndex = originalPlacementString.indexOf(placeString);
                    int endIndex = startIndex + placeString.length();
                    if (startIndex >= 0) {
                        int positionColor = GFun.getColorC(R.color.dark_black, context);
                        spannable.setSpan(new ForegroundColorSpan(positionColor), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannable.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                queueLabel.setText(spannable, TextView.BufferType.SPANNABLE);
            }
        }

        // The compact label is updated on its own, and a null label is skipped. While waiting it
        // shows a plain message with no size span.
        if (queueCompactPlacementLabel != null) {
            Context context = getContext();
            if (context == null) {
                context = PoGoApplication.getAppContext();
            }

            if (place < 0) {
                queueCompactPlacementLabel.setText(context.getString(R.string.waiting_placed));
            } else {
                String placeString = GFun.formatNumber(place);
                if (hasMore) {
                    placeString = String.format("%s+", placeString);
                }
                String originalPlacementString = String.format("%s: %s", context.getString(R.string.your_position), placeString);
                Spannable spannable = new SpannableString(originalPlacementString);

                if (!GFun.isEmptyString(placeString)) {
                    int startIndex = originalPlacementString.indexOf(placeString);
                    int endIndex = startIndex + placeString.length();
                    if (startIndex >= 0) {
                        int positionColor = GFun.getColorC(R.color.dark_black, context);
                        spannable.setSpan(new ForegroundColorSpan(positionColor), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannable.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                queueCompactPlacementLabel.setText(spannable, TextView.BufferType.SPANNABLE);
            }
        }
    }

    /**
     * When set, checking a segment still updates the icons but does not switch the weather
     * preference.
     */
    private boolean doNotAdjustWeatherBoost = false;
    public void setWeatherBoostSegmentClickEvent() {
        Activity targetActivity = getActivity();
        if (targetActivity == null) {
            return;
        }
        SegmentedGroup segmentedGroup = (SegmentedGroup) targetActivity.findViewById(R.id.weather_boost_segment);
        final RadioButton boostAny = (RadioButton) targetActivity.findViewById(R.id.wb_any);
        final RadioButton noBoost = (RadioButton) targetActivity.findViewById(R.id.wb_no_boost);
        final RadioButton boost = (RadioButton) targetActivity.findViewById(R.id.wb_boost);
        segmentedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton checkedButton = (RadioButton) group.findViewById(checkedId);
                // Index 0 is any, 1 is no boost and 2 is boost. An id matching none of these keeps
                // index 0.
                int index = 0;
                if (checkedButton == boostAny) {
                    index = 0;
                } else if (checkedButton == noBoost) {
                    index = 1;
                } else if (checkedButton == boost) {
                    index = 2;
                }

                updateWeatherIconColors(index);
                if (!doNotAdjustWeatherBoost) {
                    weatherPreferenceSwitched(index);
                }
            }
        });
    }

    public void showBanAlertMessage(boolean isSelfBan, long endTime, int rateCount, boolean isTrainerInfoRequest, final BanAlertHandler handler) {
        // endTime is in epoch seconds, so the current millisecond time is divided by 1000. With
        // endTime 300 seconds from now, endSeconds is 300.
        int endSeconds = (int) (endTime - (new Date().getTime() / 1000));
        String banMessage;
        String bannedAction = getString(isSelfBan ? R.string.host_raid_perm : R.string.join_raid_perm);
        // A negative endTime means no end time. -1 and -2 each add a reason line, and any other
        // negative value adds no reason.
        if (endTime < 0) {
            banMessage = String.format(getString(R.string.ban_message_3), bannedAction);
            if (endTime == -1) {
                banMessage = String.format("%s\n\n%s", banMessage, getString(R.string.ban_reason_trainer_code));
            } else if (endTime == -2) {
                banMessage = String.format("%s\n\n%s", banMessage, getString(R.string.ban_reason_trainer_name));
            }
        } else {
            // A rateCount of 0 shows only the rate-limit alert and returns early, so the handler
            // is never called on this path.
            if (rateCount == 0) {
                String title = getString(R.string.request_failed);
                String message = getString(R.string.rate_limit_message);
                GFun.displayAlertDialogWithTitle(title, message, getContext());
                return;
            }
            if (rateCount < 2) {
                // Minutes are floored but never below 1. An endSeconds of 300 shows 5, and 30 or a
                // negative value shows 1.
                int minutes = Math.max(endSeconds / 60, 1);
                String messageFormat = getString(R.string.ban_message_1);
                String reason = String.format(messageFormat, minutes);
                reason = String.format("%s\n\n%s", reason, getString(R.string.read_user_guide));
                banMessage = reason;
            } else {
                // With a rateCount of 2 or more, the ban shows an absolute end date instead of a
                // countdown.
                Date expirationDate = new Date(endTime * 1000);
                String expirationDateText = expirationDate.toString();
                expirationDateText = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(expirationDate);
                if (expirationDateText != null) {
                    // The locale's "a.m." and "p.m." are shortened to "am" and "pm" in the
                    // formatted date.
                    expirationDateText = expirationDateText.replaceAll("a\\.m\\.", "am");
                    expirationDateText = expirationDateText.replaceAll("p\\.m\\.", "pm");
                }
                String msgFormat = getString(R.string.ban_message_2);
                msgFormat = String.format(msgFormat, bannedAction, expirationDateText);
                banMessage = String.format("%s\n\n%s", msgFormat, getString(R.string.read_user_guide));
            }
        }

        String banTitle = getString(isTrainerInfoRequest ? R.string.acount_suspension : R.string.unable_perform);
        Activity activity = getActivity();
        if (activity.isFinishing())
            return;

        AlertDialog.Builder dialog = GFun.getAlertDialogWithTitle(banTitle, banMessage, activity);
        // Only the OK button (no end time) and the Cancel button call the handler. The guideline
        // button opens the instruction modal without calling it.
        if (endTime < 0) {
            dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (handler != null) {
                        handler.finished();
                    }
                }
            });
        } else {
            dialog.setPositiveButton(R.string.remote_raid_guideline_title, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((BaseActivity)getActivity()).showRaidInstructionModal(2);
                }
            });

            dialog.setNeutralButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (handler != null) {
                        handler.finished();
                    }
                }
            });
        }
        dialog.show();
    }

}
