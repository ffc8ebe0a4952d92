/*
 * Forwards the system's notification callbacks to one static NotificationsChangedListener, which
 * PopupDataProvider implements. On connection it reads every active notification and hands the
 * whole list over as a full refresh. Each later post or removal is first turned into a
 * PackageUserKey and a NotificationKeyData and then passed on. Because the receiving listener is a
 * static field, whichever listener was set last gets the events. Events that arrive while it is
 * null are dropped.
 */
package com.ralneza.glance.notification;

import android.content.Context;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.ralneza.glance.notification.data.NotificationKeyData;
import com.ralneza.glance.notification.data.PackageUserKey;
import com.ralneza.glance.utils.LogTool;

import java.util.Arrays;
import java.util.List;

/**
 * Notification listener for API 26 and up. GlanceService creates it and registers it as a system
 * service, so the system does not bind it; it forwards every change to the changed-listener.
 */
public class NotificationListener extends NotificationListenerService {
    private static final String TAG = NotificationListener.class.getSimpleName();

    /**
     * Static, so a listener set before or after the instance is made still reaches the one the
     * system holds. It stays null until setNotificationsChangedListener runs, which is why every
     * callback checks it.
     */
    private static NotificationsChangedListener sNotificationsChangedListener = null;

    public interface NotificationsChangedListener {
        void onNotificationPosted(PackageUserKey postedPackageUserKey,
                NotificationKeyData notificationKey);

        void onNotificationRemoved(PackageUserKey removedPackageUserKey,
                NotificationKeyData notificationKey);

        void onNotificationFullRefresh(List<StatusBarNotification> activeNotifications);
    }

    public NotificationListener(Context context) {
        // Gives the service the base Context that a system binding would otherwise supply, since
        // it is built with new.
        attachBaseContext(context);
    }

    public static void setNotificationsChangedListener(NotificationsChangedListener listener) {
        sNotificationsChangedListener = listener;
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        // getActiveNotifications can return null. In that case no refresh is sent and the receiver
        // keeps whatever it held before.
        StatusBarNotification[] activeNotifications = getActiveNotifications();
        LogTool.d(TAG, "onListenerConnected, active: " + (activeNotifications != null));
        if (sNotificationsChangedListener != null && activeNotifications != null) {
            sNotificationsChangedListener.onNotificationFullRefresh(
                    Arrays.asList(activeNotifications));
        }
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        LogTool.d(TAG, "onNotificationPosted: " + sbn.getKey());
        if (sNotificationsChangedListener != null) {
            sNotificationsChangedListener.onNotificationPosted(
                    PackageUserKey.fromNotification(sbn), NotificationKeyData.fromNotification(sbn));
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        LogTool.d(TAG, "onNotificationRemoved: " + sbn.getKey());
        if (sNotificationsChangedListener != null) {
            sNotificationsChangedListener.onNotificationRemoved(
                    PackageUserKey.fromNotification(sbn), NotificationKeyData.fromNotification(sbn));
        }
    }
}
