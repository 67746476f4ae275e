/*
 * Builds a popup window around an inflated container layout and appends the views of the items
 * added to it, in order. Items are numbered from 1, and that number is set as each view's id.
 */
package com.mirilor.instantscanner.view.filter.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.mirilor.instantscanner.R;

public class PopupMenu {

    private int itemCount;
    private boolean expanded;
    private LinearLayout container;
    private PopupWindow popupWindow;

    private Context context;

    public PopupMenu(Context context) {
        this.context = context;
        this.itemCount = 0;
        this.expanded = false;
        LayoutInflater inflator = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View containerView
                = inflator.inflate(R.layout.popup_window_container, null);
        this.container =
                containerView.findViewById(R.id.container);
        // The final true makes the popup focusable.
        this.popupWindow = new PopupWindow(containerView,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
    }

    public int getItemCount() {
        return itemCount;
    }

    /**
     * Ids run 1, 2, 3 in the order items are added. Returns this so calls can be chained. Adding
     * the same item twice fails, because its view already has a parent.
     */
    public PopupMenu addItem(PopupMenuItem item) {
        itemCount ++;
        View itemView = item.getView();
        itemView.setId(itemCount);
        container.addView(itemView);
        return this;
    }

    public void dismiss() {
        this.popupWindow.dismiss();
    }

}
