// Stand-in for the Dropbox Android SDK's com.dropbox.core.android.AuthActivity (the account
// sign-in, a service that is not rebuilt). It shows a plain "link account" screen: the user
// confirms an account name and the screen hands back an access token of the local Dropbox
// stand-in (standin.dropbox.LocalDropboxRequestor) in the static result, as the SDK does.
// This source class takes the place of the served jar's Kotlin AuthActivity.
package com.dropbox.core.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import standin.dropbox.LocalDropboxRequestor;

public class AuthActivity extends Activity {
    public static final String EXTRA_ACCESS_TOKEN = "ACCESS_TOKEN";
    public static final String EXTRA_ACCESS_SECRET = "ACCESS_SECRET";
    public static final String EXTRA_UID = "UID";
    public static final String EXTRA_CONSUMER_KEY = "CONSUMER_KEY";

    /** The last sign-in's result (token extras), read by Auth.getOAuth2Token(). */
    public static Intent result = null;

    EditText accountField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);
        layout.setBackgroundColor(Color.WHITE);

        TextView title = new TextView(this);
        title.setText("Link Dropbox account");
        title.setTextColor(Color.BLACK);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        layout.addView(title);

        TextView hint = new TextView(this);
        hint.setText("Allow the app to keep its backup in your Dropbox.");
        hint.setTextColor(Color.DKGRAY);
        layout.addView(hint);

        accountField = new EditText(this);
        accountField.setId(android.R.id.edit);
        accountField.setSingleLine(true);
        accountField.setText("Dropbox User");
        accountField.setTextColor(Color.BLACK);
        layout.addView(accountField, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button allow = new Button(this);
        allow.setId(android.R.id.button1);
        allow.setText("Allow");
        allow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                allowPressed();
            }
        });
        layout.addView(allow);

        Button cancel = new Button(this);
        cancel.setId(android.R.id.button2);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                result = null;
                finish();
            }
        });
        layout.addView(cancel);
        setContentView(layout);
    }

    void allowPressed() {
        String name = accountField.getText().toString().trim();
        if (name.length() == 0) {
            accountField.setError("Enter an account name");
            return;
        }
        Intent data = new Intent();
        data.putExtra(EXTRA_ACCESS_TOKEN, LocalDropboxRequestor.makeToken(name));
        data.putExtra(EXTRA_ACCESS_SECRET, "oauth2:");
        data.putExtra(EXTRA_UID, name);
        data.putExtra(EXTRA_CONSUMER_KEY, getIntent().getStringExtra(EXTRA_CONSUMER_KEY));
        result = data;
        finish();
    }
}
