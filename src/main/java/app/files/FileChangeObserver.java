/*
 * Watches one path with the platform file observer and sets the public changed flag once a create,
 * delete, move-in, move-out, self-delete or self-move event arrives; nothing here resets it.
 */
package app.files;

import android.os.FileObserver;

public class FileChangeObserver extends FileObserver {

    public boolean changed = false;

    public FileChangeObserver(String path) {
        super(path);
    }

    @Override
    public void onEvent(int event, String path) {
        if (path == null)
            return;

        // Masking with ALL_EVENTS drops flag bits outside the event set, so each equality test
        // below matches one event type exactly.
        int mask = event & FileObserver.ALL_EVENTS;

        if (FileObserver.CREATE == mask) {
            changed = true;
        }

        if (FileObserver.DELETE == mask) {
            changed = true;
        }

        if (FileObserver.DELETE_SELF == mask) {
            changed = true;
        }

        if (FileObserver.MOVED_TO == mask) {
            changed = true;
        }

        if (FileObserver.MOVED_FROM == mask) {
            changed = true;
        }

        if (FileObserver.MOVE_SELF == mask) {
            changed = true;
        }
    }
}
