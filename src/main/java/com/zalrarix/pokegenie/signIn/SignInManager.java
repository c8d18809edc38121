package com.zalrarix.pokegenie.signIn;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.zalrarix.pokegenie.pokegenie.DATA_M;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the signed-in raid user. The account itself comes from Firebase Auth (signed in through
 * the FirebaseUI intent); the user's raid data lives in the document SERVER_USERS/<uid>.
 */
public class SignInManager {
    /** Firestore collection of the user documents. */
    public static String SERVER_USERS = "users";

    private static SignInManager manager;

    public PokeGenieUser signedInUser = null;
    /** Push-notification token sent with raid requests; null while none is registered. */
    public String pushToken = null;

    public static synchronized SignInManager manager() {
        if (manager == null) {
            FirebaseAuth.getInstance().setContext(DATA_M.getM().getContext());
            manager = new SignInManager();
            // A user still signed in from an earlier run is loaded in the background, so screens
            // that only read signedInUser (home, shop) see the raid data.
            if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                manager.initUser(null);
            }
        }
        return manager;
    }

    public String getUserId() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            return user.getUid();
        }
        return null;
    }

    public boolean isSignedIn() {
        return FirebaseAuth.getInstance().getCurrentUser() != null && signedInUser != null;
    }

    /**
     * The FirebaseUI sign-in intent; the result comes back to onActivityResult (request 6701).
     */
    public Intent getSignInIntent() {
        AuthUI.SignInIntentBuilder builder = AuthUI.getInstance().createSignInIntentBuilder();
        Context context = DATA_M.getM().getContext();
        if (context != null) {
            builder.setContext(context);
        }
        return builder.build();
    }

    /**
     * Loads the user document of the current Firebase user into signedInUser. A first sign-in
     * creates the document (with its creation time and the starting raid levels); the profile
     * fields stay empty until EditProfileActivity saves them.
     */
    public void initUser(final PGNetworkHandler handler) {
        final FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser == null) {
            signedInUser = null;
            if (handler != null) {
                handler.finished(new IllegalStateException("No signed-in user"), false);
            }
            return;
        }

        final String uid = firebaseUser.getUid();
        FirebaseFirestore.getInstance().collection(SERVER_USERS).document(uid).get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                        if (!task.isSuccessful()) {
                            if (handler != null) {
                                handler.finished(task.getException(), false);
                            }
                            return;
                        }
                        DocumentSnapshot snapshot = task.getResult();
                        if (snapshot != null && snapshot.exists()) {
                            setUser(uid, snapshot.getData());
                            if (handler != null) {
                                handler.finished(null, true);
                            }
                        } else {
                            createUserDocument(uid, handler);
                        }
                    }
                });
    }

    private void setUser(String uid, Map<String, Object> data) {
        // Keep the same object for the same user, so screens holding it see the update.
        PokeGenieUser user = signedInUser;
        if (user == null || user.userId == null || !user.userId.equals(uid)) {
            user = new PokeGenieUser();
            user.userId = uid;
        }
        user.populate(data);
        signedInUser = user;
    }

    private void createUserDocument(final String uid, final PGNetworkHandler handler) {
        final Map<String, Object> data = new HashMap<>();
        data.put("accountCreated", (new Date()).getTime() / 1000);
        data.put("battleLevel", 1);
        data.put("hostLevel", 1);
        data.put("numJoined", 0);
        data.put("numHosted", 0);
        FirebaseFirestore.getInstance().collection(SERVER_USERS).document(uid)
                .set(data, SetOptions.merge())
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (!task.isSuccessful()) {
                            if (handler != null) {
                                handler.finished(task.getException(), false);
                            }
                            return;
                        }
                        setUser(uid, data);
                        if (handler != null) {
                            handler.finished(null, true);
                        }
                    }
                });
    }

    /**
     * Saves profile fields to the user document and into signedInUser.
     */
    public void saveProfile(final Map<String, Object> fields, final PGNetworkHandler handler) {
        final String uid = getUserId();
        if (uid == null) {
            if (handler != null) {
                handler.finished(new IllegalStateException("No signed-in user"), false);
            }
            return;
        }
        FirebaseFirestore.getInstance().collection(SERVER_USERS).document(uid)
                .set(fields, SetOptions.merge())
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (!task.isSuccessful()) {
                            if (handler != null) {
                                handler.finished(task.getException(), false);
                            }
                            return;
                        }
                        initUser(handler);
                    }
                });
    }

    public void signOut(Context context, final PGNetworkHandler handler) {
        AuthUI.getInstance().signOut(context)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            signedInUser = null;
                        }
                        if (handler != null) {
                            handler.finished(task.getException(), task.isSuccessful());
                        }
                    }
                });
    }
}
