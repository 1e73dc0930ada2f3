/*
 * Base activity that manages at most one blocking progress dialog at a time, sends a screen-view
 * hit to the application's analytics tracker, and rebuilds the options menu on every resume.
 */
package com.elvovel;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public abstract class BaseActivity extends AppCompatActivity {

    private ProgressDialog actionProgessDialog = null;

    /**
     * A null message falls back to the please-wait string.
     */
    public void showActionProgresDialog(String message) {
        this.showActionProgresDialog(null, message);
    }

    public void showActionProgresDialog(String title, String message) {
        if (!this.isFinishing()) {
            // While a dialog is showing, further calls are ignored, so its message is not updated.
            if (actionProgessDialog == null) {
                if (!this.isFinishing())
                    actionProgessDialog = ProgressDialog.show(this, title,
                            (message == null) ? getString(R.string.please_wait_ellipsis) : message, true, false);
            }
        }
    }

    public void hideActionProgresDialog() {
        // Also while finishing, so the dialog's window does not outlive the activity.
        if (actionProgessDialog != null) {
            try {
                actionProgessDialog.dismiss();
            } catch (final Exception e) {
            }
            // Cleared even if dismiss threw, so the next show call can create a new dialog.
            actionProgessDialog = null;
        }
    }


    public boolean isActionProgresDialog() {
        return actionProgessDialog != null;
    }


    protected void trackActivityAsGoogleAnalyticsScreen(String title) {
        try {
            // A null title sends nothing; any exception from the tracker is logged, not rethrown.
            if (title != null) {
                Tracker tracker = ((FanscupApplication) getApplication()).getTracker(this);
                if (tracker != null) {
                    tracker.setScreenName(title);
                    tracker.send(new HitBuilders.AppViewBuilder().build());
                }
            }
        } catch (Exception e) {
            Log.d("FANSCUP", e.getMessage());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the options menu so it reflects state that changed while the activity was
        // paused.
        supportInvalidateOptionsMenu();
    }


}
