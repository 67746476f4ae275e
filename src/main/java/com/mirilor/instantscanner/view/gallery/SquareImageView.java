/*
 * An image view measured as a square, with the width spec also used for its height.
 */
package com.mirilor.instantscanner.view.gallery;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class SquareImageView extends AppCompatImageView {

  public SquareImageView(Context context) {
    super(context);
  }

  public SquareImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * With an exact width of 200 px, the height is also 200 px, whatever height the parent asks for.
   */
  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    //For keeping a square
    super.onMeasure(widthMeasureSpec, widthMeasureSpec);

  }
}
