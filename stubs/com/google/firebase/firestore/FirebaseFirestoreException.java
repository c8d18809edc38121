// Stand-in for Cloud Firestore (com.google.firebase.firestore.FirebaseFirestoreException).
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {
    /**
     * Holds only part of Firestore's status codes.
     */
    public enum Code { OK, CANCELLED, UNKNOWN, INVALID_ARGUMENT, NOT_FOUND, PERMISSION_DENIED, UNAVAILABLE }

    private final Code code;

    public FirebaseFirestoreException(String detailMessage, Code code) {
        super(detailMessage);
        this.code = code;
    }

    public Code getCode() {
        return code;
    }
}
