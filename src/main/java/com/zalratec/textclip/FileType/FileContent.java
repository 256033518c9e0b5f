package com.zalratec.textclip.FileType;

import java.util.ArrayList;

/**
 * Implementations hold a loaded file's text. applyFormatting changes what getText returns.
 */
public interface FileContent {
    //get text content
    CharSequence getText();

    //apply preference settings
    void applyFormatting(boolean indentParagraph, boolean noWrapAtPeriod, boolean removeSpaces, boolean removeWhiteSpaces, boolean removeEmptyLines);

    //get list of table of contents with titles and offsets
    ArrayList getToc();
}
