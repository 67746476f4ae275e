/*
 * Shows a confirmation popup with an icon, an optional title and message and two buttons, and
 * reports the user's choice to an ActionListener. The setters return the dialog so calls can be
 * chained before show(). onCreate reads the fields only once, when the dialog builds its views, so
 * values set after that do not appear.
 */
package com.mirilor.instantscanner.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirilor.instantscanner.R;

public class ConfirmDialog extends AlertDialog implements View.OnClickListener {

    /**
     * May stay null; onClick and the dismiss callback both check for that before calling it.
     */
    ActionListener listener;
    String title;
    String message;
    /**
     * This icon is used unless setIconRes is called before the dialog is created.
     */
    int iconRes = R.drawable.popup_delete;

    String positiveText;
    String negativeText;

    public interface ActionListener {
        void onPositive();

        void onNegative();

        void onDismiss();
    }


    public ConfirmDialog(Context context) {
        super(context);
    }

    public ConfirmDialog setIconRes(int iconRes) {
        this.iconRes = iconRes;
        return this;
    }
    public ConfirmDialog setListener(ActionListener listener) {
        this.listener = listener;
        return this;
    }

    public ConfirmDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    @Override
    public void onClick(View v) {
        if (listener == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.negativebButton:
                // cancel() also dismisses the dialog, so onDismiss is called in addition to
                // onNegative or onPositive.
                cancel();
                listener.onNegative();
                break;
            case R.id.positiveButton:
                cancel();
                listener.onPositive();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_dialog_layout);
        // A transparent window background leaves only what the layout itself draws visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView acceptButton = findViewById(R.id.positiveButton);
        TextView cancelButton = findViewById(R.id.negativebButton);
        // The title and message views are made visible only when there is text for them; otherwise
        // they keep the visibility the layout gives them.
        if(!TextUtils.isEmpty(title)) {
            TextView mTitle = findViewById(R.id.title);
            mTitle.setVisibility(View.VISIBLE);
            mTitle.setText(title);
        }
        if (!TextUtils.isEmpty(message)) {
            TextView msg = findViewById(R.id.message);
            msg.setVisibility(View.VISIBLE);
            msg.setText(message);
        }
        ImageView icon = findViewById(R.id.icon);
        icon.setVisibility(View.VISIBLE);
        icon.setImageResource(iconRes);
        acceptButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        // The layout's button labels stay in place unless the replacement text is non-empty.
        if (!TextUtils.isEmpty(positiveText))
            acceptButton.setText(positiveText);

        if (!TextUtils.isEmpty(negativeText))
            cancelButton.setText(negativeText);
        // Registered here so that any dismissal after creation, from the buttons or by other
        // means, reaches the listener.
        this.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });
    }
}
