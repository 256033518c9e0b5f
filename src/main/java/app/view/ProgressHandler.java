/*
 * Handler bound to a given Looper, which subclasses extend to report a progress count with a
 * message and to cancel the work.
 */
package app.view;

import android.os.Handler;
import android.os.Looper;

public abstract class ProgressHandler extends Handler {

    public abstract void reportProgress(long objectNum, String message);

    public ProgressHandler(Looper looper)
    {
        super(looper);
    }

    public abstract void cancel();

}
