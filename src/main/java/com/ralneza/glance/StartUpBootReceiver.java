/*
 * Starts GlanceService once per boot. On Android N and later it reacts only to the
 * locked-boot-completed broadcast, which can arrive before the user unlocks. On earlier versions
 * it uses BOOT_COMPLETED.
 */
package com.ralneza.glance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.ralneza.glance.utils.LogTool;

public class StartUpBootReceiver extends BroadcastReceiver {
    private static final String TAG = StartUpBootReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LogTool.d(TAG, "onReceive action = " + action);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(action)) {
                LogTool.d(TAG, "Start service with locked boot completed");
                Intent glanceServiceIntent = new Intent(context, GlanceService.class);
                context.startService(glanceServiceIntent);
            }
            // On N and later the method returns here, so a later BOOT_COMPLETED does not start the
            // service a second time.
            return;
        }
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            LogTool.d(TAG, "Start service with boot completed");
            Intent glanceServiceIntent = new Intent(context, GlanceService.class);
            context.startService(glanceServiceIntent);
        }
    }
}
