/*
 * Shows a file's saved reading position before it is opened and asks whether to start over or
 * continue. Depending on the file type, the view shows either a text excerpt or a cover image,
 * plus the saved page and percentage. The positive button calls onChoose(true) and the negative
 * one calls onChoose(false). Closing with back or an outside touch calls neither, so the listener
 * may never hear back.
 */
package com.zalratec.textclip.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.database.FileUtils;
import app.imaging.FadeInImageListener;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import com.zalratec.textclip.R;
import com.zalratec.textclip.component.ListDirItem;

public class PrevMarkDialog extends AlertDialog.Builder {
    /**
     * This constructor gets the shared ImageLoader instance and builds its own display options and
     * fade-in listener for the single cover image.
     */
    public PrevMarkDialog(Context context, ListDirItem item, final PrevMarkChoiceListener listener) {
        super(context);
        ImageLoader imageLoader = ImageLoader.getInstance();
        DisplayImageOptions displayOptions = buildDisplayOptions();
        FadeInImageListener listeners = new FadeInImageListener();

        setTitle(item.fileName);
        initView(context, item, imageLoader, displayOptions, listeners);

        setCancelable(true);
        setPositiveButton(R.string.dialog_prevmark_start, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                listener.onChoose(true);
            }
        });
        setNegativeButton(R.string.dialog_prevmark_continue, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                listener.onChoose(false);
            }
        });

        AlertDialog dialog = create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Same dialog as the other constructor, but it uses a loader, options and image listener
     * supplied by the caller.
     */
    public PrevMarkDialog(Context context, ListDirItem item, ImageLoader imageLoader, DisplayImageOptions options, FadeInImageListener listeners, final PrevMarkChoiceListener listener) {
        super(context);

        setTitle(item.fileName);
        initView(context, item, imageLoader, options, listeners);

        setCancelable(true);
        setPositiveButton(R.string.dialog_prevmark_start, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                listener.onChoose(true);
            }
        });
        setNegativeButton(R.string.dialog_prevmark_continue, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                listener.onChoose(false);
            }
        });

        AlertDialog dialog = create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Images are cached in memory only, follow EXIF orientation, are scaled to the target view's
     * size, and are decoded with full ARGB_8888 color.
     */
    private DisplayImageOptions buildDisplayOptions() {
        return new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();
    }

    /**
     * Fills the inflated view from item. When prevPage is -1 the page line is left empty;
     * otherwise it reads viewPage / fullPage, such as "12 / 300". The bar takes prevPercent
     * truncated to an int, so 45.7 fills it to 45, while the label uses the formatted value.
     */
    private void initView(final Context context, ListDirItem item, ImageLoader imageLoader, DisplayImageOptions options, final FadeInImageListener listeners) {
        // 컨텍스트를 가져와서 팝업 대화상자에 보여줄 뷰를 인플레이션 한다.
        View view = View.inflate(context, R.layout.item_dialog_prevmark, null);
        TextView prevTxt = (TextView) view.findViewById(R.id.pop_prevmark_prev_txt);
        ImageView prevImg = (ImageView) view.findViewById(R.id.pop_prevmark_prev_img);
        TextView pageTxt = (TextView) view.findViewById(R.id.pop_prevmark_page_txt);
        TextView percentTxt = (TextView) view.findViewById(R.id.pop_prevmark_percent_txt);
        ProgressBar progress = (ProgressBar) view.findViewById(R.id.pop_prevmark_progress);

        // 텍스트 유형의 경우, 미리보기 내용이 없다면 한 줄로 줄이고 텍스트를 설정한다.
        // 이미지 유형의 경우 텍스트 대신 파일 경로의 이미지를 로딩한다.
        switch (item.fileType) {
            // Types 0 and 10 share the text preview path.
            case 0:
            case 10:
                if (item.prevText.length() == 0) {
                    prevTxt.setText(null);
                    prevTxt.setLines(1);
                } else prevTxt.setText(item.prevText);
                break;

            // Type 20 hides the text and loads coverPath into the image view; other types leave
            // the layout's default visibility untouched.
            case 20:
                prevTxt.setVisibility(View.GONE);
                prevImg.setVisibility(View.VISIBLE);
                imageLoader.displayImage("file://" + item.coverPath, prevImg, options, listeners);
                break;
            default:
                break;
        }

        // 이전에 읽었던 페이지가 없을 경우 페이지 정보 부분을 비워둔다.
        if (item.prevPage == -1) pageTxt.setText(null);
        else pageTxt.setText(item.viewPage + " / " + item.fullPage);

        // 읽은 위치의 전체 파일 크기에 대한 위치 비율(진행률)의 정보를 설정한다.
        percentTxt.setText(FileUtils.formatPercent(item.prevPercent) + " %");

        // 계산된 진행률을 이용해 프로그레시브의 진행 위치를 설정한다.
        progress.setProgress((int) item.prevPercent);

        // 알림 대화상자에 실제 보여줄 레이아웃을 설정한다.
        setView(view);
    }

    public interface PrevMarkChoiceListener {
        void onChoose(boolean isFromStart);
    }
}
