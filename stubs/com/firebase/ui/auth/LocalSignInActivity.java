// Stand-in for FirebaseUI's sign-in screens. The user types a name and is signed in as a local user
// (the same name always gives the same user id); an empty name is refused. Back or Cancel ends
// the flow with RESULT_CANCELED and no response, as a dismissed FirebaseUI flow does.
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

public class LocalSignInActivity extends Activity {
    EditText nameField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseAuth.getInstance().setContext(this);

        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);
        layout.setBackgroundColor(Color.WHITE);

        TextView title = new TextView(this);
        title.setText("Sign in");
        title.setTextColor(Color.BLACK);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        layout.addView(title);

        TextView hint = new TextView(this);
        hint.setText("Enter a name for your account.");
        hint.setTextColor(Color.DKGRAY);
        layout.addView(hint);

        nameField = new EditText(this);
        nameField.setId(android.R.id.edit);
        nameField.setSingleLine(true);
        nameField.setInputType(InputType.TYPE_CLASS_TEXT);
        nameField.setHint("Name");
        nameField.setTextColor(Color.BLACK);
        layout.addView(nameField, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button signIn = new Button(this);
        signIn.setId(android.R.id.button1);
        signIn.setText("Sign in");
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signInPressed();
            }
        });
        layout.addView(signIn);

        Button cancel = new Button(this);
        cancel.setId(android.R.id.button2);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        layout.addView(cancel);

        setContentView(layout);
    }

    /** The local user id of a name: the same name (any case, outer spaces ignored) gives the same id. */
    public static String userIdForName(String name) {
        String key = name.trim().toLowerCase(Locale.ROOT);
        return "local-" + UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
    }

    void signInPressed() {
        String name = nameField.getText().toString().trim();
        if (name.length() == 0) {
            nameField.setError("Enter a name");
            return;
        }
        FirebaseAuth.getInstance().signInLocalUser(userIdForName(name), name);
        Intent data = new Intent();
        data.putExtra(IdpResponse.EXTRA_NAME, name);
        setResult(RESULT_OK, data);
        finish();
    }
}
