/*
 * Starts GlanceSettingsActivityTesting from an explicit component intent, takes its preferences
 * from the fragment in main_content, and tests the rd testing switch and backlight entries. The
 * switch enables the preferences, and each choice is checked both in its summary and through
 * Utils, which reads the same shared preferences. The list and the typed field both set the
 * backlight, and adjust_backlight_source records which one was set last.
 */
package com.ralneza.glance.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.widget.Switch;
import android.widget.TextView;

import com.ralneza.glance.R;
import com.ralneza.glance.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GlanceSettingsActivityTestingTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void rdTestingSwitchAndBacklightSourceFollowTheLastChoice() {
        // As `am start -n com.ralneza.glance/.testing.GlanceSettingsActivityTesting` starts it.
        Intent start = new Intent().setComponent(
                ComponentName.unflattenFromString("com.ralneza.glance/.testing.GlanceSettingsActivityTesting"));
        // setup() takes the activity through create, start and resume; idling lets the fragment
        // commit before it is looked up.
        Activity activity = Robolectric.buildActivity(GlanceSettingsActivityTesting.class, start).setup().get();
        ShadowLooper.idleMainLooper();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager()
                .findFragmentById(R.id.main_content);
        ListPreference backlight = (ListPreference) fragment.findPreference("backlight");
        EditTextPreference typed = (EditTextPreference) fragment.findPreference("adjust_backlight");
        EditTextPreference delay = (EditTextPreference) fragment.findPreference("delay_enter_doze");
        // Before the switch is used, the list is disabled and the summaries show the default
        // backlight 62 and a delay of 0 ms.
        assertFalse(backlight.isEnabled());
        assertEquals("Indoor office (62)", backlight.getSummary());
        assertEquals("Current delay time is: 0 ms", delay.getSummary());

        Switch rdSwitch = activity.findViewById(R.id.glance_settings_switch);
        // One click turns rd testing on, sets the label to On and enables all three preferences.
        rdSwitch.performClick();
        assertTrue(Utils.isRdTestingOn(mApp));
        assertEquals("On", ((TextView) activity.findViewById(R.id.switch_text)).getText().toString());
        assertTrue(backlight.isEnabled() && typed.isEnabled() && delay.isEnabled());

        // Picking 94 from the list stores source "list", so Utils returns 94.
        backlight.setValue("94");
        assertEquals("Outdoors overcast (94)", backlight.getSummary());
        assertEquals("list", Utils.getSharedPreferences(mApp).getString("adjust_backlight_source", null));
        assertEquals(94, Utils.getGlanceModeBacklight(mApp));

        // Typing 80 switches the source to "input", so the typed value now wins.
        typed.setText("80");
        assertEquals("Current Glance backlight is: 80", typed.getSummary());
        assertEquals("input", Utils.getSharedPreferences(mApp).getString("adjust_backlight_source", null));
        assertEquals(80, Utils.getGlanceModeBacklight(mApp));

        delay.setText("300");
        assertEquals("Current delay time is: 300 ms", delay.getSummary());
        assertEquals(300, Utils.getGlanceModeDelay(mApp));

        // A typed value that is not a number falls back to the default; an unlisted one has no title.
        typed.setText("bright");
        // With source still "input", the unparsable "bright" gives the default 62.
        assertEquals(62, Utils.getGlanceModeBacklight(mApp));
        backlight.setValue("50");
        // "50" matches no list entry, so the summary has no title to show.
        assertEquals("", backlight.getSummary());
    }
}
