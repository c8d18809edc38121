// Stand-in for Cloud Functions for Firebase (com.google.firebase.functions.HttpsCallableReference): calls
// the named function of the in-process backend registered with FirebaseFunctions.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;

public class HttpsCallableReference {
    private final FirebaseFunctions functions;
    private final String name;

    HttpsCallableReference(FirebaseFunctions functions, String name) {
        this.functions = functions;
        this.name = name;
    }

    public Task<HttpsCallableResult> call(Object data) {
        return functions.invoke(name, data);
    }

    public Task<HttpsCallableResult> call() {
        return functions.invoke(name, null);
    }
}
