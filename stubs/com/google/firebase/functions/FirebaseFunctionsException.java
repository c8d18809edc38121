// Stand-in for Cloud Functions for Firebase (com.google.firebase.functions.FirebaseFunctionsException): the
// failure of a callable function; getMessage() is the message the function threw.
package com.google.firebase.functions;

public class FirebaseFunctionsException extends Exception {
    public enum Code {
        OK, CANCELLED, UNKNOWN, INVALID_ARGUMENT, DEADLINE_EXCEEDED, NOT_FOUND, ALREADY_EXISTS,
        PERMISSION_DENIED, RESOURCE_EXHAUSTED, FAILED_PRECONDITION, ABORTED, OUT_OF_RANGE,
        UNIMPLEMENTED, INTERNAL, UNAVAILABLE, DATA_LOSS, UNAUTHENTICATED
    }

    private final Code code;

    public FirebaseFunctionsException(String message, Code code, Object details) {
        super(message);
        this.code = code;
    }

    public Code getCode() {
        return code;
    }
}
