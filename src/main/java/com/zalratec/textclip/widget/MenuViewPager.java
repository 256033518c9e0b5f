/*
 * A ViewPager whose width spec is passed through unchanged. Its height is forced, whatever the
 * parent asks.
 */
package com.zalratec.textclip.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

import com.zalratec.textclip.R;

public class MenuViewPager extends ViewPager {

    public MenuViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * getDimension returns pixels as a float, and the cast drops the fraction.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is always the menu pager dimension.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)getResources().
                getDimension(R.dimen.menu_pager_height), MeasureSpec.EXACTLY));
    }
}
