/*
 * A SearchView that reports an input error by shaking itself and putting the message on its
 * focused text field, or by showing a toast when no text field holds focus. clearFieldError
 * removes that error once the query is down to one character.
 */
package com.zalratec.textclip.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalratec.textclip.R;

public class BookSearchView extends SearchView {

    final Animation shakeAnim;

    public BookSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        shakeAnim = AnimationUtils.loadAnimation(context, R.anim.anim_widget_shake);
    }

    public void clearFieldError(){
        // Only a query of exactly one character clears the error; any other length leaves a shown
        // error in place.
        if(getQuery().length() == 1){
            final boolean focused = hasFocus();
            // Taking focus lets findFocus reach the inner text field even when the view was not
            // focused; the earlier focus state is restored afterwards.
            requestFocus();
            final View v = findFocus();
            if(v != null && v instanceof TextView) {
                ((TextView) v).setError(null);
            }
            clearFocus();
            if(focused) requestFocus();
        }
    }


    public void setErrorMsg(final int msgId){
        final View v = findFocus();
        startAnimation(shakeAnim);
        if(v instanceof TextView){
            ((TextView)v).setError(getResources().getString(msgId));
        } else {
            Toast.makeText(getContext(), msgId, Toast.LENGTH_SHORT).show();
        }
    }

}
