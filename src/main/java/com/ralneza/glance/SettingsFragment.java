/*
 * A preference screen loaded from the glancesettings resource, stored in device-protected storage
 * on Android N and later. The time-out preference's summary shows the title matching its stored
 * value. This is set once in init and again on each change made while the fragment is resumed. The
 * hosting activity calls setAllPreferenceEnabled to enable or disable the top-level entries to
 * match the glance switch.
 */
package com.ralneza.glance;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.ralneza.glance.utils.LogTool;
import com.ralneza.glance.utils.Utils;

public class SettingsFragment extends PreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = SettingsFragment.class.getSimpleName();

    public static final String KEY_PREF_ALARM_INFORMATION = "alarm_information";
    public static final String KEY_PREF_CALENDAR_REMINDER = "calendar_reminder";
    public static final String KEY_PREF_MISSED_CALLS = "missed_calls";
    public static final String KEY_PREF_UNREAD_MESSAGES = "unread_messages";
    public static final String KEY_PREF_UNREAD_MAILS = "unread_mails";
    public static final String KEY_PREF_TIME_OUT = "time_out";

    /**
     * Fallback used until init replaces it with the default_time_out resource string.
     */
    private String mDefaultTimeOut = "1";

    private SharedPreferences mSharedPref;

    /**
     * The two resource arrays are parallel, and the first index whose value equals the argument
     * selects the title. For example, a stored value equal to values[2] yields titles[2]. If no
     * value matches, the summary is an empty string.
     */
    private String getTimeOutSummary(String timeOutValue) {
        String summary = "";
        String[] timeoutValues = getResources().getStringArray(R.array.pref_time_out_values);
        String[] timeoutTitles = getResources().getStringArray(R.array.pref_time_out_titles);
        for(int i = 0; i < timeoutValues.length; i++) {
            if (timeOutValue.equals(timeoutValues[i])) {
                summary = timeoutTitles[i];
                break;
            }
        }

        return summary;
    }

    private void init() {
        Activity activity = getActivity();
        if (activity != null) {
            mDefaultTimeOut = activity.getResources().getString(R.string.default_time_out);

            mSharedPref = Utils.getSharedPreferences(activity);

            Preference timeOutPref = findPreference(KEY_PREF_TIME_OUT);
            try {
                // getString throws ClassCastException if the key holds a non-string. The catch
                // then shows the summary for the default value.
                String savedTimeOut = mSharedPref.getString(KEY_PREF_TIME_OUT,
                        mDefaultTimeOut);
                LogTool.d(TAG, "Timeout perf value: " + savedTimeOut);
                timeOutPref.setSummary(getTimeOutSummary(savedTimeOut));
            } catch (ClassCastException e) {
                e.printStackTrace();
                timeOutPref.setSummary(getTimeOutSummary(mDefaultTimeOut));
            }

            // The initial enabled state mirrors the glance switch, so entries start disabled when
            // glance mode is off.
            setAllPreferenceEnabled(Utils.isGlanceMode(getActivity()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Device-protected storage lets these preferences be read before the user unlocks, such as
        // after a locked boot.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LogTool.d(TAG, "setStorageDeviceProtected");
            getPreferenceManager().setStorageDeviceProtected();
        }

        addPreferencesFromResource(R.xml.glancesettings);
        // init must follow addPreferencesFromResource, because findPreference returns the loaded
        // entries only after it.
        init();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is registered only between onResume and onPause, so changes made while
        // paused are not reflected in the summary.
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Only the time-out key is acted on, so the preference returned for other keys is never
        // used.
        Preference preference = findPreference(key);
        switch (key) {
            case KEY_PREF_TIME_OUT:
                try {
                    preference.setSummary(getTimeOutSummary(preferences.getString(key,
                            mDefaultTimeOut)));
                } catch (ClassCastException e) {
                    e.printStackTrace();
                    preference.setSummary(getTimeOutSummary(mDefaultTimeOut));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only direct children of the preference screen are enabled or disabled.
     */
    public void setAllPreferenceEnabled(boolean isGlanceOn) {
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        int prefCount = preferenceScreen.getPreferenceCount();
        for (int i = 0; i < prefCount; i++) {
            Preference preference = preferenceScreen.getPreference(i);
            preference.setEnabled(isGlanceOn);
        }
    }
}
