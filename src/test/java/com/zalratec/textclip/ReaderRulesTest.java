/*
 * Checks, under Robolectric, the text rules beneath the reader. Pagination in one-page and
 * two-page modes must keep every character once and in order. Encodings are detected from file
 * bytes, and the menu locale picks one when none is given. Each line correction must keep the text
 * length. Stored licence codes decide whether a dialog shows and whether the reader closes. The
 * helpers write input files to external storage, read page data by reflection, and open books
 * through ReaderTextTest.open, which waits for the background load before anything is asserted.
 */
package com.zalratec.textclip;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import app.database.FileUtils;
import com.zalratec.textclip.FileType.PageLines;
import com.zalratec.textclip.FileType.TextSource;
import com.zalratec.textclip.activity.BookActivity;
import com.zalratec.textclip.component.BaseDataStore;
import com.zalratec.textclip.component.SettingsStore;
import com.zalratec.textclip.init.AppContext;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;

/** The rules under the reader's text jobs. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h740dp")
public class ReaderRulesTest {
    /**
     * The Robolectric application; every SettingsStore and BaseDataStore value below is written
     * through it before the book that should see it is opened.
     */
    final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Writes the text in the given charset at the root of external storage and returns the file.
     * Files.write truncates an existing file, so helpers that reuse a name, such as c.txt in
     * correct, each see only their own text.
     */
    static File write(String name, String text, String charset) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(f.toPath(), text.getBytes(charset));
        return f;
    }

    /**
     * Rebuilds the whole book text from the reader's private page index by appending, for each
     * line in order, its text and then its label when it has one. Equality with the source text
     * then shows that no character was lost, doubled or reordered.
     */
    static String join(BookActivity book) throws Exception {
        // Reflection ties this helper to the field name; if the field is renamed, this line throws
        // NoSuchFieldException.
        Field f = BookActivity.class.getDeclaredField("pageIndex2");
        f.setAccessible(true);
        PageLines pages = (PageLines) f.get(book);
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < pages.getLineCount(); i++) {
            all.append(pages.getLine(i).getText());
            if (pages.getLine(i).getLabel() != null) all.append(pages.getLine(i).getLabel());   // right-hand page of a spread
        }
        return all.toString();
    }

    @Test
    public void paginationKeepsEveryCharacterOnceInOrder() throws Exception {
        StringBuilder sb = new StringBuilder();
        // 300 lines: every seventh (i = 0, 7, 14 ...) is short and followed by a blank line, and
        // the rest are long enough to wrap. Page breaks therefore fall both inside wrapped lines
        // and at paragraph gaps.
        for (int i = 0; i < 300; i++) sb.append("Line ").append(i).append(i % 7 == 0 ? "\n\n" : " a longer sentence that has to wrap somewhere on the page.\n");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(write("p.txt", sb.toString(), "UTF-8")));
        // The tutorial is marked done before the reader opens, as files() does in ReaderTextTest.
        new SettingsStore(ctx).setTutorialComplete(true);
        String one = join(ReaderTextTest.open(intent));
        assertEquals(sb.toString(), one);
        // With two pages set, the next open shows a spread numbered "1,2". join must still give
        // back the same text, now partly through the line labels.
        new SettingsStore(ctx).setTextTwoPage(true);
        BookActivity spread = ReaderTextTest.open(intent);
        assertEquals("1,2", ReaderTextTest.text(spread, R.id.bottom_pageno_txt));
        assertEquals(sb.toString(), join(spread));
    }

    @Test
    public void encodingDetectionAndLocaleFallback() throws Exception {
        String ko = "한국어 문장입니다. 가나다라마바사 아자차카타파하. ", ja = "日本語の文章です。あいうえお かきくけこ。";
        File utf = write("u.txt", ko.repeat(40), "UTF-8"), euc = write("k.txt", ko.repeat(40), "EUC-KR");
        File sjis = write("j.txt", ja.repeat(40), "Shift_JIS"), ascii = write("a.txt", "plain text", "UTF-8");
        // Each non-ASCII text is repeated 40 times so the detector has plenty of bytes. The
        // detected name comes back upper-cased ("SHIFT_JIS" although the file was written as
        // "Shift_JIS"). For the pure-ASCII file the expected result is null.
        assertEquals("UTF-8", FileUtils.readPreviewText(ctx, 1, utf.getPath(), null, utf.length()));
        assertEquals("EUC-KR", FileUtils.readPreviewText(ctx, 1, euc.getPath(), null, euc.length()));
        assertEquals("SHIFT_JIS", FileUtils.readPreviewText(ctx, 1, sjis.getPath(), null, sjis.length()));
        assertNull(FileUtils.readPreviewText(ctx, 1, ascii.getPath(), null, ascii.length()));
        // no encoding: the menu language decides
        Field app = AppContext.class.getDeclaredField("context");    // one Application per process, as on a phone
        app.setAccessible(true);
        // The static field is cleared and set again through initContext, so AppContext points at
        // this test's application rather than one kept from an earlier test in the same process.
        app.set(null, null);
        AppContext.initContext(ctx);
        new SettingsStore(ctx).setMenuLocale("ko");
        // With no charset given (null, or "" in the ja case), the text still decodes correctly:
        // the EUC-KR file under "ko", the Shift_JIS file under "ja", and the UTF-8 file under
        // "en".
        assertEquals(ko.repeat(40), new TextSource(1, euc.getPath(), null, null).getText().toString());
        new SettingsStore(ctx).setMenuLocale("ja");
        assertEquals(ja.repeat(40), new TextSource(1, sjis.getPath(), null, "").getText().toString());
        new SettingsStore(ctx).setMenuLocale("en");
        assertEquals(ko.repeat(40), new TextSource(1, utf.getPath(), null, null).getText().toString());
    }

    /**
     * Writes the text as UTF-8 and applies the five corrections with the flags in the order
     * indent, period, remove, two, empty. The length assertion is the rule being checked: a
     * correction only replaces characters in place, with \0, space or \n, and never inserts or
     * deletes them.
     */
    static String correct(String text, boolean indent, boolean period, boolean remove, boolean two, boolean empty) throws Exception {
        TextSource source = new TextSource(1, write("c.txt", text, "UTF-8").getPath(), null, "UTF-8");
        source.applyFormatting(indent, period, remove, two, empty);
        String out = source.getText().toString();
        assertEquals(text.length(), out.length());
        return out;
    }

    @Test
    public void lineCorrectionsKeepTheLength() throws Exception {
        // CRLF breaks, a three-space indent, a sentence end "end. Next", a blank line and a
        // whitespace-only line; each case below turns on one correction unless noted.
        String t = "first\r\n   indented\r\nend. Next\r\n\r\n  \r\nlast.\r\nword";
        // indent: the three leading spaces become \0\0\0, and nothing else changes.
        assertEquals("first\r\n\0\0\0indented\r\nend. Next\r\n\r\n  \r\nlast.\r\nword", correct(t, true, false, false, false, false));
        // period: the space after "end." becomes \n, so the sentence starts a new line and the
        // length is still the same.
        assertEquals("first\r\n   indented\r\nend.\nNext\r\n\r\n  \r\nlast.\r\nword", correct(t, false, true, false, false, false));
        // remove: the CRLF after "indented" becomes \0 and a space, joining the two lines. The
        // other breaks stay as they were.
        assertEquals("first\r\n   indented\0 end. Next\r\n\r\n  \r\nlast.\r\nword", correct(t, false, false, true, false, false));
        // two: the two-character breaks after "indented" and after "last." each become \n\n.
        assertEquals("first\r\n   indented\n\nend. Next\r\n\r\n  \r\nlast.\n\nword", correct(t, false, false, false, true, false));
        // All three together: remove and indent give "first\0 \0\0\0indented\0 end.", and two
        // still changes the break after "last.".
        assertEquals("first\0 \0\0\0indented\0 end. Next\r\n\r\n  \r\nlast.\n\nword", correct(t, true, false, true, true, false));
        // empty: once the \0 padding is stripped, the blank line and the whitespace-only line
        // after "Next" shrink from eight characters to "\r\n\n".
        assertEquals("first\r\n   indented\r\nend. Next\r\n\nlast.\r\nword", correct(t, false, false, false, false, true).replace("\0", ""));
    }

    /** Opens a book with the given stored codes; returns {dialog shown, reader closing after dismiss}. */
    boolean[] check(int expire, int block, int update) throws Exception {
        // Every call writes a fresh one-word book. Passing false for the changed flag keeps the
        // licence message out of this check.
        new BaseDataStore(ctx).setRemoteLicenceInfo(expire, block, update, false, "", "");
        new SettingsStore(ctx).setTutorialComplete(true);
        // Clearing the latest dialog makes sure a dialog from an earlier call is not taken for
        // this open.
        ShadowAlertDialog.reset();
        BookActivity book = ReaderTextTest.open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(write("l.txt", "text", "UTF-8"))));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // No dialog appeared, so nothing is clicked and only the finishing state is reported.
        if (d == null) return new boolean[]{false, book.isFinishing()};
        // The negative button dismisses the dialog; waitLoaded then lets the reader either finish
        // or show its pages.
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ReaderTextTest.waitLoaded(book);
        return new boolean[]{true, book.isFinishing()};
    }

    @Test
    public void licenceCodesAgainstVersionCode() throws Exception {
        // Every code below is compared against this version code of 1.
        assertEquals(1, FileUtils.getVersionCode(ctx));
        assertArrayEquals(new boolean[]{true, true}, check(2, 0, 0));    // expired: at or above the version
        assertArrayEquals(new boolean[]{false, false}, check(0, 2, 0));  // blocked: only the very version
        assertArrayEquals(new boolean[]{true, false}, check(0, 0, 2));   // update: notice, the reader stays
        // Negative codes match no version, so no dialog shows and the reader stays open.
        assertArrayEquals(new boolean[]{false, false}, check(-1, -1, 0));
    }
}
