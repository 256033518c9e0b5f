/*
 * Link movement method that swallows down and up touches landing left or right of a line's text,
 * so link handling runs only for touches over the line's horizontal text span.
 */
package app.files;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

public class LineBoundsMovementMethod extends LinkMovementMethod {

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event)
    {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Removing padding and adding the scroll offset turns view coordinates into layout
            // coordinates, which the Layout queries below expect.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            float start = layout.getLineLeft(line);
            float end = layout.getLineRight(line);

            // consume touches beside the text of the line
            if (x < start || end < x) {
                return true;
            }
        }

        // Moves, cancels and touches within the line's span, bounds included, go to the normal
        // link handling.
        return super.onTouchEvent(widget, buffer, event);
    }
};
