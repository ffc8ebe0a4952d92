/*
 * Robolectric tests that run the Screensaver dream and check what it shows, broadcasts, schedules
 * and writes. setUp sends Utils' mode-node paths into a temporary folder, registers proximity,
 * light and a sensor named Rising, and posts a sticky battery broadcast. Each test attaches the
 * dream through DreamHost, feeds readings through sense, and fires alarms that alarm finds by
 * intent action. Afterwards it checks views, the latest Glance broadcast extras, doze brightness
 * or node file contents. tearDown detaches any dream still held and clears the static calendar
 * row, so no state carries into the next test.
 */
package com.ralneza.glance;

import static com.ralneza.glance.DreamHost.isShown;
import static com.ralneza.glance.DreamHost.text;
import static com.ralneza.glance.DreamHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.TextView;

import com.ralneza.glance.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ScreensaverTest {
    /**
     * A fresh directory for each test, deleted afterwards, so node files written in one test are
     * never seen by another.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final AlarmManager mAlarmManager = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
    private final SensorManager mSensorManager = (SensorManager) mApp.getSystemService(Context.SENSOR_SERVICE);
    /**
     * Set by showGlanceView or directly by a test; left non-null only when tearDown still has to
     * detach it.
     */
    private Screensaver mDream;

    /** The calendar provider, which Robolectric lacks: one event row, or none. */
    public static class Calendar extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself. It must hold one value per
         * requested column, in projection order, or addRow throws; the first test uses a start
         * time and a title.
         */
        static Object[] sEvent;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Columns come from the caller's projection, so any query gets a cursor, empty when
            // sEvent is null.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (sEvent != null) {
                cursor.addRow(sEvent);
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() {
        // Both nodes point into this test's folder, so the dream's writes land where read can
        // check them.
        Utils.sGlanceModeNode = mFolder.getRoot() + "/glance_mode";
        Utils.sAodModeNode = mFolder.getRoot() + "/aod_mode";
        // types and names are parallel arrays: the sensor at index i gets names[i], and the third
        // type is the one later tests send as the rising gesture.
        int[] types = {Sensor.TYPE_PROXIMITY, Sensor.TYPE_LIGHT, 33171030};
        String[] names = {"Proximity", "Light", "Rising"};
        for (int i = 0; i < types.length; i++) {
            Sensor sensor = ShadowSensor.newInstance(types[i]);
            shadowOf(sensor).setName(names[i]);
            shadowOf(mSensorManager).addSensor(sensor);
        }
        // Sticky, so a later registration for ACTION_BATTERY_CHANGED gets this intent at once: a
        // level of 40 on a scale of 100 is the 40% the first test expects.
        mApp.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
    }

    @After
    public void tearDown() {
        if (mDream != null) {
            // Detaching ends the dream; tests that detach it themselves null mDream first so this
            // runs only once.
            mDream.onDetachedFromWindow();
        }
        // sEvent is static, so without this reset the next test's provider would still return the
        // row.
        Calendar.sEvent = null;
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent carries this action, or null when none
     * is scheduled; tests use null to prove an alarm was never set or was cancelled.
     */
    private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(mAlarmManager).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * Scans from the newest broadcast back, so it returns the "Glance" extras of the latest one
     * with this action, or null if none was sent.
     */
    private Bundle lastGlanceBroadcast(String action) {
        List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i).getBundleExtra("Glance");
            }
        }
        return null;
    }

    /**
     * Sends one single-value event from the first sensor of the type, then idles the main looper
     * so that work posted by the listener runs before the caller asserts.
     */
    private void sense(int type, float value) {
        shadowOf(mSensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(mSensorManager.getSensorList(type).get(0))
                .setValues(new float[] {value}).build());
        ShadowLooper.idleMainLooper();
    }

    /**
     * A missing or unreadable file gives "", so a waitFor on the content keeps polling instead of
     * failing.
     */
    static String read(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()));
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * A non-empty time text shows the view has been filled, not just shown.
     */
    private Screensaver showGlanceView() throws Exception {
        mDream = DreamHost.attach();
        waitFor(() -> isShown(R.id.activity_glance_view) && !text(R.id.time).isEmpty());
        return mDream;
    }

    @Test
    public void dreamShowsGlanceViewUntilItTimesOut() throws Exception {
        // The arranged data: no unread mail, 2 missed calls, an event one hour ahead and an alarm
        // clock two hours ahead, each checked below against its view.
        long now = System.currentTimeMillis();
        Utils.getSharedPreferences(mApp).edit().putBoolean("unread_mails", false)
                .putInt("missed_call_count", 2).commit();
        Robolectric.setupContentProvider(Calendar.class, "com.android.calendar");
        Calendar.sEvent = new Object[] {now + 3_600_000L, "Standup"};
        PendingIntent show = PendingIntent.getBroadcast(mApp, 9, new Intent("show"), PendingIntent.FLAG_IMMUTABLE);
        mAlarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(now + 7_200_000L, show), show);
        SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm", Locale.getDefault());

        showGlanceView();
        assertTrue(text(R.id.time).matches("\\d{1,2}:\\d\\d"));
        assertEquals(hhmm.format(now + 7_200_000L), text(R.id.alarm_text));
        assertEquals("40%", text(R.id.battery_text));
        TextView battery = GlanceViewDlg.getInstance().findViewById(R.id.battery_text);
        // With 40% discharging, the test expects the glance_bettery_50 drawable as the start icon.
        assertEquals(R.drawable.glance_bettery_50,
                shadowOf(battery.getCompoundDrawablesRelative()[0]).getCreatedFromResId());
        assertEquals(hhmm.format(now + 3_600_000L) + " Standup", text(R.id.calendar_event));
        assertEquals("2", text(R.id.misscall_text));
        assertEquals("0", text(R.id.msg_text));
        assertFalse(isShown(R.id.mail_layout));

        Bundle enabled = lastGlanceBroadcast("android.app.action.GLANCE_ENABLED");
        assertFalse(enabled.getBoolean("extra_unread_mail"));
        assertTrue(enabled.getBoolean("extra_missed_call"));
        // No time_out preference is set here, so the dream reports 1 minute and its timeout alarm
        // falls about 60 000 ms from now, within 5 s.
        assertEquals(1, enabled.getInt("extra_glance_time_out"));
        assertEquals(now + 60_000L, alarm("com.ralneza.glance.ACT_TIMEOUT").triggerAtTime, 5_000);
        // The update alarm lands on a whole minute: its trigger time in ms divides by 60 000 with
        // no remainder.
        assertEquals(0, alarm("com.ralneza.glance.ACT_UPDATE").triggerAtTime % 60_000L);

        // Firing the timeout hides the view and sends GLANCE_DISABLED; the aod node is polled for
        // "0" rather than read once.
        shadowOf(mAlarmManager).fireAlarm(alarm("com.ralneza.glance.ACT_TIMEOUT"));
        ShadowLooper.idleMainLooper();
        assertFalse(isShown(R.id.activity_glance_view));
        assertFalse(lastGlanceBroadcast("android.app.action.GLANCE_DISABLED").getBoolean("extra_unread_mail"));
        waitFor(() -> read(Utils.sAodModeNode).equals("0"));

        // Detaching clears the GlanceViewDlg instance; mDream is nulled so tearDown does not
        // detach again.
        mDream.onDetachedFromWindow();
        mDream = null;
        assertNull(GlanceViewDlg.getInstance());
    }

    @Test
    public void inactiveWakeUpStartsHiddenAndRisingShowsIt() throws Exception {
        // With status_inactivewakeup set to 1 the dream starts hidden, schedules no timeout and
        // has already sent GLANCE_DISABLED.
        Settings.System.putInt(mApp.getContentResolver(), "status_inactivewakeup", 1);
        mDream = DreamHost.attach();
        assertFalse(isShown(R.id.activity_glance_view));
        assertEquals(null, alarm("com.ralneza.glance.ACT_TIMEOUT"));
        assertTrue(lastGlanceBroadcast("android.app.action.GLANCE_DISABLED") != null);

        // A rising gesture within 500 ms of the start, or one of another value, is ignored.
        sense(33171030, 1.0f);
        // Sleeping 600 ms moves past the 500 ms window, so the 0.0 reading that follows is ignored
        // for its value alone.
        Thread.sleep(600);
        sense(33171030, 0.0f);
        assertFalse(isShown(R.id.activity_glance_view));

        // A 1.0 reading after the window shows the view and schedules the timeout alarm.
        sense(33171030, 1.0f);
        waitFor(() -> isShown(R.id.activity_glance_view) && !text(R.id.time).isEmpty());
        assertTrue(alarm("com.ralneza.glance.ACT_TIMEOUT") != null);
    }

    @Test
    public void proximityNearForFiveSecondsHidesTheView() throws Exception {
        showGlanceView();
        sense(Sensor.TYPE_PROXIMITY, 0.0f);
        // Near (0.0) schedules the check alarm, and far (5.0) cancels it again.
        assertTrue(alarm("com.ralneza.glance.ACT_CHECK") != null);
        sense(Sensor.TYPE_PROXIMITY, 5.0f);
        assertNull(alarm("com.ralneza.glance.ACT_CHECK"));

        sense(Sensor.TYPE_PROXIMITY, 0.0f);
        ShadowAlarmManager.ScheduledAlarm check = alarm("com.ralneza.glance.ACT_CHECK");
        // A second near reading schedules the check about 5000 ms ahead, within 1 s; firing it
        // hides the view.
        assertEquals(System.currentTimeMillis() + 5000, check.triggerAtTime, 1_000);
        shadowOf(mAlarmManager).fireAlarm(check);
        ShadowLooper.idleMainLooper();
        assertFalse(isShown(R.id.activity_glance_view));
    }

    @Test
    public void ambientLightPicksTheDozeBrightnessUnlessRdTestingOverridesIt() throws Exception {
        showGlanceView();
        sense(Sensor.TYPE_LIGHT, 3000f);
        // A reading of 3000 lux gives brightness 94.
        assertEquals(94, mDream.getDozeScreenBrightness());

        Utils.getSharedPreferences(mApp).edit().putBoolean("rd_testing_settings", true)
                .putString("adjust_backlight", "80").putString("adjust_backlight_source", "input").commit();
        // Firing the update alarm makes the dream apply the new preferences; the wait holds until
        // the dialog listens to the light sensor again, so the next reading reaches it.
        shadowOf(mAlarmManager).fireAlarm(alarm("com.ralneza.glance.ACT_UPDATE"));
        waitFor(() -> shadowOf(mSensorManager).hasListener(GlanceViewDlg.getInstance(),
                mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT)));
        sense(Sensor.TYPE_LIGHT, 100f);
        // With rd testing on and the source set to "input", the typed 80 wins whatever the lux.
        assertEquals(80, mDream.getDozeScreenBrightness());
    }
}
