// Stand-in for FirebaseUI's com.firebase.ui.auth.AuthUI. Sign-in is a service that is not rebuilt:
// the sign-in intent opens LocalSignInActivity, where the user types a name and is signed in as a
// local user of the FirebaseAuth stand-in; signOut signs that user out.
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;

public class AuthUI {
    private static AuthUI instance;

    public static synchronized AuthUI getInstance() {
        if (instance == null) {
            instance = new AuthUI();
        }
        return instance;
    }

    public Task<Void> signOut(Context context) {
        FirebaseAuth.getInstance().setContext(context);
        FirebaseAuth.getInstance().signOut();
        return Tasks.forResult(null);
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public static class SignInIntentBuilder {
        private Context context;

        public SignInIntentBuilder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Intent build() {
            Context ctx = context;
            if (ctx == null) {
                ctx = FirebaseAuth.getInstance().getStandInContext();
            }
            if (ctx == null) {
                throw new IllegalStateException("AuthUI stand-in: no context for the sign-in screen");
            }
            return new Intent(ctx, LocalSignInActivity.class);
        }
    }
}
