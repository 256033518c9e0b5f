package com.zalratec.textclip.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.database.DocumentFileHelper;
import app.database.FileUtils;

import com.zalratec.textclip.R;
import com.zalratec.textclip.component.ListDirItem;
import com.zalratec.textclip.etc.ClipEntry;
import com.zalratec.textclip.etc.StorageFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

/**
 * Builder that starts its work from the constructor. Each selected file is first moved by rename;
 * if that fails, it is copied and then deleted. Folders are created before the files are handled,
 * and emptied source folders are removed afterwards.
 */
public class CopyProgressDialog extends AlertDialog.Builder {
	private volatile boolean cancelled;
	private Bundle progressBundle;   // 진행 정보를 전달하기 위한 Bundle
	private TextView fileNameText;  // 복사 중인 파일의 이름을 표시하는 텍스트 뷰
	private TextView sizeText;      // 복사의 전체 진행 크기를 표시하는 텍스트 뷰
	private TextView countText;     // 복사의 진행 파일 개수를 표시하는 텍스트 뷰
	private ProgressBar progressBar;        // 복사의 진행률을 나타내는 프로그레스 바
	
	AlertDialog dialog;
	
	public CopyProgressDialog(final Context context, String current, String selected, ArrayList<ListDirItem> items, SparseBooleanArray selections, boolean isCopy, final Handler handler) {
		super(context);
		
		final ArrayList<ClipEntry> entries = FileUtils.collectSelectedFiles(selected, items, selections, isCopy);
		
		initView(context);
		
		setCancelable(false);
		
		// 취소 버튼의 클릭 리스너를 정의하고 추가한다.
		setNegativeButton(R.string.dialog_cancel_msg, new DialogInterface.OnClickListener() {
			// 일단 복사를 중단하기 위해 취소 상태를 true로 변경한다.
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// This flag is read only before each entry in performTasks. The bundle flag below
				// stops the file already being copied.
				cancelled = true;

                // 진행 중인 파일 복사에도 취소 상태를 전달한다.
                Bundle pb = progressBundle;
                if (pb != null) {
                    // Null until the first file entry. Only the current file's bundle is marked,
                    // because each file gets a new bundle.
                    synchronized (pb) {
                        pb.putBoolean("state_cancel_yn", true);
                    }
                }
			}
		});
		
		// Created before either branch runs, since both branches dismiss it, including the silent
		// one that never shows it.
		dialog = create();

		// 현재 경로와 선택 경로의 저장소(세 번째 경로 요소)를 비교한다.
		String[] selectFolders = current.split("/");
		String[] cutFolders = selected.split("/");
		
		// Element 2 is used because the leading slash makes element 0 empty:
		// "/storage/emulated/0/a" splits to "", "storage", "emulated", "0", "a". Paths with fewer
		// than three elements count as the same storage.
		if(selectFolders.length < 3 || cutFolders.length < 3 || selectFolders[2].equals(cutFolders[2])) {
			// 같은 저장소라면 선택 경로가 앱 저장소인지에 따라서 분기한다.
			if(FileUtils.isInAppStorage(context, selected)) {
				showAndExecute(context, entries, handler);
			}
			// 그렇지 않은 경우 다이얼로그를 표시하지 않고 곧바로 작업한다.
			else executeSilently(context, entries, handler);
		}
		// 저장소가 다른 경우 진행 다이얼로그를 표시하며 작업한다.
		else showAndExecute(context, entries, handler);
	}
	
	
	
	// 전체 복사 진행률을 계산해서 변경한 경우에만 핸들러 메시지를 전송한다.
	private int reportProgress(int timePreviousTransfer, long totalBytesCopied,
            long totalBytesToCopy, Bundle pb, Handler handler) throws IOException {
		// 현재까지 진행된 데이터 크기에 대한 현재 진행률 계산
        int timeCheckForTransfer = (int) (100 * totalBytesCopied / totalBytesToCopy);
        // The percent covers the bytes of every file in the batch, e.g. 512 of 2048 copied gives
        // 25. A message is sent, and cancellation checked, only when that whole percent rises, so
        // this happens at most about 100 times per batch.
        if (timePreviousTransfer < timeCheckForTransfer) {
			// 이전 진행률과 비교했을 때 변화가 있는 경우에만 변화된 정보를 전달한다.

            // 취소 버튼을 클릭했다면 예외를 발생시켜 파일 전송 작업을 중단한다.
			synchronized (pb) {
			if(pb.getBoolean("state_cancel_yn", false)) {
				// This exception passes up through copyFile, which removes the partial target, to
				// performTasks, which then keeps the source file.
				throw new IOException();
			}

            // 현재까지 전송한 데이터 정보와 파일 이름등을 취합해 핸들러에게 전달한다.
			Message message = handler.obtainMessage(0);
			// The bundle already holds the file name and counts set in performTasks; only the
			// offset and percent change here.
			pb.putLong("cur_offset", totalBytesCopied);
			pb.putInt("cur_progress", timeCheckForTransfer);
            message.setData(new Bundle(pb));
			handler.sendMessage(message);
			}

            // 전송 데이터 진행 정도를 현재 퍼센트로 기록
            timePreviousTransfer = timeCheckForTransfer;
		}
		// Returned unchanged when the percent did not rise, so the caller keeps comparing against
		// the last reported value.
		return timePreviousTransfer;
	}
	
	// 파일 복사를 담당하는 함수
	// 바이트 데이터 블록 기반의 분할 복사 방식
	// 분할 복사하면서 진행 정도를 전송하고 사용자 취소 여부도 확인한다.
	private long copyFile(Context context, final String soruce, String target, long totalBytesCopied, long totalBytesToCopy, Bundle pb, Handler handler) throws IOException {
        File s = new File(soruce);
        File t = new File(target);

        // Targets outside app storage are written through a content-resolver stream on a document
        // URI. Targets inside it are written through plain file channels.
        boolean internal = FileUtils.isInAppStorage(context, target);

        if (!internal) {
            FileInputStream in = null;
            OutputStream out = null;
            BufferedInputStream inb = null;
            BufferedOutputStream outb = null;

            File targetNew = null;
            boolean needToRename = false;
            try {
                in = new FileInputStream(s);
                targetNew = new File(target);
                // 대상 파일이 이미 있으면 임시 파일에 먼저 쓴다.
                if (t.exists()) {
                    // An existing target is kept until the copy ends. Bytes go to a "_ttmp"
                    // sibling, which replaces the original only after the loop. On failure only
                    // the sibling is removed.
                    targetNew = new File(t.getPath() + "_ttmp");
                    needToRename = true;
                } else {
                    targetNew = new File(t.getPath());
                }
                StorageFile f = new StorageFile(context, targetNew.getPath());
                f.create();
                out = context.getContentResolver().openOutputStream(DocumentFileHelper.toDocumentUri(targetNew), "w");

                inb = new BufferedInputStream(in, 4096);
                outb = new BufferedOutputStream(out, 4096);

                // 파일의 바이트 데이터 읽어오는 루틴
                int timePreviousTransfer = 0;
                int readFlag = -1;
                if (out != null) {
                    byte[] data = new byte[4096];
                    do {
                        readFlag = inb.read(data);
                        if (readFlag != -1) {
                            outb.write(data, 0, readFlag);
                            totalBytesCopied += readFlag;
                            // 외부 저장소 진행 정보를 넘기는 진행률 계산
                            timePreviousTransfer = reportProgress(timePreviousTransfer,
                                    totalBytesCopied, totalBytesToCopy, pb, handler);
                        }
                    } while (readFlag != -1);
                }

                // 임시 파일에 썼다면 기존 파일을 지우고 임시 파일의 이름을 바꾼다.
                if (needToRename) {
                    StorageFile f2 = new StorageFile(context, t.getPath());
                    f2.delete();
                    StorageFile f3 = new StorageFile(context, targetNew.getPath());
                    // Renamed within the same folder to the original target name.
                    f3.renameTo(new File(targetNew.getParent() + "/" + t.getName()));
                }
            } catch (Exception e) {
                // 실패하면 쓰고 있던 대상 파일을 제거한다.
                if (targetNew != null) {
                    StorageFile f = new StorageFile(context, targetNew.getPath());
                    f.delete();
                }
                throw e;
            } finally {
                // 열린 스트림을 닫는다.
                if (inb != null)
                    inb.close();
                // The buffered wrappers close before the streams they wrap, so their remaining
                // bytes are flushed first.
                if (outb != null)
                    outb.close();
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            }
        } else {
            FileChannel source = null;
            FileChannel destination = null;
            FileInputStream in = null;
            FileOutputStream out = null;

            try {
                in = new FileInputStream(s);
                source = in.getChannel();
                out = new FileOutputStream(t);
                destination = out.getChannel();

                int timePreviousTransfer = 0;
                int readFlag = 0;
                ByteBuffer buffer = ByteBuffer.allocate(8192);
                do {
                    readFlag = source.read(buffer);
                    if (readFlag != -1) {
                        // flip limits the buffer to the bytes just read; clear readies it for the
                        // next read.
                        buffer.flip();
                        destination.write(buffer);
                        buffer.clear();
                        totalBytesCopied += readFlag;
                        // 내부 저장소 진행 상황을 넘기는 진행률 계산
                        timePreviousTransfer = reportProgress(timePreviousTransfer,
                                totalBytesCopied, totalBytesToCopy, pb, handler);
                    }
                } while (readFlag != -1);
            } catch (Exception e) {
                // 잘린 파일은 존재할 필요 없는 파일이 되므로 제거한다.
                if (out != null)
                    t.delete();
                throw e;
            } finally {
                // 열린 채널과 스트림을 닫는다.
                if (source != null)
                    source.close();
                if (destination != null)
                    destination.close();
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            }
        }
        return totalBytesCopied;
	}
	
	/**
	 * performTasks runs on the calling thread and blocks until every entry is done. Progress still
	 * goes to progressHandler, which updates views that are never shown.
	 */
	private void executeSilently(final Context context, final ArrayList<ClipEntry> entries, final Handler handler) {
		// 화면에 파일의 복사 결과를 화면에 표시할 필요가 없는 경우 다이얼로그를 표시하지 않고 곧바로 수행한다.
		performTasks(context, entries, progressHandler);
		dialog.dismiss();
		// The caller is told before the media updates, which run afterwards on a new thread.
		handler.sendEmptyMessage(0);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				applyResults(context, entries);
			}
		}).start();
	}

	/**
	 * All work runs on a new thread while the dialog is shown. Message 0 and the dismissal come
	 * before the media updates, so the caller is notified before those finish.
	 */
	private void showAndExecute(final Context context, final ArrayList<ClipEntry> entries, final Handler handler) {
        // 복사 진행률을 표시하는 다이얼로그를 띄운다.
        dialog.show();

        // 파일 작업과 미디어 정보의 갱신을 담당하는 스레드를 시작한다.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 원본 파일을 대상 경로로 실제로 이동 복사하고, 진행 정도를 다이얼로그에 표시한다.
                performTasks(context, entries, progressHandler);

                // 작업이 끝났음을 핸들러에 알린다.
                handler.sendEmptyMessage(0);

                // 진행 상태를 나타내는 다이얼로그를 숨긴다.
                dialog.dismiss();

                // 미디어 정보에서 원본 경로를 제거하고 경로들을 스캔한다.
                applyResults(context, entries);
            }
        }).start();
    }



	// 이동된 파일과 폴더의 결과를 적용한다.
	private void applyResults(Context context, ArrayList entries) {
		// Runs over every entry, even after a cancel or a failed copy. Type 0 is a created folder,
		// 1 a moved file, 2 a source folder.
		for(int i=0; i < entries.size(); i++) {
            ClipEntry entry = (ClipEntry) entries.get(i);
            // 새로 만든 폴더인 경우 경로를 스캔한다.
            if (entry.id == 0) {
                FileUtils.scanFile(context, entry.content, false);
            }
            // 이동한 파일인 경우 원본의 미디어 정보를 지우고,
            // 원본 경로와 대상 경로를 스캔한다.
            else if (entry.id == 1) {
                // The old path's record is deleted before both paths are scanned.
                FileUtils.deleteMediaRecord(context, entry.content);
                FileUtils.scanFile(context, entry.content, false);
                FileUtils.scanFile(context, entry.note, true);
            }
            // 원본 폴더인 경우 경로를 스캔한다.
            else if (entry.id == 2) {
                FileUtils.scanFile(context, entry.content, false);
            }
		}
	}
	
	/**
	 * The first pass totals only type 1 entries, so countFolder counts files, and folders add
	 * nothing to the byte total.
	 */
	private void performTasks(final Context context, final ArrayList entries, final Handler handler) {
		// 파일의 전체 개수와 전체 소모 할 용량을 계산해 놓는다.
		long totalBytesToCopy = 0l;
        int countFolder = 0;
        for (int i = 0; i < entries.size(); i++) {
            ClipEntry entry = (ClipEntry) entries.get(i);
            if (entry.id == 1) {
                // 파일인 경우 전체 개수와 전체 크기에 포함한다.
                countFolder++;
                totalBytesToCopy += new File(entry.content).length();
            }
        }
		
		int countCopied = 0;
		long totalBytesCopied = 0;
		
		// 객체로 묶인 경로를 하나하나 읽으면서 시작한다. 취소되면 작업을 멈춘다.
        for (int i = 0; i < entries.size() && !cancelled; i++) {
            ClipEntry entry = (ClipEntry) entries.get(i);

            // 새로 만들 폴더인 경우 폴더를 생성한다.
            if (entry.id == 0) {
                new StorageFile(context, entry.content).mkdirs();
            }
            // 파일을 잘라 붙여넣는 작업을 진행한다.
            else if (entry.id == 1) {
                // 복사 작업 개수를 1씩 증가시킨다.
                countCopied++;
                // 먼저 이름 변경으로 파일 이동을 시도한다.
                boolean moved = new StorageFile(context, entry.content).renameTo(new File(entry.note));
                if (moved)
                    totalBytesCopied += new File(entry.note).length();
                // 진행 정보를 담는 번들을 새로 생성한다.
                progressBundle = new Bundle();
                synchronized (progressBundle) {
                // 전송 과정의 진행 상황을 나타내는 변수들을 준비한다.
                progressBundle.putString("file_name", entry.title);
                progressBundle.putInt("cur_count", countCopied);
                progressBundle.putInt("all_count", countFolder);
                progressBundle.putLong("all_length", totalBytesToCopy);
                }
                // 파일 이동에 실패한 경우 복사-삭제를 수행한다.
                if (!moved) {
                    try {
                        // Any failure, cancel included, is only logged. The source stays, and the
                        // loop moves on unless cancelled.
                        totalBytesCopied = copyFile(context, entry.content, entry.note, totalBytesCopied, totalBytesToCopy, progressBundle, handler);
                        // 복사가 완료되면 원본 파일을 삭제한다.
                        new StorageFile(context, entry.content).delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (entry.id == 2) {
                // 폴더 내의 하위 파일의 개수를 조사한다.
                StorageFile file = new StorageFile(context, entry.content);
                // 하위 항목이 없는 경우 원본 폴더를 삭제한다.
                if (file.list().length == 0) {
                    file.delete();
                }
            }
        }
    }

	private void initView(Context context) {
		View view = View.inflate(context, R.layout.item_dialog_progress, null);
		sizeText = (TextView) view.findViewById(R.id.pop_progress_percent_length);
        sizeText.setText(null);
		progressBar = (ProgressBar) view.findViewById(R.id.pop_progress_bar);
		fileNameText = (TextView) view.findViewById(R.id.pop_progress_filename);
        fileNameText.setText(null);
		countText = (TextView) view.findViewById(R.id.pop_progress_percent_cnt);
        countText.setText(null);
		setView(view);
	}

	// 핸들러로부터 정보를 받아 UI에 표시하기 위해 별도로 생성한 핸들러
	private final Handler progressHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message message) {
            // 현재 전송중인 파일 정보와 데이터 크기, 진행률을 수신한다.
            if (message.what == 0) {
                Bundle bundle = message.getData();
                String mFileName = bundle.getString("file_name");
                int mCount = bundle.getInt("cur_count");
                int mMaxCnt = bundle.getInt("all_count");
                long mOffset = bundle.getLong("cur_offset");
                long mLength = bundle.getLong("all_length");
                int mPercent = bundle.getInt("cur_progress");
                // Shows copied bytes over the batch total, both formatted as sizes.
                String msg = FileUtils.formatFileSize(dialog.getContext(), mOffset);
                sizeText.setText(msg + "/" + FileUtils.formatFileSize(dialog.getContext(), mLength));
                progressBar.setProgress(mPercent);
                fileNameText.setText(mFileName);
                countText.setText(String.valueOf(mCount) + "/" + String.valueOf(mMaxCnt));
            }
        }
	};
}
