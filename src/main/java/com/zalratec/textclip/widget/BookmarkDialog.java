/*
 * Builds and immediately shows a bookmark dialog in one of two modes. Given a SaveItem, it shows
 * the page and percent, and its add button writes a file row and a memo through FileDao and
 * MemoDao. Given a SavedState, it edits or clears that state's note text through
 * MemoDao.updateMemo. Both modes inflate the same layout and keep its EditText in a field that the
 * button handlers read later. Each write handler opens its own DbConnection, closes it after
 * writing, then calls the caller's OnFinishedListener; cancel only closes the dialog.
 */
package com.zalratec.textclip.widget;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.database.DbConnection;
import app.database.FileDao;
import app.database.MemoDao;

import com.zalratec.textclip.R;
import com.zalratec.textclip.etc.SaveItem;
import com.zalratec.textclip.etc.SavedState;

public class BookmarkDialog extends AlertDialog.Builder {
    /**
     * Set by whichever inflate method runs and read inside the button handlers, so inflation has
     * to happen before any button can be clicked.
     */
    private EditText editText;

    /**
     * Add mode sets a title and shows the dialog at once, so callers never call show() themselves;
     * a touch outside the dialog does not dismiss it.
     */
    public BookmarkDialog(final Context context, final SaveItem item, final OnFinishedListener listener) {
        super(context);
        setTitle(R.string.dialog_bookmark_title);
        setupSaveButtons(context, item, listener);
        AlertDialog dialog = create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Edit mode has no title, and its delete button is added only when the state already has text.
     */
    public BookmarkDialog(final Context context, final SavedState item, final OnFinishedListener listener) {
        super(context);
        setupEditButtons(context, item, listener);
        AlertDialog dialog = create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public interface OnFinishedListener {
        void onFinished();
    }

    /**
     * Flattens a note to one line: newlines and U+FFFC object replacement characters become
     * spaces, then both ends are trimmed, so " a", newline, "b", U+FFFC becomes "a b".
     */
    private String cleanNote(String note){
        return note.replace("\n", " ").replace(String.valueOf('\uFFFC'), " ").trim();
    }

    private void inflateSaveView(Context context, SaveItem item) {
        View view = View.inflate(context, R.layout.item_dialog_bookmark, null);
        editText = view.findViewById(R.id.pop_bookmark_edit);
        TextView pageText = view.findViewById(R.id.pop_bookmark_page_txt);
        TextView percentText = view.findViewById(R.id.pop_bookmark_percent_txt);

        // A prevPage of -1 leaves the page label empty.
        if(item.prevPage == -1){
            pageText.setText(null);
        } else {
            // For example, viewPage 3 and fullPage 10 show "3/10".
            pageText.setText(item.viewPage + "/" + item.fullPage);
        }
        percentText.setText(item.prevPercent + "%");
        setView(view);
    }

    private void inflateEditView(Context context, SavedState savedState){
        @SuppressLint("InflateParams")
        View view = View.inflate(context, R.layout.item_dialog_bookmark, null);
        view.setFocusableInTouchMode(true);
        editText = view.findViewById(R.id.pop_bookmark_edit);
        editText.setText(savedState.text);

        TextView pageText = view.findViewById(R.id.pop_bookmark_page_txt);
        TextView percentText = view.findViewById(R.id.pop_bookmark_percent_txt);
        // INVISIBLE rather than GONE keeps the label's space in the layout.
        pageText.setVisibility(View.INVISIBLE);
        // The percent label shows the state's spacing value, e.g. 40 shows "40%".
        percentText.setText(savedState.spacing + "%");

        setView(view);
    }

    private void setupSaveButtons(final Context context, final SaveItem item, final OnFinishedListener listener) {
        inflateSaveView(context, item);

        setPositiveButton(R.string.dialog_add_msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // The note goes on the clone, so the caller's item keeps its old memo; if
                    // cloning fails, the catch skips every write, the toast and the listener.
                    SaveItem newItem = item.clone();
                    String note = editText.getText().toString();
                    newItem.memo = cleanNote(note);

                    final DbConnection connection = new DbConnection(context, true);
                    FileDao fileDao = new FileDao(connection.getDb());
                    // A result of 0 means no stored file matches this size, name and path, so a
                    // file row is inserted before the memo; any other value skips that insert.
                    long fileId = fileDao.countFiles(newItem.fileSize, newItem.name, newItem.path);
                    if (fileId == 0) {
                        fileDao.insert(newItem);
                    }

                    MemoDao memoDao = new MemoDao(connection.getDb());
                    memoDao.insertSaveItem(newItem);
                    // Closed only after both DAOs have finished with the shared database.
                    connection.close();

                    Toast.makeText(context, R.string.dialog_bookmark_save_msg, Toast.LENGTH_SHORT).show();
                    listener.onFinished();
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
        });
        setNegativeButton(R.string.dialog_cancel_msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
    }

    private void setupEditButtons(final Context context, final SavedState savedState, final OnFinishedListener listener){
        inflateEditView(context, savedState);

        setPositiveButton(R.string.dialog_ok_msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String note = editText.getText().toString();
                note = cleanNote(note);

                // The caller's SavedState is changed in place before the update, so the caller
                // sees the new text as well.
                savedState.text = note;
                final DbConnection connection = new DbConnection(context, true);
                MemoDao dao = new MemoDao(connection.getDb());
                dao.updateMemo(savedState);
                connection.close();

                listener.onFinished();
            }
        });

        setNegativeButton(R.string.dialog_cancel_msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // A null or empty note has nothing to delete, so no delete button is added.
        if(savedState.text != null && !savedState.text.isEmpty()){
            setNeutralButton(R.string.dialog_del_msg, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Deleting sets the text to null and updates the row; the row itself is kept.
                    savedState.text = null;
                    final DbConnection connection = new DbConnection(context, true);
                    MemoDao dao = new MemoDao(connection.getDb());
                    dao.updateMemo(savedState);
                    connection.close();

                    listener.onFinished();
                }
            });
        }
    }
}
