/*
 * Wraps one status-bar notification as its key, its optional shortcut id and a count of the
 * notifications it stands for, built from a StatusBarNotification by fromNotification. Instances
 * compare equal by key alone, and extractKeysOnly turns a list of them into a list of their keys.
 */
package com.ralneza.glance.notification.data;

import android.app.Notification;
import android.service.notification.StatusBarNotification;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for describing a notification.
 */
public class NotificationKeyData {
  // Notification key: see {@link StatusBarNotification#getKey()}.
  public final String notificationKey;
  // Short cut id (if exists): see {@link Notification#getShortcutId()}
  public final String shortcutId;
  // Number of underlying notifications.
  public int count;

  private NotificationKeyData(String notificationKey, String shortcutId, int count) {
    this.notificationKey = notificationKey;
    this.shortcutId = shortcutId;
    // Clamps the count to at least 1, so a notification whose number is 0 or negative still counts
    // as one.
    this.count = Math.max(1, count);
  }

  /**
   * Returns a new list with each entry's key in input order; duplicates are kept, and an empty
   * input gives an empty list.
   */
  public static List<String> extractKeysOnly(@NonNull List<NotificationKeyData> notificationKeys) {
    List<String> keys = new ArrayList<>(notificationKeys.size());
    for (NotificationKeyData key : notificationKeys) {
      keys.add(key.notificationKey);
    }
    return keys;
  }

  public static NotificationKeyData fromNotification(StatusBarNotification sbn) {
    Notification notification = sbn.getNotification();
    // The notification's number becomes the count, so an unset number of 0 ends up as 1.
    return new NotificationKeyData(sbn.getKey(), notification.getShortcutId(),
      notification.number);
  }

  /**
   * Shortcut id and count play no part in equality; only the keys are compared.
   */
  @Override
  public boolean equals(Object o) {
    return o instanceof NotificationKeyData
      && ((NotificationKeyData) o).notificationKey.equals(notificationKey);
  }
}
