/*
 * Shows the RD testing preferences from R.xml.glancesettings_testing and keeps three summaries in
 * step with stored values: a backlight picked from a list, a typed-in backlight, and the delay
 * before entering doze. init fills the summaries once on creation and applies the enabled state
 * from Utils.isRdTestingOn. After that, the change listener, registered only between onResume and
 * onPause, refreshes the summary of whichever key changed. Picking or typing a backlight also
 * records which of the two was used last under KEY_PREF_ADJUST_BACKLIGHT_SOURCE, and the owning
 * activity calls setAllPreferenceEnabled when its switch is toggled.
 */
package com.ralneza.glance.testing;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.ralneza.glance.R;
import com.ralneza.glance.SettingsFragment;
import com.ralneza.glance.utils.LogTool;
import com.ralneza.glance.utils.Utils;

/**
 * This fragment shows the RD testing preferences.
 */
public class SettingsFragmentTesting extends PreferenceFragment
  implements SharedPreferences.OnSharedPreferenceChangeListener {
  private static final String TAG = SettingsFragment.class.getSimpleName();
  public static final String KEY_PREF_BACKLIGHT = "backlight";
  public static final String KEY_PREF_ADJUST_BACKLIGHT = "adjust_backlight";
  public static final String KEY_PREF_ADJUST_BACKLIGHT_SOURCE = "adjust_backlight_source";
  public static final String KEY_PREF_DELAY_ENTER_DOZE = "delay_enter_doze";

  public static final String KEY_VAL_BACKLIGHT_LIST = "list";
  public static final String KEY_VAL_BACKLIGHT_INPUT = "input";

  private SharedPreferences mSharedPref;
  /**
   * Fallbacks used until init replaces them with string resources; they serve as getString
   * defaults and as the summary when a stored value is not a String.
   */
  private String mDefaultBacklight = "62";
  private String mDefaultDelay = "0";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      LogTool.d(TAG, "setStorageDeviceProtected");
      // From Android N on, the preferences are kept in device-protected storage, which can be read
      // before the user unlocks the device.
      getPreferenceManager().setStorageDeviceProtected();
    }
    addPreferencesFromResource(R.xml.glancesettings_testing);
    // init must run after the preferences are added, since it looks each one up with
    // findPreference.
    init();
  }

  @Override
  public void onResume() {
    super.onResume();
    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onPause() {
    super.onPause();
    getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    LogTool.d(TAG, "onSharedPreferenceChanged key: " + key);
    // Edits go through mSharedPref, set in init, while reads use the sharedPreferences argument.
    final SharedPreferences.Editor editor = mSharedPref.edit();
    Preference pref = findPreference(key);
    switch (key) {
      case KEY_PREF_BACKLIGHT:
        // Remember that the backlight was picked from the list
        editor.putString(KEY_PREF_ADJUST_BACKLIGHT_SOURCE, KEY_VAL_BACKLIGHT_LIST);
        // The source key matches no case in this switch, so a change to it is only logged.
        editor.commit();
        // A ClassCastException means the stored value is not a String, and the summary falls back
        // to the default value.
        try {
          pref.setSummary(
            getBacklightSummary(sharedPreferences.getString(key, mDefaultBacklight)));
        } catch (ClassCastException e) {
          e.printStackTrace();
          pref.setSummary(getBacklightSummary(mDefaultBacklight));
        }
        break;
      case KEY_PREF_ADJUST_BACKLIGHT:
        // Remember that the backlight was typed in
        editor.putString(KEY_PREF_ADJUST_BACKLIGHT_SOURCE, KEY_VAL_BACKLIGHT_INPUT);
        editor.commit();
        try {
          // The typed value is shown as entered, without mapping it through the title arrays.
          pref.setSummary("Current Glance backlight is: " + sharedPreferences.getString(key, mDefaultBacklight));
        } catch (ClassCastException e) {
          e.printStackTrace();
          pref.setSummary("Current Glance backlight is: " + mDefaultBacklight);
        }
        break;
      case KEY_PREF_DELAY_ENTER_DOZE:
        try {
          // For example, a stored "500" shows as "Current delay time is: 500 ms".
          pref.setSummary("Current delay time is: " + sharedPreferences.getString(key, mDefaultDelay) + " ms");
        } catch (ClassCastException e) {
          e.printStackTrace();
          pref.setSummary("Current delay time is: " + mDefaultDelay + " ms");
        }
        break;
    }

  }

  /**
   * Only the direct children of the screen are visited; the loop does not recurse into groups.
   */
  public void setAllPreferenceEnabled(boolean status) {
    PreferenceScreen settingsPage = getPreferenceScreen();
    int count = settingsPage.getPreferenceCount();
    for (int i = 0; i < count; i++) {
      Preference pre = settingsPage.getPreference(i);
      pre.setEnabled(status);
    }
  }

  private void init() {
    Activity act = getActivity();
    // With no activity attached, init returns early and leaves the field defaults and XML
    // summaries as they are.
    if (act == null) {
      return;
    }
    mDefaultBacklight = act.getResources().getString(R.string.default_backlight);
    mDefaultDelay = act.getResources().getString(R.string.default_delay);
    // Kept for the change listener, which writes the backlight source through it.
    mSharedPref = Utils.getSharedPreferences(act);
    Preference pref = findPreference(KEY_PREF_BACKLIGHT);
    try {
      pref.setSummary(getBacklightSummary(mSharedPref.getString(KEY_PREF_BACKLIGHT, mDefaultBacklight)));
    } catch (ClassCastException e) {
      e.printStackTrace();
      pref.setSummary(getBacklightSummary(mDefaultBacklight));
    }
    pref = findPreference(KEY_PREF_ADJUST_BACKLIGHT);
    try {
      String backlight = mSharedPref.getString(KEY_PREF_ADJUST_BACKLIGHT, mDefaultBacklight);
      pref.setSummary("Current Glance backlight is: " + backlight);
    } catch (ClassCastException e) {
      e.printStackTrace();
      pref.setSummary("Current Glance backlight is: " + mDefaultBacklight);
    }
    pref = findPreference(KEY_PREF_DELAY_ENTER_DOZE);
    try {
      String delay = mSharedPref.getString(KEY_PREF_DELAY_ENTER_DOZE, mDefaultDelay);
      pref.setSummary("Current delay time is: " + delay + " ms");
    } catch (ClassCastException e) {
      e.printStackTrace();
      pref.setSummary("Current delay time is: " + mDefaultDelay + " ms");
    }

    boolean isRDTestingOn = Utils.isRdTestingOn(act);
    // The enabled state follows the activity's testing flag, so the screen opens matching its
    // switch.
    setAllPreferenceEnabled(isRDTestingOn);
  }

  // Maps a backlight value to its title, or "" if the value is not listed
  private String getBacklightSummary(String value) {
    // Values and titles are paired by index, so both arrays must be in the same order; for
    // example, if value equals the third entry of values, the third title is returned.
    String[] backlightValues = getResources().getStringArray(R.array.pref_backlight_values);
    String[] backlightTitles = getResources().getStringArray(R.array.pref_backlight_titles);
    for (int i = 0; i < backlightValues.length; i++) {
      if (value.equals(backlightValues[i])) {
        return backlightTitles[i];
      }
    }
    return "";
  }
}
