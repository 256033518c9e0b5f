/*
 * Loads a text once, from a file path or a content URI, and serves a reformatted copy.
 * applyFormatting rebuilds text from originalText on each call, so its switches never compound
 * across calls, and getText returns the latest result. When the lengths differ or either text is
 * null, details go to crash reporting.
 */
package com.zalratec.textclip.FileType;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import app.database.FileUtils;
import app.database.TextHelper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalratec.textclip.component.SettingsStore;
import com.zalratec.textclip.init.AppContext;

import java.io.File;
import java.util.ArrayList;

public class TextSource implements FileContent {

    private String originalText;
    private String text;
    private String filePath;
    private String contentUri;
    private int storageType;
    private String encoding;

    public TextSource(int storageType, String filePath, String contentUri, String encoding) {

        // A null or empty encoding falls back by menu locale: ko gives EUC-KR, ja gives SHIFT_JIS,
        // anything else UTF-8.
        if (encoding == null || encoding.isEmpty()) {
            String lang = new SettingsStore(AppContext.getContext()).getMenuLocale();

            if (lang.equals("ko")) {
               encoding = "EUC-KR";
            } else if (lang.equals("ja")) {
                encoding = "SHIFT_JIS";
            } else {
                encoding = "UTF-8";
            }
        }

        // Only storage types 1 and 4 are read; any other leaves originalText and text null.
        if (storageType == 1) {
            originalText = TextHelper.readTextFile(filePath, encoding);
        } else if (storageType == 4) {
            originalText = TextHelper.readTextFromUri(contentUri, encoding);
        }

        text = originalText;

        this.storageType = storageType;
        this.filePath = filePath;
        this.contentUri = contentUri;
        this.encoding = encoding;

    }

    @Override
    public void applyFormatting(boolean indent, boolean periodBreak, boolean removeBreak,
                                boolean twoLine, boolean emptyLine) {
        String reformText = originalText;
        if (indent && reformText != null) {
            // remove indentation after a newline
            // (?<=\n) - positive lookbehind for newline (don't match it)
            // [...]+ - one or more space characters
            // (?=\S) - positive lookahead for non-whitespace (don't match it)
            String regex = "(?<=\n)"+ "["+ "\\u0020\\u1680\\u180E\\u2000\\u2001\\u2002\\u2003\\u2004\\u2005\\u2006\\u2007\\u2008\\u2009\\u200A\\u202F\\u205F\\u3000" +"]" +"+(?=\\S)";
            // Each indentation run after a newline and before visible text goes to
            // TextHelper.replaceMatchChars with the character 0.
            reformText = TextHelper.replaceMatchChars(reformText, regex, (char)0);
        }

        if (periodBreak && reformText != null) {
            // A period and space before visible text become a period and newline, two characters
            // for two.
            reformText = reformText.replaceAll("\\. (?=\\S)",
                new StringBuilder().append(".\n").toString());
        }

        if (removeBreak && reformText != null) {
            char seperate = (char) 0x0020;
            // A CRLF between visible characters, not after a period, becomes char 0 plus a space,
            // again two for two.
            reformText = reformText.replaceAll("(?<!\\.)(?<=\\S)\r\n(?=\\S)",
                String.valueOf((char) 0) + String.valueOf(seperate));
        }

        // Runs after removeBreak, so with both on, only CRLFs after a period remain to become two
        // newlines.
        if (twoLine && reformText != null) {
            reformText = reformText.replaceAll("(?<=\\S)\r\n(?=\\S)", "\n\n");
        }

        if (emptyLine && reformText != null) {
            // Whitespace-only runs between two newlines go to replaceMatchChars like indentation.
            String regex = "(?<=\n)\\s+(?=\n)";
            reformText = TextHelper.replaceMatchChars(reformText, regex, (char)0);
        }
        text = reformText;

        // the reformatted text is expected to keep the original length; report when it does not
        if(originalText == null || text == null || originalText.length() != text.length()) {
            int orgLen = (originalText != null) ? originalText.length() : -1;
            int reformLen = (text != null) ? text.length() : -1;
            String details = "indent_line:" + indent + " period_line:" + periodBreak + " remove_line:" + removeBreak
                    + " two_line:" + twoLine + " empty_line:" + emptyLine;
            // Fields are prepended, so the last one added leads the report.
            details = "orginText len: " + orgLen + ", " + details;
            details = "reformText len: " + reformLen + ", " + details;
            if (originalText == null) {
                details = "storage: " + storageType + ", " + details;
                details = "path: " + filePath + ", " + details;
                details = "contentUri: " + contentUri + ", " + details;
                details = "encode: " + encoding + ", " + details;
                if (storageType == 1) {
                    File file = new File(filePath);
                    // File.length() yields 0 for a missing file.
                    long length = file.length();
                    details = "file length: " + length + ", " + details;
                }
                if (storageType == 4) {
                    // uri version
                    try {
                        ContentResolver cr = AppContext.getContext().getContentResolver();
                        ParcelFileDescriptor descriptor = cr.openFileDescriptor(Uri.parse(contentUri), "r");
                        long length = descriptor.getStatSize();
                        descriptor.close();
                        details = "file length: " + length + ", " + details;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (text == null) {
                // The original text is included only when it is shorter than 1500 characters.
                if (originalText.length() < 1500) {
                    details = "orginText: " + originalText + ", " + details;
                }
            }
            FileUtils.reportCrash("LineCorrection", details);
            FirebaseCrashlytics.getInstance().recordException(new UnsupportedOperationException());
        }
    }

    @Override
    public CharSequence getText() {
        return text;
    }

    @Override
    public ArrayList getToc() {
        // A new empty list on each call.
        ArrayList toc = new ArrayList();
        return toc;
    }


}
