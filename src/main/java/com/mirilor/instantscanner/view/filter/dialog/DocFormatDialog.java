/*
 * Offers a choice between PDF and image output. The choice is saved to Settings and reported to a
 * listener. A check box row controls whether the dialog should appear again: on dismiss, the saved
 * flag is the inverse of the box. The views are wired in onCreate, so setListener may be called
 * before show.
 */
package com.mirilor.instantscanner.view.filter.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mirilor.instantscanner.R;
import com.mirilor.instantscanner.core.Settings;

public class DocFormatDialog extends AlertDialog implements View.OnClickListener {

    public interface FormatListener {
        void onPdfSelected();
        void onImageSelected();
        void onDismissed();
    }

    FormatListener listener;
    CheckBox checkBox;
    TextView titleView;

    public DocFormatDialog(Context context) {
        super(context);
    }

    /**
     * Returns this so the listener can be set in a chain right after construction.
     */
    public DocFormatDialog setListener(FormatListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onClick(View v) {
        // Without a listener every tap is ignored, including the check box row.
        if (listener == null) return;
        switch (v.getId()) {
            case R.id.checkboxLayout:
                checkBox.setChecked(!checkBox.isChecked());
                break;
            case R.id.pdf:
                // cancel closes the dialog, which also triggers the dismiss listener set in
                // onCreate, so onDismissed is reported on top of the chosen format.
                cancel();
                Settings.setDocFormat(true);
                listener.onPdfSelected();
                break;
            case R.id.image:
                cancel();
                Settings.setDocFormat(false);
                listener.onImageSelected();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_docformat_layout);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        findViewById(R.id.pdf).setOnClickListener(this);
        findViewById(R.id.image).setOnClickListener(this);
        findViewById(R.id.checkboxLayout).setOnClickListener(this);
        checkBox = findViewById(R.id.checkbox);
        titleView = findViewById(R.id.title);
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (listener != null) {
                    listener.onDismissed();
                }
                // A checked box stores false, meaning the dialog is marked as not to be shown
                // again.
                Settings.setDocFormatDialogShown(!checkBox.isChecked());
            }
        });
    }
}
