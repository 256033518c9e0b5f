package com.zalratec.textclip.widget;

import android.os.Handler;
import android.os.Looper;

import net.lingala.zip4j.exception.ZipException;

/**
 * Runs unzip off the main thread and posts exactly one outcome to the main looper: the error
 * runnable on ZipException, otherwise the done runnable.
 */
class UnzipTask implements Runnable {

    final UnzipConfirmListener listener;
    final String name;

    UnzipTask(UnzipConfirmListener listener, String name) {
        this.listener = listener;
        this.name = name;
    }

    @Override
    public void run() {
        try {
            listener.owner.unzip(
                    listener.activity, listener.mode,
                    listener.sourcePath, listener.sourceEntry,
                    listener.parentDir, name);
        } catch (ZipException e) {
            e.printStackTrace();
            new Handler(Looper.getMainLooper()).post(new UnzipErrorRunnable(this));
            return;
        }

        new Handler(Looper.getMainLooper()).post(new UnzipDoneRunnable(this));
    }
}
