/*
 * Shows a bitmap centred inside a linear layout, drawn in onDraw, so it sits under any child views
 * that are drawn afterwards. The bitmap is stored by setBackground, which also turns drawing on
 * and asks for a redraw.
 */
package com.mirilor.instantscanner.view.filter.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.mirilor.instantscanner.core.Logger;

public class DisplayCropView extends LinearLayout {

    private Bitmap backgroundBitmap;

    public DisplayCropView(Context context) {
        super(context);
    }


    public DisplayCropView(Context context, AttributeSet attr) {
        super(context, attr);
    }


    public DisplayCropView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }

    public Bitmap getBackGround() {
        return backgroundBitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (backgroundBitmap != null) {
            Logger.log("background: " + backgroundBitmap.getWidth() + ", " + backgroundBitmap.getHeight());
            // Centring offset. For example, a 1080-wide view with a 1000-wide bitmap gives d_x =
            // 40. A bitmap larger than the view gives a negative offset, so it is cut off equally
            // on both sides.
            int d_x = (getWidth() - backgroundBitmap.getWidth()) / 2;
            int d_y = (getHeight() - backgroundBitmap.getHeight()) / 2;
            Logger.log("background d: " + d_x + ", " + d_y);
            canvas.drawBitmap(backgroundBitmap, d_x, d_y, new Paint());
        }
    }

    public void setBackground(Bitmap bitmap) {
        // A null bitmap is ignored and the previous bitmap stays on screen.
        if (bitmap == null) return;
        backgroundBitmap = bitmap;
        // A layout skips onDraw unless told otherwise, or given a background drawable.
        setWillNotDraw(false);
        invalidate();
    }

}
