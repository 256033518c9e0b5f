/*
 * Reports an annotated text range with its style, or a dismissal.
 */
package com.zalratec.textclip.span;

public interface AnnotationListener {
    public void onAnnotate(int start, int end, int highlightColor, int itemIndex,
                           boolean strikething, String note);
    public void onDismiss();
}
