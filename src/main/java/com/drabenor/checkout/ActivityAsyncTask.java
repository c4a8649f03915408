/*
 * Base for background tasks tied to an activity: onPreExecute shows a non-cancelable progress
 * dialog before the work starts, and hideProgress takes it down, with both steps skipped while the
 * activity is null or finishing.
 */
package com.drabenor.checkout;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.drabenor.checkout.ui.ProgressDialogEx;

public abstract class ActivityAsyncTask<ActivityType extends Activity, Params, Progress, Result>
        extends AsyncTask<Params, Progress, Result> {
    private ActivityType myActivity;
    private ProgressDialog mProgressDlg = null;

    public ActivityAsyncTask(ActivityType activity) {
        myActivity = activity;
    }

    public ActivityType getActivity() {
        return myActivity;
    }

    @Override
    protected void onPreExecute() {
        showProgress();
        super.onPreExecute();
    }

    protected void showProgress() {
        if (getActivity() != null && getActivity().isFinishing() == false) {
            // Only one dialog per task; a dialog that exists but is not showing keeps its
            // reference, so no second one is built.
            if (mProgressDlg == null) {
                mProgressDlg = new ProgressDialogEx(getActivity());
                mProgressDlg.setMessage(getProgressMessage());
                mProgressDlg.setCancelable(false);
                mProgressDlg.setCanceledOnTouchOutside(false);
                mProgressDlg.show();
            }
        }
    }

    protected void hideProgress() {
        if (mProgressDlg != null && mProgressDlg.isShowing()) {
            if (getActivity() != null && getActivity().isFinishing() == false) {
                mProgressDlg.dismiss();
            }
            // Cleared even when the finishing activity's dialog is not dismissed, so the task
            // drops its hold on it.
            mProgressDlg = null;
        }
    }

    public int getProgressMessageId() {
        return R.string.task_loading;
    }

    public String getProgressMessage() {
        return getActivity().getString(getProgressMessageId());
    }
}
