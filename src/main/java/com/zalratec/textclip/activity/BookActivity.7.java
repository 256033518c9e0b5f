package com.zalratec.textclip.activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.database.FileUtils;
import app.model.FitMode;
import app.model.PdfDocumentWrapper;
import app.model.PdfThreadPool;
import app.model.TilePdfDrawable;
import app.view.PageViewHost;
import app.view.ReaderController;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.zalratec.textclip.R;
import com.zalratec.textclip.FileType.FileContent;
import com.zalratec.textclip.FileType.LayoutOptions;
import com.zalratec.textclip.FileType.PageInfo;
import com.zalratec.textclip.FileType.PageLayout;
import com.zalratec.textclip.FileType.PageLines;
import com.zalratec.textclip.FileType.TextPaginator;
import com.zalratec.textclip.component.ListDirItem;
import com.zalratec.textclip.component.SettingsStore;
import com.zalratec.textclip.etc.Counter;
import com.zalratec.textclip.etc.PageSize;
import com.zalratec.textclip.etc.Timeout;
import com.zalratec.textclip.init.AppStorage;
import com.zalratec.textclip.widget.FrameLayout2;
import com.zalratec.textclip.widget.LineTextView;
import com.zalratec.textclip.widget.LinkTextView;
import com.zalratec.textclip.widget.MenuViewPager;
import com.zalratec.textclip.widget.PdfView;
import com.shockwave.pdfium.util.Size;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public class BookActivity extends AppCompatActivity {
    private AdView adView;
    boolean fontSettingsChanged;
    private AdRequest adRequest;
    float[] cropRect;
    private Timeout timeout;
    int pageIndex;
    TextView contentView;
    int pageStyleAlt;
    private PageLayout pageLayout;
    private FileContent bookContent2;
    private PageLines pageIndex2;
    private PdfDocumentWrapper cacheManager;
    private PdfThreadPool pdfThreadPool;
    private SettingsStore settingsStore;
    Intent launchIntent;
    Menu optionsMenu;
    boolean boldText;
    ListDirItem currentItem;
    MenuViewPager menuPager;
    PageViewHost pageView;
    int iconLevel0;
    int iconLevel1;
    int iconLevel2;
    LinearLayout bottomBar2;
    int iconLevel3;
    int iconLevel4;
    TextView progressText;
    private AppStorage appStorage;
    private Uri fileUri;
    boolean hasPendingOpen;
    private boolean isPaused = false;
    private boolean hasNotes = false;
    private boolean finishing = false;
    private final SpanFilter eventRouter = new SpanFilter();
    private final ItemOpener actionHandler = new ItemOpener();
    public final SharedPageState fileController = new SharedPageState();
    private Counter bookmarks = new Counter();
    GestureListener gestureListener2 = new GestureListener();
    boolean bookmarkOn = false;
    boolean isForward = true;
    /**
     * This is the ARGB int for Color.DKGRAY (0xFF444444), used for page and divider backgrounds.
     */
    int backgroundColor = -12303292;
    boolean hasHighlight = false;
    boolean hasBookmark = false;
    boolean hasNote = false;
    int lineSpacingMode = 0;
    boolean hasCustomBackground = false;
    float brightness = 0.0F;
    private HashSet<Long> primaryIds = new HashSet<>();
    private HashSet<Long> noteIds = new HashSet<>();
    private HashSet<Long> secondaryIds = new HashSet<>();
    /**
     * This zoom is shared by all pages. A value of 1 means no zoom, and anything above 1 is
     * reapplied to pages as they load or scroll out of view.
     */
    float zoomScale = 1.0F;

    public class PageAdapter extends RecyclerView.Adapter<PageAdapter.PageViewHolder> implements ReaderController {
        final int TYPE_SINGLE = 0;
        final int TYPE_DOUBLE = 1;
        int pageLimit = 1000;
        private boolean bindingPaused = false;
        /**
         * Weak references are used so that this list does not keep recycled page views alive.
         * Cleared entries are skipped when zoom is reset.
         */
        private List<WeakReference<PdfView>> pageViews = new LinkedList<>();
        private c.b.a.a.g_2 scaleChangeListener = new c.b.a.a.g_2() {
            @Override
            public void a(ImageView imageView, float progress) {
                // A progress of 0.99 or more counts as a finished scale change. Only then is the
                // new scale stored as the shared zoom and pushed to the off-screen pages.
                if (progress >= 0.99f) {
                    float scale = ((PdfView) imageView).getScale();
                    PageAdapter adapter = PageAdapter.this;
                    adapter.getActivity().zoomScale = scale;
                    adapter.resetOffscreenZoom();
                }
            }

            @Override
            public void b(float scaleFactor, float focusX, float focusY) {
            }
        };

        public PageAdapter() {
        }

        private CharSequence layoutPageText(CharSequence charSequence, boolean twoPage) {
            TextView textView = getActivity().contentView;
            // The available line width is the content view's width, halved in two-page mode, minus
            // the horizontal padding. For example, a width of 1080 with 24 px of padding on each
            // side gives 1080 / 2 - 48 = 492 in two-page mode.
            return ((TextPaginator) getActivity().bookContent2).applyLineSpans(getActivity(), charSequence, textView.getWidth() / (twoPage ? 2 : 1) - textView.getPaddingLeft() - textView.getPaddingRight(), textView);
        }

        class PageViewHolder extends RecyclerView.ViewHolder {
            private View pageDivider;
            private PdfView pdfMain;
            private PdfView pdfSub;
            private TextView pageNoMain;
            private TextView pageNoSub;
            private LineTextView txtMain;
            private LineTextView txtSub;

            private PageViewHolder(View view, int viewType) {
                super(view);
                this.txtMain = (LineTextView) view.findViewById(R.id.page_txt);
                this.pdfMain = (PdfView) view.findViewById(R.id.page_pdf);
                this.pageNoMain = (TextView) view.findViewById(R.id.page_no);
                // Only the double layout (viewType 1) has sub views. In the single layout, txtSub,
                // pdfSub, pageNoSub and pageDivider stay null, which is why later code checks
                // txtSub and pdfSub for null.
                if (viewType == 1) {
                    this.txtSub = (LineTextView) view.findViewById(R.id.page_txt_sub);
                    this.pdfSub = (PdfView) view.findViewById(R.id.page_pdf_sub);
                    this.pageNoSub = (TextView) view.findViewById(R.id.page_no_sub);
                    this.pageDivider = view.findViewById(R.id.page_line);
                }
                // For type 20, the text views are hidden (GONE) and the PDF views are shown
                // (VISIBLE).
                if (PageAdapter.this.getActivity().currentItem.fileType == 20) {
                    this.txtMain.setVisibility(8);
                    this.pdfMain.setVisibility(0);
                    if (viewType == 1) {
                        this.txtSub.setVisibility(8);
                        this.pdfSub.setVisibility(0);
                    }
                }
                if (PageAdapter.this.getActivity().currentItem.fileType == 0 || PageAdapter.this.getActivity().currentItem.fileType == 10) {
                    this.txtMain.setHashLinkEvent(getActivity().noteIds);
                    LinkTextView linkTextView = this.txtSub;
                    if (linkTextView != null) {
                        linkTextView.setHashLinkEvent(getActivity().noteIds);
                    }
                }
                if (PageAdapter.this.getActivity().currentItem.fileType == 20) {
                    this.pdfMain.setHashLinkEvent(getActivity().noteIds);
                    PdfView pdfView = this.pdfSub;
                    if (pdfView != null) {
                        pdfView.setHashLinkEvent(getActivity().noteIds);
                    }
                }
                if (PageAdapter.this.getActivity().currentItem.fileType == 0 || PageAdapter.this.getActivity().currentItem.fileType == 10) {
                    ((FrameLayout2) view.findViewById(R.id.page_layout)).setActivity(getActivity());
                }
            }
        }

        private void setPageTextAsync(TextView textView, int textOffset, CharSequence charSequence, boolean twoPage) {
            // Null text leaves whatever the view already shows. The text is filtered in order:
            // selection spans first, then file spans, then search spans, and the result is laid
            // out last.
            if (charSequence != null) {
                CharSequence keepSelectedSpans = getActivity().eventRouter.keepSelectedSpans(textOffset, charSequence);
                CharSequence sliceFileText = getActivity().eventRouter.sliceFileText(textOffset, keepSelectedSpans);
                CharSequence layoutPageText = layoutPageText(getActivity().eventRouter.sliceSearchText(textOffset, sliceFileText), getActivity().bookmarkOn);
                getActivity().eventRouter.setLinkMovement(textView, layoutPageText);
                getActivity().eventRouter.updateLineView(textView, textOffset, true);
                // The text is set as a spannable buffer so its spans can still be changed after it
                // is set.
                textView.setText(layoutPageText, TextView.BufferType.SPANNABLE);
            }
        }

        private void loadSingleTextPage(PageViewHolder pageViewHolder, int position) {
            if (pageViewHolder.n() != 1) {
                PageInfo line = getActivity().pageIndex2.getLine(position);
                TextView textView = pageViewHolder.txtMain;
                TextView pageNoView = pageViewHolder.pageNoMain;
                textView.setTag(Integer.valueOf(position));
                getActivity().setPageLabel(pageNoView, position);
                setPageTextAsync(textView, line.getPageIndex(), line.getText(), false);
            } else {
                TextView textView = pageViewHolder.txtMain;
                TextView pageNoView = pageViewHolder.pageNoMain;
                TextView textView2 = pageViewHolder.txtSub;
                TextView pageNoView2 = pageViewHolder.pageNoSub;
                // When isForward is false, the slots are swapped so that the first page goes in
                // the sub view and the following page goes in the main view.
                if (!getActivity().isForward) {
                    textView = pageViewHolder.txtSub;
                    pageNoView = pageViewHolder.pageNoSub;
                    textView2 = pageViewHolder.txtMain;
                    pageNoView2 = pageViewHolder.pageNoMain;
                }
                PageInfo line = getActivity().pageIndex2.getLine(position);
                textView.setTag(Integer.valueOf(position));
                // The second half of a spread is tagged position + 1000000 so that it stays
                // distinct from the first half's tag (position) while the position can still be
                // recovered by subtracting 1000000.
                textView2.setTag(Integer.valueOf(position + 1000000));
                getActivity().setPageLabel(pageNoView, line.getStartIndex());
                getActivity().setPageLabel(pageNoView2, line.getEndIndex());
                setPageTextAsync(textView, line.getPageIndex(), line.getText(), true);
                // The second page's text begins right after the first page's text. For example, a
                // page index of 5000 with 1200 characters of text puts the second page at offset
                // 6200, which keeps span offsets aligned.
                setPageTextAsync(textView2, line.getPageIndex() + line.getText().length(), line.getLabel(), true);
            }
        }

        private void loadDoubleTextPage(PageViewHolder pageViewHolder, int position) {
            if (pageViewHolder.n() != 1) {
                PageInfo line = getActivity().pageIndex2.getLine(position);
                TextView textView = pageViewHolder.txtMain;
                TextView pageNoView = pageViewHolder.pageNoMain;
                // The text view copies the pager's layout direction, so the text follows the same
                // reading direction as the pages.
                textView.setLayoutDirection(getActivity().pageView.getView().getLayoutDirection());
                textView.setTag(Integer.valueOf(position));
                getActivity().setPageLabel(pageNoView, line.getStartIndex());
                applyTextFilters(textView, line.getPageIndex(), line.getText());
            } else {
                TextView textView = pageViewHolder.txtMain;
                TextView pageNoView = pageViewHolder.pageNoMain;
                TextView textView2 = pageViewHolder.txtSub;
                TextView pageNoView2 = pageViewHolder.pageNoSub;
                if (!getActivity().isForward) {
                    textView = pageViewHolder.txtSub;
                    pageNoView = pageViewHolder.pageNoSub;
                    textView2 = pageViewHolder.txtMain;
                    pageNoView2 = pageViewHolder.pageNoMain;
                }
                textView.setLayoutDirection(getActivity().pageView.getView().getLayoutDirection());
                textView2.setLayoutDirection(getActivity().pageView.getView().getLayoutDirection());
                PageInfo line = getActivity().pageIndex2.getLine(position);
                textView.setTag(Integer.valueOf(position));
                textView2.setTag(Integer.valueOf(position + 1000000));
                getActivity().setPageLabel(pageNoView, line.getStartIndex());
                getActivity().setPageLabel(pageNoView2, line.getEndIndex());
                applyTextFilters(textView, line.getPageIndex(), line.getText());
                applyTextFilters(textView2, line.getPageIndex() + line.getText().length(), line.getLabel());
            }
        }

        /**
         * Unlike the type 0 path, this path also replaces image spans and drops a trailing
         * newline, and it sets the text without asking for a spannable buffer.
         */
        private void applyTextFilters(TextView textView, int textOffset, CharSequence charSequence) {
            CharSequence keepSelectedSpans = getActivity().eventRouter.keepSelectedSpans(textOffset, charSequence);
            CharSequence sliceFileText = getActivity().eventRouter.sliceFileText(textOffset, keepSelectedSpans);
            CharSequence sliceSearchText = getActivity().eventRouter.sliceSearchText(textOffset, sliceFileText);
            CharSequence replaceImageSpans = getActivity().eventRouter.replaceImageSpans(sliceSearchText);
            CharSequence stripTrailingNewline = getActivity().eventRouter.stripTrailingNewline(replaceImageSpans);
            getActivity().eventRouter.setLinkMovement(textView, stripTrailingNewline);
            getActivity().eventRouter.updateLineView(textView, textOffset, false);
            textView.setText(stripTrailingNewline);
        }

        private void loadDoubleImagePage(PageViewHolder pageViewHolder, int position) {
            boolean twoPage = pageViewHolder.n() == 1;
            if (!twoPage) {
                PageInfo line = getActivity().pageIndex2.getLine(position);
                PdfView pdfView = pageViewHolder.pdfMain;
                TextView pageNoView = pageViewHolder.pageNoMain;
                pdfView.setPageOrientation(getActivity().pageView.getViewPager2().getOrientation());
                pdfView.setTag(Integer.valueOf(position));
                getActivity().setPageLabel(pageNoView, line.getStartIndex());
                this.pageViews.add(new WeakReference(pdfView));
                loadPdfPage(line.getStartIndex(), twoPage, pdfView);
            } else {
                PdfView pdfView = pageViewHolder.pdfMain;
                TextView pageNoView = pageViewHolder.pageNoMain;
                PdfView pdfView2 = pageViewHolder.pdfSub;
                TextView pageNoView2 = pageViewHolder.pageNoSub;
                if (!getActivity().isForward) {
                    pdfView = pageViewHolder.pdfSub;
                    pageNoView = pageViewHolder.pageNoSub;
                    pdfView2 = pageViewHolder.pdfMain;
                    pageNoView2 = pageViewHolder.pageNoMain;
                }
                pdfView.setPageOrientation(getActivity().pageView.getViewPager2().getOrientation());
                pdfView2.setPageOrientation(getActivity().pageView.getViewPager2().getOrientation());
                pdfView.setLayoutDirection(getActivity().pageView.getView().getLayoutDirection());
                pdfView2.setLayoutDirection(getActivity().pageView.getView().getLayoutDirection());
                // The first and second halves are marked as sides 1 and 2 under their own tag key.
                // This is kept separate from the position tag.
                pdfView.setTag(R.id.tag_side_position, Integer.valueOf(1));
                pdfView2.setTag(R.id.tag_side_position, Integer.valueOf(2));
                PageInfo line = getActivity().pageIndex2.getLine(position);
                pdfView.setTag(Integer.valueOf(position));
                pdfView2.setTag(Integer.valueOf(position + 1000000));
                getActivity().setPageLabel(pageNoView, line.getStartIndex());
                getActivity().setPageLabel(pageNoView2, line.getEndIndex());
                this.pageViews.add(new WeakReference(pdfView));
                this.pageViews.add(new WeakReference(pdfView2));
                loadPdfPage(line.getStartIndex(), twoPage, pdfView);
                loadPdfPage(line.getEndIndex(), twoPage, pdfView2);
                // The divider between the two pages takes the page background color.
                pageViewHolder.pageDivider.setBackgroundColor(getActivity().backgroundColor);
                pageViewHolder.pageDivider.setVisibility(0);
            }
        }

        private void loadPdfPage(int pageNumber, boolean twoPage, ImageView imageView) {
            // The old drawable is cleared first, so a recycled view does not show the previous
            // page while the new one is set up.
            imageView.setImageDrawable(null);
            Size size = getActivity().cacheManager.getPageSize(pageNumber);
            int width = size.getWidth();
            int height = size.getHeight();
            int columns = twoPage ? 2 : 1;
            FitMode fitMode = getActivity().getFitMode();
            PageSize pageSize = new PageSize(getActivity().contentView.getWidth(), getActivity().contentView.getHeight());
            // The target size is always fitted on both axes within one column: the content width
            // divided by the number of columns (for example, 1080 / 2 = 540) by the full height.
            // The user's fit mode goes to the drawable separately.
            PageSize calcScaledSize = FileUtils.calcScaledSize(FitMode.BOTH, width, height, getActivity().contentView.getWidth() / columns, getActivity().contentView.getHeight());
            BookActivity bookActivity = getActivity();
            LayoutOptions layoutOptions = new LayoutOptions(bookActivity.isForward, bookActivity.hasHighlight, bookActivity.hasBookmark, bookActivity.hasNote, bookActivity.lineSpacingMode, bookActivity.hasCustomBackground, bookActivity.backgroundColor, bookActivity.hasPendingOpen, bookActivity.fontSettingsChanged, bookActivity.cropRect, bookActivity.pageIndex, bookActivity.pageStyleAlt);
            TilePdfDrawable.PageLoadListener loadListener = new TilePdfDrawable.PageLoadListener() {
                @Override
                public void onLoaded() {
                    // After a page finishes loading, the shared zoom is reapplied only if the user
                    // has zoomed in past 1.
                    if (PageAdapter.this.getActivity().zoomScale > 1.0f) {
                        PageAdapter.this.resetZoom((c.b.a.a.m) imageView);
                    }
                }
            };
            TilePdfDrawable tilePdfDrawable = new TilePdfDrawable(getActivity(), getActivity().pdfThreadPool, getActivity().cacheManager, pageNumber, fitMode, imageView, pageSize, calcScaledSize, layoutOptions, loadListener);
            getActivity().actionHandler.applyColorFilter(tilePdfDrawable);
            imageView.setImageDrawable(tilePdfDrawable);
            PdfView pdfView = (PdfView) imageView;
            pdfView.setupGestures(getActivity(), getActivity().gestureListener2);
            pdfView.setOnScaleChangeListener(this.scaleChangeListener);
        }

        private void resetOffscreenZoom() {
            int currentItem = getActivity().pageView.getCurrentItem();
            for (int index = 0; index < this.pageViews.size(); index++) {
                PdfView pdfView = (PdfView) this.pageViews.get(index).get();
                if (pdfView != null) {
                    int tagPosition = ((Integer) pdfView.getTag()).intValue();
                    // A view is left alone if it shows the current item, either as the first half
                    // (tag == position) or as the second half (tag == position + 1000000). Every
                    // other live view is reset to the shared zoom.
                    if (tagPosition != currentItem && tagPosition - 1000000 != currentItem) {
                        resetZoom(pdfView);
                    }
                }
            }
        }

        public void resetZoom(final c.b.a.a.m zoomableImageView) {
            if (zoomableImageView.getAttacher() != null) {
                zoomableImageView.post(new Runnable() {
                    @Override
                    public void run() {
                        // The zoom is posted so that it runs after the view's pending layout.
                        // Pages before the current item are anchored at the right edge and later
                        // pages at the left edge. The sides flip when isForward is false, so each
                        // page lines up with the edge facing the current page.
                        if (getActivity().zoomScale > 1.0f) {
                            int currentItem = getActivity().pageView.getCurrentItem();
                            int tagValue = ((Integer) zoomableImageView.getTag()).intValue();
                            int tagPosition = tagValue > 100000 ? tagValue - 100000 : tagValue;
                            float scale = getActivity().zoomScale;
                            if (getActivity().isForward) {
                                if (currentItem > tagPosition) {
                                    zoomableImageView.b(scale, (float) zoomableImageView.getWidth(), 0.0f, false);
                                } else {
                                    zoomableImageView.b(scale, 0.0f, 0.0f, false);
                                }
                            } else if (currentItem > tagPosition) {
                                zoomableImageView.b(scale, 0.0f, 0.0f, false);
                            } else {
                                zoomableImageView.b(scale, (float) zoomableImageView.getWidth(), 0.0f, false);
                            }
                        } else {
                            // With no shared zoom in effect, the page goes back to a scale of 1.
                            zoomableImageView.b(1.0f, 0.0f, 0.0f, false);
                        }
                        zoomableImageView.getAttacher().p0();
                    }
                });
            }
        }

        final BookActivity getActivity() {
            return BookActivity.this;
        }

        @Override
        public void onBindViewHolder(PageViewHolder pageViewHolder, int position) {
            // The whole item is tagged 100000000 + position, a separate range from the page views'
            // position and position + 1000000 tags, so that the item and its page views can be
            // told apart by tag.
            pageViewHolder.itemView.setTag(Integer.valueOf(100000000 + position));
            pageViewHolder.itemView.setBackgroundColor(getActivity().backgroundColor);
            // Styling is reapplied on every bind because holders are recycled between pages.
            getActivity().applyPadding(pageViewHolder.txtMain);
            getActivity().applyTextStyle(pageViewHolder.txtMain);
            getActivity().applySelectionStyle(pageViewHolder.txtMain);
            getActivity().styleHeader(pageViewHolder.pageNoMain);
            getActivity().updateInfoView();
            if (pageViewHolder.n() == 1) {
                getActivity().applyPadding(pageViewHolder.txtSub);
                getActivity().applyTextStyle(pageViewHolder.txtSub);
                getActivity().applySelectionStyle(pageViewHolder.txtSub);
                getActivity().styleHeader(pageViewHolder.pageNoSub);
            }
            if (getActivity().currentItem.fileType == 0) {
                loadSingleTextPage(pageViewHolder, position);
            } else if (getActivity().currentItem.fileType == 10) {
                loadDoubleTextPage(pageViewHolder, position);
            } else if (getActivity().currentItem.fileType == 20) {
                loadDoubleImagePage(pageViewHolder, position);
            }
        }

        @Override
        public void onBindViewHolder(PageViewHolder pageViewHolder, int position, List<Object> list) {
            // While setFullScreen(true) is in effect, every bind is skipped, including full binds.
            // An empty payload means a full rebind. Payload 2 only refreshes image spans or the
            // color filter on the views already bound.
            if (!this.bindingPaused) {
                if (list.isEmpty()) {
                    onBindViewHolder(pageViewHolder, position);
                } else if (((Integer) list.get(0)).intValue() == 2) {
                    if (getActivity().currentItem.fileType == 10) {
                        TextView textView = pageViewHolder.txtMain;
                        textView.setText(getActivity().eventRouter.collectImageSpans(textView));
                        if (pageViewHolder.n() == 1) {
                            TextView textView2 = pageViewHolder.txtSub;
                            textView2.setText(getActivity().eventRouter.collectImageSpans(textView2));
                        }
                    } else if (getActivity().currentItem.fileType == 20) {
                        ImageView imageView = pageViewHolder.pdfMain;
                        getActivity().actionHandler.applyColorFilter(imageView.getDrawable());
                        if (pageViewHolder.n() == 1) {
                            ImageView imageView2 = pageViewHolder.pdfSub;
                            getActivity().actionHandler.applyColorFilter(imageView2.getDrawable());
                        }
                    }
                }
            }
        }

        @Override
        public void setFullScreen(boolean paused) {
            this.bindingPaused = paused;
        }

        @Override
        public PageViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View inflate;
            if (viewType == 0) {
                inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_text_page_1p, viewGroup, false);
            } else {
                inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_text_page_2p, viewGroup, false);
            }
            return new PageViewHolder(inflate, viewType);
        }

        @Override
        public void C(PageViewHolder pageViewHolder) {
            // Toggling enabled off and then on again leaves the view enabled, but it still runs
            // the view's enable-state handling once.
            pageViewHolder.txtMain.setEnabled(false);
            pageViewHolder.txtMain.setEnabled(true);
            if (pageViewHolder.txtSub != null) {
                pageViewHolder.txtSub.setEnabled(false);
                pageViewHolder.txtSub.setEnabled(true);
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (!getActivity().bookmarkOn) {
                return 0;
            }
            int fileType = getActivity().currentItem.fileType;
            if (fileType != 0) {
                // Two-page mode uses the double layout (1). For types 10 and 20, a line whose end
                // index is -1 has no second page, so it falls back to the single layout (0). Type
                // 0 always uses the double layout in two-page mode, and other types always use the
                // single layout.
                return (fileType == 10 || fileType == 20) ? getActivity().pageIndex2.getLine(position).getEndIndex() == -1 ? 0 : 1 : 0;
            }
            return 1;
        }

        @Override
        public int getItemCount() {
            return this.pageLimit;
        }

        @Override
        public void setPage(int page) {
            this.pageLimit = page;
        }

        @Override
        public PageAdapter2 getReaderSettings() {
            return null;
        }

        @Override
        public PageAdapter getDisplayMode() {
            return this;
        }
    }
}
