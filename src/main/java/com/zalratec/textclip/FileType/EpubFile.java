/*
 * Loads an EPUB through a page loader, renders every spine document from HTML into one spannable
 * text, and records where each document starts in offsetsByHref. Table-of-contents entries,
 * in-book links and images all resolve to positions in that combined text. A document's start
 * comes from the map; an anchor inside it is found by re-rendering the same preprocessed HTML with
 * an empty marker tag and measuring the marker's index. text holds the base spans and
 * formattedText is what getText returns; linkifySpans reads getText and writes text, and
 * applyFormatting rebuilds formattedText from text, so links reach getText only when
 * applyFormatting runs after linkifySpans.
 */
package com.zalratec.textclip.FileType;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextPaint;
import android.text.style.BulletSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.database.FileUtils;
import app.database.PageCacheHelper;
import app.database.TextHelper;

import archive.lib.core.error.FetchException;
import archive.lib.core.base.FileFetcher;

import com.zalratec.textclip.R;
import com.zalratec.textclip.etc.ReadPosition;
import com.zalratec.textclip.init.AppContext;
import com.zalratec.textclip.span.RubyTagHandler;

import epub.lib.core.domain.Book;
import epub.lib.core.domain.Resource;
import epub.lib.core.domain.Spine;
import epub.lib.core.domain.TocEntry;
import epub.lib.core.reader.BookReader;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.xml.sax.XMLReader;

public class EpubFile implements FileContent {
    Book epubBook;
    Spine spine;
    /**
     * Maps each spine href to the index of its first character in the combined text; filled in
     * spine order while building.
     */
    private HashMap<String, Integer> offsetsByHref = new HashMap<>();
    /**
     * Flattened depth-first list of the entries that have a resource, in the order getToc and
     * getTocOffset index them.
     */
    private ArrayList<TocEntry> tocEntries = new ArrayList<>();
    private Context context;
    private TextView textView;
    /**
     * Base text with spans; applyFormatting starts from this each time it runs.
     */
    private CharSequence text = null;
    /**
     * What getText returns; applyFormatting replaces it as a whole.
     */
    private CharSequence formattedText;
    private TextPaint textPaint;
    private FileFetcher epubReader;
    private final String filePath;
    //for crash report
    private int storageType;
    private String path;
    /**
     * Used only in applyFormatting's diagnostic messages, and set only when loading succeeds.
     */
    private String contentUri;

    public EpubFile(Context context, TextView textView, int storageType, String path, String contentUri) {
        this.context = context;
        this.textView = textView;
        this.textPaint = textView.getPaint();
        this.filePath = path;
        try {
            epubReader = PageCacheHelper.createPageLoader(context, storageType, path, contentUri);
            // An invalid loader jumps straight to the catch below, leaving empty text.
            if (!epubReader.isValid())
                throw new FetchException();

            this.text = buildFormattedText(context, path);
            text = PageCacheHelper.centerImageSpans(text);
            text = PageCacheHelper.replaceQuoteSpansWithBoldItalic(text);
            text = PageCacheHelper.removeBulletSpansOnNbsp(text);
            text = PageCacheHelper.blankOutGapsBetweenObjects(text);

            this.formattedText = text; //initialize formattedText if no formatting functions called

            this.storageType = storageType;
            this.path = path;
            this.contentUri = contentUri;
        } catch (Exception ex) {
            // Any failure, whether from the loader, parsing or the TOC walk, leaves both texts
            // empty rather than null; epubBook, spine and the diagnostic fields may stay unset.
            ex.printStackTrace();
            text = "";
            formattedText = "";
        }
    }

    //find the href whose start offset is the closest one at or before the given offset
    private String findHrefForOffset(Integer offset) {
        ArrayList<Integer> offsets = new ArrayList<>(offsetsByHref.values());
        Collections.sort(offsets);
        TreeSet<Integer> offsetSet = new TreeSet<>(offsetsByHref.values());
        // floor returns the greatest recorded start at or below offset. Example: starts {a:0,
        // b:120, c:480} and offset 300 give 120, so href b. With no start at or below offset, such
        // as -1, floor returns null and unboxing throws NullPointerException.
        int fromOffset = offsetSet.floor(offset);

        String href = null;
        // If two hrefs share a start, as when a document renders to nothing, whichever entry the
        // HashMap yields first wins.
        for (Map.Entry<String, Integer> entry : offsetsByHref.entrySet()) {
            if (entry.getValue() == fromOffset) {
                href = entry.getKey();
                break;
            }
        }
        return href;
    }

    //get offset of link in another html file
    private int computeTagOffset(String targetUrl, String tagHtml, String tagID) {
        Log.d("debug ClickableSpan", "tagHtml:" + tagHtml);
        Resource targetResource = null, resource;
        for (int i = 0; i < spine.size(); i++) {
            resource = spine.getResource(i);
            Log.d("debug ClickableSpan", "Resource getHref:" + resource.getHref());

            // The first pass matches by suffix in either direction, so "Text/ch2.xhtml" and
            // "ch2.xhtml" match whichever one is the link.
            if (tagHtml.endsWith(resource.getHref()) || resource.getHref().endsWith(tagHtml)) {
                targetResource = resource;
                break;
            }
        }
        if (targetResource == null) {
            // The second pass compares only the file name, for links whose directory part differs
            // from the spine href.
            File file = new File(tagHtml);
            for (int i = 0; i < spine.size(); i++) {
                resource = spine.getResource(i);
                if (resource.getHref().endsWith(file.getName())) {
                    targetResource = resource;
                    break;
                }
            }
        }
        // Not found: the message records the first spine paths; the link's click handler logs it.
        if (targetResource == null) {
            String str = null;
            // The message lists at most the first six hrefs, indexes 0 to 5.
            for (int i = 0; i < spine.size(); i++) {
                if (i > 5) break;
                str += spine.getResource(i).getHref() + ",";
            }
            throw new RuntimeException("notfound tagHtml:" + tagHtml + " getHref:" + str);
        }

        // A link to a whole file resolves to the document's first character.
        int offset = offsetsByHref.get(targetResource.getHref());

        if (tagID == null) {
            return offset;
        }

        // The same preprocessing as in buildFormattedText, so the marker's rendered index lines up
        // with that document's slice of the combined text.
        String html = PageCacheHelper.readStreamToString(targetResource.getInputEncoding(), targetResource.getInputStream());
        targetResource.close();
        html = PageCacheHelper.removeHead(html);
        html = PageCacheHelper.insertOrderedListNumbers(html);
        html = PageCacheHelper.convertImageTagsToImg(html);
        html = html.replace("&nbsp;", " ").replace("\t", "");

        StringBuilder htmlBuilder = new StringBuilder(html);
        int tagIndex = PageCacheHelper.findOffsetOfId(html, tagID);
        // An unknown id shows a toast and falls back to the document start instead of failing the
        // click.
        if (tagIndex == -1) {
            Toast.makeText(context, context.getResources().getString(R.string.error_msg17) + ":  " + targetUrl, Toast.LENGTH_SHORT).show();
            return offset;
        }
        // The empty custom tag adds no text, so the output length when it opens equals the
        // character index of the id's position.
        htmlBuilder.insert(tagIndex, "<tag_id></tag_id>");

        //compute text index of tag_id span
        final int[] index = new int[1];
        // Ruby handling is picked by the same test as in buildFormattedText, so both renders treat
        // tags alike.
        Html.TagHandler tagHandler = createTagHandler((html.contains("ruby") || html.contains("RUBY")), index);

        // The overload with a mode flag is used on API 24 and up; older versions take the
        // two-argument signature.
        if (Build.VERSION.SDK_INT > 23) {
            Html.fromHtml(htmlBuilder.toString(), Html.FROM_HTML_MODE_LEGACY, null, tagHandler);
        } else {
            Html.fromHtml(htmlBuilder.toString(), null, tagHandler);
        }
        // Example: a document starting at 5000 with the marker rendered at index 230 gives 5230.
        offset += index[0];
        return offset;
    }

    /**
     * Each handler stores the output length into index[0] when the marker tag opens; the
     * one-element array lets the anonymous class hand the value back. If the marker never opens,
     * index[0] stays 0 and the caller gets the document start.
     */
    private Html.TagHandler createTagHandler(boolean hasRubyTags, final int[] index) {
        return !hasRubyTags ? new Html.TagHandler() {
            @Override
            public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
                if (opening && tag.equals("tag_id")) {
                    index[0] = output.length();
                }
            }
        } : new RubyTagHandler() {
            @Override
            public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
                // super runs first, so whatever the ruby handler writes for this tag is already in
                // output before the length is read.
                super.handleTag(opening, tag, output, xmlReader);

                if (opening && tag.equals("tag_id")) {
                    index[0] = output.length();
                }
            }
        };
    }

    //build formatted text
    private SpannableStringBuilder buildFormattedText(final Context context, final String filePath) throws FetchException, IOException {
        // The local reader parses the book; the field of the same name is the FileFetcher later
        // used for image extraction.
        BookReader epubReader = new BookReader();
        // Sets epubBook and spine, which the link and TOC lookups need afterwards.
        epubBook = epubReader.readBook(this.epubReader, "UTF-8");
        spine = epubBook.getSpine();

        String html;
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        // Documents are appended in spine order, so recorded starts increase with spine index.
        for (int i = 0; i < spine.size(); i++) {
            Resource resource = spine.getResource(i);

            html = PageCacheHelper.readStreamToString(resource.getInputEncoding(), resource.getInputStream());
            resource.close();

            html = PageCacheHelper.removeHead(html);
            html = PageCacheHelper.insertOrderedListNumbers(html);
            html = PageCacheHelper.convertImageTagsToImg(html);
            html = html.replace("&nbsp;", " ").replace("\t", "");

            final String href = resource.getHref();
            final String subdirectory = PageCacheHelper.buildSubdirectoryPath(epubBook, href);
            // Image sources are resolved against the directory of the document being rendered,
            // then mapped into this book's cache folder.
            Html.ImageGetter imageGetter = new Html.ImageGetter() {
                @Override
                public Drawable getDrawable(String source) {
                    try {
                        String relativePath = PageCacheHelper.resolveRelativePath(subdirectory, source);
                        String cacheDir = PageCacheHelper.buildCacheFileName(context, filePath);
                        String outputFile = cacheDir + "/" + relativePath;
                        // Sources that climb out of the cache folder, such as "../../x.png",
                        // return null so no file outside it is used.
                        if (!isInsideFolder(cacheDir, outputFile)) {
                            return null;
                        }

                        return new LazyImageDrawable(EpubFile.this.filePath, relativePath, outputFile, EpubFile.this.epubReader);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            };

            RubyTagHandler rubyTagHandler = null;
            boolean hasRubyTags = (html.contains("ruby") || html.contains("RUBY"));
            if (hasRubyTags) {
                rubyTagHandler = new RubyTagHandler();
            }

            Spanned txtSpanned;
            if (Build.VERSION.SDK_INT > 23) {
                txtSpanned = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY, imageGetter, rubyTagHandler);
            } else {
                txtSpanned = Html.fromHtml(html, imageGetter, rubyTagHandler);
            }

            // remove bullet spans from the table of contents resource
            if (resource == epubBook.getTocResource()) {
                // Only the exact resource object the book reports as its TOC, compared by
                // identity, is copied and stripped of bullet spans.
                SpannableString tocSpanned = new SpannableString(txtSpanned);
                BulletSpan[] bulletSpans = txtSpanned.getSpans(0, txtSpanned.length(), BulletSpan.class);
                for (int s = 0; s < bulletSpans.length; s++) {
                    tocSpanned.removeSpan(bulletSpans[s]);
                }
                txtSpanned = tocSpanned;
            }

            // Chunks of 20 characters or fewer, or any chunk while the builder holds under two
            // characters, are appended with no separator.
            if (spannableStringBuilder.length() > 1 && txtSpanned.length() > 20) {
                // Pads the end toward a blank line: "end." gets two newlines, "x\n" gets one,
                // "\n\n" gets none, and "\nx" gets only one, ending as "\nx\n".
                char chr = spannableStringBuilder.charAt(spannableStringBuilder.length() - 1);
                char chr2 = spannableStringBuilder.charAt(spannableStringBuilder.length() - 2);
                if (chr != '\n') {
                    spannableStringBuilder.append("\n");
                }
                if (chr2 != '\n') {
                    spannableStringBuilder.append("\n");
                }
            }

            // Recorded after the separator, so the offset points at the document's first rendered
            // character.
            offsetsByHref.put(href, spannableStringBuilder.length());
            spannableStringBuilder.append(txtSpanned);
        }

        //record toc and offsets for each toc entry
        collectTocEntries(epubBook.getTableOfContents().getEntries(), 0);
        return spannableStringBuilder;
    }

    //record toc and offsets for each toc entry
    private void collectTocEntries(List<TocEntry> tocs, int level) {
        // Preorder walk: each entry is added before its children, with a level equal to its depth
        // counted from 0; a null child list ends that branch.
        if (null == tocs) return;

        StringBuilder titleBuilder;
        for (int i = 0; i < tocs.size(); i++) {
            TocEntry toc = tocs.get(i);

            titleBuilder = new StringBuilder();
            for (int l = 0; l < level; l++) {
                titleBuilder.append("\t");
            }
            toc.setLevel(level);

            //report file name and size if the offset lookup fails
            try{
                Resource resource = toc.getResource();
                if (resource == null) {
                    // Skipping here also skips the entry's children, since the recursive call
                    // below is never reached.
                    continue;
                }
                // If the lookup or setOffset throws, the catch reports the book's file name and
                // size and rethrows, so building fails and the constructor empties the text.
                toc.setOffset(offsetsByHref.get(resource.getHref()));
            }catch (Exception e) {
                e.printStackTrace();

                File file_name=new File(filePath);
                FileUtils.reportCrash("IndexList",file_name.getName()+ "/" + file_name.length());
                throw e;
            }

            titleBuilder.append(toc.getTitle());
            tocEntries.add(toc);

            collectTocEntries(toc.getChildren(), level + 1);
        }
    }

    @Override
    public CharSequence getText() {
        return formattedText;
    }

    //apply preference settings
    @Override
    public void applyFormatting(boolean indentParagraph, boolean noWrapAtPeriod, boolean removeSpaces, boolean removeWhiteSpaces, boolean removeEmptyLines) {
        // Edits work on plain text and spans are copied back at their original indices afterwards,
        // so each edit must keep the length for spans to stay on their characters.
        String refinedInput = text.toString();

        //apply user preference settings
        if (indentParagraph) {
            //remove spacing for lines starts with space
            String spacePattern = "(?<=\n)["
                    + "\\u0020" //white space
                    + "\\u1680" //Ogham space mark
                    + "\\u180E" //Mongolian vowel separator
                    + "\\u2000" //En Quad
                    + "\\u2001" //Em Quad
                    + "\\u2002" //En space
                    + "\\u2003" //Em space
                    + "\\u2004" //Three-per-em space
                    + "\\u2005" //Four-per-em space
                    + "\\u2006" //Six-per-em space
                    + "\\u2007" //Figure space
                    + "\\u2008" //Punctuation space
                    + "\\u2009" //Thin space
                    + "\\u200A" //Hair space
                    + "\\u202F" //Narrow no-break space
                    + "\\u205F" //Medium mathematical space
                    + "\\u3000" //Ideographic space
                    + "]+(?=\\S)"; //blank at beginning of non-blank

            // Example: "\n   Hello" matches the three spaces; a line made only of spaces does not
            // match, since the lookahead needs a non-blank character.
            refinedInput = TextHelper.replaceMatchChars(refinedInput, spacePattern, '\0');
        }

        if (noWrapAtPeriod) {
            //add new line after a period followed by text
            String periodPattern = "\\. (?=\\S)";//blank at ending of period
            // ". " becomes ".\n", two characters for two, so this step by itself keeps the length.
            refinedInput = refinedInput.replaceAll(periodPattern, ".\n");
        }

        if (removeEmptyLines) {
            //remove empty lines
            String emptyPattern = "(?<=\n)\\s+(?=\n)"; //\s matches whitespace characters
            // \s also matches newlines: in "a\n\n\nb" only the middle newline matches, because
            // each match must sit between two newlines.
            refinedInput = TextHelper.replaceMatchChars(refinedInput, emptyPattern, '\0');
        }

        //restore span
        SpannedString spanned = new SpannedString(text);
        SpannableString formattedText = new SpannableString(refinedInput);
        // Object.class gathers every span, including the link spans linkifySpans put into text.
        Object[] spansObj = spanned.getSpans(0, spanned.length(), Object.class);
        Log.d("debug EpubFile", "objectSpans len:" + String.valueOf(spansObj.length));
        for (int i = 0; i < spansObj.length; i++) {
            Object spanObj = spansObj[i];
            // Flags are reset to exclusive-exclusive rather than copied, so restored spans do not
            // widen when text is inserted at their edges.
            formattedText.setSpan(spanObj, spanned.getSpanStart(spanObj), spanned.getSpanEnd(spanObj), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        this.formattedText = formattedText; //assign after all spans restored

        //save error log for line correction failure
        if (text != null && text.length() == this.formattedText.length()) return;

        // Reached only when the lengths differ, meaning spans may no longer sit on their original
        // characters.
        int textlen = (text != null) ? text.length() : -1;
        int formatlen = (this.formattedText != null) ? this.formattedText.length() : -1;

        // Each prefix is put in front, so the finished message starts with the reformatted length,
        // then the original length, then the flags.
        String BaseErrMsg = "indent_line:" + indentParagraph + " period_line:" + noWrapAtPeriod + " remove_line:" + removeSpaces + " two_line:" + removeWhiteSpaces + " empty_line:" + removeEmptyLines;
        BaseErrMsg = "orginText len: " + textlen + ", " + BaseErrMsg;
        BaseErrMsg = "reformText len: " + formatlen + ", " + BaseErrMsg;

        if (text == null) {
            BaseErrMsg = "storage: " + this.storageType + ", " + BaseErrMsg;
            BaseErrMsg = "path: " + this.path + ", " + BaseErrMsg;
            BaseErrMsg = "contentUri: " + this.contentUri + ", " + BaseErrMsg;

            // Storage type 1 reads the size from the path and type 4 from the content URI; a
            // failure there is printed and the report goes out without a size.
            if (this.storageType == 1) {
                File file = new File(this.path);
                BaseErrMsg = "file length: " + file.length() + ", " + BaseErrMsg;
            }
            if (this.storageType == 4) {
                try {
                    ContentResolver contentResolver = AppContext.getContext().getContentResolver();
                    ParcelFileDescriptor parcelFile = contentResolver.openFileDescriptor(Uri.parse(this.contentUri), "r");
                    long fileLength = parcelFile.getStatSize();
                    BaseErrMsg = "file length: " + fileLength + ", " + BaseErrMsg;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else if (this.formattedText == null && text.length() < 1500) {
            BaseErrMsg = "orginText: " + text + ", " + BaseErrMsg;
        }

        // Reported twice: through the app's crash report helper and as a Crashlytics non-fatal
        // exception.
        FileUtils.reportCrash("LineCorrection", BaseErrMsg);
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(new UnsupportedOperationException());
    }

    @Override
    public ArrayList<ReadPosition> getToc() {
        // Entries come out in the same depth-first order as tocEntries, with the start offsets set
        // in collectTocEntries.
        ArrayList<ReadPosition> readPositionList = new ArrayList<>();
        TocEntry toc;
        for (int i = 0; i < tocEntries.size(); i++) {
            toc = tocEntries.get(i);

            ReadPosition readPosition = new ReadPosition();
            readPosition.setTitle(toc.getTitle());
            readPosition.setLevel(toc.getLevel());
            readPosition.setStart(toc.getOffset());

            readPositionList.add(readPosition);
        }
        return readPositionList;
    }

    /**
     * position indexes tocEntries in getToc's order; a non-empty fragment id moves the result from
     * the document start to the marker's index, measured as in computeTagOffset.
     */
    public int getTocOffset(int position) {
        TocEntry toc = tocEntries.get(position);
        Resource resource;
        int offset;
        Log.d("debug EpubLoader", "getTitle:" + toc.getTitle());
        Log.d("debug EpubLoader", "getCompleteHref:" + toc.getCompleteHref());
        Log.d("debug EpubLoader", "getResourceId:" + toc.getResourceId());
        Log.d("debug EpubLoader", "getFragmentId:" + toc.getFragmentId());

        resource = toc.getResource();
        offset = offsetsByHref.get(resource.getHref());
        Log.d("debug EpubLoader", "Resource offset:" + offset);
        if (!toc.getFragmentId().isEmpty()) {
            try {
                resource = toc.getResource();
                String html = PageCacheHelper.readStreamToString(resource.getInputEncoding(), resource.getInputStream());
                resource.close();
                html = PageCacheHelper.removeHead(html);
                html = PageCacheHelper.insertOrderedListNumbers(html);
                html = PageCacheHelper.convertImageTagsToImg(html);
                html = html.replace("&nbsp;", " ").replace("\t", "");

                StringBuilder htmlBuilder = new StringBuilder(html);
                int tagIndex = PageCacheHelper.findOffsetOfId(html, toc.getFragmentId());
                // An id that is not found gives -1, insert throws, and the catch keeps the
                // document start as the result.
                htmlBuilder.insert(tagIndex, "<tag_id></tag_id>");

                //compute text index of tag_id span
                final int[] index = new int[1];
                Html.TagHandler tagHandler = createTagHandler((html.contains("ruby") || html.contains("RUBY")), index);

                if (Build.VERSION.SDK_INT > 23) {
                    Html.fromHtml(htmlBuilder.toString(), Html.FROM_HTML_MODE_LEGACY, null, tagHandler);
                } else {
                    Html.fromHtml(htmlBuilder.toString(), null, tagHandler);
                }
                offset += index[0];
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        Log.d("debug EpubLoader", "return offset:" + offset);
        return offset;
    }

    /**
     * Copies getText(), so if formatting ran earlier, its edited characters become the new base
     * text.
     */
    public void linkifySpans(LinkClickListener listener) {
        CharSequence text = getText();
        final SpannableString spannableString = new SpannableString(text);
        URLSpan[] urlSpans = spannableString.getSpans(0, spannableString.length(), URLSpan.class);

        Log.d("debug ClickableSpan", "URLSpan len:" + urlSpans.length);
        for (int i = 0; i < urlSpans.length; i++) {
            URLSpan urlSpan = urlSpans[i];

            // Each URLSpan is swapped for a subclass that routes clicks inside the book; the URL
            // stays the same.
            URLSpan clickableSpan = new URLSpan(urlSpan.getURL()) {
                @Override
                public void onClick(View widget) {
                    String targetUrl = getURL();
                    String decodedTargetUrl = targetUrl;
                    String tagHtml = null, tagID = null;
                    try {
                        // Decoding turns escapes such as "%20" into characters so names can match
                        // spine hrefs; on failure the raw URL is used.
                        decodedTargetUrl = URLDecoder.decode(targetUrl, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    Log.d("debug ClickableSpan", "getURL:" + getURL());
                    Log.d("debug ClickableSpan", "decodeURL:" + decodedTargetUrl);
                    // The case-insensitive "http" prefix also covers https; such links fall
                    // through to the default URLSpan click handling.
                    if (decodedTargetUrl.toLowerCase().startsWith("http")) {
                        super.onClick(widget);
                        return;
                    }
                    boolean isImage = FileUtils.isImageFile(decodedTargetUrl);
                    if (isImage) {
                        try {
                            // Image paths are taken relative to the document holding the link,
                            // found from the span's start in the combined text.
                            String subdirectory = PageCacheHelper.buildSubdirectoryPath(epubBook, findHrefForOffset(spannableString.getSpanStart(this)));
                            String relativePath = PageCacheHelper.resolveRelativePath(subdirectory, decodedTargetUrl);
                            String cacheDir = PageCacheHelper.buildCacheFileName(context, filePath);
                            String outputFile = cacheDir + "/" + relativePath;
                            if (!isInsideFolder(cacheDir, outputFile)) {
                                return;
                            }

                            //if image file does not exist, extract it from the archive
                            File file = new File(outputFile);
                            if (!file.exists()) {
                                // The image is extracted only when absent, so later clicks reuse
                                // the cached file.
                                epubReader.extractFile(relativePath, cacheDir);
                            }
                            listener.onLinkHref(outputFile);
                        } catch (IOException | FetchException e) {
                            e.printStackTrace();
                        }
                        return;
                    } else if (!decodedTargetUrl.contains("#")) {
                        tagHtml = decodedTargetUrl;
                    } else if (decodedTargetUrl.startsWith("#")) {
                        int from = spannableString.getSpanStart(this);
                        tagHtml = findHrefForOffset(from);
                        tagID = decodedTargetUrl.substring(1);
                    } else {
                        String[] split = decodedTargetUrl.split("#", 2);
                        tagHtml = split[0];
                        tagID = split[1];
                    }

                    try {
                        Log.d("debug ClickableSpan", "tagHtml:" + tagHtml);
                        Log.d("debug ClickableSpan", "tagID:" + tagID);

                        // A document missing from the spine throws here and the catch below prints
                        // it, so the click does nothing.
                        int offsetByHref = computeTagOffset(decodedTargetUrl, tagHtml, tagID);
                        Log.d("debug ClickableSpan", "tagID offset:" + offsetByHref);
                        if (offsetByHref == -1)
                            return;

                        listener.onTagOffset(offsetByHref);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // Skipping super leaves out URLSpan's own link color and underline; the blue
                    // is darker on dark paint colors and lighter otherwise.
                    if (FileUtils.isDarkColor(ds.getColor()))
                        ds.setColor(Color.parseColor("#1E88E5"));
                    else
                        ds.setColor(Color.parseColor("#90CAF9"));
                }
            };
            int start = spannableString.getSpanStart(urlSpan);
            int end = spannableString.getSpanEnd(urlSpan);
            // Start, end and flags are copied so the replacement covers the same characters with
            // the same behavior.
            int flags = spannableString.getSpanFlags(urlSpan);
            spannableString.removeSpan(urlSpan);
            spannableString.setSpan(clickableSpan, start, end, flags);
        }
        // The linked copy becomes the base text that applyFormatting copies spans from.
        this.text = spannableString;
    }

    /**
     * Canonical paths resolve ".." and symlinks before comparing. Example: base "/c/book" and
     * target "/c/book/../other/a.png" become "/c/other/a.png", which fails. The added separator
     * stops "/c/book2/a.png" from passing as inside "/c/book", and the base folder itself does not
     * count as inside.
     */
    private static boolean isInsideFolder(String baseDir, String targetPath) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String target = new File(targetPath).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    /**
     * Callback for internal links: onLinkHref receives the cached image file's path, onTagOffset a
     * character index into the combined text.
     */
    public interface LinkClickListener {
        void onLinkHref(String href);

        void onTagOffset(int offset);
    }
}
