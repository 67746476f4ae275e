/*
 * A non-cancelable progress dialog fragment that shows a message followed by "..." next to a
 * progress bar. The message travels in the fragment's arguments bundle under the key "message", so
 * it is read back when the view is created rather than kept only in a field.
 */
package com.mirilor.instantscanner.view.filter.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mirilor.instantscanner.R;

public class ProgressDialogFragment extends DialogFragment {

    String message;
    ProgressBar progressBar;
    boolean hideProgress = false;
    TextView messageView;

    /**
     * The message is put in the arguments rather than passed to a constructor, so the fragment can
     * be re-created with it.
     */
    public static ProgressDialogFragment newInstance(String message) {
        ProgressDialogFragment dialogFragment = new ProgressDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.progress_fragment_dialog, container);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reads the message that newInstance put in the arguments.
        message = getArguments().getString("message");
        messageView = view.findViewById(R.id.tvPercent);
        messageView.setText(message + "...");
        Dialog dialog = getDialog();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The fragment's dialog ignores back presses and outside touches, so it stays until
        // dismissed in code.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        progressBar = view.findViewById(R.id.progressBar);
        // When hideProgress is true, the bar is removed and only the message shows.
        if (hideProgress) {
            progressBar.setVisibility(View.GONE);
        }
    }
}
