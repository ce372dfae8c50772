/*
 * Stretches a VideoView to fill all the space its parent offers, instead of sizing it to the
 * video's aspect ratio.
 */
package com.tormelia.meetingdemo.CustomizeControl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class FullView extends VideoView {
    public FullView(Context context) {
        super(context);
    }

    public FullView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With a zero default, getDefaultSize returns the spec size for EXACTLY and AT_MOST and
        // returns 0 for UNSPECIFIED, so the video fills the parent's bounds.
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }
}
