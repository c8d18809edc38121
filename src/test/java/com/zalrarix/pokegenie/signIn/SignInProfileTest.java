/*
 * Exercises sign-in, the profile editor, the profile screen and sign-out under Robolectric, with
 * each test starting from AppProcess.restart. Activities that a click starts are only recorded, so
 * the tests read the captured intent, build the next activity from it and hand results back with
 * receiveResult. One test signs in through LocalSignInActivity, completes the first-time editor,
 * writes raid exp for the new uid and resumes the profile to show it. A second cancels the sign-in
 * and picks a team. A third seeds a signed-in user with an active pass and checks that sign-out
 * depends on RaidQueueManager's saved raid context.
 */
package com.zalrarix.pokegenie.signIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.firebase.ui.auth.LocalSignInActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;
import com.zalrarix.pokegenie.AppProcess;
import com.zalrarix.pokegenie.PokeGenieSettings;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.raidCord.RaidQueueManager;
import com.zalrarix.pokegenie.raidCord.RaidShopActivity;
import com.zalrarix.pokegenie.raidCord.SaveRaidContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Sign-in through the stand-in, the profile editor, the profile screen and sign-out. */
@RunWith(RobolectricTestRunner.class)
public class SignInProfileTest {

    @Before
    public void setUp() throws Exception {
        AppProcess.restart();
    }

    /**
     * Advances the main looper three times by 100 ms, 300 ms of clock in all, running the tasks
     * due in each window.
     */
    static void idle() {
        for (int i = 0; i < 3; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Requires the latest dialog to be a showing AlertDialog, returns its message and dismisses
     * it, so the next call cannot pass on the same dialog.
     */
    static String alertMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(d), d instanceof AlertDialog && d.isShowing());
        String text = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        d.dismiss();
        return text;
    }

    /**
     * A missing id or a view that is not a TextView fails the test with an exception.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * A first sign-in from the profile opens the profile editor, which refuses an empty trainer
     * name and saves a valid one; the profile then shows the name, code, levels with their
     * progress bars and the trainer level, and the team chosen is saved.
     */
    @Test
    public void firstSignInOpensEditorThenProfileShowsFigures() {
        // The trainer level is stored locally before the profile is built, and it comes back below
        // as "31" in trainer_level_text.
        DATA_M.getM().saveTrainerLevel(31);
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class).setup();
        ProfileActivity profile = controller.get();
        idle();
        assertEquals(View.VISIBLE, profile.findViewById(R.id.sign_in_view).getVisibility());
        profile.findViewById(R.id.sign_in_button).performClick();
        // The profile starts sign-in for a result; the same intent is later handed to
        // receiveResult, which is how Robolectric matches the result to that request.
        Intent signInIntent = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(LocalSignInActivity.class.getName(), signInIntent.getComponent().getClassName());

        LocalSignInActivity signIn = Robolectric.buildActivity(LocalSignInActivity.class, signInIntent).setup().get();
        ((EditText) signIn.findViewById(android.R.id.edit)).setText("Ash");
        signIn.findViewById(android.R.id.button1).performClick();
        // Finishing shows that the confirm click ended the sign-in activity; its result intent is
        // then delivered to the profile as RESULT_OK.
        assertTrue(signIn.isFinishing());
        shadowOf(profile).receiveResult(signInIntent, Activity.RESULT_OK, shadowOf(signIn).getResultIntent());
        idle();

        Intent editIntent = shadowOf(profile).getNextStartedActivity();
        assertEquals(EditProfileActivity.class.getName(), editIntent.getComponent().getClassName());
        // firstTime marks the editor as opened straight after a first sign-in, for a user who has
        // no profile yet.
        assertTrue(editIntent.getBooleanExtra("firstTime", false));
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class, editIntent).setup().get();
        edit.findViewById(R.id.save_profile_button).performClick();
        idle();
        // An empty save is refused with the name-required alert, the editor stays open and the
        // user still has no profile.
        assertEquals(edit.getString(R.string.edit_profile_name_required), alertMessage());
        assertFalse(edit.isFinishing());
        assertFalse(SignInManager.manager().signedInUser.hasProfile());

        ((EditText) edit.findViewById(R.id.edit_trainer_name)).setText("AshK");
        ((EditText) edit.findViewById(R.id.edit_trainer_code)).setText("1234 5678 9012");
        edit.findViewById(R.id.save_profile_button).performClick();
        idle();
        assertTrue(edit.isFinishing());

        // the raid exp the server keeps for the user
        String uid = SignInManager.manager().getUserId();
        Map<String, Object> exp = new HashMap<>();
        exp.put("b", 120);
        exp.put("h", 40);
        FirebaseDatabase.getInstance(GFun.getSecondDbPath()).getReference().child("users").child(uid).child("exp").setValue(exp);
        // Pausing and resuming the profile is what makes it show the saved profile and the exp
        // written above.
        controller.pause().resume();
        idle();

        assertEquals("AshK", text(profile, R.id.trainer_name_text));
        assertEquals("123456789012", text(profile, R.id.trainer_code_text).replaceAll("\\D", ""));
        assertEquals("1", text(profile, R.id.profile_battle_text));
        assertEquals("1", text(profile, R.id.profile_host_text));
        assertEquals("31", text(profile, R.id.trainer_level_text));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.battle_level_bar).getVisibility());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.host_level_bar).getVisibility());
        assertTrue(text(profile, R.id.battle_exp_text).length() > 0);
        // No pass was bought, so the pass section stays hidden.
        assertEquals(View.GONE, profile.findViewById(R.id.pass_section_layout).getVisibility());

        Spinner team = profile.findViewById(R.id.teamPickerSpinner);
        // Spinner position 2 is saved as team 1, so the stored value is not the position itself.
        team.setSelection(2);
        idle();
        assertEquals(1, PokeGenieSettings.getInstance(profile).playerTeam());
    }

    /** A signed-out user who cancels the sign-in and then picks a team has that team saved. */
    @Test
    public void teamPickedAfterCancelledSignInIsSaved() {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        idle();
        profile.findViewById(R.id.sign_in_button).performClick();
        Intent signInIntent = shadowOf(profile).getNextStartedActivityForResult().intent;
        // A cancelled sign-in delivers no data intent; the profile has to cope with null and still
        // save the team for a signed-out user.
        shadowOf(profile).receiveResult(signInIntent, Activity.RESULT_CANCELED, null);
        idle();
        ((Spinner) profile.findViewById(R.id.teamPickerSpinner)).setSelection(2);
        idle();
        assertEquals(1, PokeGenieSettings.getInstance(profile).playerTeam());
    }

    /**
     * A signed-in trainer with an Ultra pass sees the pass status, which opens the raid shop; sign-out is refused while a
     * raid is queued, and otherwise signs the user out after the confirmation.
     */
    @Test
    public void passShownAndSignOutRefusedWhileQueued() {
        FirebaseAuth.getInstance().setContext(RuntimeEnvironment.getApplication());
        FirebaseAuth.getInstance().signInLocalUser("profile-user", "Misty");
        Map<String, Object> doc = new HashMap<>();
        doc.put("trainerName", "Misty");
        doc.put("battleLevel", 12);
        doc.put("hostLevel", 6);
        doc.put("raidPassActive", 1);
        // The expiry is in seconds: now plus 90000 s, which is 25 hours ahead, so the pass is
        // still running during the test.
        doc.put("raidPassExpireTime", System.currentTimeMillis() / 1000 + 90000);
        // The document id matches the uid signed in above, which makes this the signed-in user's
        // profile.
        FirebaseFirestore.getInstance().collection(SignInManager.SERVER_USERS).document("profile-user").set(doc);
        idle();

        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        idle();
        assertEquals(View.VISIBLE, profile.findViewById(R.id.sign_out_view).getVisibility());
        assertEquals("12", text(profile, R.id.profile_battle_text));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.pass_section_layout).getVisibility());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.ultra_pass_status_section).getVisibility());
        // the pass section leads to the raid shop
        profile.findViewById(R.id.pass_section_layout).performClick();
        // Only the started intent is checked; the shop itself is not built here.
        assertEquals(RaidShopActivity.class.getName(),
                shadowOf(profile).getNextStartedActivity().getComponent().getClassName());

        // Any non-null saved raid context counts as a queued raid, so sign-out is refused with an
        // alert and the user stays signed in.
        RaidQueueManager.manager().saveRaidContext = new SaveRaidContext();
        Button signOut = profile.findViewById(R.id.sign_out_button);
        signOut.performClick();
        idle();
        assertEquals(profile.getString(R.string.unable_to_signout_while_queue), alertMessage());
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());

        // With no saved context, the click opens a confirmation, which the test accepts with its
        // negative button.
        RaidQueueManager.manager().saveRaidContext = null;
        signOut.performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Sign-out clears both the auth user and SignInManager's signedInUser, and it finishes the
        // profile.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(SignInManager.manager().signedInUser);
        assertTrue(profile.isFinishing());
    }
}
