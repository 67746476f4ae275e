/*
 * Stand-in for com.wang.avi.AVLoadingIndicatorView: an indeterminate spinner that fades in and
 * out.
 */
package com.wang.avi;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class AVLoadingIndicatorView extends ProgressBar {

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }

    public void smoothToShow() {
        setAlpha(0f);
        setVisibility(VISIBLE);
        animate().alpha(1f).setDuration(200).start();
    }

    /**
     * Hides at once, unlike the library, which fades it out.
     */
    public void smoothToHide() {
        animate().cancel();
        setVisibility(GONE);
    }
}
