/*
 * Builds and shows the app's modal dialogs and one full-screen image popup. These cover rating and
 * update prompts, folder create and rename input, confirmations, host shortcut details, encoding,
 * image filter, line correction, scroll mode, resume type, sort order, cache limits, PDF passwords
 * and permission guides. Each method builds its own views and listeners, creates an AlertDialog or
 * PopupWindow and shows it, and keeps no state between calls. Results reach the caller in one of
 * three ways: a Handler message whose what, arg1 or obj holds the choice, a SelectListener or
 * DoneListener callback, or direct writes to SettingsStore or BaseDataStore. Dialogs that must
 * validate input before closing give the builder a null button listener, call show, and then
 * replace the button's click listener.
 */
package app.database;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.zalratec.textclip.FileType.PdfUtil;
import com.zalratec.textclip.R;
import com.zalratec.textclip.component.BaseDataStore;
import com.zalratec.textclip.component.FileEntry;
import com.zalratec.textclip.component.ListDirItem;
import com.zalratec.textclip.component.SettingsStore;
import com.zalratec.textclip.etc.HostItem;
import com.zalratec.textclip.etc.SaveItem;

import java.io.File;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.SortedMap;

/**
 * Silences deprecation warnings for the class, such as the one raised by
 * FrameLayout.LayoutParams.FILL_PARENT in the image popup.
 */
@SuppressWarnings("deprecation")
public class DialogHelper {

    /**
     * Callback carrying an int whose meaning depends on the dialog: 0 for an accepted confirm,
     * password or settings button, and 0 to 5 for the scroll-mode buttons.
     */
    public interface SelectListener {
        /**
         * Runs on the UI thread from a button or view click; the int is a dialog-specific code,
         * not a list row id.
         */
        void onSelect(int position);
    }

    /**
     * Callback fired after a dialog has finished writing its choices to SettingsStore, so the
     * receiver can re-read settings and refresh.
     */
    public interface DoneListener {
        /**
         * Called only from the OK path of the encoding, filter and line-correction dialogs; Cancel
         * and Back never reach it.
         */
        void onDone();
    }

    // レビュー促進
    public void showRateDialog(final Context context) {
        // The store is captured by every button and key handler below, so each exit path records
        // its own rate state.
        final BaseDataStore data = new BaseDataStore(context);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The icon is looked up from a theme attribute, so it follows the active theme rather than
        // one fixed drawable.
        builder
                .setIcon(FileUtils.getThemeAttrResourceId(context, R.attr.ic_smile))
                .setTitle(R.string.dialog_apprate_title)
                .setMessage(R.string.dialog_apprate_msg)
                .setCancelable(true)
                .setPositiveButton(R.string.dialog_apprate_btn_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes records feedback value 2 and then opens the app's store listing
                        // through a market URI.
                        data.setRateFeedback(2);
                        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.zalratec.textclip"));
                        context.startActivity(browse);
                    }
                })
                .setNeutralButton(R.string.dialog_apprate_btn_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Later only bumps the deferral count, which decides whether the No button
                        // appears the next time this dialog is built.
                        data.incrementRateLaterCount();
                    }
                })
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent keyEvent) {
                        // Back is caught here instead of being left to the default cancel, so it
                        // counts as Later. The handler dismisses the dialog itself and returns
                        // true to consume the key, which stops the normal cancel path from running
                        // as well.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            data.incrementRateLaterCount();
                            dialog.dismiss();
                            return true;
                        }
                        return false;
                    }
                });

        // The No button is added only after the user has deferred at least once. For example, with
        // a count of 0 the dialog offers Yes and Later; after one Later or Back the count is 1 and
        // No appears too.
        int mode = data.getRateLaterCount();
        if (mode > 0) {
            builder.setNegativeButton(R.string.dialog_apprate_btn_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // No records feedback value 1, which is distinct from the 2 written by Yes.
                    data.setRateFeedback(1);
                    dialog.cancel();
                }
            });
        }

        AlertDialog dialog = builder.create();
        // Outside touches are disabled, so the user can leave only through a button or Back, and
        // every one of those paths writes to the data store.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    // AppUpdateDialog
    public final void showUpdateDialog(final Activity activity, String tag_url, final String update_url) {

        // The message body is the tag_url string itself, not a resource, so the caller decides the
        // whole update text.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder
                .setMessage(tag_url)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_update_msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens update_url in whatever activity handles ACTION_VIEW for that URI.
                        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(update_url));
                        activity.startActivity(browse);
                    }
                })
                .setNegativeButton(R.string.dialog_cancel_msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        AlertDialog dialog = builder.create();
        // Any dismissal finishes the host activity. Because the dialog is not cancelable, this
        // happens after Update or Cancel, so the activity closes even after the browser is
        // launched.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                activity.finish();
            }
        });

        dialog.show();
    }

    // FolderCreateDialog
    public void showCreateFolderDialog(final Activity activity, final int tag_type, final String tag_path, Handler handler) {

        // Inflates the shared edit layout, which the rename dialog also uses.
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.item_dialog_edit_layout, null);

        final TextView msg = (TextView) dialogView.findViewById(R.id.pop_input_msg);
        final TextInputLayout inputLayout = (TextInputLayout) dialogView.findViewById(R.id.pop_input_layout);
        final TextInputEditText input = (TextInputEditText) dialogView.findViewById(R.id.pop_input_edit);
        final ProgressBar progressBar = (ProgressBar) dialogView.findViewById(R.id.pop_input_progress);
        final TextView complete = (TextView) dialogView.findViewById(R.id.pop_output_msg);

        // The shared layout carries a message, a progress bar and a completion label that this
        // dialog has no use for, so all three are hidden.
        msg.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        complete.setVisibility(View.GONE);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder
                .setTitle(R.string.dialog_create_title)
                .setCancelable(true)
                .setView(dialogView)
                .setPositiveButton(R.string.dialog_ok_msg, null)
                .setNegativeButton(R.string.dialog_cancel_msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        // show must come before getButton, because an AlertDialog creates its buttons only when it
        // is shown.
        AlertDialog dialog = builder.create();
        dialog.show();

        // The builder was given a null positive listener. Setting the view's click listener here
        // bypasses the automatic dismiss, so an invalid name can show an error while the dialog
        // stays open.
        final Button createBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        createBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String text = input.getText().toString();

                // Names starting with a dot are refused with error_msg8 before any file lookup
                // takes place.
                if (text.startsWith(".")) {
                    inputLayout.setError(activity.getResources().getString(R.string.error_msg8));
                    return;
                }

                // The candidate path joins tag_path and the typed name with a slash. For example,
                // "/storage/Docs" and "Work" give "/storage/Docs/Work", which FileUtils checks
                // under the given tag_type.
                String path = tag_path + "/" + text;
                boolean exists = FileUtils.fileExists(activity, tag_type, path);

                // An existing name shows error_msg13 and keeps the dialog open so the user can
                // edit it.
                if (exists) {
                    inputLayout.setError(activity.getResources().getString(R.string.error_msg13));
                } else {
                    // The message has what 0, and obj holds only the typed folder name, not the
                    // joined path, so the handler must add tag_path itself.
                    Message message = handler.obtainMessage(0);
                    message.obj = input.getText().toString();
                    handler.sendMessage(message);
                    // The dismiss must be explicit here, because the replaced click listener no
                    // longer closes the dialog on its own.
                    dialog.dismiss();
                }
            }
        });

        // The default name is set before the watcher is attached, so the watcher does not run for
        // it and OK starts enabled.
        input.setText("new folder");

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field disables OK, which keeps an empty name from ever reaching the dot
                // and existence checks.
                if (s.length() == 0)
                    createBtn.setEnabled(false);
                else
                    createBtn.setEnabled(true);

                // Each edit clears the error, so a stale "exists" or dot message does not stay on
                // screen after the user changes the text.
                inputLayout.setError(null);
            }
        });
    }

    // ConfirmDialog
    public void showConfirmDialog(Activity activity, int title, int msg, final SelectListener listener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // A title of -1 means "no title", so callers can show a message-only confirm.
        if (title != -1) {
            builder.setTitle(title);
        }
        builder
                .setMessage(msg)
                .setCancelable(true)
                .setPositiveButton(R.string.dialog_ok_msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only OK reports back, always with 0. Cancel, Back and outside taps end
                        // the dialog without any callback.
                        listener.onSelect(0);
                    }
                })
                .setNegativeButton(R.string.dialog_cancel_msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // ClearHistoryDialog
    public void showClearHistoryDialog(Activity activity, final Handler handler) {

        // Confirms clearing history; the caller does the actual clearing when it receives the
        // message.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder
                .setTitle(R.string.dialog_delete_history_title)
                .setMessage(R.string.dialog_delete_history_msg)
                .setCancelable(true)
                .setPositiveButton(R.string.dialog_ok_msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK sends an empty message with what 0, and cancelling sends nothing, so
                        // the handler must treat any message as a confirmation.
                        handler.sendEmptyMessage(0);
                    }
                })
                .setNegativeButton(R.string.dialog_cancel_msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // DeleteDialog
    public void showDeleteDialog(Activity activity, final Handler handler) {

        // Same shape as the clear-history prompt, with delete title and text. The work itself is
        // left to the handler.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder
                .setTitle(R.string.dialog_delete_title)
                .setMessage(R.string.dialog_delete_msg)
                .setCancelable(true)
                .setPositiveButton(R.string.dialog_ok_msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // what 0 on OK is the only signal; the handler cannot tell this dialog
                        // from others that share it by message contents.
                        handler.sendEmptyMessage(0);
                    }
                })
                .setNegativeButton(R.string.dialog_cancel_msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // ShowHostDialog
    public void showLocalHostDialog(final HostItem item, final Activity activity, Handler handler) {

        // Read-only view of a host item: both fields are filled from the item and then disabled,
        // and Cancel is the only button.
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.item_dialog_host, null);

        final EditText name = dialogView.findViewById(R.id.pop_shortcut_host_name_edit);
        final EditText path = dialogView.findViewById(R.id.pop_shortcut_host_path_edit);

        name.setText(item.hostName);
        path.setText(item.hostPath);
        name.setEnabled(false);
        path.setEnabled(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder
                .setTitle("Local")
                .setIcon(item.icon)
                .setCancelable(true).setView(dialogView)
                .setNegativeButton(R.string.dialog_cancel_msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The path field shows recentFile.getParentPath(), not item.hostPath. The checkbox shows or hides the
     * file name row.
     */
    public void showRecentHostDialog(final HostItem item, final FileEntry recentFile, boolean filename, final Activity activity, final Handler handler) {

        // Like the local host view, but the path comes from the recent file, and an optional
        // file-name row is shown.
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.item_dialog_host_recent, null);

        // SettingsStore is created here so the checkbox and the Default button can write to it
        // directly.
        final SettingsStore settings = new SettingsStore(activity);

        final EditText name = dialogView.findViewById(R.id.pop_shortcut_host_name_edit);
        final EditText path = dialogView.findViewById(R.id.pop_shortcut_host_path_edit);

        final EditText filenm = dialogView.findViewById(R.id.pop_connection_filenm_edit);
        final LinearLayout filenm_layout = dialogView.findViewById(R.id.pop_connection_filenm_layout);
        final CheckBox filenm_chk = dialogView.findViewById(R.id.pop_connection_filenm_chk);

        name.setText(item.hostName);
        path.setText(recentFile.getParentPath());
        filenm.setText(recentFile.getFileName());
        name.setEnabled(false);
        path.setEnabled(false);
        filenm.setEnabled(false);

        // The file-name row's visibility starts from the filename argument, matching the checkbox
        // state set next.
        if (filename) {
            filenm_layout.setVisibility(View.VISIBLE);
        } else {
            filenm_layout.setVisibility(View.GONE);
        }

        // The checkbox is set before its listener is attached, so this first setChecked does not
        // write to settings.
        filenm_chk.setChecked(filename);
        filenm_chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    filenm_layout.setVisibility(View.VISIBLE);
                } else {
                    filenm_layout.setVisibility(View.GONE);
                }
                // The checkbox writes the recent-file setting at once, on every toggle. The change
                // therefore persists even if the dialog is later closed with Back.
                settings.setMenuRecentFile(b);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder
                .setTitle(item.hostName)
                .setIcon(item.icon)
                .setCancelable(true)
                .setView(dialogView)
                .setNeutralButton(R.string.dialog_default_msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Default resets the stored storage path first, then posts what 0 with a
                        // 100 ms delay, so the handler runs after the reset and after the dialog
                        // has closed.
                        settings.resetStoragePath();
                        handler.sendEmptyMessageDelayed(0, 100);
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.dialog_close_msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Close posts the same delayed what 0 without resetting anything. The
                        // handler gets identical messages from both buttons and must re-read
                        // settings to see what changed.
                        handler.sendEmptyMessageDelayed(0, 100);
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows the host's name and path read-only, and on Delete removes that host from the database.
     */
    public void showDeleteHostDialog(final HostItem item, final Activity activity, final Handler handler) {

        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.item_dialog_host, null);

        final EditText name = dialogView.findViewById(R.id.pop_shortcut_host_name_edit);
        final EditText path = dialogView.findViewById(R.id.pop_shortcut_host_path_edit);

        name.setText(item.hostName);
        path.setText(item.hostPath);
        name.setEnabled(false);
        path.setEnabled(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder
                .setTitle(R.string.dialog_shortcut_title)
                .setIcon(item.icon)
                .setCancelable(true)
                .setView(dialogView)
                .setPositiveButton(R.string.dialog_del_msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // deleteItems takes an array, so the single item is wrapped in a
                        // one-element array.
                        HostItem[] tag_item = {item};
                        // The connection is opened with the flag set to true, unlike the read in
                        // the saved-items dialog. It is closed before the handler is notified.
                        DbConnection db = new DbConnection(activity, true);
                        HostDao host = new HostDao(db.getDb());
                        host.deleteItems(tag_item);
                        db.close();
                        // The message is delayed 100 ms and the dialog closes through the
                        // builder's automatic dismiss, so the caller can refresh its list once the
                        // delete is done.
                        handler.sendEmptyMessageDelayed(0, 100);
                    }
                })
                .setNegativeButton(R.string.dialog_cancel_msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // EncodingsDialog
    public void showEncodingDialog(final Context context, final boolean isAutoEncode, String encode, final DoneListener listener) {

        // Charset.availableCharsets returns a map sorted by name, so the list comes out
        // alphabetical after the leading Auto entry.
        SortedMap<String, Charset> charsets = Charset.availableCharsets();
        LinkedList<String> list = new LinkedList<>();
        // Auto sits at position 0, which shifts every charset name by one. List position n is
        // therefore the n-th available charset name counting from 1.
        list.add("Auto");
        for (String name : charsets.keySet()) {
            if (Charset.isSupported(name)) {
                list.add(name);
            }
        }
        final String[] encodings = list.toArray(new String[list.size()]);

        final ListView listView = new ListView(context);

        // The resource id -1 is never used to inflate rows, because the overridden getView
        // inflates item_list_simple_row itself.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, -1, encodings) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled rows are reused, and only their text is replaced with the name at this
                // position.
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_list_simple_row, parent, false);
                }
                TextView name = convertView.findViewById(R.id.item_simple_txt);
                name.setText(encodings[position]);
                return convertView;
            }
        };

        // The preselected row defaults to 0 (Auto). When auto is off, a case-insensitive match
        // picks the row; for example, encode "utf-8" matches "UTF-8". A name that is not found
        // leaves Auto selected.
        int checked = 0;
        if (!isAutoEncode) {
            for (int i = 0; i < encodings.length; i++) {
                if (encodings[i].equalsIgnoreCase(encode)) {
                    checked = i;
                    break;
                }
            }
        }

        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Single-choice mode with one item checked up front means getCheckedItemPosition has a row
        // to return when OK is pressed.
        listView.setItemChecked(checked, true);
        // Asks the list to start five rows above the checked one, so the checked row appears a few
        // rows down rather than at the top edge.
        listView.setSelection(checked - 5);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder
                .setTitle(R.string.set_menu_encode_title)
                .setView(listView)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_ok_msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SettingsStore settings = new SettingsStore(context);
                        // Position 0 stores auto on with an empty encoding name. Any other
                        // position stores auto off and the charset name shown at that row.
                        if (listView.getCheckedItemPosition() == 0) {
                            settings.setEncodeAuto(true);
                            settings.setEncodeSet("");
                        } else {
                            settings.setEncodeAuto(false);
                            settings.setEncodeSet(encodings[listView.getCheckedItemPosition()]);
                        }
                        // The callback runs only after both settings are written, so the listener
                        // sees the new values.
                        listener.onDone();
                    }
                })
                .setNegativeButton(R.string.dialog_cancel_msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // FilterDialog
    public void showFilterDialog(Activity activity, boolean gray, boolean contrast, boolean sharpen, int level, boolean invert, final SettingsStore settings, final DoneListener listener) {

        // The current filter values come in as arguments rather than from settings, and settings
        // change only when OK is pressed.
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.item_dialog_filter, null);

        final CheckBox cb_gray = dialogView.findViewById(R.id.pop_filter_chk_gray);
        final CheckBox cb_contrast = dialogView.findViewById(R.id.pop_filter_chk_contrast);
        final CheckBox cb_sharp = dialogView.findViewById(R.id.pop_filter_chk_sharp);
        final LinearLayout linear_sharp = dialogView.findViewById(R.id.pop_filter_layout_sharp);
        final SeekBar seek_sharp = dialogView.findViewById(R.id.pop_filter_seek_sharp);
        final TextView txt_sharp = dialogView.findViewById(R.id.pop_filter_txt_sharp);
        final CheckBox cb_invert = dialogView.findViewById(R.id.pop_filter_chk_invert);

        cb_gray.setChecked(gray);
        cb_contrast.setChecked(contrast);
        cb_sharp.setChecked(sharpen);
        // The sharpen-level row is hidden while sharpening is off, and the checkbox listener below
        // keeps it in step.
        if (!sharpen) linear_sharp.setVisibility(View.GONE);

        // The bar and its label both start at the same level, and the label then tracks the bar as
        // it moves.
        seek_sharp.setProgress(level);
        txt_sharp.setText(String.valueOf(level));

        // This listener only changes visibility; the checkbox value is saved on OK.
        cb_sharp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    linear_sharp.setVisibility(View.VISIBLE);
                } else {
                    linear_sharp.setVisibility(View.GONE);
                }
            }
        });

        seek_sharp.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label shows the raw progress, so the number the user sees is exactly what is
                // saved as the sharpen level.
                txt_sharp.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        cb_invert.setChecked(invert);

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder
                .setCancelable(true)
                .setView(dialogView)
                .setNeutralButton(R.string.dialog_default_msg, null)
                .setPositiveButton(R.string.dialog_ok_msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Each control is read and saved in turn, then onDone is called. The
                        // sharpen level is saved even when sharpening is unchecked.
                        boolean gray = cb_gray.isChecked();
                        settings.setTextFilterGray(gray);
                        boolean contrast = cb_contrast.isChecked();
                        settings.setTextFilterContrast(contrast);
                        boolean sharp = cb_sharp.isChecked();
                        settings.setTextFilterSharp(sharp);
                        int progress = seek_sharp.getProgress();
                        settings.setTextFilterSharpLevel(progress);
                        boolean invert = cb_invert.isChecked();
                        settings.setTextFilterInvert(invert);
                        listener.onDone();
                    }
                })
                .setNegativeButton(R.string.dialog_cancel_msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();

        // Default was given a null listener and is wired here after show, so pressing it resets
        // the controls without closing the dialog.
        Button reset = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cb_gray.setChecked(false);
                cb_contrast.setChecked(false);
                // Unchecking sharpen also fires its listener, which hides the level row.
                cb_sharp.setChecked(false);
                // These resets only change the controls; nothing is saved unless OK is pressed
                // afterwards.
                seek_sharp.setProgress(0);
                cb_invert.setChecked(false);
            }
        });
    }

    // SaveItemDialog
    public void showSaveItemsDialog(long id, String name, Context context, final Handler handler) {

        // Saved entries for this file are loaded once, and the connection is closed before the UI
        // is built. tag_item is kept so a row click can return the matching entry.
        DbConnection db = new DbConnection(context, false);
        HistoryDao history = new HistoryDao(db.getDb());
        final SaveItem[] tag_item = history.findByFile(id, name);
        db.close();

        String[] str_array = new String[tag_item.length];
        for (int i = 0; i < tag_item.length; i++) {
            // Each row reads as the formatted timestamp, four spaces, then the percent. A
            // prevPercent of 42 gives a row ending in "    42%". The formatter uses the device's
            // default locale and time zone.
            String date = new SimpleDateFormat("yyyy-MM-dd   HH:mm").format(tag_item[i].timestamp);
            String len = String.valueOf(tag_item[i].prevPercent) + "%";
            str_array[i] = date + "    " + len;
        }

        // The rows are plain text built from tag_item in the same order, so a list position
        // indexes straight back into tag_item.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, str_array);
        ListView listview = new ListView(context);
        listview.setAdapter(adapter);

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder
                .setCancelable(true)
                .setPositiveButton(R.string.dialog_del_msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Delete sends what 1 with no data; the caller decides what to delete.
                        Message message = new Message();
                        message.what = 1;
                        handler.sendMessage(message);
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(R.string.dialog_location_msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Location sends what 2 with no data.
                        Message message = new Message();
                        message.what = 2;
                        handler.sendMessage(message);
                        dialog.dismiss();
                    }
                })
                .setView(listview);

        final AlertDialog dialog = builder.create();
        // An outside tap closes the dialog without sending any message.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        // The row listener is attached after show and captures the final dialog so it can close
        // it. The dialog must therefore be created before this point.
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                Message message = new Message();
                message.what = 0;
                Bundle bundle = new Bundle();
                // A row click sends what 0 with the chosen SaveItem stored under the key
                // "SaveItem", which the handler must read with the same key.
                bundle.putParcelable("SaveItem", tag_item[position]);
                message.setData(bundle);
                handler.sendMessage(message);
                dialog.dismiss();
            }
        });
    }

    // ShowLineCorrectionDialog
    public void showLineCorrectionDialog(Activity activity, final int tag_type, boolean indent, boolean period, boolean remove, boolean two, boolean empty, final SettingsStore settings, final DoneListener listener) {

        // Builds the line-correction options for one document type. tag_type 0 is labelled TXT and
        // 10 e-PUB in the title below.
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.item_dialog_linecorrection, null);

        final CheckBox indent_box = dialogView.findViewById(R.id.pop_linecorrt_indent_line);
        final CheckBox period_box = dialogView.findViewById(R.id.pop_linecorrt_period_line);
        final CheckBox remove_box = dialogView.findViewById(R.id.pop_linecorrt_remove_line);
        final CheckBox two_box = dialogView.findViewById(R.id.pop_linecorrt_two_line);
        final CheckBox empty_box = dialogView.findViewById(R.id.pop_linecorrt_empty_line);

        indent_box.setChecked(indent);
        period_box.setChecked(period);
        remove_box.setChecked(remove);
        two_box.setChecked(two);
        empty_box.setChecked(empty);

        final View indent_help = dialogView.findViewById(R.id.pop_linecorrt_indent_help);
        final View period_help = dialogView.findViewById(R.id.pop_linecorrt_period_help);
        final View remove_help = dialogView.findViewById(R.id.pop_linecorrt_remove_help);
        final View two_help = dialogView.findViewById(R.id.pop_linecorrt_two_help);
        final View empty_help = dialogView.findViewById(R.id.pop_linecorrt_empty_help);

        final LinearLayout layout = dialogView.findViewById(R.id.pop_linecorrt_layout);
        final TextView beforeText = dialogView.findViewById(R.id.pop_linecorrt_1_txt);
        final TextView afterText = dialogView.findViewById(R.id.pop_linecorrt_2_txt);

        // For type 10, the remove and two-line options are greyed to 0.20 alpha, struck through
        // and disabled. Their help icons are dimmed too. The OK handler still saves their checked
        // states.
        if (tag_type == 10) {
            remove_box.setEnabled(false);
            two_box.setEnabled(false);
            remove_box.setAlpha(0.20f);
            two_box.setAlpha(0.20f);
            remove_box.setPaintFlags(remove_box.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            two_box.setPaintFlags(remove_box.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            remove_help.setAlpha(0.20f);
            two_help.setAlpha(0.20f);
        }

        // The highlight color comes from a theme attribute, so the previews follow the active
        // theme.
        final int color = FileUtils.getThemeAttrData(activity, R.attr.txt_correction_color);
        // One span object is shared by the four later previews. Each preview attaches it to a new
        // SpannableString, so one click's setSpan does not move a highlight in text already shown.
        final BackgroundColorSpan span = new BackgroundColorSpan(color);

        indent_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each preview line "    TEXT\n" is 9 characters long, so the leading spaces sit
                // at 0..4, 9..13 and 18..22. This is why the three spans below use those offsets.
                SpannableString before = new SpannableString("    TEXT\n" + "    TEXT\n" + "    TEXT");
                SpannableString after = new SpannableString("TEXT\nTEXT\nTEXT");

                // 最初の空白文字をハイライト
                before.setSpan(new BackgroundColorSpan(color), 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // A new span is made for each range, because setting the same span object again in
                // one Spannable moves it rather than adding a second highlight.
                before.setSpan(new BackgroundColorSpan(color), 9, 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                before.setSpan(new BackgroundColorSpan(color), 18, 22, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                beforeText.setText(before);
                afterText.setText(after);
                // The preview area stays visible until Default hides it. Each help click only
                // swaps the before and after text.
                layout.setVisibility(View.VISIBLE);
            }
        });

        period_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // "TEXT. TEXT" and "TEXT.\nTEXT" are both 10 characters long, so both highlights
                // cover offsets 6..10, the second TEXT.
                SpannableString before = new SpannableString("TEXT. TEXT");
                SpannableString after = new SpannableString("TEXT.\n" + "TEXT");

                // 末尾の4文字をハイライト
                before.setSpan(span, before.length() - 4, before.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                after.setSpan(span, after.length() - 4, after.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                beforeText.setText(before);
                afterText.setText(after);
                layout.setVisibility(View.VISIBLE);
            }
        });

        remove_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // "TEXT\nTEXT" and "TEXT TEXT" are both 9 characters long, so the highlight covers
                // 5..9 in each.
                SpannableString before = new SpannableString("TEXT\n" + "TEXT");
                SpannableString after = new SpannableString("TEXT TEXT");

                // 末尾の4文字をハイライト
                before.setSpan(span, before.length() - 4, before.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                after.setSpan(span, after.length() - 4, after.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                beforeText.setText(before);
                afterText.setText(after);
                layout.setVisibility(View.VISIBLE);
            }
        });

        two_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The before text is 9 characters and is highlighted at 5..9. The after text
                // "TEXT\n\nTEXT" is 10 characters and is highlighted at 6..10, showing the extra
                // line.
                SpannableString before = new SpannableString("TEXT\n" + "TEXT");
                SpannableString after = new SpannableString("TEXT\n" + "\n" + "TEXT");

                // 末尾の4文字をハイライト
                before.setSpan(span, before.length() - 4, before.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                after.setSpan(span, after.length() - 4, after.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                beforeText.setText(before);
                afterText.setText(after);
                layout.setVisibility(View.VISIBLE);
            }
        });

        empty_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The before text with three blank lines is 12 characters and is highlighted at
                // 8..12. The after text is 10 characters and is highlighted at 6..10.
                SpannableString before = new SpannableString("TEXT\n" + "\n" + "\n" + "\n" + "TEXT");
                SpannableString after = new SpannableString("TEXT\n" + "\n" + "TEXT");

                // 末尾の4文字をハイライト
                before.setSpan(span, before.length() - 4, before.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                after.setSpan(span, after.length() - 4, after.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                beforeText.setText(before);
                afterText.setText(after);
                layout.setVisibility(View.VISIBLE);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // Only types 0 and 10 get a title; any other tag_type leaves it null.
        String title = null;
        if (tag_type == 0) {
            title = "TXT " + activity.getResources().getString(R.string.dialog_linecorrt_title);
        } else if (tag_type == 10) {
            title = "e-PUB " + activity.getResources().getString(R.string.dialog_linecorrt_title);
        }

        // Not cancelable, so the dialog ends only through OK or Cancel. Default leaves it open.
        builder
                .setTitle(title)
                .setCancelable(false)
                .setView(dialogView)
                .setNeutralButton(R.string.dialog_default_msg, null)
                .setPositiveButton(R.string.dialog_ok_msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Every option is stored under tag_type, so TXT and e-PUB keep separate
                        // correction settings. onDone runs after the last write.
                        boolean indent = indent_box.isChecked();
                        settings.setIndentLineCorrected(tag_type, indent);
                        boolean period = period_box.isChecked();
                        settings.setPeriodLineCorrected(tag_type, period);
                        boolean remove = remove_box.isChecked();
                        settings.setRemoveLineCorrected(tag_type, remove);
                        boolean two = two_box.isChecked();
                        settings.setTwoLineCorrected(tag_type, two);
                        boolean empty = empty_box.isChecked();
                        settings.setEmptyLineCorrected(tag_type, empty);
                        listener.onDone();
                    }
                })
                .setNegativeButton(R.string.dialog_cancel_msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();

        // Same pattern as the filter dialog: Default is wired after show, so it resets without
        // dismissing.
        Button reset = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                indent_box.setChecked(false);
                period_box.setChecked(false);
                remove_box.setChecked(false);
                two_box.setChecked(false);
                // The empty-line default depends on type: cleared for TXT (0) and set for e-PUB
                // (10). Other types leave that box as it is.
                if (tag_type == 0) {
                    empty_box.setChecked(false);
                } else if (tag_type == 10) {
                    empty_box.setChecked(true);
                }
                // Reset also hides the preview area that the help icons opened.
                layout.setVisibility(View.GONE);
            }
        });
    }

    // ScrollModeDialog
    public void showScrollModeDialog(Activity activity, final SelectListener listener) {

        // A button-less dialog with six image buttons, each picking one page or scroll mode.
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.item_submenu_scroll_mode, null);
        ImageButton pager_right = dialogView.findViewById(R.id.page_mode_pager_right_btn);
        ImageButton pager_left = dialogView.findViewById(R.id.page_mode_pager_left_btn);
        ImageButton pager_bottom = dialogView.findViewById(R.id.page_mode_pager_bottom_btn);
        ImageButton scroll_right = dialogView.findViewById(R.id.page_mode_scroll_right_btn);
        ImageButton scroll_left = dialogView.findViewById(R.id.page_mode_scroll_left_btn);
        ImageButton scroll_bottom = dialogView.findViewById(R.id.page_mode_scroll_bottom_btn);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder
                .setCancelable(true)
                .setView(dialogView);

        // The dialog is final so the button listeners below can close it. An outside tap cancels
        // without a callback.
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        pager_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The codes are fixed by button: pager right 0, pager left 1, pager bottom 2,
                // scroll right 3, scroll left 4, scroll bottom 5.
                listener.onSelect(0);
                dialog.dismiss();
            }
        });
        pager_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSelect(1);
                dialog.dismiss();
            }
        });
        pager_bottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSelect(2);
                dialog.dismiss();
            }
        });
        scroll_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSelect(3);
                dialog.dismiss();
            }
        });
        scroll_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSelect(4);
                dialog.dismiss();
            }
        });
        scroll_bottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSelect(5);
                dialog.dismiss();
            }
        });
    }

    // PasswordDialog
    public void showPasswordDialog(final Activity activity, final ListDirItem item, final SelectListener listener) {

        // Asks for a file's password, and closes only when PdfUtil accepts it.
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.item_dialog_password, null);

        final TextView pdf = dialogView.findViewById(R.id.pop_file_passwd_name);
        final EditText edit = dialogView.findViewById(R.id.pop_file_passwd_edit);

        // A shake animation is loaded once and replayed on each wrong attempt.
        final Animation anim = AnimationUtils.loadAnimation(activity, R.anim.anim_widget_shake);
        pdf.setText(item.fileName);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Not cancelable, so Back cannot close it. Cancel is the only way out without a correct
        // password.
        builder
                .setMessage(R.string.dialog_password_msg)
                .setCancelable(false).setView(dialogView)
                .setPositiveButton(R.string.dialog_ok_msg, null)
                .setNegativeButton(R.string.dialog_cancel_msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        final AlertDialog dialog = builder.create();
        dialog.show();
        // OK is wired after show with a view listener, so a wrong password leaves the dialog open
        // for another try.
        final Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String password = edit.getText().toString();
                // The typed password goes to PdfUtil.saveDecrypted together with the item's
                // storage, path and content URI, and a true return counts as success.
                if (PdfUtil.saveDecrypted(activity, item.storage, item.path, item.contentUri, password)) {
                    // item.password is set before the callback so the listener can read the accepted
                    // password.
                    item.password = password;
                    listener.onSelect(0);
                    dialog.dismiss();
                } else {
                    // On a false return the field shakes and shows the mismatch error. The typed
                    // text stays so the user can correct it.
                    edit.startAnimation(anim);
                    edit.setError(activity.getResources().getString(R.string.dialog_password_mismatch));
                }
            }
        });
    }

    // ShowExternalStoragePermissionDialog
    public void showExtSdPermissionDialog(Activity activity, final SelectListener listener) {

        // Shows a picture guide for granting external SD access, chosen by UI language.
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.item_dialod_permission_extsd, null);
        final ImageView imageview = dialogView.findViewById(R.id.pop_permission_extsd_img);

        // "ja" and "ko" get their own images; every other language code falls back to the English
        // image.
        String language = DisplayUtils.getLanguage(activity);
        if (language.equals("ja")) {
            imageview.setImageResource(R.drawable.dialog_permission_saf_ja);
        } else if (language.equals("ko")) {
            imageview.setImageResource(R.drawable.dialog_permission_saf_ko);
        } else {
            imageview.setImageResource(R.drawable.dialog_permission_saf_en);
        }

        // Not cancelable, and Settings is its only button, so the dialog can end only by calling
        // onSelect(0).
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder
                .setCancelable(false)
                .setView(dialogView)
                .setPositiveButton(R.string.dialog_setting_msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onSelect(0);
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // Show WritePermissionDialog
    public void showWritePermissionDialog(Activity activity, final Handler handler) {

        // Shows a two-step picture guide for write access. As in the SD dialog, the images are
        // chosen by language.
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.item_dialod_permission_write, null);
        final ImageView stepOneImage = dialogView.findViewById(R.id.pop_permission_write_img1);
        final ImageView stepTwoImage = dialogView.findViewById(R.id.pop_permission_write_img2);

        String language = DisplayUtils.getLanguage(activity);
        if (language.equals("ja")) {
            stepOneImage.setImageResource(R.drawable.dialog_permission_write_jp_1);
            stepTwoImage.setImageResource(R.drawable.dialog_permission_write_jp_2);
        } else if (language.equals("ko")) {
            stepOneImage.setImageResource(R.drawable.dialog_permission_write_ko_1);
            stepTwoImage.setImageResource(R.drawable.dialog_permission_write_ko_2);
        } else {
            stepOneImage.setImageResource(R.drawable.dialog_permission_write_en_1);
            stepTwoImage.setImageResource(R.drawable.dialog_permission_write_en_2);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder
                .setCancelable(false)
                .setView(dialogView)
                .setNegativeButton(R.string.dialog_cancel_msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton(R.string.dialog_setting_msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Settings sends what 0, and Cancel sends nothing, so the caller opens the
                        // settings screen only when it receives the message.
                        handler.sendEmptyMessage(0);
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // ShowImagePopup
    public void showImagePopup(Activity activity, String path, View tagView, int theme) {

        // Shows the image at path in a full-screen popup anchored to tagView.
        LayoutInflater inflater = LayoutInflater.from(activity);
        View popView = inflater.inflate(R.layout.item_dialog_popup_image, null);
        // The popup fills its parent both ways and is created non-focusable.
        final PopupWindow window = new PopupWindow(popView, FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT, false);
        final ImageView imageview = popView.findViewById(R.id.pop_image);

        // A missing file shows a centered placeholder icon instead of starting a load.
        if (new File(path).exists()) {
            ImageLoader.getInstance().displayImage("file://" + path, imageview, new DisplayImageOptions.Builder()
                    .cacheInMemory(false)
                    .cacheOnDisk(false)
                    .considerExifParams(true)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                    .bitmapConfig(Bitmap.Config.ARGB_8888)
                    .displayer(new SimpleBitmapDisplayer())
                    .build());
        } else {
            imageview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageview.setImageResource(R.mipmap.ic_ac_highlight_off_white);
        }

        // The background is the theme color with alpha 230 of 255, about 90% opaque. For example,
        // 0xFF000000 becomes 0xE6000000.
        ColorDrawable drawable = new ColorDrawable(ColorUtils.setAlphaComponent(theme, 230));
        window.setBackgroundDrawable(drawable);

        window.setOutsideTouchable(true);
        window.setTouchable(true);
        // Any touch the popup receives closes it and is consumed, so the popup works as
        // tap-to-close. Outside touches reach it because outside-touchable is on.
        window.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                window.dismiss();
                return true;
            }
        });

        // ドロップダウン
        window.showAsDropDown(tagView);
    }

    // RenameDialog
    public void showRenameDialog(final Activity activity, final ListDirItem item, final Handler handler) {

        // Splits a file name into an editable stem and a fixed extension. The stem is edited, and
        // the extension is put back on OK.
        int msgRes;
        String filename = item.fileName;
        String namestring = filename;
        String extstring = "";

        // Items with isFile == false get the folder title and skip the extension split, so the
        // whole name is editable.
        if (!item.isFile) {
            msgRes = R.string.dialog_rename_folder_title;
        } else {
            msgRes = R.string.dialog_rename_file_title;
            // 拡張子インデックスを取得
            int index = filename.lastIndexOf(".");
            // index > 0 splits only at a dot after the first character. "report.final.pdf" gives
            // "report.final" and ".pdf". "README" (index -1) and ".nomedia" (index 0) stay whole
            // with an empty extension.
            if (index > 0) {
                namestring = filename.substring(0, index);
                extstring = filename.substring(index, filename.length());
            }
        }

        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.item_dialog_edit_layout, null);

        final TextView msg = dialogView.findViewById(R.id.pop_input_msg);
        final TextInputLayout inputLayout = dialogView.findViewById(R.id.pop_input_layout);
        final TextInputEditText input = dialogView.findViewById(R.id.pop_input_edit);
        final ProgressBar progressBar = dialogView.findViewById(R.id.pop_input_progress);
        final TextView complete = dialogView.findViewById(R.id.pop_output_msg);

        // Unlike the create-folder dialog, the caution message is shown here, and the hint is the
        // full current name, extension included.
        msg.setText(R.string.caution_msg1);
        inputLayout.setHint(filename);
        progressBar.setVisibility(View.GONE);
        complete.setVisibility(View.GONE);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder
                .setTitle(msgRes)
                .setCancelable(true)
                .setView(dialogView)
                .setPositiveButton(R.string.dialog_ok_msg, null)
                .setNegativeButton(R.string.dialog_cancel_msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        AlertDialog dialog = builder.create();

        dialog.show();

        // Effectively-final copies let the anonymous listeners capture values that were assigned
        // in branches above.
        final String extstring2 = extstring;
        final Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The original extension is always added back. Typing "summary" for "report.pdf"
                // gives "summary.pdf", and typing "x.txt" gives "x.txt.pdf", so the extension
                // cannot be changed here.
                final String text = input.getText().toString() + extstring2;

                // The dot check runs on the full new name. It trips only when the typed stem
                // itself starts with a dot, because an empty stem keeps OK disabled.
                if (text.startsWith(".")) {
                    inputLayout.setError(activity.getResources().getString(R.string.error_msg8));
                    return;
                }

                // The existence check uses a plain File under item.parentPath, unlike the
                // create-folder dialog, which checks through FileUtils with a type.
                File file = new File(item.parentPath + "/" + text);

                if (file.exists()) {
                    inputLayout.setError(activity.getResources().getString(R.string.error_msg13));
                } else {
                    // obj holds the full new name with its extension, not a path. The
                    // create-folder dialog, by contrast, sends only the typed text.
                    Message message = handler.obtainMessage(0);
                    message.obj = text;
                    handler.sendMessage(message);
                    dialog.dismiss();
                }
            }
        });

        final String namestring2 = namestring;
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // OK is disabled for an empty stem and for one equal to the original, so a rename
                // always changes the name.
                if (s.length() == 0) {
                    ok.setEnabled(false);
                } else if (s.toString().equals(namestring2)) {
                    ok.setEnabled(false);
                } else {
                    ok.setEnabled(true);
                }
                inputLayout.setError(null);
            }
        });

        // The text is set after the watcher is registered, so the watcher runs at once. Because
        // the text equals the original stem, OK starts disabled until the user edits it.
        input.setText(namestring);
    }

    // ResumeTypeDialog
    public void showResumeTypeDialog(Activity activity) {

        // Two radio groups choose how files and texts resume: by popup (0), by page (1) or from
        // the start (2).
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.item_dialog_resumetype, null);

        final RadioGroup file_group = dialogView.findViewById(R.id.pop_resume_file_rdgup);
        final RadioButton file_popup = dialogView.findViewById(R.id.pop_resume_file_rdo_popup);
        final RadioButton file_pages = dialogView.findViewById(R.id.pop_resume_file_rdo_pages);
        final RadioButton file_zero = dialogView.findViewById(R.id.pop_resume_file_rdo_first);
        final RadioGroup text_group = dialogView.findViewById(R.id.pop_resume_text_rdgup);
        final RadioButton text_popup = dialogView.findViewById(R.id.pop_resume_text_rdo_popup);
        final RadioButton text_pages = dialogView.findViewById(R.id.pop_resume_text_rdo_pages);
        final RadioButton text_zero = dialogView.findViewById(R.id.pop_resume_text_rdo_first);

        // The stored types preselect the radios. A value outside 0..2 leaves that group with
        // nothing checked.
        final SettingsStore settings = new SettingsStore(activity);
        int file_type = settings.getMenuFileResumeType();
        int text_type = settings.getMenuTextResumeType();

        if (file_type == 0) file_group.check(file_popup.getId());
        else if (file_type == 1) file_group.check(file_pages.getId());
        else if (file_type == 2) file_group.check(file_zero.getId());

        if (text_type == 0) text_group.check(text_popup.getId());
        else if (text_type == 1) text_group.check(text_pages.getId());
        else if (text_type == 2) text_group.check(text_zero.getId());

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder
                .setTitle(R.string.set_menu_file_resume_title)
                .setCancelable(true).setView(dialogView)
                .setPositiveButton(R.string.dialog_ok_msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK maps the checked radio back to 0, 1 or 2. A group with no checked
                        // radio returns -1, matches no branch and saves nothing.
                        int item = file_group.getCheckedRadioButtonId();
                        if (item == file_popup.getId()) {
                            settings.setMenuFileResumeType(0);
                        } else if (item == file_pages.getId()) {
                            settings.setMenuFileResumeType(1);
                        } else if (item == file_zero.getId()) {
                            settings.setMenuFileResumeType(2);
                        }

                        int item2 = text_group.getCheckedRadioButtonId();
                        if (item2 == text_popup.getId()) {
                            settings.setMenuTextResumeType(0);
                        } else if (item2 == text_pages.getId()) {
                            settings.setMenuTextResumeType(1);
                        } else if (item2 == text_zero.getId()) {
                            settings.setMenuTextResumeType(2);
                        }
                    }
                })
                .setNeutralButton(R.string.dialog_default_msg, null)
                .setNegativeButton(R.string.dialog_cancel_msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();

        // Default checks the popup option in both groups without closing. As with the other reset
        // buttons, nothing is saved until OK.
        Button reset = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                file_group.check(file_popup.getId());
                text_group.check(text_popup.getId());
            }
        });
    }

    // SortDialog
    public void showSortDialog(int index, Context context, final Handler handler) {

        // The array order sets the codes: 0 name ascending, 1 name descending, 2 size ascending, 3
        // size descending, 4 last update ascending, 5 last update descending.
        String[] items = {context.getResources().getString(R.string.dialog_sort_rb_name_asc),
                context.getResources().getString(R.string.dialog_sort_rb_name_desc),
                context.getResources().getString(R.string.dialog_sort_rb_size_asc),
                context.getResources().getString(R.string.dialog_sort_rb_size_desc),
                context.getResources().getString(R.string.dialog_sort_rb_lastupdate_asc),
                context.getResources().getString(R.string.dialog_sort_rb_lastupdate_desc)};

        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, items);
        final ListView listView = new ListView(context);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // index preselects the current order using those same codes.
        listView.setItemChecked(index, true);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder
                .setTitle(R.string.dialog_sort_title)
                .setView(listView)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_ok_msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The chosen code travels in arg1, while what stays at its default of 0.
                        Message message = new Message();
                        message.arg1 = listView.getCheckedItemPosition();
                        handler.sendMessage(message);
                    }
                })
                .setNegativeButton(R.string.dialog_cancel_msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // ShowUpdateNoticeDialog
    public final void showUpdateNoticeDialog(final Activity activity, final boolean finish) {

        // Like the update dialog, but with a fixed message and the store URI, and closing the
        // activity is optional.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder
                .setMessage(R.string.caution_msg8)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_update_msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the store listing through the same market URI that the rate dialog
                        // uses.
                        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.zalratec.textclip"));
                        activity.startActivity(browse);
                    }
                })
                .setNegativeButton(R.string.dialog_cancel_msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        AlertDialog dialog = builder.create();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Finishes the activity on any dismissal, but only when finish is true. Because
                // both buttons dismiss, Update and Cancel behave alike here.
                if (finish) activity.finish();
            }
        });

        dialog.show();
    }

    // SimpleDialog
    public void showSimpleDialog(int icon, int title, String text, Context context, final Handler handler) {

        // A generic OK/Cancel dialog with caller-supplied icon, title and text.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title)
                .setIcon(icon)
                .setMessage(text)
                .setCancelable(true)
                .setPositiveButton(R.string.dialog_ok_msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK sends an empty what 0, and Cancel sends nothing.
                        handler.sendEmptyMessage(0);
                    }
                })
                .setNegativeButton(R.string.dialog_cancel_msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // FileActionDialog
    public void showFileActionDialog(int icon, int title, String text, Context context, final Handler handler) {

        // Three-way file prompt: the right button sends obj true, the neutral button sends obj
        // false, and the left button cancels without a message.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title)
                .setIcon(icon)
                .setMessage(text)
                .setCancelable(true)
                .setPositiveButton(R.string.dialog_file_btn_right, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Message message = new Message();
                        // obj is a boxed Boolean and what stays 0, so the handler tells the two
                        // actions apart only by the value of obj.
                        message.obj = true;
                        handler.sendMessage(message);
                    }
                })
                .setNeutralButton(R.string.dialog_file_btn_neutral, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Message message = new Message();
                        // false marks the neutral choice. A missing message means the left button
                        // or a cancel.
                        message.obj = false;
                        handler.sendMessage(message);
                    }
                })
                .setNegativeButton(R.string.dialog_file_btn_left, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // CacheImagePeriodDialog
    public void showCacheImagePeriodDialog(int period, Context context, final Handler handler) {

        // A number picker and a summary label sit side by side, centered in a plain LinearLayout
        // built in code.
        LinearLayout linear = new LinearLayout(context);
        linear.setGravity(Gravity.CENTER);

        final NumberPicker picker = new NumberPicker(context);
        // The period is limited to 1..30, and the value is returned unchanged in arg1.
        picker.setMinValue(1);
        picker.setMaxValue(30);
        picker.setValue(period);
        // Wrapping is turned off, so scrolling stops at 1 and 30 instead of cycling around.
        picker.setWrapSelectorWheel(false);

        TextView text = new TextView(context);
        text.setText(R.string.set_menu_cache_image_period_sum);

        linear.addView(picker);
        linear.addView(text);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder
                .setTitle(R.string.set_menu_cache_image_period_title)
                .setView(linear)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_ok_msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Message message = new Message();
                        // arg1 is the picked number as shown; what stays 0.
                        message.arg1 = picker.getValue();
                        handler.sendMessage(message);
                    }
                })
                .setNegativeButton(R.string.dialog_cancel_msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    // CacheThumbSizeDialog
    public void showCacheThumbSizeDialog(int size, Context context, final Handler handler) {

        LinearLayout linear = new LinearLayout(context);
        linear.setGravity(Gravity.CENTER);

        // The picker works with indexes 1..40 but shows them as megabytes using the labels below.
        final NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(1);
        picker.setMaxValue(40);
        picker.setValue(size);
        picker.setWrapSelectorWheel(false);
        // 40 labels line up with the 40 picker values 1..40, so value v shows v × 100. For
        // example, 5 shows "500".
        String[] array = {"100", "200", "300", "400", "500", "600", "700",
                "800", "900", "1000", "1100", "1200", "1300", "1400",
                "1500", "1600", "1700", "1800", "1900", "2000", "2100",
                "2200", "2300", "2400", "2500", "2600", "2700", "2800",
                "2900", "3000", "3100", "3200", "3300", "3400", "3500",
                "3600", "3700", "3800", "3900", "4000"};

        // The label array length must equal max − min + 1, which is 40 here, so the range and this
        // array have to change together.
        picker.setDisplayedValues(array);

        TextView text = new TextView(context);
        // The unit label is a literal string rather than a resource.
        text.setText("   " + "MB");

        linear.addView(picker);
        linear.addView(text);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder
                .setTitle(R.string.set_menu_cache_thumb_size_title)
                .setView(linear)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_ok_msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Message message = new Message();
                        // arg1 carries the raw index, not megabytes: picking "500" sends 5, and
                        // the receiver must multiply by 100 if it wants MB.
                        message.arg1 = picker.getValue();
                        handler.sendMessage(message);
                    }
                })
                .setNegativeButton(R.string.dialog_cancel_msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
