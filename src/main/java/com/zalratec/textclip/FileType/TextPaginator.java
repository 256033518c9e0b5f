/*
 * Splits one text into lines by measuring character widths itself, then groups the lines into
 * screen pages and reports each page's starting character offset. measureCharWidths must run
 * first: it fills a per-character width table for the characters of the text and a kerning table
 * for a fixed set of pairs, both read by computeBreaks. layout then finds line-start offsets for
 * the view's usable width, and buildPages keeps every n-th one, n being the lines that fit the
 * view's height. getOffsets, getSortedOffsets, getTitles and getCount read that result, which each
 * layout call replaces.
 */
package com.zalratec.textclip.FileType;

import android.app.Activity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.widget.TextView;

import app.database.FileUtils;
import app.database.TextHelper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalratec.textclip.span.ScaledTextSpan;
import com.zalratec.textclip.widget.LineTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class TextPaginator implements PageLayout {

    private final String text;
    private final int maxLines = -1;
    /**
     * Maps a TextHelper.packChars key for an ordered character pair to how much narrower the pair
     * prints than its two characters measured apart.
     */
    private final HashMap<Integer, Float> kerning = new HashMap<>();
    /**
     * When one of these overflows a line that has no usable space, the cut is placed so the
     * character before it moves down with it.
     */
    private final char[] closingPunct =
            new StringBuilder()
                    .append("!%,.:;?°℃")
                    .append("！％，．：；？")
                    .append("\u3001\uff64\u3002\uff61")
                    .append("’”‟").toString().toCharArray();
    private final char[] closeBrackets = new StringBuilder()
                    .append("})]")
                    .append("〕）］｝｠")
                    .append("〉》」").toString().toCharArray();
    /**
     * When one of these (or an opening bracket below) is the last character before an overflow, it
     * moves to the next line with the overflowing character.
     */
    private final char[] currencySymbols = new StringBuilder()
            .append("$\\£¥＄￥￦#〇’”").toString().toCharArray();
    private final char[] openBrackets = new StringBuilder()
            .append("{([")
            .append("〔（［｛｟")
            .append("〈《「").toString().toCharArray();

    /**
     * Page-start character offsets in page order; pageStarts holds the same values sorted and
     * without duplicates.
     */
    private ArrayList<Integer> pageOffsets = new ArrayList<>();
    private TreeSet<Integer> pageStarts = new TreeSet<>();

    /**
     * Indexed directly by char value, so every char has a slot; measureCharWidths sets the
     * characters of text and leaves -1 elsewhere.
     */
    private float[] charWidths = new float[65536];

    public TextPaginator(String text) {
        this.text = text;
    }
    private float getCharWidth(char c) {
        return charWidths[c];
    }
    private float getKernedWidth(char c1, char c2) {
        int pack = TextHelper.packChars(c1, c2);
        // Width of c2 printed after c1, less the pair's recorded adjustment: V of width 10 after A
        // with adjustment 2 gives 8.
        return kerning.containsKey(pack) ? charWidths[c2] - kerning.get(pack) : charWidths[c2];
    }
    /**
     * One line's height, taken from top to bottom of the first line of a two-line sample laid out
     * at the view's width.
     */
    private float measureLineHeight(TextPaint textPaint, TextView textView) {
        StaticLayout measureLayout = TextHelper.buildStaticLayout("M\nM", textPaint,
            textView.getWidth(), textView);
        return measureLayout.getLineBottom(0) - measureLayout.getLineTop(0);
    }

    /**
     * Smallest strictly positive argument, or -1 when none is positive: (-1, 7, 0, 3, -1) gives 3.
     */
    private int minPositive(int first, int second, int third, int fourth, int fifth) {
        int result = Integer.MAX_VALUE;
        if (first > 0) {
            result = Math.min(result, first);
        }
        if (second > 0) {
            result = Math.min(result, second);
        }
        if (third > 0) {
            result = Math.min(result, third);
        }
        if (fourth > 0) {
            result = Math.min(result, fourth);
        }
        if (fifth > 0) {
            result = Math.min(result, fifth);
        }
        return (result >= Integer.MAX_VALUE) ? -1 : result;
    }
    /**
     * Whole lines fitting between the vertical paddings, rounded down: height 1000, paddings 20
     * and 20, line height 45.5 give 960 / 45.5 = 21. buildPages divides by this, so the view must
     * hold at least one line.
     */
    private int linesPerScreen(TextPaint textPaint, TextView textView) {
        float lineHeight = measureLineHeight(textPaint, textView);
        return (int) ((float) (textView.getHeight() - textView.getPaddingTop() -
                textView.getPaddingBottom()) / lineHeight);
    }
    private boolean contains(char[] array, char key) {
        for (char k : array) {
            if (k == key) {
                return true;
            }
        }
        return false;
    }
    /**
     * Opening partner of a bracket from closeBrackets, or char 0 for anything else.
     */
    private char getMatchingOpen(char closing) {
        if (closing == '}') {
            return '{';
        } else if (closing == ')') {
            return '(';
        } else if (closing == ']') {
            return '[';
        } else if (closing == '〕') {
            return '〔';
        } else if (closing == '）') {
            return '（';
        } else if (closing == '］') {
            return '［';
        } else if (closing == '｝') {
            return '｛';
        } else if (closing == '｠') {
            return '｟';
        } else if (closing == '〉') {
            return '〈';
        } else if (closing == '》') {
            return '《';
        } else if (closing == '」') {
            return '「';
        } else {
            return (char) 0;
        }
    }
    /**
     * Returns line-start offsets into text, beginning with 0. lineWithoutCut receives every
     * character read, so its length is the count consumed and doubles as an offset; currentLine is
     * the start of the line being filled and accumWidth its width so far.
     */
    private ArrayList<Integer> computeBreaks(Activity activity, String text, float allowedWidth)
    {
        char[] stringArray = text.toCharArray();
        StringBuilder lineWithoutCut = new StringBuilder();
        StringBuilder diffWithAdjust = new StringBuilder();
        ArrayList<Integer> breaks = new ArrayList<Integer>();
        breaks.add(0);

        float accumWidth = 0;
        int currentLine = 0;
        for (int i = 0; i < stringArray.length; i++) {
            // Stops when the activity is finishing and returns the breaks found so far.
            if (activity.isFinishing()) {
                break;
            }

            char character = stringArray[i];
            float charWidth = (i == 0) ? getCharWidth(character) :
                    getKernedWidth(stringArray[i-1], stringArray[i]);

            // Spaces add width without an overflow test, so trailing spaces may pass allowedWidth;
            // the next visible character decides the break.
            if (character == ' ') { // whitespace only adds its width
                lineWithoutCut.append(character);
                diffWithAdjust.append(character);
                accumWidth += charWidth;
                continue;
            } else if (character == '\n') { // force allow breaks at newline characters
                lineWithoutCut.append(character);
                // The new line starts just after the newline, and its width restarts at 0 without
                // the newline's width.
                breaks.add(lineWithoutCut.length());
                currentLine = lineWithoutCut.length();
                accumWidth = 0;
                continue;
            }
            accumWidth += charWidth;
            if (accumWidth > allowedWidth) {
                int lastWhiteSpace = -1;
                // Only a non-CJK character looks for a space; an overflowing CJK character breaks
                // by the punctuation rules or right before itself.
                if (!TextHelper.isCjkChar(character)) {
                    lastWhiteSpace = lineWithoutCut.substring(currentLine, lineWithoutCut.length())
                            .lastIndexOf(Character.toString(' '));
                }

                int cutLength = lastWhiteSpace;
                // without a usable space, cut at the nearest punctuation or bracket
                if (lastWhiteSpace <= 0) {
                    // Length minus 2, where length is the current line before this character,
                    // starts the next line at the last character already placed, so it moves down
                    // with the overflowing one.
                    int lastClosing = (contains(closingPunct, character)) ?
                            lineWithoutCut.substring(currentLine, lineWithoutCut.length()).length() - 2 : -1;
                    int lastCloseBracket = -1;
                    if (contains(closeBrackets, character)) {
                        lastCloseBracket = lineWithoutCut.substring(currentLine, lineWithoutCut.length()).
                                lastIndexOf(getMatchingOpen(character));
                        if (lastCloseBracket > 0) {
                            // cut just before the matching open bracket
                            lastCloseBracket--;
                        } else if (lastCloseBracket == 0) {
                            // An opening bracket at the line's start offers no earlier cut, so
                            // this falls back to moving the previous character down.
                            lastCloseBracket = lineWithoutCut.substring(currentLine, lineWithoutCut.length()).length() - 2;
                        } else if (lastCloseBracket == -1) {
                            // no matching open bracket in this line
                            lastCloseBracket = lineWithoutCut.substring(currentLine, lineWithoutCut.length()).length() - 2;
                        } else {
                            lastCloseBracket = -1;
                        }
                    }
                    int lastCurrency = (contains(currencySymbols, stringArray[i-1])) ?
                            lineWithoutCut.substring(currentLine, lineWithoutCut.length()).length() - 2 : -1;
                    int lastOpenBracket =  (contains(openBrackets, stringArray[i-1])) ?
                            lineWithoutCut.substring(currentLine, lineWithoutCut.length()).length() - 2 : -1;
                    // The smallest positive candidate wins, which is the earliest cut in the line.
                    cutLength = minPositive(lastWhiteSpace, lastClosing, lastCloseBracket, lastCurrency, lastOpenBracket);
                }

                if (cutLength >= 1) {
                    // set line to previous line and re-measure
                    currentLine = currentLine + cutLength + 1;
                    breaks.add(currentLine);
                    diffWithAdjust.setLength(0);
                    float newAccum = 0;
                    // Re-measures the part carried down so accumWidth matches the new line.
                    for (int j = currentLine; j < lineWithoutCut.length(); j++) {
                        char newChar = lineWithoutCut.charAt(j);
                        newAccum += (j == 0) ? getCharWidth(newChar) :
                                getKernedWidth(lineWithoutCut.charAt(j-1), lineWithoutCut.charAt(j));
                        diffWithAdjust.append(newChar);
                    }
                    // add current char to accum
                    accumWidth = newAccum + charWidth;
                    // If the carried part plus this character still overflows, a second break goes
                    // right before this character.
                    if (accumWidth > allowedWidth) {
                        breaks.add(lineWithoutCut.length());
                        currentLine = lineWithoutCut.length();
                        lineWithoutCut.append(character);
                        accumWidth = 0 + charWidth;
                    } else {
                        lineWithoutCut.append(character);
                        diffWithAdjust.append(character);
                    }
                } else {
                    // No cut candidate: the overflowing character starts the new line.
                    breaks.add(lineWithoutCut.length());
                    currentLine = lineWithoutCut.length();
                    lineWithoutCut.append(character);
                    accumWidth = 0 + charWidth;
                }
            } else {
                lineWithoutCut.append(character);
                diffWithAdjust.append(character);
            }
        }
        return breaks;
    }
    /**
     * Breaks charSequence with the width tables measured for the constructor's text. Each
     * non-empty line gets a ScaledTextSpan when it has no ClickableSpan or one covering it
     * exactly, and justifyRange otherwise.
     */
    public CharSequence applyLineSpans(Activity activity, CharSequence charSequence, float allowedWidth,
            TextView textView) {
        SpannableStringBuilder span = new SpannableStringBuilder(charSequence);
        ArrayList<Integer> breaks = computeBreaks(activity, charSequence.toString(), allowedWidth);
        for (int i = 0; i < breaks.size(); i++) {
            int lineStart =  breaks.get(i);
            int lineEnd = (i == breaks.size() - 1) ? span.length() : breaks.get(i+1);
            if (lineStart != lineEnd) {
                // The line is copied so ClickableSpan positions read relative to the line's start.
                SpannableStringBuilder lineSpan = new SpannableStringBuilder(charSequence.subSequence(lineStart, lineEnd));
                ClickableSpan[] clickSpans = lineSpan.getSpans(0, lineSpan.length(), ClickableSpan.class);
                if (clickSpans.length == 0) {
                    span.setSpan(new ScaledTextSpan(allowedWidth, textView, span),
                            lineStart, lineEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (clickSpans.length == 1 && lineSpan.getSpanStart(clickSpans[0]) == 0 && lineSpan.length() == lineSpan.getSpanEnd(clickSpans[0])) {
                    span.setSpan(new ScaledTextSpan(allowedWidth, textView, span),
                            lineStart, lineEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    LineTextView.justifyRange(span, lineStart, lineEnd, allowedWidth, textView, true);
                }
            }
        }
        return span;
    }

    /**
     * Must run before layout or applyLineSpans; each distinct character of text is measured once.
     */
    public void measureCharWidths(TextPaint textPaint) {
        char[] stringArray = text.toCharArray();

        Arrays.fill(charWidths, -1);
        for (int i = 0; i < stringArray.length; i++) {
            char c = stringArray[i];
            if (charWidths[c] == -1) {
                charWidths[c] = textPaint.measureText(String.valueOf(c));
            }
        }

        measureKerning(textPaint);
    }

    /**
     * Measures a fixed set of ASCII and CJK characters alone and as every ordered pair, storing
     * width(a) + width(b) - width(ab) when non-zero: 10 and 10 with pair width 18 store 2. Single
     * widths go to a local table, not the field.
     */
    private void measureKerning(TextPaint textPaint) {
        float[] charWidths = new float[65535];
        String charsToMeasure = new StringBuilder()
                .append("!\"#$%&\'()*+,-./:;<=>?[]^_`{|}~@")
                .append("ABCDEFGHIJKLMNOPQRSTUVWXYZ")
                .append("abcdefghijklmnopqrstuvwxyz")
                .append("［］「」《》。、").toString();
        char[] stringArray = charsToMeasure.toCharArray();

        Arrays.fill(charWidths, -1);
        for (int i = 0; i < stringArray.length; i++) {
            char c = stringArray[i];
            if (charWidths[c] == -1) {
                charWidths[c] = textPaint.measureText(String.valueOf(c));
            }
        }
        Set<Character> charSet = new HashSet<>();
        for (char c :
            charsToMeasure.toCharArray()) {
            charSet.add(c);
        }
        // The set removes duplicate characters so each ordered pair is measured once.
        List<Character> charList = new ArrayList<>(charSet);

        for (int i = 0; i < charList.size(); i++) {
            char firstChar = charList.get(i);
            for (int j = 0; j < charList.size(); j++ ) {
                char secondChar = charList.get(j);

                int pack = TextHelper.packChars(firstChar, secondChar);
                float firstWidth = charWidths[firstChar];
                float secondWidth = charWidths[secondChar];
                float pairWidth = textPaint.measureText(String.valueOf(firstChar) + String.valueOf(secondChar));
                float adjust = firstWidth + secondWidth - pairWidth;
                if (adjust != 0) {
                    kerning.put(pack, adjust);
                }
            }
        }
    }

    /**
     * Turns line starts into page starts by keeping one break every pagePerLine lines: with
     * position 0, 50 breaks and 20 lines per page, breaks 0, 20 and 40 start pages.
     */
    private void buildPages(ArrayList<Integer> breaks, TextPaint textPaint, TextView textView, int position) {
        int pagePerLine = linesPerScreen(textPaint, textView);
        Log.d("debug Pager2Adapter", "pagePerLine:" + pagePerLine);

        ArrayList<Integer> sep = new ArrayList<>();
        int counter = 0;

        if (position == 0) {
            do {
                sep.add(breaks.get(counter));
                if (counter == breaks.size() - 1) break;
                counter += pagePerLine;
            } while (counter < breaks.size() );

        } else {
            // Pages are aligned so that the line holding position starts a page. With 20 per page
            // and position in line 45, pages start at 0 and at lines 5, 25, 45 and so on. If
            // position is past every break, prevLine is the last line.
            int prevLine = breaks.size() - 1;
            for (int i=0; i < breaks.size(); i++){
                if (position < breaks.get(i))  {
                    prevLine = i - 1;
                    break;
                }
            }
            // breaks starts with 0, so only a negative position reaches this.
            if (prevLine < 0) {
                throw new RuntimeException("prevLine netgative");
            }
            if (prevLine % pagePerLine != 0) {
                sep.add(0);
            }
            for (int prevMod = prevLine % pagePerLine; prevMod < breaks.size(); prevMod++) {

                if (counter % pagePerLine == 0) {
                    sep.add(breaks.get(prevMod));
                }
                counter += 1;
            }
        }

        // getOffsets hands out this same list, which a later layout clears and refills in place.
        pageOffsets.clear();
        pageOffsets.addAll(sep);
        try {
            pageStarts = new TreeSet<>(sep);
        } catch (NullPointerException e) {
            e.printStackTrace();
            String crashLog = "pagelist size: " + sep.size();
            crashLog = crashLog + ", orginText len: " + text.length();
            crashLog = crashLog + ", view width: " + textView.getWidth();
            crashLog = crashLog + ", pagePerLine: " + pagePerLine;

            FirebaseCrashlytics.getInstance().log("D/SplitPage:" + crashLog);
            throw e;
        }
    }
    @Override
    public ArrayList<Integer> getOffsets() {
        return pageOffsets;
    }
    @Override
    public ArrayList<CharSequence> getTitles() {

        // Each title is the page's text from its offset to the next page's offset, the last one
        // running to the end of text.
        ArrayList<CharSequence> pageTitles = new ArrayList<>();
        for (int i = 0; i < pageOffsets.size(); i++) {
            if (i == pageOffsets.size() - 1) {
                int start = pageOffsets.get(i);
                int end = text.length();
                CharSequence pageText = text.subSequence(start, end);
                pageTitles.add(pageText);
            } else {
                int start = pageOffsets.get(i);
                int end = pageOffsets.get(i+1);
                CharSequence pageText = text.subSequence(start, end);
                pageTitles.add(pageText);
            }
        }
        return pageTitles;
    }

    @Override
    public int getCount() {
        return pageOffsets.size();
    }

    @Override
    public void layout(Activity activity, TextPaint textPaint, TextView textView, boolean isTwoColumn, int firstPos, boolean isWeb) {

        // Width 0 is rejected with a RuntimeException carrying the screen width.
        if (textView.getWidth() == 0){
            String crashLog = "paintView Width 0  ScreenWidth:" + FileUtils.getScreenWidth(activity);
            throw new RuntimeException(crashLog);
        }
        int availableWidth = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
        // Two columns halve the full width before padding comes off: width 1080 with paddings 40
        // and 40 gives 1000 for one column, 540 - 80 = 460 for two.
        if (isTwoColumn) {
            availableWidth = textView.getWidth() / 2 - textView.getPaddingLeft() - textView.getPaddingRight();
        }

        ArrayList<Integer> breaks;
        breaks = computeBreaks(activity, text, availableWidth);

        buildPages(breaks, textPaint, textView, firstPos);

    }

    @Override
    public TreeSet<Integer> getSortedOffsets() {
        return pageStarts;
    }
}
