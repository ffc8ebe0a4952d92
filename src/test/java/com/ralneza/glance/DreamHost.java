package com.ralneza.glance;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.service.dreams.DreamService;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.internal.policy.PhoneWindow;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * The system's part of showing the Screensaver dream, which Robolectric cannot do: a window for the
 * dream, then onAttachedToWindow as the dream manager would call it.
 */
class DreamHost {
    static Screensaver attach() throws Exception {
        Screensaver dream = Robolectric.buildService(Screensaver.class).create().get();
        WindowManager wm = (WindowManager) dream.getSystemService(Context.WINDOW_SERVICE);
        PhoneWindow window = new PhoneWindow(dream);
        window.setWindowManager(wm, null, "dream");
        Field field = DreamService.class.getDeclaredField("mWindow");
        field.setAccessible(true);
        field.set(dream, window);
        wm.addView(window.getDecorView(), window.getAttributes());
        dream.onAttachedToWindow();
        ShadowLooper.idleMainLooper();
        return dream;
    }

    /** Runs the main looper until the condition holds; the glance view loads its data off it. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    static String text(int id) {
        return ((TextView) GlanceViewDlg.getInstance().findViewById(id)).getText().toString();
    }

    static boolean isShown(int id) {
        View view = GlanceViewDlg.getInstance().findViewById(id);
        return view.isShown();
    }
}
