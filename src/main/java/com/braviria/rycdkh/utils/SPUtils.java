/*
 * Static accessors over one private SharedPreferences file, one getter and setter per key. The key
 * strings are the stored data's identity, so renaming one makes values saved under the old name
 * unreadable.
 */
package com.braviria.rycdkh.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Everything the app keeps across runs, in one SharedPreferences file.
 */
public class SPUtils {
    private static final String FILE_NAME = "rycdkh_sp";

    /**
     * Each call looks the file up by name; the system returns the same instance, so values written
     * through any accessor are visible to every other accessor.
     */
    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    private static String getString(Context context, String key, String def) {
        return sp(context).getString(key, def);
    }

    /**
     * apply() updates the in-memory values at once and writes to disk in the background, so a get
     * right after a put sees the new value.
     */
    private static void putString(Context context, String key, String value) {
        sp(context).edit().putString(key, value).apply();
    }

    /**
     * String getters default to "", so a key that was never set and one set to "" read the same.
     */
    public static String getLoginToken(Context context) {
        return getString(context, "loginToken", "");
    }

    public static void setLoginToken(Context context, String value) {
        putString(context, "loginToken", value);
    }

    public static String getLoginUserName(Context context) {
        return getString(context, "loginUserName", "");
    }

    public static void setLoginUserName(Context context, String value) {
        putString(context, "loginUserName", value);
    }

    public static String getLoginUserPassword(Context context) {
        return getString(context, "loginUserPassword", "");
    }

    public static void setLoginUserPassword(Context context, String value) {
        putString(context, "loginUserPassword", value);
    }

    public static String getAccount(Context context) {
        return getString(context, "account", "");
    }

    public static void setAccount(Context context, String value) {
        putString(context, "account", value);
    }

    public static String getChargeCard(Context context) {
        return getString(context, "chargeCard", "");
    }

    public static void setChargeCard(Context context, String value) {
        putString(context, "chargeCard", value);
    }

    public static String getGroupChargeCard(Context context) {
        return getString(context, "groupChargeCard", "");
    }

    public static void setGroupChargeCard(Context context, String value) {
        putString(context, "groupChargeCard", value);
    }

    public static String getGroupName(Context context) {
        return getString(context, "groupName", "");
    }

    public static void setGroupName(Context context, String value) {
        putString(context, "groupName", value);
    }

    public static String getName(Context context) {
        return getString(context, "name", "");
    }

    public static void setName(Context context, String value) {
        putString(context, "name", value);
    }

    public static String getUuid(Context context) {
        return getString(context, "uuid", "");
    }

    public static void setUuid(Context context, String value) {
        putString(context, "uuid", value);
    }

    public static String getExpiredTime(Context context) {
        return getString(context, "expiredTime", "");
    }

    public static void setExpiredTime(Context context, String value) {
        putString(context, "expiredTime", value);
    }

    /**
     * -1 means no status has been stored yet.
     */
    public static int getStatus(Context context) {
        return sp(context).getInt("status", -1);
    }

    public static void setStatus(Context context, int status) {
        sp(context).edit().putInt("status", status).apply();
    }

    /**
     * The caller supplies the default, which is returned when no city has been stored.
     */
    public static String getCity(Context context, String def) {
        return getString(context, "city", def);
    }

    public static void setCity(Context context, String city) {
        putString(context, "city", city);
    }

    /** true until the privacy dialog has been agreed to. */
    public static boolean showStartDialog(Context context) {
        // Defaults to true, so a fresh install shows the dialog until false is stored.
        return sp(context).getBoolean("showStartDialog", true);
    }

    public static void setStartDialog(Context context, boolean show) {
        sp(context).edit().putBoolean("showStartDialog", show).apply();
    }

    /** Keywords joined with "_". */
    public static String getSearchHistory(Context context) {
        // Callers split and join this string on "_" themselves; a keyword that contains "_" will
        // split into two.
        return getString(context, "searchHistory", "");
    }

    public static void setSearchHistory(Context context, String history) {
        putString(context, "searchHistory", history);
    }
}
