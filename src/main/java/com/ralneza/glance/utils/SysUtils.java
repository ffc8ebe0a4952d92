/*
 * Static helpers that reach hidden Android framework APIs through reflection: they set status bar
 * disable flags, read a SystemUI date format string, resolve a window overlay type, set an
 * all-users window flag, drive doze screen state and brightness on a DreamService, and register or
 * unregister a notification listener as a system service. A static initializer checks once, when
 * the class loads, whether DreamService declares startDozing and stopDozing overloads that take a
 * String, and caches the answer. startDozing and stopDozing read that cached answer to pick which
 * overload to call. The helpers catch their reflection failures and print or log them instead of
 * throwing, and the getters fall back to a built-in constant or null.
 */
package com.ralneza.glance.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.service.dreams.DreamService;
import android.service.notification.NotificationListenerService;
import android.view.Window;

import com.ralneza.glance.notification.NotificationService;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SysUtils {
    private static final String TAG = SysUtils.class.getSimpleName();

    /**
     * Or-ed together, these three bits give 0x01600000, which disables the home, back and recent
     * buttons; passing DISABLE_NONE (0) clears every disable bit again.
     */
    private static final int STATUS_BAR_DISABLE_HOME = 0x00200000;
    private static final int STATUS_BAR_DISABLE_BACK = 0x00400000;
    private static final int STATUS_BAR_DISABLE_RECENT = 0x01000000;
    private static final int DISABLE_NONE = 0x00000000;

    // Fallback for WindowManager.LayoutParams.TYPE_DISPLAY_OVERLAY
    private static final int FRAMEWORK_TYPE_DISPLAY_OVERLAY = 2026;

    // Fallback for WindowManager.LayoutParams.PRIVATE_FLAG_SHOW_FOR_ALL_USERS
    private static final int FRAMEWORK_PRIVATE_FLAG_SHOW_FOR_ALL_USERS = 0x00000010;

    /**
     * Tri-state for the dozing-overload probe; UNKNOWN is only the value before the static
     * initializer finishes, or after it fails to load DreamService.
     */
    private static final int UNKNOWN_SUPPORT_FIH_API = -1;
    private static final int NOT_SUPPORT_FIH_API = 1;
    private static final int SUPPORT_FIH_API = 2;

    /**
     * Written only by the static initializer below and read through isSupportFihDozingApi.
     */
    private static int sFihDozingApiSupported = UNKNOWN_SUPPORT_FIH_API;

    static {
        LogTool.d(TAG, "init sFihDozingApiSupported: " + sFihDozingApiSupported);

        // If DreamService cannot be loaded, this stays null, the lookups below throw
        // NullPointerException, and the flag stays UNKNOWN, which later counts as unsupported.
        Class dreamServiceCls = null;
        try {
            dreamServiceCls = Class.forName("android.service.dreams.DreamService");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        // Both String overloads must exist for SUPPORT; if startDozing(String) exists but
        // stopDozing(String) does not, the second lookup throws and the flag becomes NOT_SUPPORT.
        try {
            dreamServiceCls.getDeclaredMethod("startDozing", String.class);
            dreamServiceCls.getDeclaredMethod("stopDozing", String.class);
            sFihDozingApiSupported = SUPPORT_FIH_API;
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            // Framework lacks the dozing methods that take a package name
            LogTool.w(TAG, "Framework not support fih dozing api yet");
            sFihDozingApiSupported = NOT_SUPPORT_FIH_API;
        }
    }

    /**
     * Calls StatusBarManager.disable(int) on the "statusbar" system service object. Any failure,
     * from a missing class to a rejected call, is caught and only printed, so the bar state is
     * simply left unchanged.
     */
    public static void disableNavigationBar(Context context, boolean isDisable) {
        LogTool.i(TAG, "disableNavigationBar, disable=" + isDisable);
        try {
            // invoke below only works if this object is a StatusBarManager instance, since the
            // method is looked up on that class.
            Object statusbarService = context.getSystemService("statusbar");
            Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
            Method disableMethod = statusbarManager.getMethod("disable", int.class);
            disableMethod.setAccessible(true);
            if (isDisable) {
                disableMethod.invoke(statusbarService, (STATUS_BAR_DISABLE_HOME | STATUS_BAR_DISABLE_BACK | STATUS_BAR_DISABLE_RECENT));
            } else {
                disableMethod.invoke(statusbarService, DISABLE_NONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up a SystemUI string resource by name so the date format matches the system's. Returns
     * null when SystemUI's resources cannot be loaded or the resource is not found.
     */
    public static String getDateFormat(Context context) {
        String date_format = null;
        PackageManager pm = context.getPackageManager();
        try {
            Resources res = pm.getResourcesForApplication("com.android.systemui");
            int resId = res.getIdentifier("abbrev_wday_month_day_no_year", "string", "com.android.systemui");
            // getIdentifier returns 0 for a missing resource, so only a positive id is read.
            if (resId > 0) {
                date_format = res.getString(resId);
            }
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        return date_format;
    }

    /**
     * Starts from the fallback 2026 and replaces it with
     * WindowManager.LayoutParams.TYPE_DISPLAY_OVERLAY when reflection can read it. Any failure
     * keeps the fallback, so the method always returns a usable int.
     */
    public static int getTypeDisplayOverlayInt(Window window) {
        int value = FRAMEWORK_TYPE_DISPLAY_OVERLAY;
        Class clazz = null;

        try {
            clazz = Class.forName("android.view.WindowManager");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        try {
            Class[] classes = clazz.getDeclaredClasses();

            // Only the first nested class whose name contains "LayoutParams" is read, because of
            // the break; if none matches, value keeps 2026.
            for (Class paraClass : classes) {
                if (paraClass.getName().contains("LayoutParams")) {
                    Field field = paraClass.getDeclaredField("TYPE_DISPLAY_OVERLAY");
                    field.setAccessible(true);
                    // For a static field, Field.getInt ignores the object passed in, so the
                    // window's attributes only serve as a receiver here.
                    value = field.getInt(window.getAttributes());
                    break;
                }
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        LogTool.d(TAG, "typeDisplayOverlay: " + value);
        return value;
    }

    /**
     * Both UNKNOWN and NOT_SUPPORT give false, so the callers use the no-argument dozing methods
     * unless the probe positively found the String overloads.
     */
    public static boolean isSupportFihDozingApi() {
        LogTool.d(TAG, "isSupportFihDozingApi: " + sFihDozingApiSupported);
        return sFihDozingApiSupported == SUPPORT_FIH_API;
    }

    /**
     * Invokes the hidden NotificationListenerService.registerAsSystemService(Context,
     * ComponentName, int) on the given service. Lookup and invocation failures are printed and
     * logged as errors, while a failed class load only prints.
     */
    public static void registerAsSystemService(NotificationListenerService service, Context context,
                                                ComponentName componentName) {
        Class clazz = null;
        try {
            clazz = Class.forName("android.service.notification.NotificationListenerService");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        try {
            Method method = clazz.getDeclaredMethod("registerAsSystemService", Context.class,
                    ComponentName.class, int.class);
            method.setAccessible(true);
            try {
                // -1 registers the listener for all users
                method.invoke(service, context, componentName, -1);
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                LogTool.e(TAG, "registerAsSystemService," + e.toString());
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                LogTool.e(TAG, "registerAsSystemService," + e.toString());
            }

        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            LogTool.e(TAG, "registerAsSystemService," + e.toString());
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }

    /**
     * Passes brightness straight to DreamService.setDozeScreenBrightness(int) with no range check,
     * so the framework decides what values mean.
     */
    public static void setDozeScreenBrightness(DreamService service, int brightness) {
        LogTool.d(TAG, "setDozeScreenBrightness: " + brightness);

        Class clazz = null;
        try {
            clazz = Class.forName("android.service.dreams.DreamService");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        try {
            Method method = clazz.getDeclaredMethod("setDozeScreenBrightness", int.class);
            method.setAccessible(true);
            try {
                method.invoke(service, brightness);
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same reflective pattern as setDozeScreenBrightness; state is forwarded unchanged to
     * DreamService.setDozeScreenState(int).
     */
    public static void setDozeScreenState(DreamService service, int state) {
        LogTool.d(TAG, "setDozeScreenState: " + state);

        Class clazz = null;
        try {
            clazz = Class.forName("android.service.dreams.DreamService");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        try {
            Method method = clazz.getDeclaredMethod("setDozeScreenState", int.class);
            method.setAccessible(true);
            try {
                method.invoke(service, state);
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls the hidden Window.setPrivateFlags(flags, mask) to set the show-for-all-users private
     * flag on this window.
     */
    public static void setShowForAllUsers(Window window) {
        LogTool.d(TAG, "setShowForAllUsers");

        Class windowCls = null;
        Class wmCls = null;
        try {
            windowCls = Class.forName("android.view.Window");
            wmCls = Class.forName("android.view.WindowManager");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        try {
            Method method = windowCls.getDeclaredMethod("setPrivateFlags", int.class, int.class);
            method.setAccessible(true);
            int value = FRAMEWORK_PRIVATE_FLAG_SHOW_FOR_ALL_USERS;

            // The fallback 0x10 is used only when no nested LayoutParams class matches. If the
            // class exists but lacks the field, NoSuchFieldException skips the invoke entirely and
            // no flag is set.
            Class[] classes = wmCls.getDeclaredClasses();
            for (Class paraClass : classes) {
                if (paraClass.getName().contains("LayoutParams")) {
                    Field field = paraClass.getDeclaredField("PRIVATE_FLAG_SHOW_FOR_ALL_USERS");
                    field.setAccessible(true);
                    value = field.getInt(window.getAttributes());
                    break;
                }
            }

            try {
                LogTool.d(TAG, "allUsersFlag: " + value + " ; hex: " + Integer.toHexString(value));
                // The same value is passed as both flags and mask, so with 0x10 only bit 0x10 is
                // turned on and the other private flags keep their current state.
                method.invoke(window, value, value);
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the cached probe result to choose between startDozing(String) and startDozing(). The
     * String overload receives the service's own package name.
     */
    public static void startDozing(DreamService service) {
        LogTool.d(TAG, "startDozing");

        Class clazz = null;
        Method method = null;
        boolean isSupport = isSupportFihDozingApi();

        try {
            clazz = Class.forName("android.service.dreams.DreamService");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        try {
            // The lookup and the call below must use the same branch of isSupport, or invoke would
            // get the wrong number of arguments.
            if (isSupport) {
                method = clazz.getDeclaredMethod("startDozing", String.class);
            } else {
                method = clazz.getDeclaredMethod("startDozing");
            }

            method.setAccessible(true);
            try {
                if (isSupport) {
                    LogTool.d(TAG, "package name: " + service.getPackageName());
                    method.invoke(service, service.getPackageName());
                } else {
                    method.invoke(service);
                }
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors startDozing, choosing stopDozing(String) with the package name or the no-argument
     * stopDozing() from the same cached flag.
     */
    public static void stopDozing(DreamService service) {
        LogTool.d(TAG, "stopDozing");

        Class clazz = null;
        Method method = null;
        boolean isSupport = isSupportFihDozingApi();

        try {
            clazz = Class.forName("android.service.dreams.DreamService");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        try {
            if (isSupport) {
                method = clazz.getDeclaredMethod("stopDozing", String.class);
            } else {
                method = clazz.getDeclaredMethod("stopDozing");
            }

            method.setAccessible(true);
            try {
                if (isSupport) {
                    LogTool.d(TAG, "package name: " + service.getPackageName());
                    method.invoke(service, service.getPackageName());
                } else {
                    method.invoke(service);
                }
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counterpart of registerAsSystemService, invoking the hidden no-argument
     * NotificationListenerService.unregisterAsSystemService() on the given service. Its failures
     * are printed and logged the same way.
     */
    public static void unregisterAsSystemService(NotificationService service) {
        Class clazz = null;
        try {
            clazz = Class.forName("android.service.notification.NotificationListenerService");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        try {
            Method method = clazz.getDeclaredMethod("unregisterAsSystemService");
            method.setAccessible(true);
            try {
                method.invoke(service);
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                LogTool.e(TAG, "unregisterAsSystemService," + e.toString());
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                LogTool.e(TAG, "unregisterAsSystemService," + e.toString());
            }

        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            LogTool.e(TAG, "unregisterAsSystemService," + e.toString());
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
}
