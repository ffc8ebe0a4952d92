/*
 * Identifies notifications by the pair of package name and user, so items from the same app under
 * the same user can be matched or used as hash keys. The hash is computed once in update and
 * cached.
 */
package com.ralneza.glance.notification.data;

import android.os.UserHandle;
import android.service.notification.StatusBarNotification;

import java.util.Arrays;

/**
 * Utility class that defines the package+user key which helps in
 * identifying items with same package and user.
 */
public class PackageUserKey {
  public UserHandle mUser;
  public String mPackageName;
  private int mHashCode;

  public PackageUserKey(String packageName, UserHandle user) {
    update(packageName, user);
  }

  public static PackageUserKey fromNotification(StatusBarNotification sbn) {
    return new PackageUserKey(sbn.getPackageName(), sbn.getUser());
  }

  private void update(String packageName, UserHandle user) {
    mPackageName = packageName;
    mUser = user;
    // Cached here so hashCode does no work per call; it agrees with equals because both use the
    // same two fields.
    mHashCode = Arrays.hashCode(new Object[] { mPackageName, mUser });
  }

  @Override
  public boolean equals(Object o) {
    // Equal only when both the package name and the user match.
    return o instanceof PackageUserKey
      && mPackageName.equals(((PackageUserKey) o).mPackageName)
      && mUser.equals(((PackageUserKey) o).mUser);
  }

  @Override
  public int hashCode() {
    return mHashCode;
  }
}
