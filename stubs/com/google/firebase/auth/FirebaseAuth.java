// Stand-in for Firebase Auth's com.google.firebase.auth.FirebaseAuth. Sign-in is a service that
// is not rebuilt: the current user is a local one, kept in the app's shared preferences so it
// survives restarts. The FirebaseUI stand-in (com.firebase.ui.auth.AuthUI) signs users in and out.
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;

public class FirebaseAuth {
    private static final String PREFS = "local_auth_standin";
    private static FirebaseAuth instance;

    private Context context;
    private FirebaseUser currentUser;
    private boolean loaded = false;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /** Gives the stand-in a context for its saved user (called by the sign-in stand-in). */
    public synchronized void setContext(Context ctx) {
        if (ctx != null && context == null) {
            context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        }
        load();
    }

    private void load() {
        if (loaded) {
            return;
        }
        Context ctx = context;
        if (ctx == null) {
            ctx = currentApplication();
            if (ctx != null) {
                context = ctx;
            }
        }
        if (ctx == null) {
            return;
        }
        loaded = true;
        SharedPreferences pref = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String uid = pref.getString("uid", null);
        if (uid != null) {
            currentUser = new FirebaseUser(uid, pref.getString("name", null));
        }
    }

    private static Context currentApplication() {
        try {
            Class<?> at = Class.forName("android.app.ActivityThread");
            Object app = at.getMethod("currentApplication").invoke(null);
            return (Context) app;
        } catch (Exception e) {
            return null;
        }
    }

    /** The context the stand-in keeps its user in (null until one is known). */
    public synchronized Context getStandInContext() {
        load();
        return context;
    }

    public synchronized FirebaseUser getCurrentUser() {
        load();
        return currentUser;
    }

    /** Signs the given local user in (used by the sign-in stand-in). */
    public synchronized void signInLocalUser(String uid, String displayName) {
        load();
        currentUser = new FirebaseUser(uid, displayName);
        if (context != null) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString("uid", uid).putString("name", displayName).apply();
        }
    }

    public synchronized void signOut() {
        load();
        currentUser = null;
        if (context != null) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .remove("uid").remove("name").apply();
        }
    }
}
