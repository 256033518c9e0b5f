package com.zalratec.textclip.activity;
import android.graphics.Color;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.database.TextHelper;
import app.model.PdfThreadPool;
import com.zalratec.textclip.activity.PageAdapter;
import app.view.PageViewHost;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalratec.textclip.R;
import com.zalratec.textclip.FileType.FileContent;
import com.zalratec.textclip.FileType.LineTextToSpeech;
import com.zalratec.textclip.FileType.PageLines;
import com.zalratec.textclip.component.SettingsStore;
import com.zalratec.textclip.init.AppStorage;
import com.zalratec.textclip.span.BgColorSpan;
import com.zalratec.textclip.widget.BookSearchView;
import com.zalratec.textclip.widget.TtsSettingsDialog;
import com.zalratec.textclip.widget.ViewPager2Wrapper;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

public class BookActivity extends AppCompatActivity {

    private SettingsStore bookControls;
    private final MenuHelper menuHelper = new MenuHelper();
    boolean isVertical = false;
    int highlightColor = Color.LTGRAY;
    private HashSet<Long> highlightIds = new HashSet<>();
    private HashSet<Long> noteIds = new HashSet<>();
    private HashSet<Long> loadedPageIds = new HashSet<>();
    private PdfThreadPool pdfThreadPool;
    private FileContent bookContent;
    private PageLines pageIndex2;

    private int scrollState = 0;
    private boolean isLoaded = false;

    private Thread loadingThread;
    private AppStorage appConfig;
    Menu optionsMenu;
    boolean optionEnabled;
    int selectedValue;
    PageViewHost pageView;
    PageAdapter pageAdapter;
    int storedOffset;
    TextView headerView;
    TextView bottomLabel;
    TextView infoLabel;
    int storedLine;
    TextView titleLabel;
    TextView pageLabel;
    RecyclerView bookRecycler;
    int storedPage;

    private FirebaseAnalytics analytics;

    /**
     * Reading-aloud state: the engine, the text copy that carries the spoken-chunk highlight, and
     * the deferred start action.
     */
    public class SharedPageState {
        SpannableString ttsText;
        Runnable pendingStart;
        public boolean ttsActive = false;
        public boolean autoPitch;
        private final CharacterStyle highlightStyle = new BgColorSpan(0xFF6471BE, Color.parseColor("#eeeeee"));
        public LineTextToSpeech tts = null;

        /**
         * Turns the visible reading position into the index of the TTS chunk that contains it.
         */
        private int getCharOffset() {
            PageViewHost page = pageView;
            if (page instanceof ViewPager2Wrapper) {
                int start = pageIndex2.getLineStart(pageView.getCurrentItem());
                return tts.findChunkIndex(start);
            } else {
                final RecyclerView recyclerView = page.getViewRecycler();
                RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
                int position = ((LinearLayoutManager) lm).Z1();
                // In list mode the char offset is the line start plus the visible offset within
                // it. For example, 3000 + 120 looks up the chunk containing char 3120.
                int start = pageIndex2.getLineStart(position);
                int pos = pageView.getViewRecycler().getVisibleOffset();
                return tts.findChunkIndex(start + pos);
            }
        }

        private void bindTtsControls(Menu menu) {
            MenuItem searchItem = menu.findItem(R.id.menu_text_tts);
            View searchView = searchItem.getActionView();
            ImageButton prevBtn = searchView.findViewById(R.id.tts_btn_prev);
            ImageButton playBtn = searchView.findViewById(R.id.tts_btn_play);
            ImageButton ffBtn = searchView.findViewById(R.id.tts_btn_next);
            ImageButton pauseBtn = searchView.findViewById(R.id.tts_btn_pause);
            ImageButton stopBtn = searchView.findViewById(R.id.tts_btn_stop);
            ImageButton tuneBtn = searchView.findViewById(R.id.tts_btn_tune);
            playBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Play does nothing while already speaking. An unsupported default language
                    // only shows a warning and speech is still attempted.
                    if (!tts.isSpeaking()) {
                        int ret = tts.isLanguageAvailable(Locale.getDefault());
                        if (ret == TextToSpeech.LANG_NOT_SUPPORTED) {
                            String msg = getResources().getString(R.string.error_msg20) + " [" + Locale.getDefault().getDisplayLanguage() + "]";
                            Toast.makeText(BookActivity.this, msg, Toast.LENGTH_SHORT).show();
                        }
                        // pendingStart is only set after a successful engine init, so play is
                        // ignored until then.
                        if (pendingStart != null) {
                            pendingStart.run();
                        }
                        // Page swiping and scrolling are blocked while speaking so the user cannot
                        // move away from the chunk being read.
                        pageView.setUserInputEnabled(false);
                    }
                }
            });
            prevBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The first prev/next press with no current chunk only places the index at the
                    // visible position. Later presses stop speech and step one chunk.
                    if (tts.getCurrentIndex() == -1) {
                        int start = getCharOffset();
                        tts.setCurrentIndex(start);
                    } else {
                        tts.stop();
                        tts.rewind();
                    }
                    tts.notifyCurrent();
                }
            });
            ffBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (tts.getCurrentIndex() == -1) {
                        int start = getCharOffset();
                        tts.setCurrentIndex(start);
                    } else {
                        tts.stop();
                        tts.advance();
                    }
                    tts.notifyCurrent();
                }
            });
            pauseBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Pause only stops the audio. The current index and highlight stay, so play
                    // resumes at the same chunk.
                    tts.stop();
                }
            });
            stopBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    stopSpeaking();
                }
            });
            tuneBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new TtsSettingsDialog(BookActivity.this);
                }
            });
        }

        private void startSpeaking() {
            // ttsText and the text handed to tts come from the same book text, so offsets in
            // utterance ids index ttsText directly.
            ttsText = new SpannableString(bookContent.getText());
            TextToSpeech.OnInitListener listener = new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    tts.setSpeechRate(bookControls.getSystemTtsSpeed());
                    tts.setPitch(bookControls.getSystemTtsPitch());
                    autoPitch = bookControls.isSystemTtsBackground();
                    // Rate, pitch and the autoPitch flag are applied whatever the init status.
                    // Only the start action depends on success.
                    if (status == TextToSpeech.SUCCESS) {
                        pendingStart = new Runnable() {
                            @Override
                            public void run() {
                                // A current index of -1 means nothing has been spoken or stepped
                                // to yet, so speech starts from what is on screen. Otherwise it
                                // resumes at the remembered chunk.
                                if (tts.getCurrentIndex() == -1) {
                                    int start = getCharOffset();
                                    tts.speakFrom(start);
                                } else {
                                    tts.speakFrom(tts.getCurrentIndex());
                                }
                            }
                        };
                    }
                }
            };
            tts = new LineTextToSpeech(BookActivity.this, listener);
            tts.setText(bookContent.getText().toString());
            tts.setCleanText(bookControls.isSystemTtsSpecialChar());
            final LineTextToSpeech.UtteranceListener utteranceListener = new LineTextToSpeech.UtteranceListener() {
                @Override
                public void onUtterance(String utteranceId) {
                    // utteranceId 형식: 인덱스_시작_끝
                    String[] splits = utteranceId.split("_");
                    int index = Integer.parseInt(splits[0]);
                    final int start = Integer.parseInt(splits[1]);
                    int end = Integer.parseInt(splits[2]);
                    // The id's end offset is treated as inclusive, so it is bumped by one before
                    // use as an exclusive bound. For example, "3_40_59" on a 1000-char text
                    // highlights chars 40..59 and end becomes 60. At the very end of the text it
                    // is left as is, so subSequence stays within length.
                    if (end < ttsText.length()) {
                        end++;
                    }
                    CharSequence text = ttsText.subSequence(start, end);
                    // Blank chunks are skipped: no index update, no highlight, no scrolling.
                    if (text == null || text.toString().trim().length() == 0) {
                        return;
                    }
                    tts.setCurrentIndex(index);
                    // highlightStyle is one shared instance, so setting it again moves the
                    // existing span instead of adding one. Only the chunk being spoken is ever
                    // highlighted.
                    ttsText.setSpan(highlightStyle, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // UtteranceProgressListener callbacks do not arrive on the main thread, so
                    // paging and scrolling are posted to the view.
                    pageView.getView().post(new Runnable() {
                        @Override
                        public void run() {
                            int position = pageIndex2.findLineAt(start);
                            pageAdapter.hideMenu();
                            if (pageView instanceof ViewPager2Wrapper) {
                                pageView.getViewPager2().j(position, true);
                            } else {
                                if (isVertical) {
                                    int lineStart = pageIndex2.getLineStart(position);
                                    // The second argument is the chunk's offset inside its line.
                                    // For example, a chunk at char 1200 in a line starting at 1150
                                    // gives 50.
                                    pageView.getViewRecycler().W1(position, start - lineStart);
                                } else {
                                    pageView.getViewRecycler().a(position, true);
                                }
                            }
                        }
                    });
                }
            };
            tts.setListener(utteranceListener);
            final UtteranceProgressListener progressListener = new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                    utteranceListener.onUtterance(utteranceId);
                }

                @Override
                public void onDone(String utteranceId) {
                    // Speech and highlighting end only after the last chunk. Earlier chunks
                    // finishing do nothing here.
                    if (tts.isAtEnd()) {
                        stopSpeaking();
                    }
                }

                @Override
                public void onError(String utteranceId) {
                }

                @Override
                public void onStop(String utteranceId, boolean interrupted) {
                }

            };
            tts.setOnUtteranceProgressListener(progressListener);
        }

        private void bindTtsActionExpand(final Menu menu) {
            MenuItem searchItem = menu.findItem(R.id.menu_text_tts);
            searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // Returning false keeps the TTS action view from expanding until the book has
                    // loaded.
                    if(!isLoaded) {
                        return false;
                    }
                    menuHelper.hidePagerView();
                    menu.findItem(R.id.menu_text_bright).setVisible(false);
                    MenuItem encoding = menu.findItem(R.id.menu_text_encoding);
                    MenuItem softkey = menu.findItem(R.id.menu_text_softkey);
                    MenuItem hardkey = menu.findItem(R.id.menu_text_hardkey);
                    MenuItem twopage = menu.findItem(R.id.menu_text_2page);
                    MenuItem search = menu.findItem(R.id.menu_text_search);
                    // The encoding item may be missing from this menu. The other items are
                    // expected to exist.
                    if (encoding != null) {
                        encoding.setVisible(false);
                    }
                    softkey.setVisible(false);
                    hardkey.setVisible(false);
                    twopage.setVisible(false);
                    search.setVisible(false);
                    startSpeaking();
                    ttsActive = true;
                    setControlsVisibility(false, pageView.getCurrentItem());
                    if (headerView != null) {
                        headerView.setVisibility(View.INVISIBLE);
                    }
                    if (bottomLabel != null) {
                        bottomLabel.setVisibility(View.INVISIBLE);
                    }
                    return true;
                }
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    menuHelper.showPagerView();
                    menu.findItem(R.id.menu_text_bright).setVisible(true);
                    MenuItem encoding = menu.findItem(R.id.menu_text_encoding);
                    MenuItem softkey = menu.findItem(R.id.menu_text_softkey);
                    MenuItem hardkey = menu.findItem(R.id.menu_text_hardkey);
                    MenuItem twopage = menu.findItem(R.id.menu_text_2page);
                    MenuItem search = menu.findItem(R.id.menu_text_search);
                    if (encoding != null) {
                        encoding.setVisible(true);
                    }
                    softkey.setVisible(true);
                    hardkey.setVisible(true);
                    twopage.setVisible(true);
                    search.setVisible(true);
                    // stopSpeaking uses tts and ttsText, so it has to run before they are shut
                    // down and cleared.
                    stopSpeaking();
                    ttsActive = false;
                    tts.shutdown();
                    tts = null;
                    ttsText = null;
                    setControlsVisibility(true, pageView.getCurrentItem());
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (bottomLabel != null) {
                        bottomLabel.setVisibility(View.VISIBLE);
                    }
                    return true;
                }
            });
        }

        /**
         * Unlike pause, this clears the current index and highlight, so the next play starts from
         * the visible page. It needs tts and ttsText to be non-null.
         */
        private void stopSpeaking() {
            tts.stop();
            tts.setCurrentIndex(-1);
            ttsText.removeSpan(highlightStyle);
            pageView.getView().post(new Runnable() {
                @Override
                public void run() {
                    pageAdapter.hideMenu();
                }
            });
            // Paging was disabled when play started and is re-enabled here.
            pageView.setUserInputEnabled(true);
        }
    }

    /**
     * In-book search. Match positions are char offsets into the book text, mapped to pages through
     * pageIndex2.
     */
    private class SearchController {
        BookSearchView searchView;
        TextView countView;
        ImageButton nextButton;
        ImageButton prevButton;
        CharacterStyle matchStyle = new BgColorSpan(0xFF6471BE, Color.WHITE);
        SpannableString highlightedText;
        String query;
        ArrayList<Integer> matchOffsets = new ArrayList<>();
        int currentMatch = -1;

        /**
         * Rebuilds highlights from the stored query and offsets without searching again.
         * currentMatch must be a valid index into matchOffsets.
         */
        private void applyHighlights() {
            MenuItem searchItem = optionsMenu.findItem(R.id.menu_text_search);
            searchItem.expandActionView();
            searchView.setQuery(query, false);
            CharSequence text = bookContent.getText().toString();
            highlightedText = new SpannableString(bookContent.getText());
            for (int i=0; i<matchOffsets.size(); i++) {
                BgColorSpan span = new BgColorSpan(BgColorSpan.getBlendedColor(highlightColor), highlightColor);
                int pos = matchOffsets.get(i);
                highlightedText.setSpan(span, pos, (pos + query.length()), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            prevButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
            searchView.clearFocus();
            menuHelper.hidePagerView();
            jumpToMatch(currentMatch);
            setControlsVisibility(false, pageView.getCurrentItem());
        }

        private void jumpToMatch(int matchNumber) {
            // Shown 1-based: currentMatch 0 of 5 matches reads "1/5".
            countView.setText((matchNumber + 1) + "/" + matchOffsets.size());
            int pos = matchOffsets.get(matchNumber);
            // matchStyle is a single instance, so this moves the current-match highlight rather
            // than adding another.
            highlightedText.setSpan(matchStyle, pos, (pos + query.length()), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            int position = pageIndex2.findLineAt(pos);
            pageView.setCurrentItem(position);
            pageAdapter.hideMenu();
        }

        private void nextMatch() {
            // Stepping stops at the last match and does not wrap. The same holds for the first
            // match below.
            if (matchOffsets.size() > 0 && currentMatch < (matchOffsets.size() - 1)) {
                jumpToMatch(++currentMatch);
            }
        }

        private void previousMatch() {
            if (matchOffsets.size() > 0 && currentMatch > 0) {
                jumpToMatch(--currentMatch);
            }
        }

        private void searchText(String str) {
            // An all-lower-case query is matched against lower-cased text, making it
            // case-insensitive. A query with any upper case is matched case-sensitively.
            boolean isLowerCase = TextHelper.isLowerCase(str);
            String text = bookContent.getText().toString();
            if (isLowerCase) {
                text = text.toLowerCase();
            }
            highlightedText = new SpannableString(bookContent.getText());
            query = str;
            matchOffsets.clear();
            currentMatch = -1;
            int oldpos = -1;
            int currentPosition = pageIndex2.getLineStart(pageView.getCurrentItem());
            while (true) {
                // Searching resumes one char after the previous hit, so overlapping matches are
                // all kept. For example, "aa" in "aaa" gives offsets 0 and 1.
                int newpos = text.indexOf(str, oldpos + 1);
                if (newpos >= 0) {
                    // The first match that starts after the current page's line start becomes the
                    // current match. For example, with the page at 500 and matches at 120, 480 and
                    // 730, currentMatch is 2.
                    if (currentMatch == -1 && currentPosition < newpos) {
                        currentMatch = matchOffsets.size();
                    }
                    BgColorSpan span = new BgColorSpan(BgColorSpan.getBlendedColor(highlightColor), highlightColor);
                    highlightedText.setSpan(span, newpos, (newpos + str.length()), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    oldpos = newpos;
                    matchOffsets.add(oldpos);
                } else {
                    break;
                }
            }
            // With no matches, currentMatch stays -1 and the prev/next buttons are not shown.
            if (matchOffsets.size() == 0) {
                Toast.makeText(BookActivity.this, R.string.info_msg4, Toast.LENGTH_SHORT).show();
                countView.setText(null);
                pageAdapter.hideMenu();
            } else {
                prevButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
                searchView.clearFocus();
                // No match lies after the current page, so it falls back to the first match in the
                // book.
                if (currentMatch == -1) {
                    currentMatch = 0;
                }
                menuHelper.hidePagerView();
                jumpToMatch(currentMatch);
                setControlsVisibility(false, pageView.getCurrentItem());
            }
        }

        private void bindSearchMenu(final Menu menu) {
            MenuItem searchItem = menu.findItem(R.id.menu_text_search);
            View searchView = searchItem.getActionView();
            this.searchView = searchView.findViewById(R.id.text_search_searchview);
            countView = searchView.findViewById(R.id.text_search_cnt_txt);
            prevButton = searchView.findViewById(R.id.text_search_pv_btn);
            nextButton = searchView.findViewById(R.id.text_search_fw_btn);
            searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    try {
                        if (loadingThread != null) {
                            // Waits at most 10 seconds for the loading thread before opening
                            // search. On interrupt it goes on without waiting.
                            loadingThread.join(10000);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (SearchController.this.searchView.isIconified()) {
                        SearchController.this.searchView.setIconified(false);
                    }
                    menu.findItem(R.id.menu_text_bright).setVisible(false);
                    MenuItem encoding = menu.findItem(R.id.menu_text_encoding);
                    MenuItem softkey = menu.findItem(R.id.menu_text_softkey);
                    MenuItem hardkey = menu.findItem(R.id.menu_text_hardkey);
                    MenuItem twopage = menu.findItem(R.id.menu_text_2page);
                    MenuItem ttsMenu = menu.findItem(R.id.menu_text_tts);
                    if (encoding != null) {
                        encoding.setVisible(false);
                    }
                    softkey.setVisible(false);
                    hardkey.setVisible(false);
                    twopage.setVisible(false);
                    ttsMenu.setVisible(false);
                    return true;
                }
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    Log.d("debug SearchBtnEvent", "---------onMenuItemActionCollapse----------");
                    menu.findItem(R.id.menu_text_bright).setVisible(true);
                    MenuItem encoding = menu.findItem(R.id.menu_text_encoding);
                    MenuItem softkey = menu.findItem(R.id.menu_text_softkey);
                    MenuItem hardkey = menu.findItem(R.id.menu_text_hardkey);
                    MenuItem twopage = menu.findItem(R.id.menu_text_2page);
                    MenuItem ttsMenu = menu.findItem(R.id.menu_text_tts);
                    if (encoding != null) {
                        encoding.setVisible(true);
                    }
                    softkey.setVisible(true);
                    hardkey.setVisible(true);
                    twopage.setVisible(true);
                    ttsMenu.setVisible(true);
                    // Collapsing clears all search state, so the next search starts fresh.
                    prevButton.setVisibility(View.GONE);
                    nextButton.setVisibility(View.GONE);
                    countView.setText(null);
                    menuHelper.showPagerView();
                    highlightedText = null;
                    query = null;
                    matchOffsets.clear();
                    currentMatch = -1;
                    pageAdapter.hideMenu();
                    setControlsVisibility(true, pageView.getCurrentItem());
                    return true;
                }
            });
            this.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    searchText(query);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    return true;
                }
            });
            prevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    previousMatch();
                }
            });
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    nextMatch();
                }
            });
        }
    }
}
