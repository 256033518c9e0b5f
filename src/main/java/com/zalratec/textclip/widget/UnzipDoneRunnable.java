/*
 * Runs on the main thread after a successful unzip, notifying the callback before dismissing the
 * dialog.
 */
package com.zalratec.textclip.widget;

class UnzipDoneRunnable implements Runnable {
    final UnzipTask task;

    UnzipDoneRunnable(UnzipTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.listener.callback.onUnzipped();
        task.listener.alertDialog.dismiss();
    }
}
