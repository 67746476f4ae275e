/*
 * A FrameLayout that is always square: its height is measured under the same spec as its width, so
 * if the grid gives it an exact width of 120 px, it is 120 px tall.
 */
package com.mirilor.instantscanner.view.gallery;

import android.content.Context;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.annotation.StyleRes;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SquareFrameLayout extends FrameLayout {

  public SquareFrameLayout(@NonNull Context context) {
    super(context);
  }

  public SquareFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
  }

  public SquareFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
  public SquareFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  /**
   * Passing the width spec in place of the height spec also gives the children the width as their
   * height limit, and the incoming height spec is ignored.
   */
  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    //For keeping a square
    super.onMeasure(widthMeasureSpec, widthMeasureSpec);

  }
}
