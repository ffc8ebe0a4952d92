/*
 * A Handler that passes each message to a GlanceViewDlg held only through a weak reference.
 * Pending messages therefore do not keep the dialog alive. Once the dialog has been collected,
 * incoming messages are logged and dropped.
 */
package com.ralneza.glance;

import android.os.Handler;
import android.os.Message;

import com.ralneza.glance.utils.LogTool;

import java.lang.ref.WeakReference;

class GlanceViewDlgHandler extends Handler {
    private static final String TAG = GlanceViewDlgHandler.class.getSimpleName();
    private final WeakReference<GlanceViewDlg> mDlg;

    public GlanceViewDlgHandler(GlanceViewDlg dlg) {
        mDlg = new WeakReference<>(dlg);
    }

    @Override
    public void handleMessage(Message msg) {
        GlanceViewDlg dlgInst = mDlg.get();
        LogTool.d(TAG, "(activity != null): " + (dlgInst != null) + " ; what: " + msg.what);
        if (dlgInst != null) {
            dlgInst.handleMessage(msg);
        }
    }
}
