/*
 * Dialog that asks for a folder name and extracts a zip archive into it. The constructor builds,
 * shows and wires the dialog; the confirm listener validates the name and runs unzip on a worker
 * thread through UnzipTask, which posts either the done or the error runnable back to the main
 * thread. unzip reports each entry to the progress bar and output text by posting to the main
 * looper. Dismissing the dialog sets a flag that unzip checks after every entry, so the run stops
 * early.
 */
package com.zalratec.textclip.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.zalratec.textclip.R;
import com.zalratec.textclip.init.AppPaths;

import app.database.DisplayUtils;
import app.database.DocumentFileHelper;
import app.database.FileUtils;
import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class UnzipNameDialog extends AlertDialog.Builder {

	/**
	 * Package-private so the confirm listener and the result runnables can change these views.
	 */
	TextInputLayout inputLayout;
	TextInputEditText inputEdit;
    ProgressBar progressBar;
    TextView messageView, outputView;
    /**
     * Written on the main thread by the dismiss listener and read by the worker inside unzip,
     * hence volatile.
     */
    private volatile boolean cancelled;

    public interface UnzipCallback {
        void onUnzipped();
    }

	public UnzipNameDialog(Activity context, int mode, String sourcePath, String sourceEntry, UnzipCallback callback) {
		super(context);
		setTitle(R.string.dialog_unzip_title);
        inflateViews(context);

		// The null listener is replaced in setupInput by one set on the button itself, so a tap on
		// confirm does not dismiss the dialog.
		setPositiveButton(R.string.dialog_ok_msg, null);
		setNegativeButton(R.string.dialog_cancel_msg, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override 
			public void onDismiss(DialogInterface dialog) {
                cancelled = true;
            }
        });

		// The dialog is shown before setupInput because getButton returns the positive button only
		// once the dialog has been shown.
		final AlertDialog dialog = create();
		dialog.setCanceledOnTouchOutside(false); // make it persistent
		dialog.show();

		setupInput(context, dialog, callback, mode, sourcePath, sourceEntry);
	}

	private void setupInput(final Activity context, final AlertDialog dialog, final UnzipNameDialog.UnzipCallback callback, final int mode, final String sourcePath, final String sourceEntry) {
		File sourceFile = new File(sourcePath);
		// The extracted folder is created next to the archive, in the archive's parent folder.
		final String parentDir = sourceFile.getParent();
		String sourceName = sourceFile.getName();

		final Button confirmButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		confirmButton.setOnClickListener(new UnzipConfirmListener(this, context
				, mode, parentDir, confirmButton, sourcePath, sourceEntry, callback, dialog
		));

		// The suggested name drops the last four characters of the archive name, so "notes.zip"
		// becomes "notes".
		inputEdit.setText(sourceName.substring(0, sourceName.length() - 4));
		inputEdit.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override public void afterTextChanged(Editable s) {
				// An empty name disables confirm, and any edit clears the shown error.
				if (s.length() == 0) confirmButton.setEnabled(false);
				else confirmButton.setEnabled(true);
				inputLayout.setError(null);
			}
		});
	}

	/**
	 * Runs on a worker thread. Throws ZipException when an entry resolves outside the target folder, or
	 * when any mode 4 copy step fails.
	 */
	final void unzip(Activity context, int mode, String sourcePath, String sourceEntry, String parentDir, String desiredName) throws ZipException {
		ZipFile pageLoader = new ZipFile(sourcePath);
		List<FileHeader> entries = pageLoader.getFileHeaders();

		// Only the first header's UTF-8 flag is checked; if it is clear, the archive is reopened
		// with the charset from DisplayUtils.getEncoding, and the headers are read again with it.
		if (entries.size() > 0 && !entries.get(0).isFileNameUTF8Encoded()) {
		    String encoding = DisplayUtils.getEncoding(context);
		    pageLoader = new ZipFile(sourcePath);
			pageLoader.setFileNameCharset(encoding);
			entries = pageLoader.getFileHeaders();
        }

        // The maximum equals the entry count, so posting position + 1 fills the bar on the last
        // entry.
        progressBar.setMax(entries.size());
		ContentResolver resolver = context.getContentResolver();

        // extract
		for (int i = 0; i < entries.size(); i++) {
			// Final copies let the posted runnable read this entry and index on the main thread.
			final FileHeader entry = entries.get(i);
			final int position = i;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    outputView.setText(String.valueOf(entry.getFileName()));
                    progressBar.setProgress(position + 1);
                }
            });

			// Entry names are checked before anything is written, so an entry that resolves
			// outside the target folder aborts the run with ZipException.
			if (mode == 1 || mode == 4) {
				requireInsideFolder(parentDir + "/" + desiredName, entry.getFileName());
			}

			if (mode == 1) {
				pageLoader.extractFile(entry, parentDir + "/" + desiredName);
			} if (mode == 4) {
				// Mode 4 writes into the app's extract folder first, so the name is also checked
				// against that folder.
				requireInsideFolder(AppPaths.getExtractDir(context) + desiredName, entry.getFileName());
				// extract into a temporary folder first, then copy into the document tree
				String tmpDir = AppPaths.getExtractDir(context) + desiredName;
				String sourceEntryPath = AppPaths.getExtractDir(context) + desiredName + "/" + entry.getFileName();
				String destPath = parentDir + "/" + desiredName + "/" + entry.getFileName();

				pageLoader.extractFile(entry, tmpDir);

				File destFile = new File(destPath);
				Uri destUri = DocumentFileHelper.toDocumentUri(destFile);
				// Any failure creating folders or opening streams becomes ZipException, which aborts the
				// remaining entries.
				try {
					// Directory entries are not copied; for each file entry, ensureDirectories is
					// called with the destination path on Lollipop and later.
					if (!entry.isDirectory()) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							DocumentFileHelper.ensureDirectories(context, destFile.getPath());
						}

						// Nested finally blocks close the streams in reverse order, even when the
						// copy throws.
						InputStream in = new FileInputStream(sourceEntryPath);
						try {
							OutputStream out = resolver.openOutputStream(destUri);
							try {
								IOUtils.copy(in, out);
							} finally {
								out.close();
							}
						} finally {
							in.close();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// The temporary folder is removed before rethrowing, since the cleanup after
					// the loop is skipped once unzip throws.
					FileUtils.deleteRecursive(tmpDir);
					throw new ZipException();
				}
			}

			// The flag is read only after an entry is fully handled, so a dismissal stops the run
			// before the next entry, not within the current one.
			if (cancelled) break;
		}

		// delete tmp
		if(mode == 4){
			// Runs both after a normal finish and after a cancel-triggered break.
			FileUtils.deleteRecursive(AppPaths.getExtractDir(context) + desiredName);
		}
	}

	/**
	 * Compares canonical paths, which resolves ".." and symbolic links. With base /data/x, entry
	 * "a/b.txt" passes, while "../y.txt" becomes /data/y.txt, lacks the /data/x/ prefix and
	 * throws. An entry that resolves to the base folder itself also throws, and any IOException
	 * during resolution is reported as ZipException.
	 */
	private static void requireInsideFolder(String baseDir, String entryName) throws ZipException {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(baseDir + "/" + entryName).getCanonicalPath();
			if (!target.startsWith(base + File.separator)) {
				throw new ZipException();
			}
		} catch (IOException e) {
			throw new ZipException();
		}
	}

	private void inflateViews(Context mContext) {
        View view = View.inflate(mContext, R.layout.item_dialog_edit_layout, null);
        messageView = view.findViewById(R.id.pop_input_msg);
        inputLayout = view.findViewById(R.id.pop_input_layout);
		inputEdit = view.findViewById(R.id.pop_input_edit);
        progressBar = view.findViewById(R.id.pop_input_progress);
        outputView = view.findViewById(R.id.pop_output_msg);

		// The progress, output and message views start hidden; the confirm listener shows the
		// progress and output views once extraction starts.
		messageView.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		outputView.setVisibility(View.GONE);
		setView(view);
	}
}
