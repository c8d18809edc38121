/*
 * Runs the profile screen, which shows sign-in state, trainer name, code and level, team, raid
 * battle and host levels with progress bars, bonuses, debuffs, subscription status and pass
 * status. Sign-in results reach signInFinished, which calls initUser. Once SignInManager holds a
 * user, a Firestore snapshot listener fills that shared user and calls updateFields, while a
 * Realtime Database listener supplies exp totals for updateProgress. Both listeners attach in
 * onResume and after a successful initUser, and detach in onPause; null guards keep either from
 * registering twice. Pass countdown labels refresh themselves every 15 seconds through a
 * main-looper Handler that onDestroy clears.
 */
package com.zalrarix.pokegenie.signIn;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import com.zalrarix.pokegenie.BaseActivity;
import com.zalrarix.pokegenie.PokeGenieSettings;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.raidCord.RaidHistoryActivity;
import com.zalrarix.pokegenie.raidCord.RaidLevelProgressView;
import com.zalrarix.pokegenie.raidCord.RaidQueueManager;
import com.zalrarix.pokegenie.raidCord.RaidShopActivity;
import com.zalrarix.pokegenie.raidCord.ServerHelper;
import com.zalrarix.pokegenie.widgets.PlayerTeamAdapter;
import com.zalrarix.pokegenie.widgets.ProfileTeamAdapter;
import com.firebase.ui.auth.ErrorCodes;
import com.firebase.ui.auth.FirebaseAuthUIActivityResultContract;
import com.firebase.ui.auth.IdpResponse;
import com.firebase.ui.auth.data.model.FirebaseAuthUIAuthenticationResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.safedk.android.utils.Logger;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class ProfileActivity extends BaseActivity {
    private FirebaseAuth mAuth;

    /**
     * Stays null until onCreate looks it up. updateTrainerLevelText checks for null, so a call
     * that arrives before then does nothing.
     */
    TextView trainerText = null;
    /**
     * Set by attachRealDbListner and cleared by detachRealDbListener. A non-null value is the
     * guard against attaching twice, so detaching must reset it.
     */
    DatabaseReference realDbRef = null;
    ValueEventListener realDbRefHandle = null;

    /**
     * Raised only around the programmatic setSelection calls in initiateTeamPickerSpinner and
     * updateTeam.
     */
    boolean doNotSetTeam = false;
    /**
     * While true, spinner selections still retint the fields but are not written to
     * PokeGenieSettings. signInPressed raises it, and it is lowered by the first Firestore
     * snapshot or by a sign-in that ends without a user.
     */
    boolean doNotSetTeam2 = false;
    /**
     * Becomes true once the Realtime Database exp listener has delivered a value. Together with
     * levelSet it gates updateProgress, and no code in this class sets either flag back to false.
     */
    boolean processSet = false;
    /**
     * Becomes true once a Firestore snapshot has populated the user's battle and host levels.
     */
    boolean levelSet = false;
    int hostProgressMax = 0;
    /**
     * Host and battle exp totals read from the "h" and "b" children of the exp node. Both are zero
     * when that node does not exist.
     */
    int hostTotalExp = 0;
    int hostLevel = 0;
    int battleProgressMax = 0;
    int battleTotalExp = 0;
    int battleLevel = 0;
    /**
     * Created lazily on the main looper by updatePassExpireLabels. Each call empties its queue
     * before posting, so at most one refresh is pending at a time.
     */
    private Handler placementHandler = null;

    /**
     * Spinner positions are offset by one from the stored team. The selected position is
     * playerTeam() + 1, and picking position i stores i - 1, so a stored team of -1 maps to
     * position 0 and back again.
     */
    private void initiateTeamPickerSpinner() {
        final PokeGenieSettings settings = PokeGenieSettings.getInstance(this);

        Spinner spinner = (Spinner) findViewById(R.id.teamPickerSpinner);
        spinner.setAdapter(new ProfileTeamAdapter(this, false, false));
        doNotSetTeam = true;
        spinner.setSelection(settings.playerTeam() + 1);
        doNotSetTeam = false;

        // The listener is attached after the first setSelection. The tint follows every selection,
        // but the selection is saved only when doNotSetTeam2 is down.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (!doNotSetTeam2) {
                    settings.setPlayerTeam(i - 1);
                }
                // updateFieldTintColor receives the spinner position, not the stored team value;
                // onCreate applies the same +1 when it calls it.
                updateFieldTintColor(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    // pragma mark: ---- Firebase auth ----
    private final ActivityResultLauncher<Intent> signInLauncher =
            registerForActivityResult(
                    new FirebaseAuthUIActivityResultContract(), this::onSignInResult);

    /**
     * Sends the FirebaseUI result contract's output down the same path that onActivityResult uses,
     * so both routes end in signInFinished.
     */
    private void onSignInResult(FirebaseAuthUIAuthenticationResult result) {
        signInFinished(result.getIdpResponse(), result.getResultCode());
    }

    /**
     * Handles the end of a sign-in attempt. It first decides whether the team-save block can be
     * lowered, then either refreshes the views and loads the user, or reports the error carried in
     * the IdpResponse.
     */
    private void signInFinished(IdpResponse response, int resultCode) {
        // Lowers the block on every outcome that leaves no signed-in user, because no snapshot
        // listener will attach to lower it. On success it stays raised until the first snapshot
        // has applied the server's team.
        if (resultCode != RESULT_OK || FirebaseAuth.getInstance().getCurrentUser() == null) {
            doNotSetTeam2 = false;
        }
        // A RESULT_OK that still has no current user refreshes the views to the sign-in state but
        // skips initUser.
        if (resultCode == RESULT_OK) {
            FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
            updateViews(firebaseUser);
            if (firebaseUser != null) {
                initUser();
            }
        } else if (response != null){
            Log.v("pgTest", String.format("signed in failed %d, %s", response.getError().getErrorCode(), response.getError().getLocalizedMessage()));
            int errorCode = response.getError().getErrorCode();
            // Error code 12 shows the account-deleted message and then signs out without a
            // completion handler.
            if (errorCode == 12) {
                GFun.displayAlertDialog(getString(R.string.account_deleted_signin_msg), this);
                SignInManager.manager().signOut(this, null);
            } else if (errorCode == ErrorCodes.NO_NETWORK) {
                GFun.displayAlertDialogWithTitle(getString(R.string.request_failed),
                        getString(R.string.no_internect_connection), this);
            } else {
                GFun.displayAlertDialogWithTitle(getString(R.string.request_failed),
                        String.format("%s (%d)", getString(R.string.something_went_wrong), errorCode), this);
            }
        }
    }

    /**
     * The Firestore snapshot registration. A non-null value means it is attached, and
     * detachListener removes it and nulls it so it can be attached again later.
     */
    private ListenerRegistration dataListener;

    /**
     * Exactly one of the two layouts is made visible: the sign-in layout for a null user, the
     * sign-out layout otherwise.
     */
    void updateViews(FirebaseUser firebaseUser) {
        final LinearLayout signInView = (LinearLayout) findViewById(R.id.sign_in_view);
        final LinearLayout signOutView = (LinearLayout) findViewById(R.id.sign_out_view);

        if (firebaseUser != null) {
            signInView.setVisibility(View.GONE);
            signOutView.setVisibility(View.VISIBLE);
        } else {
            signInView.setVisibility(View.VISIBLE);
            signOutView.setVisibility(View.GONE);
        }
    }

    /**
     * Logs a fixed line through Logger, then forwards to startActivityForResult. A null intent
     * returns silently, so nothing launches and onActivityResult never fires. signInPressed uses
     * it with GFun.RC_SIGN_IN.
     */
    public static void safedk_ProfileActivity_startActivityForResult_8ac5ee1c93308dbaa8225d3aa55ad1a7(ProfileActivity profileActivity, Intent intent, int i) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/zalrarix/pokegenie/signIn/ProfileActivity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        profileActivity.startActivityForResult(intent, i);
    }

    /**
     * Logs a fixed line through Logger, then forwards to startActivity. A null intent returns
     * silently. It is used for the shop, profile editing and raid history screens.
     */
    public static void safedk_ProfileActivity_startActivity_61316360f8d635f63c5c91287e3130ff(ProfileActivity profileActivity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/zalrarix/pokegenie/signIn/ProfileActivity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        profileActivity.startActivity(intent);
    }

    /**
     * Overrides BaseActivity's hasAds hook to return true for this screen.
     */
    @Override
    protected boolean hasAds() {
        return true;
    }

    // Activity view
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up the layout, hides sections until data arrives, starts loading the user or the
        // sign-in flow, and wires every tap handler to the methods below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        setTitle(R.string.Profile);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // When DATA_M's disableAds is set, the profile padding is removed and the ad container is
        // hidden.
        if (DATA_M.getM().disableAds) {
            removeAdViews();
        }

        final LinearLayout signInView = (LinearLayout) findViewById(R.id.sign_in_view);
        final LinearLayout signOutView = (LinearLayout) findViewById(R.id.sign_out_view);

        // Both sign layouts start hidden, and the sign-out layout is also fully transparent.
        // updateViews picks which one shows, and updateFields raises the alpha to 1 only once it
        // has a user to show.
        signInView.setVisibility(View.GONE);
        signOutView.setVisibility(View.GONE);
        signOutView.setAlpha(0.0f);

        View bonusHeader = findViewById(R.id.bonus_header);
        View bonusSection = findViewById(R.id.bonus_section);
        View bonusDivider = findViewById(R.id.bonus_divider);

        // The bonus header, section and divider stay hidden until updateRewardsView finds a
        // nonzero guest or host bonus.
        bonusHeader.setVisibility(View.GONE);
        bonusSection.setVisibility(View.GONE);
        bonusDivider.setVisibility(View.GONE);

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent("Profile", null);

        // initUser reports back asynchronously, so updateViews below lays out the screen from the
        // current user right away.
        mAuth = FirebaseAuth.getInstance();
        final FirebaseUser firebaseUser = mAuth.getCurrentUser();
        if (firebaseUser != null) {
            initUser();
        }

        updateViews(firebaseUser);

        // With no signed-in user the sign-in flow starts immediately. If the device is offline,
        // signInPressed shows a dialog instead.
        if (firebaseUser == null) {
            signInPressed();
        }

        // Tapping the pass section opens RaidShopActivity.
        findViewById(R.id.pass_section_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ProfileActivity.this, RaidShopActivity.class);
                ProfileActivity.safedk_ProfileActivity_startActivity_61316360f8d635f63c5c91287e3130ff(ProfileActivity.this, intent);
            }
        });

        // Both the name section and the code section open EditProfileActivity with firstTime set
        // to false.
        LinearLayout trainerNameSection = (LinearLayout) findViewById(R.id.trainer_name_section);
        trainerNameSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEditProfile(false);
            }
        });

        LinearLayout trianerCodeSection = (LinearLayout) findViewById(R.id.trainer_code_section);
        trianerCodeSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEditProfile(false);
            }
        });

        LinearLayout raidHistorySection = (LinearLayout) findViewById(R.id.raid_history_section);
        raidHistorySection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRaidHistory();
            }
        });

        final Button signinButton = (Button) findViewById(R.id.sign_in_button);
        signinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signInPressed();
            }
        });

        final Button signOutButton = (Button) findViewById(R.id.sign_out_button);
        signOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signOutComfirm();
            }
        });

        // trainerText must be assigned before updateTrainerLevelText, which does nothing while it
        // is null.
        trainerText = (TextView) findViewById(R.id.trainer_level_text);

        updateTrainerLevelText();

        LinearLayout trainerLevelSection = (LinearLayout) findViewById(R.id.trainer_level_section);
        trainerLevelSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSetTrainerLevelModal(true);
            }
        });

        final Spinner spinner = (Spinner) findViewById(R.id.teamPickerSpinner);

        LinearLayout teamSection = (LinearLayout) findViewById(R.id.team_section);
        // Tapping anywhere on the team row opens the spinner's dropdown.
        teamSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                spinner.performClick();
            }
        });

        initiateTeamPickerSpinner();

        // The battle level row passes 4 and the host level row passes 3 to
        // showRaidInstructionModal.
        findViewById(R.id.battle_level_section).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRaidInstructionModal(4);
            }
        });

        findViewById(R.id.host_level_section).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRaidInstructionModal(3);
            }
        });

        // Tints the fields from the stored team using the same +1 spinner offset, e.g. a stored
        // team of 0 gives position 1.
        updateFieldTintColor(PokeGenieSettings.getInstance(this).playerTeam() + 1);

        RaidLevelProgressView battleBar = (RaidLevelProgressView) findViewById(R.id.battle_level_bar);
        RaidLevelProgressView hostBar = (RaidLevelProgressView) findViewById(R.id.host_level_bar);

        // Each bar gets its background color here, and updateProgress later sets its fill
        // fraction.
        battleBar.setBackgroundColor(
                GFun.getColorC(R.color.BATTLE_LEVEL_TINT_COLOR, this));

        hostBar.setBackgroundColor(
                GFun.getColorC(R.color.HOST_LEVEL_TINT_COLOR, this));

        findViewById(R.id.bonus_host_section).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The host bonus comes from hostBonusForLevel at the signed-in user's host level.
                // It is put into the host_bonus_des format and placed under the host_bonus_des_2
                // text, with a blank line between them.
                String hostBonusDes = String.format(getString(R.string.host_bonus_des),
                        RaidQueueManager.manager().hostBonusForLevel(SignInManager.manager().signedInUser.hostLevel));
               String message = String.format("%s\n\n%s", getString(R.string.host_bonus_des_2), hostBonusDes);

               showGeneralModal(getString(R.string.host_bonus), message);
            }
        });

        findViewById(R.id.bonus_guest_section).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds the guest bonus dialog the same way from guestBonusForLevel at the user's
                // battle level.
                String guestBonusDes = String.format(getString(R.string.guest_bonus_des),
                        RaidQueueManager.manager().guestBonusForLevel(SignInManager.manager().signedInUser.battleLevel));
                String message = String.format("%s\n\n%s", getString(R.string.guest_bonus_des_2), guestBonusDes);

                showGeneralModal(getString(R.string.guest_bonus), message);
            }
        });

        findViewById(R.id.guest_debuff_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both debuff dialogs open only when a user is signed in, and each puts the user's
                // debuff value into its description format.
                PokeGenieUser user = SignInManager.manager().signedInUser;
                if (user != null) {
                    showGeneralModal(getString(R.string.guest_debuff),
                            String.format(getString(R.string.guest_debuff_des), user.guestDebuff));
                }
            }
        });

        findViewById(R.id.host_debuff_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PokeGenieUser user = SignInManager.manager().signedInUser;
                if (user != null) {
                    showGeneralModal(getString(R.string.host_debuff),
                            String.format(getString(R.string.host_debuff_des), user.hostDebuff));
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves as back, and the item is still passed to the superclass.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only GFun.RC_SIGN_IN is handled. IdpResponse.fromResultIntent turns the returned data
        // into the response that signInFinished inspects.
        if (requestCode == GFun.RC_SIGN_IN) {
            signInFinished(IdpResponse.fromResultIntent(data), resultCode);
        }
    }

    /**
     * Removes the layout's padding and hides the ad background container.
     */
    public void removeAdViews() {
        LinearLayout profileLayout = (LinearLayout) findViewById(R.id.profile_layout);
        profileLayout.setPadding(0,0,0,0);
        LinearLayout adBackgound = (LinearLayout) findViewById(R.id.adbackground);
        adBackgound.setVisibility(View.GONE);
    }

    public void closeKeyboard() {
        // Both keyboard helpers call toggleSoftInput, so the resulting keyboard state depends on
        // whether it was showing before.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    public void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * initUser passes true when the signed-in user has no profile yet. Every tap handler in
     * onCreate passes false.
     */
    void showEditProfile(boolean firstTime) {
        Intent intent = new Intent(ProfileActivity.this, EditProfileActivity.class);
        intent.putExtra("firstTime", firstTime);
        ProfileActivity.safedk_ProfileActivity_startActivity_61316360f8d635f63c5c91287e3130ff(ProfileActivity.this, intent);
    }

    /**
     * Sign-out is refused while RaidQueueManager holds a saved raid context. Otherwise a confirm
     * dialog appears, whose negative button runs signOutPressed and whose neutral button closes
     * it.
     */
    void signOutComfirm() {
        if (RaidQueueManager.manager().saveRaidContext != null) {
            GFun.displayAlertDialog(getString(R.string.unable_to_signout_while_queue), this);
            return;
        }

        GFun.getAlertDialog(
                getString(R.string.sign_out_comfirm), this)
                .setNegativeButton(R.string.sign_out, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        signOutPressed();
                    }
                })
                .setNeutralButton(R.string.Cancel, null)
                .show();
    }

    void signInPressed() {
        // The connectivity check comes first, so when offline the flag below is not raised and
        // nothing is launched.
        if (!GFun.hasInternectConnection(this)) {
            GFun.displayAlertDialogWithTitle(getString(R.string.request_failed),
                    getString(R.string.no_internect_connection), this);
            return;
        }

        // Raised before sign-in is launched so that spinner callbacks cannot overwrite the stored
        // team before server data arrives. The data listener clears it after updateFields has
        // run, and signInFinished clears it when sign-in ends without a user.
        doNotSetTeam2 = true;
        // SignInManager builds the sign-in intent, and its result comes back through
        // onActivityResult under GFun.RC_SIGN_IN.
        ProfileActivity.safedk_ProfileActivity_startActivityForResult_8ac5ee1c93308dbaa8225d3aa55ad1a7(ProfileActivity.this, SignInManager.manager().getSignInIntent(), GFun.RC_SIGN_IN);
    }

    void showRaidHistory() {
        ProfileActivity.safedk_ProfileActivity_startActivity_61316360f8d635f63c5c91287e3130ff(this, new Intent(this, RaidHistoryActivity.class));
    }

    void signOutPressed() {
        // A full-screen loader covers the sign-out call and is removed in the callback whether it
        // succeeds or fails.
        addFullScreenLoaderView();

        SignInManager.manager().signOut(this, new PGNetworkHandler() {
            @Override
            public void finished(Exception e, boolean success) {
                removeFullScreenLoaderView();

                // A successful sign-out closes the profile screen; a failure keeps it open with a
                // generic error dialog.
                if (success) {
                    ProfileActivity.this.finish();
                } else {
                    GFun.displayAlertDialog(getString(R.string.something_went_wrong), ProfileActivity.this);
                }
            }
        });
    }

    /**
     * Hook from BaseActivity; it redraws the trainer level text from DATA_M.
     */
    @Override
    public void trainerLevelUpdated() {
        updateTrainerLevelText();
    }

    private void updateTrainerLevelText() {
        if (trainerText != null) {
            int trainerLevel = DATA_M.getM().trainerLevel;
            // A level of 0 or below clears the text instead of showing "0". A level of 27 shows
            // "27".
            if (trainerLevel > 0) {
                trainerText.setText(String.valueOf(trainerLevel));
            } else {
                trainerText.setText(null);
            }
        }
    }

    // attach listeners
    void attachDataListener() {
        // onResume and initUser both call this, so the guard keeps one registration at a time.
        if (dataListener != null) {
            return;
        }

        PokeGenieUser user = SignInManager.manager().signedInUser;
        // Before initUser has produced a user, nothing is attached. initUser's success path calls
        // this again once the user exists.
        if (user == null || user.userId == null) {
            return;
        }

        // The document is the user id inside the SignInManager.SERVER_USERS collection.
        dataListener = FirebaseFirestore.getInstance()
                .collection(SignInManager.SERVER_USERS).document(user.userId)
                .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(@Nullable DocumentSnapshot snapshot,
                                        @Nullable FirebaseFirestoreException e) {
                        // A listen error is logged and the snapshot is skipped, leaving the screen
                        // as it was.
                        if (e != null) {
                            Log.w("pgTest", "Listen failed.", e);
                            return;
                        }

                        if (snapshot != null && snapshot.exists()) {
                            Log.d("pgTest", "Current data: " + snapshot.getData());
                            // populate changes the same signedInUser that the tap handlers,
                            // updateProgress and updatePassVisible read.
                            user.populate(snapshot.getData());
                            // levelSet is raised before updateFields, so the updateProgress call
                            // inside it can draw if exp has already arrived.
                            levelSet = true;
                            updateFields();
                            doNotSetTeam2 = false;
                        } else {
                            Log.d("pgTest", "Current data: null");
                        }
                    }
                });

    }

    void detachListener() {
        if (dataListener != null) {
            // Nulling the registration lets attachDataListener register again on the next
            // onResume.
            dataListener.remove();
            dataListener = null;
        }
    }

    /**
     * Listens on the users/<user id>/exp node of the database at GFun.getSecondDbPath() and stores
     * the battle and host exp totals for updateProgress.
     */
    void attachRealDbListner() {
        if (realDbRef != null) {
            return;
        }

        PokeGenieUser user = SignInManager.manager().signedInUser;
        if (user == null || user.userId == null) {
            return;
        }

        // The path uses SignInManager's getUserId(), while the guard above checks
        // signedInUser.userId.
        realDbRef = FirebaseDatabase.getInstance(GFun.getSecondDbPath()).getReference().child("users").child(SignInManager.manager().getUserId()).child("exp");
        realDbRefHandle = realDbRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // The value is cast before the exists check, but when the node is missing data is
                // never read and both totals become 0.
                Map<String,Object> data = (Map<String,Object>) dataSnapshot.getValue();
                Log.v("pgTest", String.format("raid lobby data %s", data));
                if (!dataSnapshot.exists()) {
                    battleTotalExp = 0;
                    hostTotalExp = 0;
                } else {
                    // ServerHelper.processInt turns the "b" and "h" values into the battle and
                    // host totals.
                    battleTotalExp = ServerHelper.processInt(data.get("b"));
                    hostTotalExp = ServerHelper.processInt(data.get("h"));
                }

                // processSet is raised before updateProgress, which still draws nothing until a
                // Firestore snapshot has also set levelSet.
                processSet = true;
                updateProgress();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    void detachRealDbListener() {
        // The listener is removed only when both the handle and the reference are present.
        if (realDbRefHandle != null && realDbRef != null) {
            realDbRef.removeEventListener(realDbRefHandle);
            realDbRefHandle = null;
        }

        // The reference is cleared even if no handle was stored, so the guard in
        // attachRealDbListner passes next time.
        realDbRef = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listeners attach on every resume and detach on every pause, so nothing updates while the
        // screen is paused. On reattach they deliver fresh values.
        attachDataListener();
        attachRealDbListner();
    }

    @Override
    protected void onPause() {
        super.onPause();
        detachListener();
        detachRealDbListener();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending 15-second pass refresh so it cannot run after the activity is
        // destroyed.
        if (placementHandler != null) {
            placementHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Asks SignInManager to load the signed-in user. A user without a profile is sent to
     * EditProfileActivity with firstTime true and nothing is attached here; the onResume after
     * returning attaches the listeners.
     */
    void initUser() {
        SignInManager.manager().initUser(new PGNetworkHandler() {
            @Override
            public void finished(Exception e, boolean success) {
                if (success && SignInManager.manager().signedInUser != null) {
                    if (!SignInManager.manager().signedInUser.hasProfile()) {
                        showEditProfile(true);
                    } else {
                        // Both attach calls do nothing if already attached. updateFields then
                        // draws from whatever the user object holds before the first snapshot
                        // lands.
                        attachDataListener();
                        attachRealDbListner();
                        updateFields();
                    }
                } else {
                    // A failed load, or a success that leaves signedInUser null, shows the network
                    // error dialog.
                    GFun.displayAlertDialog(getString(R.string.network_error), ProfileActivity.this);
                }
            }
        });
    }


    /**
     * Moves the spinner to the stored team plus one. While doNotSetTeam2 is raised, the listener
     * will not write that position back to settings.
     */
    public void updateTeam() {
        PokeGenieSettings settings = PokeGenieSettings.getInstance(this);
        final Spinner spinner = (Spinner) findViewById(R.id.teamPickerSpinner);
        doNotSetTeam = true;
        spinner.setSelection(settings.playerTeam() + 1);
        doNotSetTeam = false;
    }

    /**
     * playerTeam here is the spinner position. Its color from PlayerTeamAdapter.getTeamColor is
     * applied to the trainer level, name and code texts.
     */
    void updateFieldTintColor(int playerTeam) {
        int color = PlayerTeamAdapter.getTeamColor(playerTeam);
        TextView trainerLevelText = (TextView) findViewById(R.id.trainer_level_text);
        trainerLevelText.setTextColor(color);

        TextView trainerNameText = (TextView) findViewById(R.id.trainer_name_text);
        trainerNameText.setTextColor(color);

        TextView trainerCodeText = (TextView) findViewById(R.id.trainer_code_text);
        trainerCodeText.setTextColor(color);
    }

    /**
     * Redraws every user-dependent part of the screen from signedInUser. Without a user, it only
     * makes the sign-out layout transparent again.
     */
    void updateFields() {
        PokeGenieUser user = SignInManager.manager().signedInUser;
        final LinearLayout signOutView = (LinearLayout) findViewById(R.id.sign_out_view);
        if (user != null) {
            // updateProgress is gated by processSet and levelSet. updatePassExpireLabels also
            // reschedules its own 15-second refresh when a countdown is showing.
            updateProgress();
            updatePassExpireLabels();

            // Tiers 3, 2 and 1 select the vip, ultra and master image and name. Any other positive
            // tier leaves the image as it was and the name empty, and 0 or below hides the whole
            // subscription section.
            int raidsub = user.raidProSubLevel();
            View subscriptionHeader = findViewById(R.id.subscription_status_header);
            View raidStatusSection = findViewById(R.id.raid_status_section);
            TextView raidStatusText2 = (TextView) findViewById(R.id.raid_status_text_2);
            if (raidsub > 0) {
                subscriptionHeader.setVisibility(View.VISIBLE);
                raidStatusSection.setVisibility(View.VISIBLE);

                ImageView raidStatusImage = (ImageView) findViewById(R.id.raid_status_image);
                if (raidsub == 3) {
                    raidStatusImage.setImageResource(R.drawable.raid_vip);
                } else if (raidsub == 2) {
                    raidStatusImage.setImageResource(R.drawable.raid_ultra);
                } else if (raidsub == 1) {
                    raidStatusImage.setImageResource(R.drawable.raid_master);
                }

                String statusRaidName = "";
                if (raidsub == 3) {
                    statusRaidName = getString(R.string.raid_vip);
                } else if (raidsub == 2) {
                    statusRaidName = getString(R.string.raid_ultra);
                } else if (raidsub == 1) {
                    statusRaidName = getString(R.string.raid_master);
                }

                TextView raidStatusText = (TextView) findViewById(R.id.raid_status_text);
                raidStatusText.setText(String.format(getString(R.string.sub_active), statusRaidName));

                // The tier is changing when a next tier is set and differs from the current one.
                // Current 2 with next 3 gives true; next 0 gives false.
                boolean subChanging = (user.raidProNext > 0 && user.raidProNext != raidsub);

                // A second status line appears when the tier is changing or when proStatus is -1,
                // -2 or -3. Otherwise that line is hidden.
                if (subChanging || user.proStatus == -1 || user.proStatus == -2 || user.proStatus == -3) {
                    String msg = "";
                    String failToRenewText = null;
                    // For proStatus -2 or -3 the message starts with the matching fail-to-renew
                    // line and a newline. That line is remembered so it can be colored red below.
                    if (user.proStatus == -2) {
                        failToRenewText = getString(R.string.subscription_status_failed_to_renew);
                        msg= String.format("%s\n", failToRenewText);
                    }

                    if (user.proStatus == -3) {
                        failToRenewText = getString(R.string.subscription_status_failed_to_renew_billing);
                        msg= String.format("%s\n", failToRenewText);
                    }

                    String expireTimeString = "";


                    // The expiry is shown as a medium date and a short time. Without an expiry
                    // time, an empty string goes into the message format.
                    if (user.raidProExpireTime != null) {
                        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
                                DateFormat.SHORT);
                        expireTimeString = format.format(user.raidProExpireTime);
                    }

                    // A changing tier uses the subscription_will_change format with the next
                    // tier's name and the expiry. Every other case uses subscription_will_expire
                    // with the expiry alone.
                    if (subChanging) {
                        String nextTier = "";
                        if (user.raidProNext == 3) {
                            nextTier = getString(R.string.raid_vip);
                        } else if (user.raidProNext == 2) {
                            nextTier = getString(R.string.raid_ultra);
                        } else if (user.raidProNext == 1) {
                            nextTier = getString(R.string.raid_master);
                        }
                        msg = String.format("%s%s", msg, String.format(getString(R.string.subscription_will_change), nextTier, expireTimeString));
                    } else {
                        msg = String.format("%s%s", msg, String.format(getString(R.string.subscription_will_expire), expireTimeString));
                    }

                    Spannable spannable = new SpannableString(msg);

                    // The fail-to-renew line is found with indexOf in the final message and
                    // colored red, and only when it is found.
                    if (failToRenewText != null) {
                        int start = msg.indexOf(failToRenewText, 0);
                        int end = start + failToRenewText.length();
                        if (start >= 0) {
                            spannable.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.md_red_800, this)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }

                    raidStatusText2.setText(spannable, TextView.BufferType.SPANNABLE);
                    raidStatusText2.setVisibility(View.VISIBLE);
                } else {
                    raidStatusText2.setVisibility(View.GONE);
                }
            } else {
                subscriptionHeader.setVisibility(View.GONE);
                raidStatusSection.setVisibility(View.GONE);
                raidStatusText2.setVisibility(View.GONE);
            }

            View hostDebuffPadding = findViewById(R.id.host_debuff_padding);
            // The extra host padding shows only when there is a host debuff but no guest debuff.
            if (user.guestDebuff == 0 && user.hostDebuff > 0) {
                hostDebuffPadding.setVisibility(View.VISIBLE);
            } else {
                hostDebuffPadding.setVisibility(View.GONE);
            }

            View guestDebuffSection = findViewById(R.id.guest_debuff_section);
            // A guest debuff of 5 shows "<guest debuff label>: 5", with the 5 bold and deep
            // purple. The first match of the number inside the message gets the span.
            if (user.guestDebuff > 0) {
                guestDebuffSection.setVisibility(View.VISIBLE);
                TextView text = (TextView) findViewById(R.id.guest_debuff_text);
                String debuffValue = String.format("%d", user.guestDebuff);
                String message = String.format("%s: %s", getString(R.string.guest_debuff), debuffValue);
                Spannable spannable = new SpannableString(message);
                int start = message.indexOf(debuffValue, 0);
                int end = start + debuffValue.length();
                if (start >= 0) {
                    spannable.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.md_deep_purple_700, this)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                text.setText(spannable, TextView.BufferType.SPANNABLE);
            } else {
                guestDebuffSection.setVisibility(View.GONE);
            }

            View hostDebuffSection = findViewById(R.id.host_debuff_section);
            // The host debuff row is built the same way from hostDebuff and is hidden when that
            // value is 0 or less.
            if (user.hostDebuff > 0) {
                hostDebuffSection.setVisibility(View.VISIBLE);
                TextView text = (TextView) findViewById(R.id.host_debuff_text);
                String debuffValue = String.format("%d", user.hostDebuff);
                String message = String.format("%s: %s", getString(R.string.host_debuff), debuffValue);
                Spannable spannable = new SpannableString(message);
                int start = message.indexOf(debuffValue, 0);
                int end = start + debuffValue.length();
                if (start >= 0) {
                    spannable.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.md_deep_purple_700, this)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                text.setText(spannable, TextView.BufferType.SPANNABLE);
            } else {
                hostDebuffSection.setVisibility(View.GONE);
            }

            TextView battleLevelText = (TextView) findViewById(R.id.profile_battle_text);
            battleLevelText.setText(String.format("%d", user.battleLevel));

            TextView hostLevelText = (TextView) findViewById(R.id.profile_host_text);
            hostLevelText.setText(String.format("%d", user.hostLevel));

            // The sign-out layout becomes visible here, after its texts have been filled.
            signOutView.setAlpha(1.0f);

            TextView trainerNameText = (TextView) findViewById(R.id.trainer_name_text);
            trainerNameText.setText(user.trainerName);

            TextView trainerCodeText = (TextView) findViewById(R.id.trainer_code_text);
            trainerCodeText.setText(user.trainerCodeString(true));

            updateTrainerLevelText();

            // This moves the spinner to the stored team. During sign-in, doNotSetTeam2 keeps that
            // selection from being saved back.
            updateTeam();

            // The joined count is appended to its label and made bold and dark, e.g. "<raids
            // joined>: 12". The hosted count below gets the same treatment.
            String raidJoinedValue = String.format("%d", user.numJoined);
            String raidJoinedString = String.format("%s: %s", getString(R.string.raid_joined), raidJoinedValue);
            Spannable spannable = new SpannableString(raidJoinedString);
            int start = raidJoinedString.indexOf(raidJoinedValue, 0);
            int end = start + raidJoinedValue.length();
            if (start >= 0) {
                spannable.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            TextView raidJoinedText = (TextView) findViewById(R.id.raid_join_text);
            raidJoinedText.setText(spannable, TextView.BufferType.SPANNABLE);

            String raidHostedValue = String.format("%d", user.numHosted);
            String raidHostedString = String.format("%s: %s", getString(R.string.raid_hosted), raidHostedValue);
            Spannable spannable2 = new SpannableString(raidHostedString);
            start = raidHostedString.indexOf(raidHostedValue, 0);
            end = start + raidHostedValue.length();
            if (start >= 0) {
                spannable2.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable2.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            TextView raidHostedText = (TextView) findViewById(R.id.raid_hosted_text);
            raidHostedText.setText(spannable2, TextView.BufferType.SPANNABLE);

            TextView accountCreatedText = (TextView) findViewById(R.id.acount_created_text);
            // The creation date is shown as a medium date in the default locale. Without one, the
            // line is hidden.
            if (user.accountCreated != null) {
                accountCreatedText.setVisibility(View.VISIBLE);
                DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
                accountCreatedText.setText(String.format(getString(R.string.acount_created_on), format.format(user.accountCreated)));
            } else {
                accountCreatedText.setVisibility(View.GONE);
            }
        } else {
            signOutView.setAlpha(0.0f);
        }
    }

    /**
     * Draws the battle and host level bars and their exp labels. It runs only after both the exp
     * totals and the user's levels have arrived.
     */
    void updateProgress() {
        if (!processSet || !levelSet) {
            return;
        }

        PokeGenieUser user = SignInManager.manager().signedInUser;
        if (user == null) {
            return;
        }

        // The bonus views are refreshed first, because the bonuses depend on the same levels.
        updateRewardsView();


        // Battle Level
        int totalExp = battleTotalExp;
        int levelInt = user.battleLevel;
        RaidLevelProgressView levelProgressView = (RaidLevelProgressView) findViewById(R.id.battle_level_bar);
        TextView levelProgressText = (TextView) findViewById(R.id.battle_exp_text);
        levelProgressText.setTextColor(
                GFun.getColorC(R.color.BATTLE_LEVEL_TINT_COLOR, this));

        levelProgressText.setVisibility(View.VISIBLE);
        levelProgressView.setVisibility(View.VISIBLE);

        // At level 40 or above the bar is full and the label shows the total exp. Below 40 the bar
        // is curLevelProgress divided by the value for the next level; e.g. 1500 against 3000
        // fills it to 0.5 and reads "1,500 / 3,000" as formatted by GFun.formatNumber.
        int curLevelProgress = DATA_M.getM().getCurLevelProgressFromTotalExp(totalExp, levelInt);
        double progress = 0;
        String progressString = "";
        String currentExpString = "";
        if (levelInt >= 40) {
            progress = 1;
            currentExpString = GFun.formatNumber(totalExp);
            progressString = String.format("%s %s", getString(R.string.total), currentExpString);
        } else {
            // The floor of 1 keeps the division away from zero when the next level's value is 0 or
            // below.
            int targetExp = Math.max(DATA_M.getM().getCurLevelTotalExp(levelInt + 1), 1);
            currentExpString = GFun.formatNumber(curLevelProgress);
            progressString = String.format("%s / %s", currentExpString, GFun.formatNumber(targetExp));
            progress = ((double) curLevelProgress / (double) targetExp);
        }
        levelProgressView.setProgress(progress);
        Spannable spannable = new SpannableString(progressString);
        // The current-exp part of the label is bolded in the dark battle color. In the level-40
        // form that part is the total.
        int start = progressString.indexOf(currentExpString, 0);
        int end = start + currentExpString.length();
        if (start >= 0) {
            spannable.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.BATTLE_LEVEL_TINT_COLOR_DARK, this)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        levelProgressText.setText(spannable, TextView.BufferType.SPANNABLE);


        // Host Level
        totalExp = hostTotalExp;
        // The host bar repeats the battle steps with the host total, host level and host colors.
        levelInt = user.hostLevel;
        levelProgressView = (RaidLevelProgressView) findViewById(R.id.host_level_bar);
        levelProgressText = (TextView) findViewById(R.id.host_exp_text);
        levelProgressText.setTextColor(
                GFun.getColorC(R.color.HOST_LEVEL_TINT_COLOR, this));

        levelProgressText.setVisibility(View.VISIBLE);
        levelProgressView.setVisibility(View.VISIBLE);

        curLevelProgress = DATA_M.getM().getCurLevelProgressFromTotalExp(totalExp, levelInt);
        progress = 0;
        progressString = "";
        currentExpString = "";
        if (levelInt >= 40) {
            progress = 1;
            currentExpString = GFun.formatNumber(totalExp);
            progressString = String.format("%s %s", getString(R.string.total), currentExpString);
        } else {
            int targetExp = Math.max(DATA_M.getM().getCurLevelTotalExp(levelInt + 1), 1);
            currentExpString = GFun.formatNumber(curLevelProgress);
            progressString = String.format("%s / %s", currentExpString, GFun.formatNumber(targetExp));
            progress = ((double) curLevelProgress / (double) targetExp);
        }
        levelProgressView.setProgress(progress);
        spannable = new SpannableString(progressString);
        start = progressString.indexOf(currentExpString, 0);
        end = start + currentExpString.length();
        if (start >= 0) {
            spannable.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.HOST_LEVEL_TINT_COLOR_DARK, this)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        levelProgressText.setText(spannable, TextView.BufferType.SPANNABLE);
    }

    void activePass() {
        // Asks for confirmation; only Continue calls the server.
        GFun.getAlertDialog(getString(R.string.express_host_pass_will_activate), this)
                .setPositiveButton(R.string.Continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        activePassServer();
                    }
                })
                .setNeutralButton(R.string.Cancel, null)
                .show();
    }

    void activePassServer() {
        addFullScreenLoaderView();
        // Calls the activeExpressHostPass callable with no data while a full-screen loader is
        // shown. Every path removes the loader after its dialog or redraw.
        FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();
        mFunctions.getHttpsCallable("activeExpressHostPass")
                .call(null)
                .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                    @Override
                    public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                        if (!task.isSuccessful()) {
                            task.getException();
                            GFun.displayAlertDialogWithTitle(getString(R.string.request_failed),
                                    getString(R.string.something_went_wrong), ProfileActivity.this);
                            removeFullScreenLoaderView();
                            return;
                        }

                        Map<String,Object> response = (Map<String,Object>) task.getResult().getData();
                        // Success means the result map holds a non-null value under "success";
                        // that value itself is not inspected. On success only updateFields runs,
                        // which redraws the pass views from the current user.
                        boolean success = (response != null && response.get("success") != null);
                        if (success) {
                            updateFields();
                        } else {
                            GFun.displayAlertDialogWithTitle(getString(R.string.request_failed),
                                    getString(R.string.something_went_wrong), ProfileActivity.this);
                        }

                        removeFullScreenLoaderView();
                    }
                });
    }

    /**
     * Sets visibility for the subscription and pass area. hostPassActive 1, 2 and 3 choose the
     * active, pending and activatable host pass layouts, and updatePassExpireLabels reads these
     * visibilities afterwards.
     */
    void updatePassVisible() {
        PokeGenieUser user = SignInManager.manager().signedInUser;
        if (user == null) {
            return;
        }

        View raidPassHeader = findViewById(R.id.raid_pass_header);
        View passSectionBottomDivider = findViewById(R.id.pass_section_bottom_divider);
        View passSectionLayout = findViewById(R.id.pass_section_layout);
        View ultraPassStatusSection = findViewById(R.id.ultra_pass_status_section);
        TextView ultraPassExpireText = (TextView) findViewById(R.id.ultra_pass_expire_text);
        View passSepView = findViewById(R.id.pass_sep_view);
        View hostPassStatusSection = findViewById(R.id.host_pass_status_section);
        TextView hostPassWillActivateText = (TextView) findViewById(R.id.host_pass_will_activate_text);
        TextView hostPassExpireText = (TextView) findViewById(R.id.host_pass_expire_text);

        TextView activePassText= (TextView) findViewById(R.id.activate_pass_text);
        TextView hostPassActiveText = (TextView) findViewById(R.id.host_pass_active_text);

        // The activate link is hidden and re-armed on every call, then shown only for
        // hostPassActive 3.
        activePassText.setVisibility(View.GONE);
        activePassText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activePass();
            }
        });

        // With no subscription, no raid pass and no host pass, every pass view is hidden and
        // nothing else is drawn.
        if (!(user.raidProSubLevel() > 0) &&
                !user.raidPassIsActive() &&
                !user.hostPassIsActive()) {
            raidPassHeader.setVisibility(View.GONE);
            passSectionBottomDivider.setVisibility(View.GONE);
            ultraPassStatusSection.setVisibility(View.GONE);
            ultraPassExpireText.setVisibility(View.GONE);
            passSepView.setVisibility(View.GONE);
            hostPassStatusSection.setVisibility(View.GONE);
            hostPassWillActivateText.setVisibility(View.GONE);
            hostPassExpireText.setVisibility(View.GONE);
            passSectionLayout.setVisibility(View.GONE);
            return;
        }

        // The pass header shows only for an active pass; a subscription alone shows the section
        // without the header.
        if (user.raidPassIsActive() || user.hostPassIsActive()) {
            raidPassHeader.setVisibility(View.VISIBLE);
        } else {
            raidPassHeader.setVisibility(View.GONE);
        }

        passSectionBottomDivider.setVisibility(View.VISIBLE);
        passSectionLayout.setVisibility(View.VISIBLE);

        if (user.raidPassIsActive()) {
            ultraPassStatusSection.setVisibility(View.VISIBLE);
            ultraPassExpireText.setVisibility(View.VISIBLE);
        } else {
            ultraPassStatusSection.setVisibility(View.GONE);
            ultraPassExpireText.setVisibility(View.GONE);
        }

        // The separator appears only when the raid pass and the host pass are both active.
        if (user.raidPassIsActive() && user.hostPassIsActive()) {
            passSepView.setVisibility(View.VISIBLE);
        } else {
            passSepView.setVisibility(View.GONE);
        }

        if (!user.hostPassIsActive()) {
            hostPassStatusSection.setVisibility(View.GONE);
            hostPassWillActivateText.setVisibility(View.GONE);
            hostPassExpireText.setVisibility(View.GONE);
            return;
        }


        // State 1 shows the host pass as active in green with a countdown. State 2 shows the
        // will-activate text with a duration. State 3 offers the activate link with a 3-hour or
        // 1-hour label and no expiry text.
        if (user.hostPassActive == 1) {
            hostPassStatusSection.setVisibility(View.VISIBLE);
            hostPassWillActivateText.setVisibility(View.GONE);
            hostPassActiveText.setText(getString(R.string.express_host_pass_active));
            hostPassActiveText.setTextColor(GFun.getColorC(R.color.md_green_600, this));
            hostPassExpireText.setVisibility(View.VISIBLE);
        } else if (user.hostPassActive == 2) {
            hostPassStatusSection.setVisibility(View.GONE);
            hostPassWillActivateText.setVisibility(View.VISIBLE);
            hostPassExpireText.setVisibility(View.VISIBLE);
        } else if (user.hostPassActive == 3) {
            hostPassStatusSection.setVisibility(View.VISIBLE);
            hostPassWillActivateText.setVisibility(View.GONE);
            activePassText.setVisibility(View.VISIBLE);
            hostPassExpireText.setVisibility(View.GONE);

            if (user.hostPassDuration == 3) {
                hostPassActiveText.setText(getString(R.string.host_express_3_hr));
            } else {
                hostPassActiveText.setText(getString(R.string.host_express_1_hr));
            }
            hostPassActiveText.setTextColor(GFun.getColorC(R.color.dark_black, this));
        }
    }


    void updatePassExpireLabels() {
        // Clearing the queue first means that repeated calls, such as from updateFields, leave
        // only one pending refresh.
        if (placementHandler != null) {
            placementHandler.removeCallbacksAndMessages(null);
        } else {
            placementHandler = new Handler(Looper.getMainLooper());
        }

        // Visibility is settled first because the checks below decide from it which labels to fill
        // and whether to reschedule.
        updatePassVisible();

        PokeGenieUser user = SignInManager.manager().signedInUser;
        if (user == null) {
            return;
        }

        TextView ultraPassExpireText = (TextView) findViewById(R.id.ultra_pass_expire_text);
        TextView hostPassExpireText = (TextView) findViewById(R.id.host_pass_expire_text);
        // The host countdown runs only for an active host pass (state 1). State 2 shows a fixed
        // duration instead.
        boolean hostPassExpireUpdate = hostPassExpireText.getVisibility() == View.VISIBLE && user.hostPassActive == 1;
        // While any countdown is visible, this method calls itself again after 15,000 ms.
        if (ultraPassExpireText.getVisibility() == View.VISIBLE || hostPassExpireUpdate) {
            placementHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updatePassExpireLabels();
                }
            }, 15000);
        }

        if (ultraPassExpireText.getVisibility() == View.VISIBLE && user.raidPassExpireTime != null) {
            // Seconds left until the raid pass expiry. A past expiry is clamped to 0 and shows "0"
            // minutes.
            long timeNow = (new Date()).getTime() / 1000;
            int deltaT = (int) (user.raidPassExpireTime.getTime() / 1000 - timeNow);

            if (deltaT < 0) {
                deltaT = 0;
            }

            // e.g. 93,780 s is 1 day (86,400 s) with 7,380 s left, which is 2 hours (7,200 s) with
            // 180 s left, which is 3 minutes.
            int deltaTInDays = deltaT / (24 * 60 * 60);
            int deltaTInHours = (deltaT - 24 * 60 * 60 * deltaTInDays) / (60 * 60);
            int deltaTInMins = (deltaT - 24 * 60 * 60 * deltaTInDays - 60 * 60 * deltaTInHours) / 60;

            String daysUnit = deltaTInDays == 1 ? getString(R.string.tl_day) : getString(R.string.tl_days);
            String hoursUnit = deltaTInHours != 1 ? getString(R.string.tl_hours) : getString(R.string.tl_hour);
            String minsUnit = deltaTInMins == 1 ? getString(R.string.tl_minute) : getString(R.string.tl_minute);
            String remainTimeTexts = "";

            ArrayList<String> texts = new ArrayList<String>();

            // Days and hours are left out when zero, but minutes are always added, so 45 seconds
            // left shows "0" minutes.
            if (deltaTInDays > 0) {
                texts.add(String.format("%d %s", deltaTInDays, daysUnit));
            }

            if (deltaTInHours > 0) {
                texts.add(String.format("%d %s", deltaTInHours, hoursUnit));
            }

            texts.add(String.format("%d %s", deltaTInMins, minsUnit));

            remainTimeTexts = TextUtils.join(" ", texts);

            String timeString = String.format("%s %s", getString(R.string.expire_in), remainTimeTexts);
            // The remaining-time part is bolded and dark after the expire_in label.
            Spannable spannable = new SpannableString(timeString);
            if (remainTimeTexts != null) {
                int start = timeString.indexOf(remainTimeTexts, 0);
                int end = start + remainTimeTexts.length();
                if (start >= 0) {
                    spannable.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            ultraPassExpireText.setText(spannable, TextView.BufferType.SPANNABLE);
        }

        // The host pass countdown uses the same day, hour and minute split, here from
        // hostPassExpireTime.
        if (hostPassExpireUpdate && user.hostPassExpireTime != null) {
            long timeNow = (new Date()).getTime() / 1000;
            int deltaT = (int) (user.hostPassExpireTime.getTime() / 1000 - timeNow);

            if (deltaT < 0) {
                deltaT = 0;
            }

            int deltaTInDays = deltaT / (24 * 60 * 60);
            int deltaTInHours = (deltaT - 24 * 60 * 60 * deltaTInDays) / (60 * 60);
            int deltaTInMins = (deltaT - 24 * 60 * 60 * deltaTInDays - 60 * 60 * deltaTInHours) / 60;

            String daysUnit = deltaTInDays == 1 ? getString(R.string.tl_day) : getString(R.string.tl_days);
            String hoursUnit = deltaTInHours == 1 ? getString(R.string.tl_hour) : getString(R.string.tl_hours);
            String minsUnit = getString(R.string.tl_minute);
            String remainTimeTexts = "";

            ArrayList<String> texts = new ArrayList<String>();

            if (deltaTInDays > 0) {
                texts.add(String.format("%d %s", deltaTInDays, daysUnit));
            }

            if (deltaTInHours > 0) {
                texts.add(String.format("%d %s", deltaTInHours, hoursUnit));
            }

            texts.add(String.format("%d %s", deltaTInMins, minsUnit));

            remainTimeTexts = TextUtils.join(" ", texts);
            String timeString = String.format("%s %s", getString(R.string.expire_in), remainTimeTexts);
            Spannable spannable = new SpannableString(timeString);
            if (remainTimeTexts != null) {
                int start = timeString.indexOf(remainTimeTexts, 0);
                int end = start + remainTimeTexts.length();
                if (start >= 0) {
                    spannable.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            hostPassExpireText.setText(spannable, TextView.BufferType.SPANNABLE);
        } else if (hostPassExpireText.getVisibility() == View.VISIBLE && user.hostPassActive == 2) {
            String daysUnit = String.format("%d %s", user.hostPassDuration, user.hostPassDuration == 1 ? getString(R.string.tl_hour) : getString(R.string.tl_hours));
            String timeString = String.format("%s %s", getString(R.string.duration), daysUnit);
            Spannable spannable = new SpannableString(timeString);
            if (daysUnit != null) {
                int start = timeString.indexOf(daysUnit, 0);
                int end = start + daysUnit.length();
                if (start >= 0) {
                    spannable.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            hostPassExpireText.setText(spannable, TextView.BufferType.SPANNABLE);
        }
    }

    /**
     * Shows the guest and host bonuses for the user's battle and host levels. With no user, or
     * both bonuses 0, the whole bonus block is hidden.
     */
    void updateRewardsView() {
        int guestBonus = 0;
        int hostBonus = 0;

        PokeGenieUser user = SignInManager.manager().signedInUser;
        if (user != null) {
            hostBonus = RaidQueueManager.manager().hostBonusForLevel(user.hostLevel);
            guestBonus = RaidQueueManager.manager().guestBonusForLevel(user.battleLevel);
        }

        View bonusHeader = findViewById(R.id.bonus_header);
        View bonusSection = findViewById(R.id.bonus_section);
        View bonusDivider = findViewById(R.id.bonus_divider);

        if (guestBonus == 0 && hostBonus == 0) {
            bonusHeader.setVisibility(View.GONE);
            bonusSection.setVisibility(View.GONE);
            bonusDivider.setVisibility(View.GONE);
        } else {
            bonusHeader.setVisibility(View.VISIBLE);
            bonusSection.setVisibility(View.VISIBLE);
            bonusDivider.setVisibility(View.VISIBLE);

            View guestBonusSection = findViewById(R.id.bonus_guest_section);
            View hostBonusSection = findViewById(R.id.bonus_host_section);
            View bonusSep = findViewById(R.id.bonus_sep);

            // Both bonus rows start hidden and are revealed one by one, so a zero bonus keeps its
            // row hidden.
            guestBonusSection.setVisibility(View.GONE);
            hostBonusSection.setVisibility(View.GONE);

            // The separator appears only when both bonuses are positive.
            if (guestBonus > 0 && hostBonus > 0) {
                bonusSep.setVisibility(View.VISIBLE);
            } else {
                bonusSep.setVisibility(View.GONE);
            }

            if (guestBonus > 0) {
                guestBonusSection.setVisibility(View.VISIBLE);
                TextView guestBonusText = (TextView) findViewById(R.id.bonus_guest_text);
                String guestBonusBetweenValue = String.format("%d", guestBonus);
                // A guest bonus of 12 shows "+12", with the number bold and dark.
                String guestBonusString = String.format("+%s", guestBonusBetweenValue);
                Spannable spannable = new SpannableString(guestBonusString);
                int start = guestBonusString.indexOf(guestBonusBetweenValue, 0);
                int end = start + guestBonusBetweenValue.length();
                if (start >= 0) {
                    spannable.setSpan(new ForegroundColorSpan(GFun.getColorC(R.color.dark_black, this)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                guestBonusText.setText(spannable, TextView.BufferType.SPANNABLE);
            }

            if (hostBonus > 0) {
                hostBonusSection.setVisibility(View.VISIBLE);
                TextView hostBonusText = (TextView) findViewById(R.id.bonus_host_text);
                // A host bonus is shown as a count with an "s" suffix, e.g. 30 shows "30s".
                hostBonusText.setText(String.format("%ds", hostBonus));
            }
        }
    }
}
