package com.zalratec.textclip.activity;

import com.zalratec.textclip.span.SelectionSpan;
import com.zalratec.textclip.widget.EditDialog;

// 메모 편집 대화상자 콜백
class BookActivity$ClipSelectionListener$SnackbarSelectionHandler$ClipPopupCallback implements EditDialog.EditDialogCallback {

    final SelectionSpan span;
    final BookActivity$ClipSelectionListener$SnackbarSelectionHandler handler;

    /**
     * Keeps the span the memo dialog was opened for. onDelete uses this span, while onSave uses
     * the span the dialog passes back.
     */
    BookActivity$ClipSelectionListener$SnackbarSelectionHandler$ClipPopupCallback(
            BookActivity$ClipSelectionListener$SnackbarSelectionHandler handler,
            SelectionSpan span) {
        this.handler = handler;
        this.span = span;
    }

    @Override
    public void onSave(SelectionSpan span) {
        // If no snackbar exists because the note was empty when selected, a new one is built from
        // the saved note.
        if(handler.snackbar != null) {
            handler.snackbar.setText(span.getNote());
        } else {
            handler.showSnackbar(span);
        }
        handler.selectionListener.deleteMemo(span);
    }

    @Override
    public void onDelete() {
        if(handler.snackbar != null) {
            handler.snackbar.v();
            handler.snackbar = null;
        }
        handler.selectionListener.deleteMemo(span);
    }
}
