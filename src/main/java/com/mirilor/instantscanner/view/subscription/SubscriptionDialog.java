/*
 * Wraps an AlertDialog built around an inflated plan layout. The constructor wires the three plan
 * views and the close icon to this one click handler. setPrices and setListener return this, so
 * they can be chained before show(). Any click dismisses the dialog, so the listener's onDismiss
 * runs after a plan choice as well as after a close.
 */
package com.mirilor.instantscanner.view.subscription;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.mirilor.instantscanner.R;

/**
 * The upgrade offer: three subscription plans with their prices. Choosing one closes the dialog
 * and tells the listener.
 */
public class SubscriptionDialog implements View.OnClickListener {

    public interface SubscriptionListener {
        void onAnnualSelected();

        void onMonthlySelected();

        void onSixMonthsSelected();

        void onDismiss();
    }

    private final AlertDialog dialog;
    private final View view;
    /**
     * May stay null; both the click handler and the dismiss listener check it before calling.
     */
    private SubscriptionListener listener;

    public SubscriptionDialog(Activity activity) {
        view = LayoutInflater.from(activity).inflate(R.layout.popup_subscription, null, false);
        view.findViewById(R.id.annualPlan).setOnClickListener(this);
        view.findViewById(R.id.monthlyPlan).setOnClickListener(this);
        view.findViewById(R.id.sixMonthsPlan).setOnClickListener(this);
        view.findViewById(R.id.closeIcon).setOnClickListener(this);
        dialog = new AlertDialog.Builder(activity).setView(view).create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });
    }

    /**
     * Writes into the view the dialog was built with, so prices can be set before or after show().
     */
    public SubscriptionDialog setPrices(String yearly, String monthly, String sixMonths) {
        ((TextView) view.findViewById(R.id.annualPrice)).setText(yearly);
        ((TextView) view.findViewById(R.id.monthlyPrice)).setText(monthly);
        ((TextView) view.findViewById(R.id.sixMonthsPrice)).setText(sixMonths);
        return this;
    }

    public SubscriptionDialog setListener(SubscriptionListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * The background is cleared after show() so only the layout's own shape is visible; the null
     * check skips this if there is no window.
     */
    public void show() {
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public void onClick(View v) {
        // Dismisses before any other check, so the close icon, which matches no case below, only
        // closes the dialog and reaches the listener through onDismiss.
        dialog.dismiss();
        if (listener == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.annualPlan:
                listener.onAnnualSelected();
                break;
            case R.id.monthlyPlan:
                listener.onMonthlySelected();
                break;
            case R.id.sixMonthsPlan:
                listener.onSixMonthsSelected();
                break;
        }
    }
}
