/*
 * Html tag handler that cuts ruby annotation text out of the parsed output and records it as a
 * span over the base text before it. Open-tag offsets are kept in fields between calls, so one
 * instance must follow a single parse in document order.
 */
package com.zalratec.textclip.span;

import android.text.Editable;
import android.text.Html;
import android.text.Spanned;

import org.xml.sax.XMLReader;

/**
 * Turns ruby, rt and rp tags into {@link RubyAnnotationSpan}s.
 */
public class RubyTagHandler implements Html.TagHandler {

    /**
     * Start of the current base text, or -1 after a closing ruby tag; it is 0 until a ruby tag
     * first opens.
     */
    int rubyStart;
    int rtStart;
    int rtEnd;
    int rpStart;
    int rpEnd;

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        // Lower-casing makes tag matching case-insensitive.
        String currentTag = tag.toLowerCase();
        if (opening) {
            if (currentTag.equals("ruby"))
                rubyStart = output.length();
            if (currentTag.equals("rt"))
                rtStart = output.length();
            if (currentTag.equals("rp"))
                rpStart = output.length();
        } else {
            if (currentTag.equals("ruby"))
                rubyStart = -1;
            if (currentTag.equals("rt")) {
                rtEnd = output.length();
                // Example: base "X" at 2..3 and rt text "yz" at 3..5; the text is deleted, leaving
                // length 3, and the span covers 2..3. One character code is swapped for the null
                // character in the saved annotation.
                String rtText = output.subSequence(rtStart, rtEnd).toString().replace((char) 65532,(char)0);
                output.delete(rtStart, rtEnd);
                if (rubyStart >= 0) { // valid rt
                    output.setSpan(new RubyAnnotationSpan(rtText), rubyStart, rtStart, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                rubyStart = output.length(); // in case of <rt>aaa<rt>bbb
            }
            if (currentTag.equals("rp")) {
                rpEnd = output.length();
                // Parenthesis content is removed outright and produces no span.
                output.delete(rpStart, rpEnd);
            }
        }
    }
}
