/*
 * Click handler for the unzip dialog's confirm button: it checks the typed folder name and, when
 * the name passes, locks the form, shows progress and starts UnzipTask on a new thread. Its fields
 * carry everything the task and its result runnables read back through it, including the dialog to
 * dismiss and the callback to notify.
 */
package com.zalratec.textclip.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import com.zalratec.textclip.R;

import app.database.FileUtils;

class UnzipConfirmListener implements View.OnClickListener {

    final UnzipNameDialog owner;
    final Activity activity;
    final int mode;
    final String parentDir;
    final Button button;
    final String sourcePath;
    final String sourceEntry;
    final UnzipNameDialog.UnzipCallback callback;
    final AlertDialog alertDialog;

    UnzipConfirmListener(UnzipNameDialog owner, Activity activity, int mode, String parentDir, Button button, String sourcePath, String sourceEntry, UnzipNameDialog.UnzipCallback callback, AlertDialog alertDialog) {
        this.owner = owner;
        this.activity = activity;
        this.mode = mode;
        this.parentDir = parentDir;
        this.button = button;
        this.sourcePath = sourcePath;
        this.sourceEntry = sourceEntry;
        this.callback = callback;
        this.alertDialog = alertDialog;
    }

    @Override
    public void onClick(View v) {
        String inputName = owner.inputEdit.getText().toString();

        // Names starting with a dot are refused first, then a name whose target already exists in
        // the archive's folder; either error leaves the form editable.
        if (inputName.startsWith(".")) {
            owner.inputLayout.setError(activity.getResources().getString(R.string.error_msg8));
        } else if (FileUtils.fileExists(activity, mode, parentDir + "/" + inputName)) {
            owner.inputLayout.setError(activity.getResources().getString(R.string.error_msg13));
        } else {
            owner.inputLayout.setEnabled(false);
            owner.progressBar.setVisibility(View.VISIBLE);
            owner.outputView.setVisibility(View.VISIBLE);
            // Disabling the button stops a second tap from starting another extraction while this
            // one runs.
            button.setEnabled(false);
            new Thread(new UnzipTask(this, inputName)).start();
        }
    }
}
