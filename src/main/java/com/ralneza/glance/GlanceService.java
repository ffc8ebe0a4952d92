/*
 * A background service that, when created, registers a notification object as a system service. It
 * uses NotificationListener on Android O and later and NotificationService before that. It also
 * writes the current glance mode to the kernel once per process. The registered objects are kept
 * in static fields, so a later creation of the service reuses them instead of registering again.
 * The service cannot be bound, and START_NOT_STICKY means the system does not recreate it after
 * killing it.
 */
package com.ralneza.glance;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.ralneza.glance.notification.NotificationListener;
import com.ralneza.glance.notification.NotificationService;
import com.ralneza.glance.notification.PopupDataProvider;
import com.ralneza.glance.utils.LogTool;
import com.ralneza.glance.utils.SysUtils;
import com.ralneza.glance.utils.Utils;

public class GlanceService extends Service {
    private static final String TAG = GlanceService.class.getSimpleName();

    /**
     * Shared with Screensaver, so whichever of the two is created first in the process performs
     * the kernel write and the other skips it.
     */
    public static volatile boolean sHasWriteGlanceSettings = false;
    private static NotificationListener sNotificationListener = null;
    private static NotificationService sNotificationService = null;

    private static void initNotificationService(Context context) {
        // Locking on the class means two overlapping calls cannot both see a null field and
        // register twice.
        synchronized (GlanceService.class) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (sNotificationListener == null) {
                    sNotificationListener =
                            new NotificationListener(context.getApplicationContext());
                    SysUtils.registerAsSystemService(sNotificationListener,
                            context.getApplicationContext(),
                            new ComponentName(context.getPackageName(), context.getClass().getCanonicalName()));
                }
                // This runs on every call, even when the listener already exists, so each call
                // hands over a new PopupDataProvider built from the latest context.
                NotificationListener.setNotificationsChangedListener(new PopupDataProvider(context));
            } else {
                if (sNotificationService == null) {
                    sNotificationService = new NotificationService(context.getApplicationContext());
                    SysUtils.registerAsSystemService(sNotificationService,
                            context.getApplicationContext(),
                            new ComponentName(context.getPackageName(), context.getClass().getCanonicalName()));
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        LogTool.d(TAG, "onCreate");
        // Exceptions from registration or the kernel write are logged and swallowed, so creation
        // of the service still completes.
        try {
            initNotificationService(this);

            if (!sHasWriteGlanceSettings) {
                boolean writeResult = Utils.notifyGlanceSettingsToKernel(Utils.isGlanceMode(this));
                // The flag is set whatever writeResult is, so a failed write is not retried while
                // this process lives.
                sHasWriteGlanceSettings = true;
                LogTool.d(TAG, "Write Glance option file node result: " + writeResult);
            }
        } catch (Exception e) {
            LogTool.d(TAG, "onCreate, " + e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        LogTool.d(TAG, "onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogTool.d(TAG, "onStartCommand");
        return START_NOT_STICKY;
    }
}
