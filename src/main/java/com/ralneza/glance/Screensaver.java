/*
 * A dream whose lifecycle drives the glance dialog. onCreate writes the kernel glance setting once
 * per process, using the flag it shares with GlanceService, records itself as the instance and
 * builds the dialog with an overlay window type. onAttachedToWindow then makes the dream
 * non-interactive and dim, clears keyguard dismissal, sets a blank layout and shows the dialog.
 * onDetachedFromWindow dismisses the dialog and drops it, so the next creation builds a fresh one.
 */
package com.ralneza.glance;

import android.service.dreams.DreamService;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.ralneza.glance.utils.LogTool;
import com.ralneza.glance.utils.SysUtils;
import com.ralneza.glance.utils.Utils;

/**
 * Dream that shows a GlanceViewDlg overlay while dreaming. The most recently created instance is
 * exposed through getInstance until it is destroyed.
 */
public class Screensaver extends DreamService {
    private static final String TAG = Screensaver.class.getSimpleName();

    private static volatile Screensaver sInstance = null;
    private GlanceViewDlg mDlg = null;

    /**
     * Null until the first onCreate, and again once that instance is destroyed.
     */
    public static Screensaver getInstance() {
        return sInstance;
    }

    /**
     * Sets or clears FLAG_DISMISS_KEYGUARD in the current window attributes. If the window is not
     * yet available, nothing happens.
     */
    private void setDismissKeyguard(boolean enable) {
        LogTool.d(TAG, "setDismissKeyguard: " + enable);

        Window w = getWindow();
        if (w != null) {
            WindowManager.LayoutParams attrs = w.getAttributes();
            LogTool.d(TAG, "setDismissKeyguard old=" + Integer.toHexString(attrs.flags));
            if (enable) {
                attrs.flags |= WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
            } else {
                attrs.flags &= (~WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            }
            LogTool.e(TAG, "setDismissKeyguard new=" + Integer.toHexString(attrs.flags));

            w.setAttributes(attrs);
            // setAttributes records the flags, and updateViewLayout on the decor view pushes them
            // to the window that is already attached.
            w.getWindowManager().updateViewLayout(w.getDecorView(), attrs);
        }
    }

    private static void setInstance(Screensaver inst) {
        // Writes are serialized on the class, while getInstance reads the volatile field without
        // locking.
        synchronized (Screensaver.class) {
            sInstance = inst;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        LogTool.d(TAG, "dispatchTouchEvent");
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onAttachedToWindow() {
        LogTool.d(TAG, "onAttachedToWindow");
        super.onAttachedToWindow();
        // A non-interactive dream ends on user touch instead of passing touches to its content.
        setInteractive(false);
        setScreenBright(false);
        // Called with false, so any dismiss-keyguard flag is removed and the keyguard stays in
        // place behind the dream.
        setDismissKeyguard(false);
        setContentView(R.layout.blank_view);
        // The dialog built in onCreate is shown only once the dream window is attached, and only
        // if building it succeeded.
        if (mDlg != null) {
            mDlg.show();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (!GlanceService.sHasWriteGlanceSettings) {
            boolean writeResult = Utils.notifyGlanceSettingsToKernel(Utils.isGlanceMode(this));
            GlanceService.sHasWriteGlanceSettings = true;
            LogTool.d(TAG, "Write Glance option file node result: " + writeResult);
        }

        LogTool.d(TAG, "onCreate");
        setInstance(this);

        // The dialog is built from the application context, not the dream's window, so it needs an
        // overlay window type to be shown.
        if (mDlg == null) {
            LogTool.d(TAG, "show dlg");
            try {
                mDlg = new GlanceViewDlg(getApplicationContext(),
                        R.style.Theme_AppCompat_Dark_NoActionBar_FullScreen);
                // SysUtils chooses the window type to use. If construction or setType throws, the
                // catch below leaves mDlg null and no dialog is shown.
                mDlg.getWindow().setType(SysUtils.getTypeDisplayOverlayInt(mDlg.getWindow()));
            } catch (Exception e) {
                // On failure mDlg is left null.
                mDlg = null;
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        LogTool.d(TAG, "onDetachedFromWindow");
        super.onDetachedFromWindow();
        if (mDlg != null) {
            mDlg.dismiss();
            // Clearing the field means a later onCreate builds a new dialog instead of reusing one
            // that was dismissed.
            mDlg = null;
        }
    }

    @Override
    public void onDestroy() {
        LogTool.d(TAG, "onDestroy");
        super.onDestroy();
        // The field is cleared only if it still points here, so a newer instance created before
        // this one is destroyed keeps its registration.
        if (sInstance == this) {
            setInstance(null);
        }
    }

    @Override
    public void onDreamingStarted() {
        LogTool.d(TAG, "onDreamingStarted");
        super.onDreamingStarted();
    }

    @Override
    public void onDreamingStopped() {
        LogTool.d(TAG, "onDreamingStopped");
        super.onDreamingStopped();
    }
}
