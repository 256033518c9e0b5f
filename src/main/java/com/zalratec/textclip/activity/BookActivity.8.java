package com.zalratec.textclip.activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Messenger;
import android.text.SpannableString;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import app.database.DialogHelper;
import app.database.FileUtils;
import app.model.FitMode;
import app.model.PdfDocumentWrapper;
import app.model.PdfThreadPool;
import app.model.TilePdfDrawable;
import app.view.PageViewHost;
import app.view.ReaderController;
import com.zalratec.textclip.FileType.FileContent;
import com.zalratec.textclip.FileType.LayoutOptions;
import com.zalratec.textclip.FileType.PageInfo;
import com.zalratec.textclip.FileType.PageLines;
import com.zalratec.textclip.FileType.PdfUtil;
import com.zalratec.textclip.R;
import com.zalratec.textclip.component.FileEntry;
import com.zalratec.textclip.component.ListDirItem;
import com.zalratec.textclip.component.SettingsStore;
import com.zalratec.textclip.etc.PageSize;
import com.zalratec.textclip.etc.Timeout;
import com.zalratec.textclip.widget.FrameLayout2;
import com.zalratec.textclip.widget.LineTextView;
import com.zalratec.textclip.widget.MenuViewPager;
import com.zalratec.textclip.widget.ResumePositionDialog;
import com.shockwave.pdfium.util.Size;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;

public class BookActivity extends AppCompatActivity {
    boolean fontSettingsChanged;
    float[] cropRect;
    private Timeout adScheduler;
    Animation arrowAnimation;
    int pageIndex;
    TextView contentView;
    int pageStyleAlt;
    TextView infoView;
    boolean brightnessFlagA;
    boolean brightnessFlagB;
    int brightnessLevel3;
    private FileContent bookContent;
    boolean brightnessChanged;
    SpannableString highlightText;
    private PageLines pageLines;
    private PdfDocumentWrapper cacheManager;
    private PdfThreadPool pdfThreadPool;
    private SettingsStore bookControls;
    Intent bookIntent;
    boolean pendingUpdate;
    boolean settingsChanged;
    ListDirItem currentItem;
    boolean viewReady;
    MenuViewPager menuPager;
    PageViewHost pageView;
    int iconLevel0;
    int iconLevel1;
    int paddingOffIconRes;
    LinearLayout bottomBar2;
    private int savedPage;
    private Uri fileUri;
    int scrollOffset;
    boolean hasPendingOpen;
    private Thread loadingThread;
    private boolean closing = false;
    private boolean restoring = false;
    private boolean loaded = false;
    private final SpanFilter eventRouter = new SpanFilter();
    private final LayoutPadder scrollHelper = new LayoutPadder();
    private final ItemOpener actionHandler = new ItemOpener();
    GestureListener gestureListener = new GestureListener();
    boolean autoScroll = true;
    boolean isForward = true;
    boolean isVertical = false;
    int backgroundColor = -12303292;
    boolean hasHighlight = false;
    boolean hasBookmark = false;
    boolean hasNote = false;
    int lineSpacingMode = 0;
    boolean hasCustomBackground = false;
    boolean brightnessEnabled = false;
    float brightness = 0.0F;
    private HashSet<Long> bookmarkIds = new HashSet<>();
    private HashSet<Long> bookmarkIds2 = new HashSet<>();
    private HashSet<Long> noteIds = new HashSet<>();
    private HashSet<Long> loadedPageIds = new HashSet<>();
    private int pendingPage = 0;
    float zoomScale = 1.0F;

    public class PageAdapter2 extends RecyclerView.Adapter<PageAdapter2.PageViewHolder> implements ReaderController {
        private final GestureDetector gestureDetector = new GestureDetector(BookActivity.this, BookActivity.this.gestureListener);
        /**
         * Double taps are consumed so they trigger nothing.
         */
        final GestureDetector doubleTapDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent event) {
                return true;
            }
        });
        /**
         * This is the item count, 1000 until setPage supplies the real one.
         */
        int pageSpacing = 1000;
        private boolean isLoading = false;

        private void bindHtmlPage(PageViewHolder holder, int index) {
            PageInfo info = pageLines.getLine(index);
            TextView view = holder.lineTextView;
            view.setTag(Integer.valueOf(index));
            CharSequence text = info.getText();
            int page = info.getPageIndex();
            CharSequence span = eventRouter.keepSelectedSpans(page, text);
            CharSequence sliced = eventRouter.sliceFileText(page, span);
            CharSequence searchResults = eventRouter.sliceSearchText(page, sliced);
            // Unlike plain text, HTML also has its image spans replaced before the trailing
            // newline is stripped.
            CharSequence images = eventRouter.replaceImageSpans(searchResults);
            CharSequence imageSpannable = eventRouter.stripTrailingNewline(images);
            eventRouter.setLinkMovement(view, imageSpannable);
            eventRouter.updateLineView(view, page, false);
            view.setText(imageSpannable);
        }

        private void bindPdfPage(PageViewHolder holder, int index) {
            // A PDF page gets a white background unless a custom background is on, which overrides
            // the color set in onBindViewHolder.
            if (!hasCustomBackground) {
                holder.itemView.setBackgroundColor(Color.WHITE);
            }
            // The filter is applied to both the background and the page drawable, so the dimming
            // is the same behind and on the page.
            actionHandler.applyColorFilter(holder.itemView.getBackground());
            Size size = cacheManager.getPageSize(index);
            int w = size.getWidth();
            int h = size.getHeight();
            PageSize scaledSize;
            if (isVertical) {
                // A vertical PDF is fitted to the content width minus the list padding. A
                // horizontal one is fitted to the content height. The -1 marks the side left free.
                int deviceWidth = contentView.getWidth() - pageView.getView().getPaddingRight()
                        - pageView.getView().getPaddingLeft();
                scaledSize = FileUtils.calcScaledSize(FitMode.WIDTH, w, h, deviceWidth, -1);
            } else {
                scaledSize = FileUtils.calcScaledSize(FitMode.HEIGHT, w, h, -1, contentView.getHeight());
            }
            int width = scaledSize.getWidth();
            int height = scaledSize.getHeight();
            holder.pdfImageView.setTag(Integer.valueOf(index));
            holder.pdfImageView.setMinimumWidth(width);
            holder.pdfImageView.setMinimumHeight(height);
            FitMode fitMode = getFitMode();
            PageSize viewSize = new PageSize(contentView.getWidth(), contentView.getHeight());
            LayoutOptions options = new LayoutOptions(isForward, hasHighlight, hasBookmark, hasNote, lineSpacingMode,
                    hasCustomBackground, backgroundColor, hasPendingOpen, fontSettingsChanged, cropRect, pageIndex,
                    pageStyleAlt);
            TilePdfDrawable bmp = new TilePdfDrawable(BookActivity.this, pdfThreadPool, cacheManager, index, fitMode,
                    holder.pdfImageView, viewSize, scaledSize, options, null);
            actionHandler.applyColorFilter(bmp);
            holder.pdfImageView.setImageDrawable(bmp);
        }

        private void bindTextPage(PageViewHolder holder, int index) {
            PageInfo info = pageLines.getLine(index);
            TextView view = holder.lineTextView;
            view.setTag(Integer.valueOf(index));
            CharSequence text = info.getText();
            // Only one trailing newline is dropped, so "abc\n\n" becomes "abc\n". An empty text
            // stays empty.
            CharSequence finalText = text.length() > 0 && text.charAt(text.length() - 1) == '\n'
                    ? text.subSequence(0, text.length() - 1) : text;
            int page = info.getPageIndex();
            CharSequence styledText = eventRouter.keepSelectedSpans(page, finalText);
            CharSequence sliced = eventRouter.sliceFileText(page, styledText);
            CharSequence searchResults = eventRouter.sliceSearchText(page, sliced);
            eventRouter.setLinkMovement(view, searchResults);
            eventRouter.updateLineView(view, page, false);
            view.setText(searchResults);
        }

        @Override
        public void onBindViewHolder(PageViewHolder holder, int index) {
            // The offset keeps the item view's tag apart from the plain index tagged on its inner
            // text and image views; index 5 is tagged 100000005 here and 5 on the inner view.
            holder.itemView.setTag(Integer.valueOf(100000000 + index));
            holder.itemView.setBackgroundColor(backgroundColor);
            applyPaddingMode(holder.lineTextView);
            applyTextStyle(holder.lineTextView);
            applySelectionStyle(holder.lineTextView);
            styleHeader(infoView);
            updateInfoView();
            // Type 0 is plain text, 10 is HTML and 20 is PDF. Any other type binds nothing and
            // leaves both views as the recycled holder had them.
            int fileType = currentItem.fileType;
            if (fileType == 0) {
                holder.lineTextView.setVisibility(View.VISIBLE);
                holder.pdfImageView.setVisibility(View.GONE);
                bindTextPage(holder, index);
            } else if (fileType == 10) {
                holder.lineTextView.setVisibility(View.VISIBLE);
                holder.pdfImageView.setVisibility(View.GONE);
                bindHtmlPage(holder, index);
            } else if (fileType == 20) {
                holder.lineTextView.setVisibility(View.GONE);
                holder.pdfImageView.setVisibility(View.VISIBLE);
                bindPdfPage(holder, index);
            }
        }

        @Override
        public void onBindViewHolder(PageViewHolder holder, int index, List<Object> payloads) {
            // While isLoading is set through setFullScreen, every bind is skipped and recycled
            // views keep their old content. Only the first payload is read, and it must be an
            // Integer or the cast throws.
            if (!isLoading) {
                if (payloads.isEmpty()) {
                    onBindViewHolder(holder, index);
                } else {
                    int actionType = (Integer) payloads.get(0);
                    // Payload 1 reapplies only padding and text style; payload 2 reapplies image
                    // spans for HTML or the color filter for PDF, without a full rebind.
                    if (actionType == 1) {
                        applyPadding(holder.lineTextView);
                        applyTextStyle(holder.lineTextView);
                    }
                    if (actionType == 2) {
                        int fileType = currentItem.fileType;
                        if (fileType == 10) {
                            TextView textView = holder.lineTextView;
                            textView.setText(eventRouter.collectImageSpans(textView));
                        } else if (fileType == 20) {
                            ImageView close = holder.pdfImageView;
                            actionHandler.applyColorFilter(close.getDrawable());
                        }
                    }
                }
            }
        }

        @Override
        public PageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_text_page_1p_scroll, parent, false);
            return new PageViewHolder(view);
        }

        @Override
        public void onViewAttachedToWindow(PageViewHolder holder) {
            // toggling the enabled state resets the text view's selection state
            holder.lineTextView.setEnabled(false);
            holder.lineTextView.setEnabled(true);
        }

        @Override
        public void setPage(int page) {
            pageSpacing = page;
        }

        @Override
        public int getItemCount() {
            return pageSpacing;
        }

        @Override
        public void setFullScreen(boolean fullScreen) {
            isLoading = fullScreen;
        }

        @Override
        public PageAdapter2 getReaderSettings() {
            return this;
        }

        @Override
        public PageAdapter getDisplayMode() {
            return null;
        }

        class PageViewHolder extends RecyclerView.ViewHolder {
            private LineTextView lineTextView;
            private ImageView pdfImageView;

            private PageViewHolder(View itemView) {
                super(itemView);
                lineTextView = (LineTextView) itemView.findViewById(R.id.page_txt);
                pdfImageView = (ImageView) itemView.findViewById(R.id.page_pdf);
                // The note id set is shared, not copied, so later changes to noteIds show up in
                // every text holder.
                if (currentItem.fileType == 0 || currentItem.fileType == 10) {
                    lineTextView.setHashLinkEvent(noteIds);
                }
                if (currentItem.fileType == 0 || currentItem.fileType == 10) {
                    ((FrameLayout2) itemView.findViewById(R.id.page_layout)).setActivity(BookActivity.this);
                }
                // In horizontal PDF mode each page wraps its width and fills the height, so pages
                // sit side by side and are scaled to the height.
                if (currentItem.fileType == 20 && !isVertical) {
                    FrameLayout2 pageLayout = (FrameLayout2) itemView.findViewById(R.id.page_layout);
                    ViewGroup.LayoutParams layout = pageLayout.getLayoutParams();
                    layout.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    layout.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    ViewGroup.LayoutParams pdf = pdfImageView.getLayoutParams();
                    pdf.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    pdf.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    pageLayout.setLayoutParams(layout);
                    pdfImageView.setLayoutParams(pdf);
                }
            }
        }
    }

    public class ItemOpener {
        private void openItem(FileEntry entry) {
            ListDirItem item = new ListDirItem(BookActivity.this, entry);
            // Only plain text files are checked for existence here. PDF files are checked later,
            // when they are opened.
            if (item.fileType == 0 && !FileUtils.fileExists(BookActivity.this, item.fileLocation)) {
                Toast.makeText(BookActivity.this, R.string.error_msg19, Toast.LENGTH_SHORT).show();
                return;
            }
            int openMode = bookControls.getOpenMode();
            if (openMode == 0) {
                // Mode 0 asks whether to resume only when a saved page exists, mode 1 keeps the
                // saved position, and mode 2 always starts from the beginning. Any other mode
                // opens nothing.
                if (item.lastPage > 0) {
                    new ResumePositionDialog(BookActivity.this, item, new ResumePositionDialog.Listener() {
                        @Override
                        public void onChoice(boolean reset) {
                            if (reset) {
                                // target is the same object as item, so the reset also clears the
                                // position on item itself.
                                ListDirItem target = item;
                                target.lastPage = 0;
                                target.lastOffset = 0;
                                target.lastProgress = 0.0F;
                                ItemOpener.this.checkAndOpen(target);
                            } else {
                                ItemOpener.this.checkAndOpen(item);
                            }
                        }
                    });
                } else {
                    checkAndOpen(item);
                }
            } else if (openMode == 1) {
                checkAndOpen(item);
            } else if (openMode == 2) {
                item.lastPage = 0;
                item.lastOffset = 0;
                item.lastProgress = 0.0F;
                checkAndOpen(item);
            }
        }

        private void checkAndOpen(ListDirItem item) {
            // Only a PDF goes through the password check. Every other type opens straight away.
            if (item.fileType == 20) {
                Runnable action = new Runnable() {
                    @Override
                    public void run() {
                        // The action runs directly or from the password dialog's callback. A
                        // failed unlock shows an error and closes this book.
                        if (PdfUtil.unlockWithPassword(BookActivity.this, item.size, item.title, item.path, item.extra)) {
                            ItemOpener.this.launchReader(item);
                        } else {
                            Toast.makeText(BookActivity.this, R.string.error_msg14, Toast.LENGTH_SHORT).show();
                            BookActivity.this.closeBook();
                        }
                    }
                };
                try {
                    // lets the IOException handler below stand
                    if (false) {
                        throw (IOException) null;
                    }
                    if (PdfUtil.needsPassword(BookActivity.this, item.size, item.title, item.path)) {
                        new DialogHelper().showPasswordDialog(BookActivity.this, item,
                                which -> action.run());
                    } else {
                        action.run();
                    }
                } catch (NullPointerException e2) {
                    e2.printStackTrace();
                    Toast.makeText(BookActivity.this, R.string.error_msg21, Toast.LENGTH_SHORT).show();
                    BookActivity.this.closeBook();
                } catch (IOException e2) {
                    e2.printStackTrace();
                    Toast.makeText(BookActivity.this, R.string.error_msg14, Toast.LENGTH_SHORT).show();
                    BookActivity.this.closeBook();
                } catch (UnsatisfiedLinkError e2) {
                    e2.printStackTrace();
                    Toast.makeText(BookActivity.this, R.string.error_msg18, Toast.LENGTH_SHORT).show();
                    BookActivity.this.closeBook();
                }
            } else {
                launchReader(item);
            }
        }

        private void launchReader(ListDirItem item) {
            Intent reopen = new Intent(BookActivity.this, BookActivity.class);
            // The Messenger is forwarded as is, so the reopened activity reports to the same list
            // handler. bookIntent must already be set.
            Messenger messenger = (Messenger) BookActivity.this.bookIntent.getParcelableExtra("ListHandler");
            reopen.putExtra("ListDirItem", item);
            reopen.putExtra("ListHandler", messenger);
            reopen.putExtra("callActivity", 1);
            reopen.putExtra("isUpdated", BookActivity.this.brightnessChanged);
            // 33554432 is Intent.FLAG_ACTIVITY_FORWARD_RESULT, so a caller waiting on this
            // activity's result gets it from the new instance instead.
            reopen.setFlags(33554432);
            BookActivity.this.startActivity(reopen);
            // The position is saved after the new instance has been started. This activity then
            // closes after 250 ms, not at once.
            BookActivity.this.saveReadingPosition(true);
            BookActivity.this.pageView.getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    BookActivity.this.closeBook();
                }
            }, 250L);
        }

        /**
         * With brightnessFlagA off, any filter is cleared. Otherwise brightnessLevel3 is a
         * percentage: 100 blends fully to white, which leaves the page unchanged, and lower values
         * move toward the darker base and dim the page more.
         */
        private void applyColorFilter(Drawable drawable) {
            boolean isWarm = brightnessFlagA;
            boolean isCold = brightnessFlagB;
            int percent = brightnessLevel3;
            if (isWarm) {
                float alpha = percent / 100.0F;
                int color = isCold
                        ? ColorUtils.blendARGB(ColorUtils.blendARGB(4144959, 14992483, 0.5F), 16777215, alpha)
                        : ColorUtils.blendARGB(5592405, 16777215, alpha);
                // With an add of 0, LightingColorFilter scales each RGB channel by the matching
                // channel of color / 255. The blended colors carry no alpha, which this filter
                // ignores.
                drawable.setColorFilter(new LightingColorFilter(color, 0));
            } else {
                drawable.clearColorFilter();
            }
        }
    }

    private class LayoutPadder {
        private void updatePadding() {
            applyHorizontalPadding();
            applyBottomPadding();
        }

        private void applyHorizontalPadding() {
            // Padding is only changed while autoScroll is off. The top padding is always zero, and
            // the bottom is 36 dp in vertical mode and 0 otherwise.
            if (!autoScroll) {
                int left = pageView.getViewRecycler().getPaddingLeft();
                int right = pageView.getViewRecycler().getPaddingRight();
                if (isVertical) {
                    pageView.getViewRecycler()
                            .setPadding(left, 0, right, (int) FileUtils.dpToPx(BookActivity.this, 36.0F));
                } else {
                    pageView.getViewRecycler().setPadding(left, 0, right, 0);
                }
            }
        }

        private void applyBottomPadding() {
            if (!autoScroll && currentItem.fileType == 20) {
                int bottom = pageView.getViewRecycler().getPaddingBottom();
                // Only a vertical, left-to-right PDF with brightnessEnabled gets side padding of
                // brightness / 2 of the width on each side. A width of 1080 and a brightness of
                // 0.2 give 108 px per side. The bottom padding is kept.
                if (isVertical && !isRightToLeft() && brightnessEnabled) {
                    float halfPadding = pageView.getViewRecycler().getWidth() * brightness / 2.0F;
                    int padding = (int) halfPadding;
                    pageView.getViewRecycler().setPadding(padding, 0, padding, bottom);
                    return;
                }
                pageView.getViewRecycler().setPadding(0, 0, 0, bottom);
            }
        }

        private void tintProgressBar(ProgressBar bar) {
            // setIndeterminateTintList needs API 21. Below that the bar keeps its default tint.
            if (Build.VERSION.SDK_INT >= 21) {
                // A light background gets a dark grey spinner and a dark background gets a light
                // one, so the spinner stays visible.
                if (FileUtils.isLightColor(backgroundColor)) {
                    bar.setIndeterminateTintList(ColorStateList.valueOf(Color.parseColor("#757575")));
                } else {
                    bar.setIndeterminateTintList(ColorStateList.valueOf(Color.parseColor("#E0E0E0")));
                }
            }
        }

        /**
         * This matches the condition of the side-padding branch in applyBottomPadding, except that
         * brightnessEnabled is not checked.
         */
        public boolean needsExtraPadding() {
            return currentItem.fileType == 20 && !autoScroll
                    && isVertical && !isRightToLeft();
        }
    }
}
