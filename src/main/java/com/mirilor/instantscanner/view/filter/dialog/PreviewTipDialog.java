/*
 * Builds the tip from its layout on a transparent window and records the checkbox on every
 * dismissal, whether it comes from the button or any other way of closing the dialog.
 */
package com.mirilor.instantscanner.view.filter.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.mirilor.instantscanner.R;
import com.mirilor.instantscanner.core.Settings;

/**
 * Tells that a horizontal swipe on the page changes the filter level. Its checkbox stops the tip
 * for good when the dialog goes away.
 */
public class PreviewTipDialog extends AlertDialog {

    /**
     * Set in onCreate and read by the dismiss listener, so it is only valid once the dialog has
     * been created.
     */
    CheckBox checkBox;

    public PreviewTipDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_preview_tip);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        checkBox = findViewById(R.id.checkbox);
        findViewById(R.id.positiveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // A checked box stores false here, and an unchecked one stores true; CaptureTest
                // reads it back through Settings.isSwipeGuideShown().
                Settings.setSwipeGuideShown(!checkBox.isChecked());
            }
        });
    }
}
