/*
 * Shows the name and code fields prefilled from the signed-in user, checks them on save, and sends
 * both through the sign-in manager with a full-screen loader up until the callback. The firstTime
 * extra picks the analytics event name, shows the intro text, and after a successful save may set
 * a shared flag. Each validation error is shown on its field and in an alert, and the activity
 * finishes only after a successful save.
 */
package com.zalrarix.pokegenie.signIn;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalrarix.pokegenie.BaseActivity;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.pokegenie.DATA_M;
import com.zalrarix.pokegenie.pokegenie.GFun;
import com.zalrarix.pokegenie.pokegenie.GlobalState;

import java.util.HashMap;
import java.util.Map;

/**
 * Edits the raid profile: trainer name (required) and trainer code (12 digits, optional), saved
 * to the user's document. Extra "firstTime" marks the set-up right after the first sign-in.
 */
public class EditProfileActivity extends BaseActivity {
    public static final int TRAINER_CODE_LENGTH = 12;

    boolean firstTime = false;
    EditText trainerNameEdit;
    EditText trainerCodeEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        setTitle(R.string.edit_profile);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Defaults to false when the extra is absent.
        firstTime = getIntent().getBooleanExtra("firstTime", false);

        FirebaseAnalytics.getInstance(this).logEvent(firstTime ? "edit_profile_first" : "edit_profile", null);

        TextView introText = (TextView) findViewById(R.id.edit_profile_intro_text);
        introText.setVisibility(firstTime ? View.VISIBLE : View.GONE);

        trainerNameEdit = (EditText) findViewById(R.id.edit_trainer_name);
        trainerCodeEdit = (EditText) findViewById(R.id.edit_trainer_code);

        // With no signed-in user, both fields start empty.
        PokeGenieUser user = SignInManager.manager().signedInUser;
        if (user != null) {
            if (user.trainerName != null) {
                trainerNameEdit.setText(user.trainerName);
            }
            // Unspaced digits, so the field holds the same form that codeDigits produces on save.
            trainerCodeEdit.setText(user.trainerCodeString(false));
        }

        Button saveButton = (Button) findViewById(R.id.save_profile_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                savePressed();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow behaves the same as the back key.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Digits of the entered code; spaces and dashes are ignored. */
    static String codeDigits(String code) {
        // Only whitespace and '-' are removed, so any other character stays and fails the digit
        // check. For example, "1234-5678 9012" becomes "123456789012".
        return code.replaceAll("[\\s-]", "");
    }

    void savePressed() {
        String name = trainerNameEdit.getText().toString().trim();
        String code = codeDigits(trainerCodeEdit.getText().toString());

        if (TextUtils.isEmpty(name)) {
            trainerNameEdit.setError(getString(R.string.edit_profile_name_required));
            GFun.displayAlertDialog(getString(R.string.edit_profile_name_required), this);
            return;
        }
        // An empty code passes because it is optional. "12345" fails the length check and
        // "1234567890ab" fails the digit check.
        if (code.length() > 0 && (code.length() != TRAINER_CODE_LENGTH || !code.matches("[0-9]+"))) {
            trainerCodeEdit.setError(getString(R.string.edit_profile_invalid_code));
            GFun.displayAlertDialog(getString(R.string.edit_profile_invalid_code), this);
            return;
        }
        // Checked before the loader appears, so this early return leaves nothing to clean up.
        if (SignInManager.manager().getUserId() == null) {
            GFun.displayAlertDialog(getString(R.string.network_error), this);
            return;
        }

        Map<String, Object> fields = new HashMap<>();
        fields.put("trainerName", name);
        // An empty code is still written, as an empty string, rather than omitting the key.
        fields.put("trainerCode", code);

        addFullScreenLoaderView();
        SignInManager.manager().saveProfile(fields, new PGNetworkHandler() {
            @Override
            public void finished(Exception e, boolean success) {
                // The loader is removed first on both outcomes, so a failed save never leaves the
                // screen blocked.
                removeFullScreenLoaderView();
                // On failure the activity stays open with the entered values kept, so the user can
                // retry.
                if (!success) {
                    GFun.displayAlertDialogWithTitle(getString(R.string.request_failed),
                            getString(R.string.something_went_wrong), EditProfileActivity.this);
                    return;
                }
                // After the first set-up the raid screen asks for the trainer level if it is not
                // set yet.
                if (firstTime && DATA_M.getM().trainerLevel == 0) {
                    GlobalState.sharedState().needToSetTrainerLevelAfterProfile = true;
                }
                finish();
            }
        });
    }
}
