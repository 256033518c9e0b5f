/*
 * SeekBar that switches to a software layer on API 23 and later, and holds a style resource id,
 * defaulting to the dark seek theme, that callers can read and replace.
 */
package com.zalratec.textclip.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.zalratec.textclip.R;

public class TextSeekBar extends AppCompatSeekBar {
    private int themeStyle = R.style.AppSeekDarkTheme;
    private int placeholder = 0b00000000;

    public TextSeekBar(Context context)
    {
        super(context);
        initLayer();
    }

    public TextSeekBar(Context context, AttributeSet attrs){
        super(context, attrs);
        initLayer();
    }

    public int getCurrentStyle() {
        return themeStyle;
    }

    public void setCurrentStyle(int style){
        themeStyle = style;
    }

    private void initLayer(){
        // Older versions keep their default layer type; the check runs from both constructors.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
    }
}
