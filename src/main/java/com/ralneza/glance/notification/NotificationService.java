/*
 * Counts active notifications per package and user on devices below API 26. A post adds the
 * notification's key to a set under its PackageUserKey. A removal drops the key, and the whole
 * entry once the set is empty. Connecting rebuilds the map from all active notifications. After
 * each change it sends ACTION_NOTIFICATION_UPDATE. The map is static and every change or read
 * synchronizes on it, so getNotificationCount can run on another thread. Unlike PopupDataProvider,
 * it counts keys, so each notification counts as one whatever its number.
 */
package com.ralneza.glance.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;

import com.ralneza.glance.notification.data.PackageUserKey;
import com.ralneza.glance.utils.LogTool;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Notification listener below API 26. GlanceService creates it and registers it as a system
 * service; it keeps the keys of the active notifications of each package and user, and tells the
 * glance view after each change with the same local broadcast as PopupDataProvider.
 */
public class NotificationService extends NotificationListenerService {
    private static final String TAG = NotificationService.class.getSimpleName();

    /**
     * A Set, so posting again under the same key (an update) does not raise the count. In
     * NotificationTest, posting mail id 1 with number 5 and then 6 leaves a count of 1.
     */
    private static final Map<PackageUserKey, Set<String>> sActiveNotificationKeys = new HashMap<>();

    public NotificationService(Context context) {
        attachBaseContext(context);
    }

    /**
     * The number of active notifications that the given packages show to this user.
     */
    public static int getNotificationCount(String... packageNames) {
        int count = 0;
        synchronized (sActiveNotificationKeys) {
            for (String packageName : packageNames) {
                // The lookup uses Process.myUserHandle(), so notifications of another user, stored
                // under a different PackageUserKey, are skipped. A package with no entry adds
                // nothing, and no package names gives 0.
                Set<String> keys = sActiveNotificationKeys.get(
                        new PackageUserKey(packageName, Process.myUserHandle()));
                if (keys != null) {
                    count += keys.size();
                }
            }
        }
        return count;
    }

    /**
     * Does not lock by itself; each caller holds the lock on sActiveNotificationKeys.
     */
    private static void addNotification(StatusBarNotification sbn) {
        PackageUserKey packageUserKey = PackageUserKey.fromNotification(sbn);
        Set<String> keys = sActiveNotificationKeys.get(packageUserKey);
        if (keys == null) {
            keys = new HashSet<>();
            sActiveNotificationKeys.put(packageUserKey, keys);
        }
        keys.add(sbn.getKey());
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        StatusBarNotification[] activeNotifications = getActiveNotifications();
        if (activeNotifications != null) {
            synchronized (sActiveNotificationKeys) {
                // Clearing first drops the keys of notifications that went away while the listener
                // was not connected.
                sActiveNotificationKeys.clear();
                for (StatusBarNotification sbn : activeNotifications) {
                    addNotification(sbn);
                }
            }
            sendUpdateBroadcast();
        }
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        LogTool.d(TAG, "onNotificationPosted: " + sbn.getKey());
        synchronized (sActiveNotificationKeys) {
            addNotification(sbn);
        }
        sendUpdateBroadcast();
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        LogTool.d(TAG, "onNotificationRemoved: " + sbn.getKey());
        PackageUserKey packageUserKey = PackageUserKey.fromNotification(sbn);
        synchronized (sActiveNotificationKeys) {
            Set<String> keys = sActiveNotificationKeys.get(packageUserKey);
            if (keys != null) {
                // Removing a key that was never added changes nothing.
                keys.remove(sbn.getKey());
                if (keys.isEmpty()) {
                    // Dropping the empty set keeps the map free of entries that would count as
                    // zero anyway.
                    sActiveNotificationKeys.remove(packageUserKey);
                }
            }
        }
        // Sent even when no key matched, so every removal produces one broadcast, as does every
        // post.
        sendUpdateBroadcast();
    }

    private void sendUpdateBroadcast() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(PopupDataProvider.ACTION_NOTIFICATION_UPDATE));
    }
}
