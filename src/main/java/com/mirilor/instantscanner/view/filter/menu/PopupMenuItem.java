/*
 * Inflates one menu row, fills in its icon and label from resource ids, and attaches the click
 * listener to the row's container, so a tap anywhere on the row triggers it.
 */
package com.mirilor.instantscanner.view.filter.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirilor.instantscanner.R;

public class PopupMenuItem {

    private View view;

    /**
     * icon is a drawable resource id, and label is a string resource id, since setText(int) looks
     * the id up.
     */
    public PopupMenuItem(Context context,
                         int icon, int label,
                         View.OnClickListener clickListener) {
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The row is inflated without a parent and gets one only when PopupMenu.addItem adds it to
        // the container.
        this.view = inflater.inflate(R.layout.popup_window_menu_item, null);
        View container = view.findViewById(R.id.menuContainer);
        container.setOnClickListener(clickListener);
        ImageView iconView = view.findViewById(R.id.menuIcon);
        iconView.setImageResource(icon);
        TextView labelView = view.findViewById(R.id.menuText);
        labelView.setText(label);
    }

    public View getView() {

        return view;
    }

}
