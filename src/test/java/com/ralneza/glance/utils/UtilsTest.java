/*
 * Checks how Utils turns the time_out preference, given in minutes, into an absolute time, or into
 * -1 for never, and that the calendar event is empty when no calendar provider is registered.
 */
package com.ralneza.glance.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * Returns the computed time minus now, so "10" gives about 600 000 ms; the 1 s tolerance
     * covers the time between the two clock reads.
     */
    private long timeOutFor(String minutes) {
        Utils.getSharedPreferences(mApp).edit().putString("time_out", minutes).commit();
        return Utils.getGlanceModeTimeOut(mApp, false) - System.currentTimeMillis();
    }

    @Test
    public void timeOutSettingBecomesAnAbsoluteTimeOrNever() {
        assertEquals(600_000, timeOutFor("10"), 1_000);
        // A value that is not a number falls back to one minute, 60 000 ms.
        assertEquals(60_000, timeOutFor("soon"), 1_000);
        Utils.getSharedPreferences(mApp).edit().putString("time_out", "-1").commit();
        // "-1" comes back as -1 itself, not now minus one minute.
        assertEquals(-1, Utils.getGlanceModeTimeOut(mApp, false));
    }

    @Test
    public void calendarEventIsEmptyWithoutACalendarProvider() {
        assertEquals("", Utils.getDataFromNotificationBadge(mApp).getCalendarEvent());
    }
}
