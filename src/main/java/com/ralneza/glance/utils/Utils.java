package com.ralneza.glance.utils;

import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;

import com.ralneza.glance.BadgeUpdateReceiver;
import com.ralneza.glance.R;
import com.ralneza.glance.SettingsFragment;
import com.ralneza.glance.data.IndicatorData;
import com.ralneza.glance.notification.NotificationService;
import com.ralneza.glance.notification.PopupDataProvider;
import com.ralneza.glance.testing.GlanceSettingsActivityTesting;
import com.ralneza.glance.testing.SettingsFragmentTesting;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Reads the Glance preferences, writes the kernel nodes and gathers what the glance view shows.
 */
public class Utils {
    private static final String TAG = Utils.class.getSimpleName();

    private static final String KEY_PREF_GLANCE_SETTINGS = "glance_settings";

    /**
     * Kernel nodes that take "1" or "0". Not final, so a test can point them at a file.
     */
    public static String sGlanceModeNode = "/sys/class/graphics/fb0/glance_mode";
    public static String sAodModeNode = "/sys/class/graphics/fb0/aod_mode";

    /**
     * Packages whose notifications count as unread mails and unread messages.
     */
    public static final String[] MAIL_PACKAGES = {
            "com.google.android.gm", "com.android.email"};
    public static final String[] MESSAGE_PACKAGES = {
            "com.android.mms", "com.google.android.apps.messaging"};

    /**
     * The default preferences that both PreferenceFragments write. On N and up they live in
     * device-protected storage, as the fragments ask with setStorageDeviceProtected.
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        Context storageContext = context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            storageContext = context.createDeviceProtectedStorageContext();
        }
        return PreferenceManager.getDefaultSharedPreferences(storageContext);
    }

    public static boolean isGlanceMode(Context context) {
        return getSharedPreferences(context).getBoolean(KEY_PREF_GLANCE_SETTINGS, true);
    }

    public static boolean isRdTestingOn(Context context) {
        return getSharedPreferences(context).getBoolean(
                GlanceSettingsActivityTesting.KEY_PREF_RD_TESTING_SETTINGS, false);
    }

    public static boolean notifyGlanceSettingsToKernel(boolean isGlanceOn) {
        return writeNode(sGlanceModeNode, isGlanceOn);
    }

    public static boolean enabledAodMode(boolean enable) {
        return writeNode(sAodModeNode, enable);
    }

    /**
     * Returns false, and logs, when the node cannot be written.
     */
    private static boolean writeNode(String path, boolean isOn) {
        try (FileWriter writer = new FileWriter(path)) {
            writer.write(isOn ? "1" : "0");
            return true;
        } catch (IOException e) {
            LogTool.e(TAG, "write " + path + " fail, " + e.toString());
            return false;
        }
    }

    /**
     * The typed value when the last one set was typed, else the one picked from the list.
     */
    public static int getGlanceModeBacklight(Context context) {
        String source = getSharedPreferences(context).getString(
                SettingsFragmentTesting.KEY_PREF_ADJUST_BACKLIGHT_SOURCE, null);
        String key = SettingsFragmentTesting.KEY_VAL_BACKLIGHT_INPUT.equals(source)
                ? SettingsFragmentTesting.KEY_PREF_ADJUST_BACKLIGHT
                : SettingsFragmentTesting.KEY_PREF_BACKLIGHT;
        return getIntPreference(context, key, R.string.default_backlight);
    }

    public static int getGlanceModeDelay(Context context) {
        return getIntPreference(context, SettingsFragmentTesting.KEY_PREF_DELAY_ENTER_DOZE,
                R.string.default_delay);
    }

    /**
     * The absolute time at which the glance view times out, or -1 when the time-out setting is
     * negative (never).
     */
    public static long getGlanceModeTimeOut(Context context, boolean isCharging) {
        int minutes = getIntPreference(context, SettingsFragment.KEY_PREF_TIME_OUT,
                R.string.default_time_out);
        return minutes < 0 ? -1 : System.currentTimeMillis() + minutes * 60000L;
    }

    /**
     * A preference stored as a string; the resource default when it is missing or not a number.
     */
    private static int getIntPreference(Context context, String key, int defResId) {
        String defValue = context.getResources().getString(defResId);
        int value = Integer.parseInt(defValue);
        try {
            value = Integer.parseInt(getSharedPreferences(context).getString(key, defValue));
        } catch (NumberFormatException e) {
            LogTool.w(TAG, key + " is not a number, " + e.toString());
        }
        return value;
    }

    /**
     * API 26 and up: mail and message counts from the notification badges of PopupDataProvider.
     */
    public static IndicatorData getDataFromNotificationBadge(Context context) {
        return new IndicatorData(getMissedCallCount(context),
                PopupDataProvider.getNotificationCount(MAIL_PACKAGES),
                PopupDataProvider.getNotificationCount(MESSAGE_PACKAGES),
                getCalendarEvent(context));
    }

    /**
     * Below API 26: mail and message counts from NotificationService.
     */
    public static IndicatorData getIndicatorData(Context context) {
        return new IndicatorData(getMissedCallCount(context),
                NotificationService.getNotificationCount(MAIL_PACKAGES),
                NotificationService.getNotificationCount(MESSAGE_PACKAGES),
                getCalendarEvent(context));
    }

    private static int getMissedCallCount(Context context) {
        return getSharedPreferences(context).getInt(
                BadgeUpdateReceiver.PREF_KEY_MISSED_CALL_COUNT, 0);
    }

    /**
     * The next event that begins between now and the end of today, as "HH:mm Title"; empty when
     * there is none, or no calendar provider, or no permission to read it.
     */
    private static String getCalendarEvent(Context context) {
        long now = System.currentTimeMillis();
        Calendar endOfDay = Calendar.getInstance();
        endOfDay.set(Calendar.HOUR_OF_DAY, 23);
        endOfDay.set(Calendar.MINUTE, 59);
        endOfDay.set(Calendar.SECOND, 59);
        endOfDay.set(Calendar.MILLISECOND, 999);
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, now);
        ContentUris.appendId(builder, endOfDay.getTimeInMillis());

        String event = "";
        try (Cursor cursor = context.getContentResolver().query(builder.build(),
                new String[] {CalendarContract.Instances.BEGIN, CalendarContract.Instances.TITLE},
                CalendarContract.Instances.BEGIN + " >= ?", new String[] {String.valueOf(now)},
                CalendarContract.Instances.BEGIN + " ASC")) {
            if (cursor != null && cursor.moveToFirst()) {
                event = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(cursor.getLong(0))
                        + " " + cursor.getString(1);
            }
        } catch (SecurityException e) {
            LogTool.e(TAG, "getCalendarEvent, " + e.toString());
        }
        return event;
    }
}
