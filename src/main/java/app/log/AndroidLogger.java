/*
 * Implements Logger on Android: debug text goes to the platform log under a fixed tag, while
 * errors print only the throwable's stack trace.
 */
package app.log;

import android.util.Log;

public class AndroidLogger implements Logger {

    @Override
    public void debug(String message) {
        logDebug(message);
    }

    @Override
    public void error(String message, Throwable throwable) {
        logStackTrace(throwable);
    }

    private void logDebug(String message) {
        // String.valueOf writes a null message as the text "null".
        Log.d("debug ePublib", String.valueOf(message));
    }

    private void logStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
