/*
 * Implements NotificationsChangedListener and keeps, per package and user, the NotificationKeyData
 * of each active notification. After each post, removal or full refresh, it sends
 * ACTION_NOTIFICATION_UPDATE through LocalBroadcastManager so the glance view reloads. Counting
 * sums each entry's count field, not the number of entries. The map is static and synchronized on
 * itself; addNotificationKey relies on its callers holding that lock. A full refresh with an empty
 * list empties the map, which NotificationTest uses to reset state between tests.
 */
package com.ralneza.glance.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;

import com.ralneza.glance.notification.data.NotificationKeyData;
import com.ralneza.glance.notification.data.PackageUserKey;
import com.ralneza.glance.utils.LogTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the notifications of each package and user, and tells the glance view after each change
 * with a local broadcast.
 */
public class PopupDataProvider implements NotificationListener.NotificationsChangedListener {
    private static final String TAG = PopupDataProvider.class.getSimpleName();

    /**
     * NotificationService sends the same action, so one receiver gets updates from either
     * listener.
     */
    public static final String ACTION_NOTIFICATION_UPDATE = "com.ralneza.glance.notification.update";

    /**
     * Static, since GlanceService makes a new provider each time it is created.
     */
    private static final Map<PackageUserKey, List<NotificationKeyData>> sPackageUserToNotificationKeys =
            new HashMap<>();

    /**
     * Used only to reach the LocalBroadcastManager.
     */
    private final Context mContext;

    public PopupDataProvider(Context context) {
        mContext = context;
    }

    /**
     * The sum of the counts of the notifications that the given packages show to this user.
     */
    public static int getNotificationCount(String... packageNames) {
        int count = 0;
        synchronized (sPackageUserToNotificationKeys) {
            for (String packageName : packageNames) {
                // Only entries stored under this user's handle are read; another user's
                // notifications for the same package are ignored.
                List<NotificationKeyData> keys = sPackageUserToNotificationKeys.get(
                        new PackageUserKey(packageName, Process.myUserHandle()));
                if (keys != null) {
                    for (NotificationKeyData key : keys) {
                        // Adds each entry's count, so one notification can weigh more than one. In
                        // NotificationTest a mail whose number is 5 shows as 5.
                        count += key.count;
                    }
                }
            }
        }
        return count;
    }

    private static void addNotificationKey(PackageUserKey packageUserKey,
            NotificationKeyData notificationKey) {
        List<NotificationKeyData> keys = sPackageUserToNotificationKeys.get(packageUserKey);
        if (keys == null) {
            keys = new ArrayList<>();
            sPackageUserToNotificationKeys.put(packageUserKey, keys);
        }
        // An update of a notification replaces the one with the same key.
        keys.remove(notificationKey);
        // List.remove uses NotificationKeyData.equals, so an equal entry is replaced in place of
        // being added twice.
        keys.add(notificationKey);
    }

    @Override
    public void onNotificationPosted(PackageUserKey postedPackageUserKey,
            NotificationKeyData notificationKey) {
        synchronized (sPackageUserToNotificationKeys) {
            addNotificationKey(postedPackageUserKey, notificationKey);
        }
        sendUpdateBroadcast();
    }

    @Override
    public void onNotificationRemoved(PackageUserKey removedPackageUserKey,
            NotificationKeyData notificationKey) {
        synchronized (sPackageUserToNotificationKeys) {
            List<NotificationKeyData> keys = sPackageUserToNotificationKeys.get(removedPackageUserKey);
            if (keys != null) {
                // Matched by the same equals as in addNotificationKey; a key that is not in the
                // list leaves it unchanged.
                keys.remove(notificationKey);
                if (keys.isEmpty()) {
                    // Removing the empty list keeps the map free of entries that would only add
                    // zero.
                    sPackageUserToNotificationKeys.remove(removedPackageUserKey);
                }
            }
        }
        sendUpdateBroadcast();
    }

    @Override
    public void onNotificationFullRefresh(List<StatusBarNotification> activeNotifications) {
        synchronized (sPackageUserToNotificationKeys) {
            // Clearing before the rebuild drops notifications that are no longer active.
            sPackageUserToNotificationKeys.clear();
            for (StatusBarNotification sbn : activeNotifications) {
                addNotificationKey(PackageUserKey.fromNotification(sbn),
                        NotificationKeyData.fromNotification(sbn));
            }
        }
        // Sent after the lock is released, so receivers that call getNotificationCount do not wait
        // on it.
        sendUpdateBroadcast();
    }

    private void sendUpdateBroadcast() {
        LogTool.d(TAG, "sendUpdateBroadcast");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(
                new Intent(ACTION_NOTIFICATION_UPDATE));
    }
}
