// Stand-in for Cloud Functions for Firebase (com.google.firebase.functions.FirebaseFunctions): callable
// functions are served in process by a Backend (the local raid server, standin.raidserver.RaidServer,
// installs itself on first use). The request goes through a JSON-like copy, as over the wire; a function
// that throws FirebaseFunctionsException fails the Task with that message; the result is delivered
// through the Task (listeners run on the main looper).
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.raidserver.RaidServer;

public class FirebaseFunctions {
    /** The server side of callable functions. */
    public interface Backend {
        Object handle(String name, Object data) throws FirebaseFunctionsException;
    }

    private static FirebaseFunctions instance;
    private static Backend backend;

    private FirebaseFunctions() {
    }

    public static synchronized FirebaseFunctions getInstance() {
        if (instance == null) {
            instance = new FirebaseFunctions();
        }
        return instance;
    }

    public static synchronized void setBackend(Backend b) {
        backend = b;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(this, name);
    }

    Task<HttpsCallableResult> invoke(String name, Object data) {
        Backend b;
        synchronized (FirebaseFunctions.class) {
            if (backend == null) {
                RaidServer.install();
            }
            b = backend;
        }
        try {
            Object result = b.handle(name, wireCopy(data));
            return Tasks.forResult(new HttpsCallableResult(wireCopy(result)));
        } catch (FirebaseFunctionsException e) {
            return Tasks.forException(e);
        } catch (RuntimeException e) {
            return Tasks.forException(new FirebaseFunctionsException("INTERNAL",
                    FirebaseFunctionsException.Code.INTERNAL, e.toString()));
        }
    }

    /** Copies a value as JSON would carry it: maps, lists, numbers (ints as Integer/Long), strings, booleans. */
    static Object wireCopy(Object value) {
        if (value instanceof Map) {
            HashMap<String, Object> map = new HashMap<>();
            for (Object e : ((Map) value).entrySet()) {
                Map.Entry entry = (Map.Entry) e;
                map.put(String.valueOf(entry.getKey()), wireCopy(entry.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object o : (List) value) {
                list.add(wireCopy(o));
            }
            return list;
        }
        if (value instanceof Object[]) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object o : (Object[]) value) {
                list.add(wireCopy(o));
            }
            return list;
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        if (value instanceof Short || value instanceof Byte) {
            return ((Number) value).intValue();
        }
        if (value == null || value instanceof Number || value instanceof String || value instanceof Boolean) {
            return value;
        }
        return String.valueOf(value);
    }
}
