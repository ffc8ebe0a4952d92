/*
 * Drives GlanceSettingsActivity under Robolectric. Each test launches it through the package's
 * launcher intent, flips the master switch or sets item preferences, and checks where each change
 * lands. The places checked are the preferences that Utils reads, the doze_enabled secure setting,
 * the kernel node file, and the enabled state of the fragment's preferences. setUp points the node
 * at a new file in a temporary folder for each test. A node path inside a missing directory makes
 * the write fail.
 */
package com.ralneza.glance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.widget.Switch;
import android.widget.TextView;



import com.ralneza.glance.utils.Utils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class GlanceSettingsActivityTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private final Context mContext = RuntimeEnvironment.getApplication();
    private File mNode;

    @Before
    public void setUp() {
        mNode = new File(mFolder.getRoot(), "glance_mode");
        Utils.sGlanceModeNode = mNode.getPath();
    }

    private Activity launch() {
        // Resolving the launcher intent first also checks that the manifest makes this activity
        // the launch entry.
        Intent launcher = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
        assertEquals(GlanceSettingsActivity.class.getName(), launcher.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(GlanceSettingsActivity.class, launcher).setup().get();
        // Lets work posted to the main looper run before the assertions read the views.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private PreferenceFragment fragment(Activity activity) {
        // The preference fragment sits in the R.id.main_content container.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.main_content);
    }

    private static void assertAllEnabled(PreferenceFragment fragment, boolean enabled) {
        PreferenceScreen screen = fragment.getPreferenceScreen();
        // Expects exactly six preferences, so adding or removing one breaks every test that uses
        // this helper.
        assertEquals(6, screen.getPreferenceCount());
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            assertEquals(enabled, screen.getPreference(i).isEnabled());
        }
    }

    @Test
    public void masterSwitchStoresModeWritesSecureSettingAndKernelNode() throws Exception {
        Activity activity = launch();
        Switch glanceSwitch = activity.findViewById(R.id.glance_settings_switch);
        TextView status = activity.findViewById(R.id.switch_text);
        // Nothing is stored yet, so the switch reads the default of on.
        assertTrue(glanceSwitch.isChecked());
        assertEquals("On", status.getText().toString());
        assertAllEnabled(fragment(activity), true);

        // One click turns glance off in all four places: stored mode false, doze_enabled 0, node
        // "0", status "Off", and every item disabled.
        glanceSwitch.performClick();
        assertFalse(Utils.isGlanceMode(mContext));
        assertEquals(0, Settings.Secure.getInt(mContext.getContentResolver(), "doze_enabled"));
        assertEquals("0", new String(Files.readAllBytes(mNode.toPath())));
        assertEquals("Off", status.getText().toString());
        assertAllEnabled(fragment(activity), false);

        // A new start shows the stored mode.
        Activity again = launch();
        // The mode stored by the first activity survives into the second within the same test, so
        // the switch starts off.
        assertFalse(((Switch) again.findViewById(R.id.glance_settings_switch)).isChecked());
        assertEquals("Off", ((TextView) again.findViewById(R.id.switch_text)).getText().toString());
        ((Switch) again.findViewById(R.id.glance_settings_switch)).performClick();
        assertEquals(1, Settings.Secure.getInt(mContext.getContentResolver(), "doze_enabled"));
        assertEquals("1", new String(Files.readAllBytes(mNode.toPath())));
    }

    @Test
    public void itemSettingsAreStoredWhereTheGlanceViewReadsThem() {
        PreferenceFragment fragment = fragment(launch());
        ListPreference timeOut = (ListPreference) fragment.findPreference(SettingsFragment.KEY_PREF_TIME_OUT);
        // With nothing stored, the summary shows the default time-out entry.
        assertEquals("1 minute", timeOut.getSummary());

        timeOut.setValue("5");
        assertEquals("5 minutes", timeOut.getSummary());
        // Stored as the string "5" under "time_out", the form that Utils.getIntPreference parses.
        assertEquals("5", Utils.getSharedPreferences(mContext).getString("time_out", null));

        SwitchPreference mails = (SwitchPreference) fragment.findPreference(SettingsFragment.KEY_PREF_UNREAD_MAILS);
        assertTrue(mails.isChecked());
        mails.setChecked(false);
        // The stored default is true, so reading false with a default of true proves that the
        // value was written.
        assertFalse(Utils.getSharedPreferences(mContext).getBoolean("unread_mails", true));

        // A stored value that the list does not hold has no title.
        timeOut.setValue("7");
        // "7" matches no entry of the list, so the summary is empty.
        assertEquals("", timeOut.getSummary());
    }

    @Test
    public void failedKernelWriteIsReportedAsFalse() {
        // The "missing" directory does not exist, so FileWriter throws IOException and writeNode
        // returns false.
        Utils.sGlanceModeNode = new File(mFolder.getRoot(), "missing/glance_mode").getPath();
        assertFalse(Utils.notifyGlanceSettingsToKernel(true));
    }
}
