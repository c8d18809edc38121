package com.zalrarix.pokegenie.raidCord;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.google.firebase.database.FirebaseDatabase;
import com.zalrarix.pokegenie.R;
import com.zalrarix.pokegenie.pokegenie.GFun;

import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Helpers for the raid server: request version info, the raid database shards, server error
 * replies, and tolerant converters of server values (Long, Integer, Double, String, Boolean or null).
 */
public class ServerHelper {
    /** Version sent when the package info can not be read. */
    private static final int DEFAULT_VERSION = 337;

    /** Adds the app version ("version") and platform ("plat", "a" for Android) to a request. */
    public static void addVersionInfo(Map params, Context context) {
        int version = DEFAULT_VERSION;
        if (context != null) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                version = info.versionCode;
            } catch (Exception e) {
                version = DEFAULT_VERSION;
            }
        }
        params.put("version", version);
        params.put("plat", "a");
    }

    /** The raid database shard a queue or lobby lives on (shard 0 is the default database). */
    public static FirebaseDatabase getRaidDatabaseRef(int dbNum) {
        String base = GFun.isFirebaseDev() ? "https://raid-db-dev" : "https://raid-db";
        if (dbNum <= 0) {
            return FirebaseDatabase.getInstance(String.format(Locale.US, "%s.example/", base));
        }
        return FirebaseDatabase.getInstance(String.format(Locale.US, "%s-%d.example/", base, dbNum));
    }

    /**
     * Shows the alert of a server error reply and returns true; false when the reply is no error.
     * Error replies carry "error" (message shown as it is) or "update" (the app must be updated).
     */
    public static boolean processError(Map result, Context context) {
        if (result == null) {
            if (context != null) {
                GFun.displayAlertDialogWithTitle(context.getString(R.string.request_failed),
                        context.getString(R.string.something_went_wrong), context);
            }
            return true;
        }
        if (processInt(result.get("update")) > 0) {
            if (context != null) {
                GFun.displayAlertDialogWithTitle(context.getString(R.string.request_failed),
                        context.getString(R.string.update_app_required), context);
            }
            return true;
        }
        String error = processString(result.get("error"));
        if (GFun.isValidString(error)) {
            if (context != null) {
                GFun.displayAlertDialogWithTitle(context.getString(R.string.request_failed), error, context);
            }
            return true;
        }
        return false;
    }

    public static int processInt(Object obj) {
        if (obj instanceof Number) {
            return ((Number) obj).intValue();
        }
        if (obj instanceof String) {
            try {
                return (int) Double.parseDouble(((String) obj).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        if (obj instanceof Boolean) {
            return ((Boolean) obj) ? 1 : 0;
        }
        return 0;
    }

    /** As processInt; doubles are rounded to the nearest whole number. */
    public static int processIntAndDouble(Object obj) {
        if (obj instanceof Double || obj instanceof Float) {
            return (int) Math.round(((Number) obj).doubleValue());
        }
        return processInt(obj);
    }

    public static long processLong(Object obj) {
        if (obj instanceof Number) {
            return ((Number) obj).longValue();
        }
        if (obj instanceof String) {
            try {
                return (long) Double.parseDouble(((String) obj).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    public static boolean processBoolean(Object obj) {
        if (obj instanceof Boolean) {
            return (Boolean) obj;
        }
        if (obj instanceof Number) {
            return ((Number) obj).doubleValue() != 0;
        }
        if (obj instanceof String) {
            String s = ((String) obj).trim();
            return s.equalsIgnoreCase("true") || s.equals("1");
        }
        return false;
    }

    public static String processString(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof String) {
            return (String) obj;
        }
        if (obj instanceof Double && ((Double) obj) == Math.rint((Double) obj)) {
            return String.valueOf(((Double) obj).longValue());
        }
        return String.valueOf(obj);
    }

    /** A time in epoch seconds as a Date, or null when absent or not positive. */
    public static Date processTimestampSec(Object obj) {
        double sec;
        if (obj instanceof Number) {
            sec = ((Number) obj).doubleValue();
        } else if (obj instanceof String) {
            try {
                sec = Double.parseDouble(((String) obj).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        } else {
            return null;
        }
        if (sec <= 0) {
            return null;
        }
        return new Date((long) (sec * 1000));
    }

    /** A time in epoch milliseconds as a Date, or null when absent or not positive. */
    public static Date processTimestampMs(Object obj) {
        long ms = processLong(obj);
        return ms > 0 ? new Date(ms) : null;
    }
}
