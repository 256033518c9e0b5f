/*
 * Splits a chapter's text, which may contain image spans, into screen-sized pages and keeps each
 * page's text and start offset. layout is the entry point: it re-measures images, increments the
 * shared progress counter, and either rebuilds pages from offsets cached in the chapter's
 * SharedPreferences or paginates afresh and saves the result. When the cache is used and
 * forceVerify is set, a delayed background thread re-paginates and compares the result with the
 * cached pages. The progress counter works as a generation number: any pagination or check that
 * sees it pass its captured value stops early. The getters return the live lists that layout
 * refills in place.
 */
package com.zalratec.textclip.FileType;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ImageSpan;
import android.widget.TextView;

import app.database.FileUtils;
import app.database.PageCacheHelper;
import app.database.TextHelper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalratec.textclip.etc.Counter;
import com.zalratec.textclip.etc.ReadPosition;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.TreeSet;

public class TextPager implements PageLayout {
    private CharSequence text;
    private ArrayList<ReadPosition> sourceItems;          // Book 내부 각각 챕터 및 나타냄
    private final long bookId;
    private final String bookPath;
    /**
     * Shared generation counter; layout increments it, and long paginations and background checks
     * stop once it exceeds the value they captured.
     */
    private final Counter progress;
    /**
     * Parallel lists: entry i holds page i's text and its start offset in text.
     */
    private ArrayList<CharSequence> pageTexts = new ArrayList<>();
    private ArrayList<Integer> pageOffsets = new ArrayList<>();
    /**
     * The same offsets kept sorted, so a floor lookup finds the page starting at or before a
     * position.
     */
    private TreeSet<Integer> offsetSet = new TreeSet<>();

    public TextPager(CharSequence text
            , ArrayList<ReadPosition> items
            , long bookId, String bookPath
            , Counter progress) {
        this.text = text;
        this.sourceItems = items;
        this.bookId = bookId;
        this.bookPath = bookPath;
        this.progress = progress;
    }

    // 페이지 나누어진 상태의 텍스트 offset들을 리턴. 각 페이지의 문자열 길이 누적 합 반환
    private ArrayList<Integer> computeOffsets(ArrayList<CharSequence> pageTexts) {
        ArrayList<Integer> offsetArray = new ArrayList<>();
        // Running sum of page lengths: pages of length 5, 3 and 4 give [0, 5, 8]. The total length
        // is not appended.
        int offset = 0;
        for (int i = 0; i < pageTexts.size(); i++) {
            offsetArray.add(offset);
            offset += pageTexts.get(i).length();
        }
        return offsetArray;
    }
    // 나누어진 각 offsetlist 에 따라 페이지 나누어진 텍스트들 구성
    private ArrayList<CharSequence> sliceByOffsets(ArrayList<Integer> offsetArray) {
        ArrayList<CharSequence> ret = new ArrayList<>();
        // Inverse of computeOffsets: offsets [0, 5, 8] over a 12-character text give [0,5), [5,8)
        // and [8,12). Offsets must ascend and lie within the text, or subSequence throws.
        for (int i = 0; i < offsetArray.size(); i++) {
            int pageOffset = offsetArray.get(i);
            int nextPageOffset = i == offsetArray.size() - 1
                    ? text.length()       // if last, to the end of text
                    : offsetArray.get(i + 1);
            ret.add(text.subSequence(pageOffset, nextPageOffset));
        }
        return ret;
    }
    // 텍스트 페이지 나누는 함수. 길이가 너무 긴 text 의 경우 처리하는 부분 포함
    private ArrayList<CharSequence> paginate(Activity activity
            , TextPaint textPaint
            , TextView parentView
            , boolean wideAllowed
            , int cancelBase
    ) {
        ArrayList<CharSequence> ret = new ArrayList<CharSequence>();
        // Above 150000 characters the text is laid out in segments that end at the positions from
        // collectBreakPositions, each paged separately. A page therefore never crosses a segment
        // end.
        if (text.length() > 150000) {
            final ArrayList<Integer> boundary
                    = PageCacheHelper.collectBreakPositions(text, sourceItems);
            int offset = 0;
            // A newer layout call increments progress, so this run stops early once the
            // count passes cancelBase or the activity is finishing. The result may then be
            // partial.
            for (int i = 0; i < boundary.size()
                    && !activity.isFinishing()
                    && cancelBase >= progress.getCount()
                    ; i++
            ) {
                int size = boundary.get(i);
                ret.addAll(
                        splitIntoScreens(
                                textPaint
                                , parentView
                                , text.subSequence(offset, size)
                                , wideAllowed
                        ));
                offset = size;
            }
            // Walks backwards so removals do not shift the indices still to be checked.
            for (int i = ret.size() - 1; i >= 0; i--)
                if (ret.get(i).length() == 0) ret.remove(i);
        } else {
            ret = splitIntoScreens(
                    textPaint
                    , parentView
                    , text
                    , wideAllowed
            );
        }
        return ret;
    }
    @Override
    public ArrayList<Integer> getOffsets() {
        // This getter and getTitles return the live lists, which later layout calls refill in
        // place.
        return this.pageOffsets;
    }

    @Override
    public ArrayList<CharSequence> getTitles() {
        return this.pageTexts;
    }

    @Override
    public int getCount() {
        return this.pageOffsets.size();
    }

    @Override
    public TreeSet<Integer> getSortedOffsets() {
        return this.offsetSet;
    }

    private void restoreState(ArrayList<CharSequence> pageTexts, ArrayList<Integer> offsetArray) {
        // Refills the existing collections instead of replacing them, so lists already returned by
        // the getters see the new pages.
        this.pageTexts.clear();
        this.pageTexts.addAll(pageTexts);
        this.pageOffsets.clear();
        this.offsetSet.clear();
        this.pageOffsets.addAll(offsetArray);
        this.offsetSet.addAll(offsetArray);
    }

    private void storePages(ArrayList<CharSequence> pageTexts) {
        // Same as restoreState, except that the offsets are derived from the running sum of page
        // lengths.
        int offset = 0;
        this.pageTexts.clear();
        this.pageTexts.addAll(pageTexts);
        this.pageOffsets.clear();
        this.offsetSet.clear();
        for (int i = 0; i < pageTexts.size(); i++) {
            this.pageOffsets.add(offset);
            offset += pageTexts.get(i).length();
        }
        this.offsetSet.addAll(this.pageOffsets);
    }

    // split the text into screen-sized pages
    private ArrayList<CharSequence> splitIntoScreens(TextPaint textPaint
            , TextView parentView
            , CharSequence text
            , boolean wideAllowed
    ) {
        ArrayList<CharSequence> ret = new ArrayList<>();
        // get viewSize to fit a screen
        int textViewWidth = parentView.getWidth() - parentView.getPaddingLeft() -
                parentView.getPaddingRight();
        int textViewHeight = parentView.getHeight() - parentView.getPaddingTop()
                - parentView.getPaddingBottom();
        int usingHeight = textViewHeight;

        int startOffset = 0;
        // In wide mode two pages sit side by side, so lines wrap at half the view width minus
        // padding.
        int screenWidth = wideAllowed
                ?parentView.getWidth() / 2
                    - parentView.getPaddingLeft() - parentView.getPaddingRight()
                : textViewWidth;

        StaticLayout screenLayout = TextHelper.buildStaticLayout(text
                , textPaint
                , screenWidth
                , parentView);
        int lineCount = screenLayout.getLineCount();
        for(int i=0;i<lineCount; i++){

            if(usingHeight < screenLayout.getLineBottom(i) ){
                ret.add(text.subSequence(startOffset,screenLayout.getLineStart(i)));
                startOffset = screenLayout.getLineStart(i);
                usingHeight = screenLayout.getLineTop(i) + textViewHeight;
            }
            // The last line always closes the final page. A first line taller than the view yields
            // an empty first page.
            if(i==lineCount-1){
                ret.add(text.subSequence(startOffset,screenLayout.getLineEnd(i)));
                break;
            }
        }
        return ret;
    }
    // 텍스트 게시를 위한 설정. 페이지 분할 후 각 offset, text 들에 대해 pageTexts, pageOffsets 설정
    @Override
    public void layout(final Activity activity
            , final TextPaint textPaint
            , final TextView parentView
            , final boolean wideAllowed
            , final int cancelBase
            , boolean forceVerify) {
            // Image bounds set the heights of lines that contain images, so every
            // LazyImageDrawable is re-measured for the current view before any paging.
            SpannableString newText = new SpannableString(this.text);
            ImageSpan[] spans = newText.getSpans(0, newText.length(), ImageSpan.class);
            // ImageSpan to set a LazyImageDrawable
            for (int i = 0; i < spans.length; i++) {
                if (!(spans[i].getDrawable() instanceof LazyImageDrawable)) continue;
                LazyImageDrawable drawable = (LazyImageDrawable) spans[i].getDrawable();
                drawable.measureFor(parentView, wideAllowed);        //re-measure
            }
            text = newText;
            // After this increment, earlier pagination loops and verification threads see a count
            // above their cancelBase and stop.
            progress.increment();
            final String name = FileUtils.buildChapterPrefsName(bookId, bookPath);
            SharedPreferences prefs = activity.getSharedPreferences(name, Context.MODE_PRIVATE);
            // The key combines text length, view and wide mode, so changing any of them forces a
            // fresh pagination.
            final String pageCacheKey = PageCacheHelper.buildPageListCacheKey(
                    activity
                    , text.length(), parentView, wideAllowed);
            String oldPageCacheKey = PageCacheHelper.loadCacheKey(prefs);
            // Cache hit: pages are rebuilt by slicing the text at the stored offsets without any
            // layout work.
            if (oldPageCacheKey != null && oldPageCacheKey.equals(pageCacheKey)) {
                PageCacheHelper.saveCacheTimestamp(prefs);
                final ArrayList<Integer> cacheList = PageCacheHelper.loadCacheList(prefs);
                final ArrayList<CharSequence> pageTexts = sliceByOffsets(cacheList);
                restoreState(pageTexts, cacheList);
                // unless the text is very large, re-paginate in the background and compare
                // the result with the cached pages
                if (forceVerify
                        && text.length() < 400000) {
                    Runnable templateTask = new Runnable() {
                        // Captures the generation at creation, so a later layout call stops this
                        // comparison.
                        int cancelBase = progress.getCount();

                        @Override
                        public void run() {
                            ArrayList<CharSequence> newPageTexts = paginate(activity
                                    , textPaint
                                    , parentView
                                    , wideAllowed
                                    , progress.getCount());
                            // Stops when the activity finishes or a newer layout call increments
                            // progress. If all compared pages match, the cache is left as is.
                            for (int i = 0; i < newPageTexts.size()
                                    && !activity.isFinishing()
                                    && progress.getCount() <= cancelBase; i++) {
                                CharSequence newTxt = newPageTexts.get(i);
                                CharSequence cachedTxt = pageTexts.get(i);
                                // On the first differing page, this clears and deletes the prefs
                                // for this chapter, logs both layout heights and offset lists,
                                // then records an exception with the page index.
                                if (!newTxt.toString().equals(cachedTxt.toString())) {
                                    prefs.edit().clear().commit();
                                    // Android keeps SharedPreferences as XML files in shared_prefs
                                    // beside the files directory, so this removes the chapter's
                                    // file as well as its contents.
                                    File file = new File(
                                            activity.getFilesDir()
                                            , "../shared_prefs/" + name + ".xml");
                                    file.delete();
                                    final String pageCacheKey = PageCacheHelper.buildPageListCacheKey(
                                            activity
                                            , text.length(), parentView, wideAllowed);
                                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                                    crashlytics.log("D/PageCache:" + pageCacheKey);
                                    int width = parentView.getWidth() - parentView.getPaddingLeft()
                                            - parentView.getPaddingRight();
                                    StaticLayout layout = TextHelper.buildStaticLayout(newTxt
                                            , textPaint
                                            , width
                                            , parentView);
                                    StaticLayout cachedLayout = TextHelper.buildStaticLayout(cachedTxt
                                            , textPaint
                                            , width
                                            , parentView);
                                    crashlytics.log("D/statcPage:" + String.valueOf(layout.getHeight()));
                                    crashlytics.log("D/cachePage:"
                                            + String.valueOf(cachedLayout.getHeight()));
                                    crashlytics.log("D/statcList:" + computeOffsets(newPageTexts).toString());
                                    crashlytics.log("D/cacheList:" + cacheList.toString());
                                    crashlytics.recordException(new RuntimeException("not equal PageCache" + i));
                                    return;
                                }
                            }
                        }
                    };
                    // A daemon thread at lowest priority does not keep the process alive and
                    // yields to the UI. It is started on the main looper after 2500 ms, and not at
                    // all if the activity is finishing by then.
                    final Thread t = new Thread(templateTask);
                    t.setDaemon(true);
                    t.setPriority(Thread.MIN_PRIORITY);
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (activity.isFinishing()) return;
                            t.start();
                        }
                    }, 2500);
                }
            } else {
                // Cache miss: pages are built synchronously on the calling thread, using the
                // current count as cancelBase so that only a newer layout call or a finishing
                // activity cuts the run short.
                storePages(paginate(activity
                            , textPaint
                            , parentView
                            , wideAllowed
                            , progress.getCount()));
                // Nothing is saved while the activity is finishing, since pagination may have
                // stopped early and left only some of the pages.
                if (!activity.isFinishing()) {
                    PageCacheHelper.saveCacheKey(prefs, pageCacheKey);
                    PageCacheHelper.saveCacheList(prefs, (java.util.Set) new HashSet<Integer>(pageOffsets));
                }
            }

    }

}
