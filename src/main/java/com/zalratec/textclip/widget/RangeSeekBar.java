/*
 * SeekBar whose reported range can start above zero: the underlying bar's progress is shifted by
 * minValue, which is added on reads and subtracted on writes. A forwarding listener is installed
 * on the base bar at construction and passes events to the caller's listener with the shifted
 * progress. For this reason, setOnSeekBarChangeListener only stores the caller's listener.
 */
package com.zalratec.textclip.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

public class RangeSeekBar extends AppCompatSeekBar {
    protected int minValue = 0;
    protected OnSeekBarChangeListener changeListener;

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initListener();
    }

    private void initListener() {
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Reports shifted progress, e.g. raw 5 with minValue 20 is passed on as 25.
                if (changeListener != null)
                    changeListener.onProgressChanged(seekBar, progress + minValue, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (changeListener != null)
                    changeListener.onStartTrackingTouch(seekBar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (changeListener != null)
                    changeListener.onStopTrackingTouch(seekBar);
            }
        });
    }

    public int getRngeProgress() {
        return super.getProgress() + minValue;
    }

    @Override
    public void setMin(int min) {
        // Keeps the top of the range fixed: with max 100 and minValue 0, setMin(20) computes 100,
        // stores 20 and sets the raw max to 80, giving 20 to 100.
        int max = getMax() + minValue;
        minValue = min;
        setMax(max - minValue);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        // Calling super here would replace the forwarding listener, so the caller's listener is
        // only stored.
        changeListener = listener;
    }

    public void setRngeProgress(int progress) {
        // With minValue 20, setRngeProgress(25) sets raw progress 5.
        super.setProgress(progress - minValue);
    }
}
