/*
 * Custom bottom bar built from a layout with one text action button and two icon buttons.
 * createPage inflates the content under a dark theme and wraps it with a SnackbarAnimator, which
 * the base bar calls to animate the content in and out. It then sets the duration; setActionText
 * and setIconActions wire the buttons on the returned page.
 */
package com.zalratec.textclip.widget;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.ContentViewCallback;
import com.zalratec.textclip.R;

public class SnackbarPage extends BaseTransientBottomBar {

    protected SnackbarPage(ViewGroup parent, View content, ContentViewCallback contentViewCallback) {
        super(parent, content, contentViewCallback);
    }

    public static SnackbarPage createPage(ViewGroup parent, int duration) {
        // Wrapping the parent's context with the dark theme styles the inflated views with it,
        // whatever theme the parent uses.
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(parent.getContext(), R.style.AppDarkTheme));
        // Inflated without attaching, because the base bar places the content in its own view.
        View content = inflater.inflate(R.layout.item_snackbar_page, parent, false);

        SnackbarAnimator animator = new SnackbarPage.SnackbarAnimator(content);

        SnackbarPage page = new SnackbarPage(parent, content, animator);
        // Clears the padding that the bar's own view adds around the content.
        page.getView().setPadding(0, 0, 0, 0);
        page.setDuration(duration);
        return page;
    }

    /**
     * Looks the button up in the bar's view on each call; the text and the listener go to the same
     * button.
     */
    public void setActionText(CharSequence actionText, View.OnClickListener onClickListener) {
        ((Button) getView().findViewById(R.id.snackbar_action_3_btn)).setText(actionText);
        ((Button) getView().findViewById(R.id.snackbar_action_3_btn)).setOnClickListener(onClickListener);
    }

    public void setIconActions(View.OnClickListener refreshListener, View.OnClickListener bookmarkListener) {
        ((ImageButton) getView().findViewById(R.id.snackbar_action_1_btn)).setOnClickListener(refreshListener);
        ((ImageButton) getView().findViewById(R.id.snackbar_action_2_btn)).setOnClickListener(bookmarkListener);
    }

    /**
     * Vertical scale animation for the content view, driven by the base bar through
     * ContentViewCallback.
     */
    private static class SnackbarAnimator implements ContentViewCallback {
        private View view;

        public SnackbarAnimator(View view) {
            this.view = view;
        }

        @Override
        public void animateContentIn(int duration, int delay) {
            // Starting at scale 0 makes the content grow from nothing to full height.
            view.setScaleY(0);

            view.animate()
                    .scaleY(1)
                    .setDuration(delay)
                    .setStartDelay(duration);
        }

        /**
         * Reverse of animateContentIn: collapses the content from full height to zero.
         */
        @Override
        public void animateContentOut(int duration, int delay) {
            view.setScaleY(1);

            view.animate()
                    .scaleY(0)
                    .setDuration(delay)
                    .setStartDelay(duration);
        }
    }
}
