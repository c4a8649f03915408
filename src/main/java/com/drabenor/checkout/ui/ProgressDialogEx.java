package com.drabenor.checkout.ui;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The progress dialog that ActivityAsyncTask shows while its task runs.
 */
public class ProgressDialogEx extends ProgressDialog {

    public ProgressDialogEx(Context context) {
        super(context);
    }
}
