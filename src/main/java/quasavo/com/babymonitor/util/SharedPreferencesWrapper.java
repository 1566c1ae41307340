/*
 * Stores three integer settings (detect level, detect time and alarm type) in a private
 * preferences file. factory must be called with a Context before getInstance, which returns null
 * until then. Each factory call replaces both the stored context and the instance. Every save or
 * load opens the file by name, so all instances read the same values.
 */
package quasavo.com.babymonitor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

public class SharedPreferencesWrapper {
    private static final String SHARED_PREFERENCES_NAME = "BabyMonitorSettings";
    private static final String KEY_DETECT_LEVEL = "DetectLevel";
    private static final String KEY_DETECT_TIME = "DetectTime";
    private static final String KEY_ALARM_TYPE = "AlarmType";

    /**
     * On a fresh install the detect level reads as 1 and the other two settings read as 0.
     */
    private static final int DEFAULT_VALUE_DETECT_LEVEL = 1;
    private static final int DEFAULT_VALUE_DETECT_TIME = 0;
    private static final int DEFAULT_VALUE_ALARM_TYPE = 0;

    private static SharedPreferencesWrapper mSharedPreferencesWrapper = null;
    /**
     * Static, so it is shared by every instance and kept until factory replaces it.
     */
    private static Context mContext = null;

    public static void factory(@NonNull Context context) {
        mContext = context;
        mSharedPreferencesWrapper = new SharedPreferencesWrapper();
    }

    public static SharedPreferencesWrapper getInstance() {
        return mSharedPreferencesWrapper;
    }

    private void saveCommonInt(@NonNull String key, int value) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        // apply updates the in-memory copy at once and writes to disk in the background, so a
        // following load already sees the new value.
        editor.apply();
    }

    private int loadCommonInt(@NonNull String key, int defaultValue) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        // The default is returned only when the key has never been saved.
        return sharedPreferences.getInt(key, defaultValue);
    }

    public void saveDetectLevel(int level) {
        saveCommonInt(KEY_DETECT_LEVEL, level);
    }

    public int loadDetectLevel() {
        return loadCommonInt(KEY_DETECT_LEVEL, DEFAULT_VALUE_DETECT_LEVEL);
    }

    public void saveDetectTime(int time) {
        saveCommonInt(KEY_DETECT_TIME, time);
    }

    public int loadDetectTime() {
        return loadCommonInt(KEY_DETECT_TIME, DEFAULT_VALUE_DETECT_TIME);
    }

    public void saveAlarmType(int type) {
        saveCommonInt(KEY_ALARM_TYPE, type);
    }

    public int loadAlarmType() {
        return loadCommonInt(KEY_ALARM_TYPE, DEFAULT_VALUE_ALARM_TYPE);
    }
}
