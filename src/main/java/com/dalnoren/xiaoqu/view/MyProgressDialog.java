/*
 * Wraps the platform progress dialog so that a caller can build, configure and display one with
 * the device-default light theme in a single static call.
 */
package com.dalnoren.xiaoqu.view;

import android.app.ProgressDialog;
import android.content.Context;

public class MyProgressDialog extends ProgressDialog {
    public MyProgressDialog(Context context) {
        super(context);
    }

    public MyProgressDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static MyProgressDialog show(Context context, String message,
                                        boolean indeterminate, boolean cancelable) {
        try {
            MyProgressDialog dialog = new MyProgressDialog(context, THEME_DEVICE_DEFAULT_LIGHT);

            dialog.setMessage(message);
            dialog.setIndeterminate(indeterminate);
            dialog.setCancelable(cancelable);
            dialog.show();
            return dialog;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
