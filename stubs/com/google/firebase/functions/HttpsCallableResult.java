// Stand-in for Cloud Functions for Firebase (com.google.firebase.functions.HttpsCallableResult): the value
// a callable function returned (maps, lists, numbers, strings, booleans, or null).
package com.google.firebase.functions;

public class HttpsCallableResult {
    private final Object data;

    HttpsCallableResult(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
