/*
 * Runs on the main thread after a failed unzip, making the name field editable again, hiding
 * progress and showing an error. The confirm button stays disabled until the text watcher
 * re-enables it on the next edit.
 */
package com.zalratec.textclip.widget;

import android.view.View;

import com.zalratec.textclip.R;

class UnzipErrorRunnable implements Runnable {
    final UnzipTask task;

    UnzipErrorRunnable(UnzipTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.listener.owner.inputLayout.setEnabled(true);
        task.listener.owner.progressBar.setVisibility(View.INVISIBLE);
        task.listener.owner.outputView.setVisibility(View.INVISIBLE);
        task.listener.owner.inputLayout.setError(task.listener.activity.getResources().getString(R.string.error_msg15));
    }
}
