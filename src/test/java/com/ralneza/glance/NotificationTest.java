/*
 * End-to-end tests that check counts reach the glance view. One test creates GlanceService, takes
 * the NotificationListener it registered, feeds it notifications, attaches the Screensaver dream
 * through DreamHost and waits for the view's text. Another sends badge broadcasts and checks the
 * stored and shown missed-call count. The third calls NotificationService directly, reads
 * Utils.getIndicatorData and counts local broadcasts. setUp points both kernel nodes at a
 * temporary folder and resets GlanceService's statics. tearDown detaches the dream and empties
 * PopupDataProvider's static map, since that map outlives each test.
 */
package com.ralneza.glance;

import static com.ralneza.glance.DreamHost.text;
import static com.ralneza.glance.DreamHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Process;
import android.os.UserHandle;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;

import com.ralneza.glance.notification.NotificationListener;
import com.ralneza.glance.notification.NotificationService;
import com.ralneza.glance.notification.PopupDataProvider;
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
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private static final String MAIL = "com.google.android.gm";
    private static final String MESSAGES = "com.android.mms";
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private final Application mApp = RuntimeEnvironment.getApplication();
    private Screensaver mDream;

    /**
     * The same package, id and user give the same notification key, which the update and removal
     * steps rely on. The user argument lets a test post for another user.
     */
    private static StatusBarNotification sbn(String pkg, int id, int number, UserHandle user) {
        Notification notification = new Notification();
        notification.number = number;
        return new StatusBarNotification(pkg, pkg, id, null, 10001, 0, 0, notification, user, 0);
    }

    @Before
    public void setUp() throws Exception {
        Utils.sGlanceModeNode = mFolder.getRoot() + "/glance_mode";
        Utils.sAodModeNode = mFolder.getRoot() + "/aod_mode";
        GlanceServiceTest.newProcess();
    }

    @After
    public void tearDown() {
        if (mDream != null) {
            // Detaching ends the dream that attach started, so it does not carry into the next
            // test.
            mDream.onDetachedFromWindow();
        }
        // An empty full refresh clears PopupDataProvider's static map, which would otherwise keep
        // counts from this test.
        new PopupDataProvider(mApp).onNotificationFullRefresh(Collections.emptyList());
    }

    @Test
    public void notificationsChangeTheCountsOfAnOpenGlanceView() throws Exception {
        Robolectric.buildService(GlanceService.class).create();
        NotificationListener listener = GlanceServiceTest.createdListener();
        UserHandle me = Process.myUserHandle();
        // Connected: the notifications already active are counted.
        shadowOf(listener).addActiveNotification(sbn(MAIL, 1, 5, me));
        // Called by hand, because no system binding ever connects this listener.
        listener.onListenerConnected();
        mDream = DreamHost.attach();
        // The view loads its data off the main thread, so the test polls until the text appears.
        waitFor(() -> "5".equals(text(R.id.mail_text)));

        // Another user's mail is not this user's; a number of 0 counts as one message.
        listener.onNotificationPosted(sbn(MAIL, 2, 4, UserHandle.of(10)));
        listener.onNotificationPosted(sbn(MESSAGES, 3, 0, me));
        waitFor(() -> "1".equals(text(R.id.msg_text)));
        assertEquals("5", text(R.id.mail_text));

        // An update replaces the notification of the same key; removal drops it.
        listener.onNotificationPosted(sbn(MAIL, 1, 2, me));
        waitFor(() -> "2".equals(text(R.id.mail_text)));
        listener.onNotificationRemoved(sbn(MESSAGES, 3, 0, me));
        waitFor(() -> "0".equals(text(R.id.msg_text)));
    }

    @Test
    public void contactsBadgeIsShownAsMissedCallsAndDialerBadgeIsIgnored() throws Exception {
        Intent badge = new Intent("android.intent.action.BADGE_COUNT_UPDATE")
                .putExtra("badge_count_package_name", "com.android.contacts").putExtra("badge_count", 4);
        mApp.sendBroadcast(badge);
        // Carries the dialer package with a count of 9, which must not change the stored 4.
        mApp.sendBroadcast(new Intent(badge).putExtra("badge_count_package_name", "com.google.android.dialer")
                .putExtra("badge_count", 9));
        // A badge without extras, or without the package name, changes nothing.
        mApp.sendBroadcast(new Intent(badge.getAction()));
        mApp.sendBroadcast(new Intent(badge.getAction()).putExtra("badge_count", 7));
        ShadowLooper.idleMainLooper();
        // The -1 default shows the value was written; only the contacts badge reached
        // "missed_call_count".
        assertEquals(4, Utils.getSharedPreferences(mApp).getInt("missed_call_count", -1));

        mDream = DreamHost.attach();
        waitFor(() -> "4".equals(text(R.id.misscall_text)));
    }

    @Test
    public void serviceBeforeOreoCountsActiveNotificationsAndTellsTheView() {
        // An array, so the anonymous receiver can change the count.
        int[] updates = {0};
        LocalBroadcastManager.getInstance(mApp).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates[0]++;
            }
        }, new IntentFilter("com.ralneza.glance.notification.update"));
        NotificationService service = new NotificationService(mApp);
        UserHandle me = Process.myUserHandle();
        service.onNotificationPosted(sbn(MAIL, 1, 5, me));
        // Same key as the post before, so the key set still holds one entry; the mail count is 1,
        // not 6 or 11.
        service.onNotificationPosted(sbn(MAIL, 1, 6, me));
        // Another user, so not counted for this user.
        service.onNotificationPosted(sbn(MAIL, 2, 0, UserHandle.of(10)));
        service.onNotificationPosted(sbn(MESSAGES, 3, 0, me));
        assertEquals(1, Utils.getIndicatorData(mApp).getMail());
        assertEquals(1, Utils.getIndicatorData(mApp).getMessage());

        service.onNotificationRemoved(sbn(MESSAGES, 3, 0, me));
        // LocalBroadcastManager delivers through the main looper, so the broadcasts reach the
        // receiver only after idling.
        ShadowLooper.idleMainLooper();
        assertEquals(0, Utils.getIndicatorData(mApp).getMessage());
        // Four posts and one removal give five broadcasts, one for each callback.
        assertEquals(5, updates[0]);
    }
}
