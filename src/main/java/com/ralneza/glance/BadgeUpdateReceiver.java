/*
 * Records the missed-call count carried by badge-count broadcasts. The sending package is read
 * from an extra, and only broadcasts naming the contacts package update shared preferences. Counts
 * from the dialer package are only logged, and any other or missing package is ignored.
 */
package com.ralneza.glance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.ralneza.glance.utils.LogTool;
import com.ralneza.glance.utils.Utils;

public class BadgeUpdateReceiver extends BroadcastReceiver {
    private static final String TAG = BadgeUpdateReceiver.class.getSimpleName();
    public static final String FIH_CONTACTS_PACKAGE_NAME = "com.android.contacts";
    public static final String GOOGLE_DIALER_PACKAGE_NAME = "com.google.android.dialer";
    public static final String BADGE_COUNT_INTENT_EXTRA_KEY = "badge_count";
    public static final String PACKAGE_NAME_INTENT_EXTRA_KEY = "badge_count_package_name";
    public static final String PREF_NAME = "glance_pref";
    public static final String PREF_KEY_MISSED_CALL_COUNT = "missed_call_count";

    public BadgeUpdateReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LogTool.d(TAG, "onReceive: " + intent);
        Bundle extras = intent.getExtras();
        // The package extra may be absent, so equals is called on the constant; a null packageName
        // then matches neither branch instead of throwing.
        String packageName = intent.getStringExtra(PACKAGE_NAME_INTENT_EXTRA_KEY);
        LogTool.d(TAG, "packageName: " + packageName);
        if (FIH_CONTACTS_PACKAGE_NAME.equals(packageName)) {
            // A broadcast without a count extra stores 0, which overwrites any earlier count.
            int missedCallCount_fihContacts = extras.getInt(BADGE_COUNT_INTENT_EXTRA_KEY, 0);
            LogTool.d(TAG, "Contact missed call count: " + missedCallCount_fihContacts);

            // Save the missed count to shared preferences
            SharedPreferences.Editor sharedPrefEditor = Utils.getSharedPreferences(context).edit();
            sharedPrefEditor.putInt(PREF_KEY_MISSED_CALL_COUNT, missedCallCount_fihContacts);
            // commit writes synchronously. Readers of PREF_KEY_MISSED_CALL_COUNT see the new value
            // once this returns.
            sharedPrefEditor.commit();

        } else if (GOOGLE_DIALER_PACKAGE_NAME.equals(packageName)) {
            int missedCallCount_dialer = extras.getInt(BADGE_COUNT_INTENT_EXTRA_KEY, 0);
            LogTool.d(TAG, "Google dialer missed call count: " + missedCallCount_dialer
                    + " ignores!!");
        }
    }
}
