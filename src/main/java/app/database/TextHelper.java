/*
 * Loads whole text files into Strings and offers stateless text helpers for a reader view.
 * loadText may first ask FileUtils.readPreviewText for an encoding. It then hands off to
 * readTextFile for a path or readTextFromUri for a content URI; each memory-maps the full file and
 * decodes it in one pass, with EUC-KR when no encoding is given. The remaining helpers build
 * StaticLayouts from a TextView's spacing, compute line offsets, test for CJK characters and do
 * same-length character replacement.
 */
package app.database;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.widget.TextView;

import com.zalratec.textclip.init.AppContext;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.Character.UnicodeBlock;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

public class TextHelper {

    /**
     * Returns null on an IOException. An unknown encoding name makes Charset.forName throw an
     * unchecked exception, which passes straight out.
     */
    public static String readTextFile(final String path, String encoding) {
        File file = new File(path);
        String content = null;
        RandomAccessFile raf = null;
        try {
            Log.d("debug TextSplit", "file.length:" + file.length());
            raf = new RandomAccessFile(file, "r");
            FileChannel fc = raf.getChannel();
            // The whole file is mapped from offset 0 to its size, so the result holds the entire
            // content in memory.
            MappedByteBuffer mbb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
            if (encoding == null) {
                encoding = "euc-kr";
            }
            content = Charset.forName(encoding).decode(mbb).toString();
            fc.close();
            raf.close();
            Log.d("debug getContent", "text length:" + content.length());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(raf);
        }
        return content;
    }

    /**
     * fileOpenType 1 reads a path and 4 reads a content URI. Any other type returns null. When
     * detectEncoding is set, the encoding argument is replaced by readPreviewText's result.
     */
    public static String loadText(Context ctx, int fileOpenType, final String filePath, String uri, long cachedFileLength, boolean detectEncoding, String encoding) {
        String content = null;
        // Detection runs before the type check, so it happens even for types that then return
        // null.
        if (detectEncoding) {
            encoding = FileUtils.readPreviewText(ctx, fileOpenType, filePath, uri, cachedFileLength);
        }
        if (fileOpenType == 1) {
            content = TextHelper.readTextFile(filePath, encoding);
        } else if (fileOpenType == 4) {
            content = TextHelper.readTextFromUri(uri, encoding);
        }
        return content;
    }

    public static String readTextFromUri(final String uri, String encoding) {
        // The resolver comes from the application-wide AppContext, so this method takes no Context
        // parameter.
        Context ctx = AppContext.getContext();
        ContentResolver cr = ctx.getContentResolver();
        String content = null;
        ParcelFileDescriptor pfd = null;
        FileInputStream fc = null;
        try {
            pfd = cr.openFileDescriptor(Uri.parse(uri), "r");
            fc = new FileInputStream(pfd.getFileDescriptor());
            FileChannel fci = fc.getChannel();
            MappedByteBuffer mbb = fci.map(FileChannel.MapMode.READ_ONLY, 0, fci.size());
            if (encoding == null) {
                encoding = "euc-kr";
            }
            content = Charset.forName(encoding).decode(mbb).toString();
            fci.close();
            fc.close();
            pfd.close();
            Log.d("debug getContent", "text length:" + content.length());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(fc);
            IOUtils.closeQuietly(pfd);
        }
        return content;
    }

    /**
     * On API 23 and up, the builder copies the TextView's extra and multiplier spacing and its
     * font padding, and uses simple line breaking. API 28 and up also turns off fallback-font line
     * spacing. Older devices use the constructor with normal alignment.
     */
    public static StaticLayout buildStaticLayout(CharSequence source, TextPaint paint, int width, TextView textView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StaticLayout.Builder builder = StaticLayout.Builder
                    .obtain(source, 0, source.length(), paint, width)
                    .setLineSpacing(textView.getLineSpacingExtra(), textView.getLineSpacingMultiplier());

            builder.setIncludePad(textView.getIncludeFontPadding());
            builder.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                builder.setUseLineSpacingFromFallbacks(false);
            }
            return builder.build();
        } else {
            return new StaticLayout(source, paint, width, Layout.Alignment.ALIGN_NORMAL, textView.getLineSpacingMultiplier(), textView.getLineSpacingExtra(), textView.getIncludeFontPadding());
        }
    }

    public static int getLineOffset(String content, int searchLineInCurrentPage, int indexOfSplit) {
        int ret = 0;
        int limit = searchLineInCurrentPage;
        String[] lines = content.split("\n", limit);

        for (int i = 0; i < searchLineInCurrentPage - 1; i++) {
            String line = lines[i] + "\n";
            ret += line.length();
        }

        ret += (indexOfSplit - 1);
        return ret;
    }

    public static boolean isCjkChar(char c) {
        int sdk = Build.VERSION.SDK_INT;

        // The ideographic full stop and comma count as CJK, besides kana and Han characters.
        return (((c == '。') || (c == '、'))
                || isKanaChar(sdk, c)
                || isHanChar(sdk, c));

    }

    @SuppressLint("NewApi")
    private static boolean isHanChar(int sdk, char c) {
        // Above API 23 the character's Unicode script decides; older devices fall back to a fixed
        // list of Unicode blocks.
        if (Build.VERSION.SDK_INT > 23) {
            return Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN;
        } else {
            UnicodeBlock cub = UnicodeBlock.of(c);
            return UnicodeBlock.CJK_COMPATIBILITY.equals(cub)
                    || UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS.equals(cub)
                    || UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A.equals(cub)
                    || UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B.equals(cub)
                    || UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS.equals(cub);
        }
    }

    @SuppressLint("NewApi")
    private static boolean isKanaChar(int sdk, char c) {
        if (Build.VERSION.SDK_INT > 23) {
            Character.UnicodeScript cub = Character.UnicodeScript.of(c);
            return (Character.UnicodeScript.HIRAGANA == cub)
                    || (Character.UnicodeScript.KATAKANA == cub);
        } else {
            UnicodeBlock cub = UnicodeBlock.of(c);
            return UnicodeBlock.HIRAGANA.equals(cub)
                    || UnicodeBlock.KATAKANA.equals(cub)
                    || UnicodeBlock.KATAKANA_PHONETIC_EXTENSIONS.equals(cub);
        }
    }

    public static boolean isLowerCase(String word) {
        // True whenever lowercasing changes nothing, so digits, punctuation and the empty string
        // all count as lower case. The default locale applies.
        if (word.equals(word.toLowerCase()))
            return true;
        return false;
    }

    public static int packChars(char higherChar, char lowerChar) {
        // The first char fills the upper 16 bits and the second the lower 16, so 'A' and 'B' give
        // 0x00410042.
        return (int) (higherChar << 16) | (int) lowerChar;
    }

    public static CharSequence trimSequence(CharSequence word) {
        // The leading dot shields leading whitespace from trim, so only the trailing end is cut.
        // For example, "ab  " trims to ".ab", giving length 2. The result is then a prefix taken
        // from the original sequence.
        String trimmed = (".").concat(word.toString()).trim();
        CharSequence subTrimmed = trimmed.substring(1);
        return word.subSequence(0, subTrimmed.length());
    }

    public static String replacePunctuationWithSpace(String sentence) {
        char puncuations[] = "!\"#$%&'()*+,-./:;<=>?\\[]^_`\\{|}~@［］「」《》。、".toCharArray();
        // Each listed ASCII or CJK punctuation char becomes a space, so the length never changes.
        for (int i = 0; i < puncuations.length; i++) {
            sentence = sentence.replace(puncuations[i], ' ');
        }
        return sentence;
    }

    public static String replaceMatchChars(String sentence, String regex, char replace) {
        // Matches are removed first, then the original is walked against the surviving chars. A
        // char equal to the next survivor is kept; anything else, or anything after the survivors
        // run out, becomes replace. For example, "a1b2" with regex \d and '*' leaves "ab" and
        // gives "a*b*".
        String replaced = sentence.replaceAll(regex, "");
        char[] org = sentence.toCharArray();
        char[] rep = replaced.toCharArray();
        char[] newRep = new char[org.length];
        int j = 0;
        for (int i = 0; i < org.length; i++) {
            if (j == rep.length) {
                newRep[i] = replace;
                continue;
            }
            // Matching is greedy: if a removed char equals the next survivor, the earlier position
            // is kept and the mask lands on a later one.
            if (org[i] == rep[j]) {
                newRep[i] = rep[j];
                j++;
            } else {
                newRep[i] = replace;
            }
        }

        String output = new String(newRep);
        if (sentence.length() != output.length()) {
            throw new RuntimeException("not equal replaceMatch");
        }
        return output;
    }
}
