package com.velvatec.tablet.ui;

import android.app.Dialog;

/** Tracks the most recently shown dialog so it can be closed from elsewhere. */
public final class OpenDialog {
    /**
     * volatile makes a dialog tracked on one thread visible to dismiss on another.
     */
    private static volatile Dialog current;

    private OpenDialog() {
    }

    public static void track(Dialog dialog) {
        current = dialog;
    }

    /**
     * Only the most recently tracked dialog is closed. The reference is cleared even when that
     * dialog is no longer showing.
     */
    public static void dismiss() {
        Dialog dialog = current;
        current = null;
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }
}
