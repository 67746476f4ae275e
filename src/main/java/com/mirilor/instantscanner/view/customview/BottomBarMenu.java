/*
 * A horizontal LinearLayout that turns registered entries into buttons, sending any entry at or
 * past visibleLimit to a lazily created PopupMenu instead. Callers chain addItem to record text,
 * icon and listener; no views exist until showItems runs, and each call to it inflates and adds a
 * fresh set. Each MenuItem either inflates its own button (NORMAL) or registers a popup row
 * (MORE), and both routes only forward clicks while enabled is true. A NORMAL item can also pulse
 * its background between two colors until cancelAnimation stops it.
 */
package com.mirilor.instantscanner.view.customview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirilor.instantscanner.R;
import com.mirilor.instantscanner.core.Logger;
import com.mirilor.instantscanner.view.filter.menu.PopupMenu;
import com.mirilor.instantscanner.view.filter.menu.PopupMenuItem;

import java.util.ArrayList;

public class BottomBarMenu extends LinearLayout {

    Context context;
    View moreButton;
    /**
     * Entries in the order they were added; the index here is the same index showItems uses
     * against visibleLimit.
     */
    private ArrayList<MenuItem> items;
    /**
     * Created on first use by getFilterMenu and shared by every MORE item; the popup rows dismiss
     * it after a click.
     */
    private PopupMenu filterMenu;

    /**
     * 1000 acts as the default limit; items whose index is below it become bar buttons and the
     * rest go to the popup.
     */
    private int visibleLimit = 1000;

    public BottomBarMenu(Context context) {
        super(context);
        init(context);
    }

    public BottomBarMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BottomBarMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;

        LayoutInflater mInflater = LayoutInflater.from(context);
        if (mInflater != null) {
            mInflater.inflate(R.layout.bottom_bar_menu_layout, null);
        }
        // The list exists from construction, so addItem and getItem work before showItems.
        items = new ArrayList<>();
    }

    /**
     * Lazy getter; the first call fixes the popup's context for all later MORE items.
     */
    private PopupMenu getFilterMenu(Context context) {
        if (filterMenu == null) {
            filterMenu = new PopupMenu(context);
        }
        return filterMenu;
    }

    /**
     * Returns null instead of throwing for any out-of-range index, so callers must null-check.
     */
    public MenuItem getItem(int index) {
        try {
            return items.get(index);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only records the entry and returns this for chaining, e.g. menu.addItem(a, b, l).addItem(c,
     * d, m).showItems().
     */
    public BottomBarMenu addItem(int textRes, int iconRes, View.OnClickListener listener) {
        items.add(new MenuItem(textRes, iconRes, listener));
        return this;
    }

    public void showItems() {
        // With the default limit the weight sum equals the item count, e.g. 4 items give weightSum
        // 4.
        if (visibleLimit == 1000) {
            this.setWeightSum(items.size());
        }

        Logger.log("button size: " + items.size());
        for (int i = 0; i < items.size(); i++) {
            MenuItem mi = items.get(i);
            // Index 0 up to visibleLimit - 1 gets NORMAL; with a limit of 3, item 3 and later
            // become popup rows.
            View v = mi.createView(i < visibleLimit ? ButtonState.NORMAL : ButtonState.MORE);
            Logger.log("button size: " + v);
            // MORE items return a null view because they never inflate one, so nothing is added
            // for them.
            if (v != null) {
                this.addView(v);
            }
            // Keeps the view of the last visible button.
            if (i == visibleLimit - 1) {
                moreButton = v;
            }
        }
    }

    enum ButtonState {NORMAL, MORE}

    /**
     * Inner (non-static) class so it can reach the bar's context and shared popup.
     */
    public class MenuItem {

        int textRes;
        int iconRes;
        /**
         * Stays -1 for bar buttons; for popup rows it holds the popup's item count right after
         * this row was added, e.g. the first row gets 1.
         */
        int filterIndex = -1;
        /**
         * Checked at click time by both wrappers, so toggling it takes effect without rebuilding
         * listeners.
         */
        boolean enabled = true;
        ButtonState state;
        View itemView;
        TextView label;
        ImageView icon;
        View.OnClickListener clickListener;
        ValueAnimator animator;

        MenuItem(int textRes, int iconRes, View.OnClickListener listener) {
            this.textRes = textRes;
            this.iconRes = iconRes;
            this.clickListener = listener;
        }

        /**
         * Creates the UI for one state: MORE adds a popup row, anything else inflates a button
         * bound to the bar.
         */
        private void applyState(ButtonState state) {
            this.state = state;
            LayoutInflater inflater = (LayoutInflater) BottomBarMenu.this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (state == ButtonState.MORE) {
                BottomBarMenu.this.getFilterMenu(context).addItem(new PopupMenuItem(context, iconRes, textRes,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (clickListener != null && enabled) {
                                    clickListener.onClick(view);
                                }
                                // Dismisses the popup even when the item is disabled or has no
                                // listener.
                                filterMenu.dismiss();
                            }
                        }
                ));
                filterIndex = BottomBarMenu.this.getFilterMenu(context).getItemCount();
            } else {
                // Passing the bar with attachToRoot false gives the button the bar's layout params
                // while leaving the add to showItems.
                itemView = inflater.inflate(R.layout.bottom_menu_button, BottomBarMenu.this, false);

                label = itemView.findViewById(R.id.text);
                if (label != null) {
                    label.setText(textRes);
                }

                icon = itemView.findViewById(R.id.icon);
                if (icon != null) {
                    icon.setImageResource(iconRes);
                }

                // Without a listener the button gets no click handler at all.
                if (clickListener != null) {
                    this.setClickListener(clickListener);
                }
            }
        }

        public View getView() {
            return itemView;
        }

        /**
         * Returns null in MORE state, since only NORMAL inflates itemView.
         */
        View createView(ButtonState state) {

            applyState(state);

            return itemView;
        }

        /**
         * Needs a NORMAL item; getView is null for popup rows.
         */
        public void animateBackground(int fromColor, int toColor, long duration) {

            animateColor(getView(), fromColor, toColor, duration);
        }

        /**
         * Requires itemView, so only valid after a NORMAL createView; it replaces any earlier
         * handler on the button.
         */
        public void setClickListener(View.OnClickListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (enabled) {
                        listener.onClick(view);
                    }
                }
            });
        }

        /**
         * The values go straight to ArgbEvaluator, so they must be ARGB colors, not resource ids.
         */
        void animateColor(View view, int fromColor, int toColor, long duration) {

            animator = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
            animator.setDuration(duration);
            // An infinite animation only ends through cancel, and cancel also fires
            // onAnimationEnd, so cancelAnimation leaves the background at fromColor.
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setBackgroundColor(fromColor);
                }
            });
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    view.setBackgroundColor((Integer) valueAnimator.getAnimatedValue());
                }

            });
            // Reverse repeat makes it pulse from, to, from, and so on forever.
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setRepeatMode(ValueAnimator.REVERSE);
            animator.start();
        }

        /**
         * Safe to call before any animation started because the field is null-checked.
         */
        public void cancelAnimation() {
            if (animator != null) {
                animator.cancel();
            }
        }
    }


}
