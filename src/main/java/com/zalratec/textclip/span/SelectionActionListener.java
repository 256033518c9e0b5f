/*
 * Receives the lifecycle and chosen actions of a selection menu, each with the selection span
 * involved.
 */
package com.zalratec.textclip.span;

public interface SelectionActionListener {
    public void onCopy(SelectionSpan span);
    public void onHighlight(int color, SelectionSpan span);
    public void onActionModeDestroyed(SelectionSpan span);
    public void onStrikethrough(SelectionSpan span);
    public void onClearHighlight(SelectionSpan span);
    public void onMemo(SelectionSpan span);
    public void onActionModeCreated(SelectionSpan span);
}
