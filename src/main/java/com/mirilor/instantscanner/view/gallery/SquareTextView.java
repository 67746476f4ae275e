/*
 * A text view measured as a square, with the width spec also used for its height.
 */
package com.mirilor.instantscanner.view.gallery;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class SquareTextView extends AppCompatTextView {

  public SquareTextView(Context context) {
    super(context);
  }

  public SquareTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public SquareTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * With an exact width of 80 px, the height is also 80 px, so longer text may not fit.
   */
  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    //For keeping a square
    super.onMeasure(widthMeasureSpec, widthMeasureSpec);

  }
}
