// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig.FirebaseRemoteConfig): values come
// from a JSON object file named by the system property "pokegenie.remoteConfig" (or the environment
// variable POKEGENIE_REMOTE_CONFIG) plus any defaults set in process; a key without a value reads "".
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FirebaseRemoteConfig {
    public static final String DEFAULT_VALUE_FOR_STRING = "";

    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> fetched = new HashMap<>();

    private FirebaseRemoteConfig() {
        loadFile();
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    private void loadFile() {
        String path = System.getProperty("pokegenie.remoteConfig");
        if (path == null || path.isEmpty()) {
            path = System.getenv("POKEGENIE_REMOTE_CONFIG");
        }
        if (path == null || path.isEmpty()) {
            return;
        }
        try {
            String text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
            JSONObject obj = new JSONObject(text);
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // File values are active at once, while the SDK serves fetched values only after
                // activate().
                fetched.put(key, String.valueOf(obj.get(key)));
            }
        } catch (Exception e) {
            throw new IllegalStateException("remote config file " + path + " could not be read", e);
        }
    }

    public synchronized String getString(String key) {
        String value = fetched.get(key);
        if (value == null) {
            value = defaults.get(key);
        }
        return value == null ? DEFAULT_VALUE_FOR_STRING : value;
    }

    /** Sets in-app default values (as the SDK's setDefaultsAsync); fetched values take precedence. */
    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> values) {
        defaults.clear();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            defaults.put(e.getKey(), e.getValue() == null ? "" : String.valueOf(e.getValue()));
        }
        return Tasks.forResult(null);
    }
}
