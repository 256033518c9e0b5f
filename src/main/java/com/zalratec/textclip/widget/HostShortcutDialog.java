/*
 * Shows a dialog for saving a storage path as a named host shortcut. The name field starts with
 * the given title and the path field shows the given path read-only. OK writes both as a new host
 * row and then posts a delayed signal to the caller's handler, while cancel or back closes without
 * saving.
 */
package com.zalratec.textclip.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;

import app.database.DbConnection;
import app.database.HostDao;

import com.zalratec.textclip.R;
import com.zalratec.textclip.etc.HostItem;

public class HostShortcutDialog extends AlertDialog.Builder {
    private EditText hostNameEdit;
    private EditText hostPathEdit;  // 호스트의 전체 경로를 보여준다.

    /**
     * menuIndex is stored unchanged as the host's storage value; the dialog is built and shown
     * inside the constructor, so creating the object is enough to display it.
     */
    public HostShortcutDialog(final Context context, final int menuIndex, String title, String path, final Handler handler) {
        super(context);

        setTitle(R.string.dialog_shortcut_add);
        initView(context, title, path);

        setCancelable(true);
        setPositiveButton(R.string.dialog_ok_msg, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                saveHost(context, menuIndex);
                // saveHost runs synchronously inside this click, so by the time message 0 arrives
                // about 300 ms later the row has already been inserted.
                handler.sendEmptyMessageDelayed(0, 300);
            }
        });
        setNegativeButton(R.string.dialog_cancel_msg, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog dialog = create();
        // Touches outside the dialog are ignored, but setCancelable(true) still lets the back key
        // cancel it without saving.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * The name is saved as typed, including an empty one, and shortcut is stored as an empty string.
     */
    private void saveHost(Context context, int menuIndex) {
        HostItem hostItem = new HostItem();
        hostItem.storage = menuIndex;
        hostItem.hostName = hostNameEdit.getText().toString();
        hostItem.hostPath = hostPathEdit.getText().toString();
        hostItem.shortcut = "";

        // A connection is opened for each save and closed right after the single insert.
        DbConnection connection = new DbConnection(context, true);
        HostDao dao = new HostDao(connection.getDb());
        dao.insert(hostItem);
        connection.close();
    }

    private void initView(Context context, String title, String path) {
        View view = View.inflate(context, R.layout.item_dialog_host, null);

        hostNameEdit = (EditText) view.findViewById(R.id.pop_shortcut_host_name_edit);
        hostPathEdit = (EditText) view.findViewById(R.id.pop_shortcut_host_path_edit);

        hostNameEdit.setText(title);
        hostPathEdit.setText(path);
        hostPathEdit.setEnabled(false); // 경로는 수정할 수 없게 한다.

        setView(view);
    }
}
