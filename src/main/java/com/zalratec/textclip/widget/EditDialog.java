/*
 * Shows a dialog for editing the note text of a SelectionSpan and reports the outcome through
 * EditDialogCallback. The constructor builds and shows the dialog at once: bindViews inflates the
 * input layout, setupButtons registers the OK, cancel and optional delete actions, and watchInput
 * attaches a validator that enables OK only for a changed, non-empty note. The activity's system
 * UI visibility is captured before the dialog appears and written back to the activity when the
 * dialog is dismissed.
 */
package com.zalratec.textclip.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.zalratec.textclip.R;
import com.zalratec.textclip.span.SelectionSpan;

/**
 * comment dialog
 */
public class EditDialog extends AlertDialog.Builder {

    /**
     * Receives the result: onSave gets the span after its note has been replaced, and onDelete is
     * called after the note was set to null.
     */
    public interface EditDialogCallback {
        void onSave(SelectionSpan span);
        void onDelete();
    }

    private final EditDialogCallback callback;
    private TextInputEditText input;
    /**
     * The note as it was when the dialog opened; it decides whether the delete button exists and
     * is the one value OK stays disabled for.
     */
    private final String originalText;
    /**
     * System UI visibility flags of the activity's decor view, read before the dialog is created
     * and restored by the dismiss listener.
     */
    final int savedUiVisibility;
    final Activity activity;

    public EditDialog(final Activity activity, final SelectionSpan span, EditDialogCallback callback) {
        super(activity);

        this.activity = activity;

        View decorView = this.activity.getWindow().getDecorView();
        savedUiVisibility = decorView.getSystemUiVisibility();

        originalText = span.getNote();
        this.callback = callback;

        bindViews(activity);
        setupButtons(span);
        // The builder's create is used instead of show because the window flags below must be set
        // on the dialog before it is displayed.
        final AlertDialog dialog = super.create();

        // On SDK levels above 23 the dialog window copies the activity's current system UI
        // visibility, so it opens with the same bar state.
        if (23 < Build.VERSION.SDK_INT) {
            dialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
        }
        // The window is shown while not focusable and made focusable right after, so the text
        // field can still take focus and raise the keyboard.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.show();

        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // Must run after show, because AlertDialog.getButton returns null until the dialog's
        // buttons exist.
        watchInput(dialog);
    }

    private void bindViews(Activity a) {
        View v = View.inflate(a, R.layout.item_dialog_edit_layout, null);
        TextView msg = v.findViewById(R.id.pop_input_msg);
        TextInputLayout layout = v.findViewById(R.id.pop_input_layout);
        TextInputEditText editText = v.findViewById(R.id.pop_input_edit);
        ProgressBar progress = v.findViewById(R.id.pop_input_progress);
        TextView outputText = v.findViewById(R.id.pop_output_msg);
        msg.setVisibility(View.GONE);
        editText.setHint("MEMO");
        // Keeps the existing input type bits and adds multi-line; setFilters replaces any filters
        // with a single 100-character cap.
        editText.setInputType(editText.getInputType() | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editText.setMaxLines(5);
        editText.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(100) });
        progress.setVisibility(View.GONE);
        outputText.setVisibility(View.GONE);
        this.input = editText;
        setView(v);
    }

    private void setupButtons(final SelectionSpan span) {
        setPositiveButton(R.string.dialog_ok_msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                span.setNote(input.getText().toString());
                callback.onSave(span);
                dialog.dismiss();
            }
        });
        setNegativeButton(R.string.dialog_cancel_msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        // Delete is offered only when a note already exists; a null or empty note gives a
        // two-button dialog.
        if (originalText != null && !originalText.isEmpty()) {
            setNeutralButton(R.string.dialog_del_msg, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // There is no explicit dismiss here; AlertDialog closes itself after a builder
                    // button click, which also runs the dismiss listener below.
                    span.setNote(null);
                    callback.onDelete();
                }
            });
        }
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                activity.getWindow().getDecorView().setSystemUiVisibility(savedUiVisibility);
            }
        });
    }

    private void watchInput(final AlertDialog dialog) {
        final Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

            }
            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

            }
            @Override
            public void afterTextChanged(final Editable s) {
                // OK is enabled only for text that is non-empty, differs from originalText and
                // does not begin with a newline; with originalText "abc", both "abc" and "\nabd"
                // disable it, while "abd" enables it.
                if (s.length() == 0) {
                    button.setEnabled(false);
                } else {
                    if (s.toString().equals(originalText)) {
                        button.setEnabled(false);
                    } else if (s.toString().startsWith("\n")) {
                        button.setEnabled(false);
                    } else {
                        button.setEnabled(true);
                    }
                }
            }
        });
        // Setting the text after the watcher is attached runs afterTextChanged once, so OK starts
        // disabled: the text equals originalText, or is empty when originalText is null.
        input.setText(originalText);
    }
}
