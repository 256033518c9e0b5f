/*
 * Action mode callback for one selection: it inflates a fixed menu, gives each item an icon or a
 * color swatch as its title, and forwards every click to a listener together with the one
 * SelectionSpan it was built for. The listener hears when the mode is created, after the menu is
 * ready, and when it is destroyed, so it can track that span across the mode's life.
 */
package com.zalratec.textclip.span;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import app.database.FileUtils;

import com.zalratec.textclip.R;

import androidx.core.graphics.ColorUtils;

public class SelectionCallback implements ActionMode.Callback {

    private final Context context;
    /**
     * The span every callback reports; it stays the same for the life of this callback.
     */
    private final SelectionSpan span;
    private final SelectionActionListener listener;

    public SelectionCallback(Context context, SelectionSpan span,
                             SelectionActionListener listener) {
        this.context = context;
        this.span = span;
        this.listener = listener;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        int res = R.menu.menu_textview_selection;
        mode.getMenuInflater().inflate(res, menu);

        // Clear, strike and memo items get an icon resolved from the current theme; items 1 to 5
        // get a swatch of each highlight color.
        setIconTitle(menu.findItem(R.id.menu_selection_0),
                FileUtils.getThemeAttrResourceId(context, R.attr.ic_ac_highlight_off));

        setHighlightTitle(menu.findItem(R.id.menu_selection_1), SelectionSpan.COLOR_BLUE);
        setHighlightTitle(menu.findItem(R.id.menu_selection_2), SelectionSpan.COLOR_PINK);
        setHighlightTitle(menu.findItem(R.id.menu_selection_3), SelectionSpan.COLOR_LIME);
        setHighlightTitle(menu.findItem(R.id.menu_selection_4), SelectionSpan.COLOR_ORANGE);
        setHighlightTitle(menu.findItem(R.id.menu_selection_5), SelectionSpan.COLOR_PURPLE);

        setIconTitle(menu.findItem(R.id.menu_selection_6),
                FileUtils.getThemeAttrResourceId(context, R.attr.ic_ac_strike));

        setIconTitle(menu.findItem(R.id.menu_selection_7),
                FileUtils.getThemeAttrResourceId(context, R.attr.ic_ac_memo));

        // Copy is added with its order set to the number of items already in the menu.
        menu.add(0, android.R.id.copy, menu.size(), android.R.string.copy);
        // The listener is told only after the menu is fully built.
        listener.onActionModeCreated(span);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Runs on each prepare, so the platform's text-assist and share entries stay removed when
        // the menu is refreshed.
        menu.removeItem(android.R.id.textAssist);
        menu.removeItem(android.R.id.shareText);
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Each id is checked separately and at most one matches; true is returned for any item,
        // matched or not, so the click always counts as handled.
        int id = item.getItemId();
        if (id == R.id.menu_selection_0) {
            listener.onClearHighlight(span);
        }

        if (id == R.id.menu_selection_1) {
            listener.onHighlight(SelectionSpan.COLOR_BLUE, span);
        }

        if (id == R.id.menu_selection_2) {
            listener.onHighlight(SelectionSpan.COLOR_PINK, span);
        }

        if (id == R.id.menu_selection_3) {
            listener.onHighlight(SelectionSpan.COLOR_LIME, span);
        }

        if (id == R.id.menu_selection_4) {
            listener.onHighlight(SelectionSpan.COLOR_ORANGE, span);
        }

        if (id == R.id.menu_selection_5) {
            listener.onHighlight(SelectionSpan.COLOR_PURPLE, span);
        }

        if (id == R.id.menu_selection_6) {
            listener.onStrikethrough(span);
        }

        if (id == R.id.menu_selection_7) {
            listener.onMemo(span);
        }

        if (id == android.R.id.copy) {
            listener.onCopy(span);
        }

        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        Log.d("debug SelectionCallback", "---------------onDestroyActionMode---------------");
        listener.onActionModeDestroyed(span);
    }

    private void setHighlightTitle(MenuItem item, int color) {
        // The highlight constants carry partial alpha; forcing it to 255 makes the swatch show the
        // full color.
        color = ColorUtils.setAlphaComponent(color, 255);

        // Six spaces give the swatch its width, enlarged further by the 1.2x relative size.
        SpannableString spannableString = new SpannableString("      ");
        BackgroundColorSpan span = new BackgroundColorSpan(color);
        spannableString.setSpan(span, 0, spannableString.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        StyleSpan bold = new StyleSpan(android.graphics.Typeface.BOLD);
        spannableString.setSpan(bold, 0, spannableString.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        RelativeSizeSpan relativeSizeSpan = new RelativeSizeSpan(1.2f);
        spannableString.setSpan(relativeSizeSpan, 0, spannableString.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        item.setTitle(spannableString);
    }

    private void setIconTitle(MenuItem item, int resId) {
        // The image span covers the whole existing title, so the drawable is shown in place of the
        // title text.
        SpannableString spannableString = new SpannableString(item.getTitle());

        ImageSpan icon = new ImageSpan(context, resId);

        spannableString.setSpan(
                icon, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        item.setTitle(spannableString);
    }
}
