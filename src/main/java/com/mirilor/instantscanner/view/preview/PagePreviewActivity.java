package com.mirilor.instantscanner.view.preview;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.mirilor.instantscanner.view.filter.FilterFragment;

/**
 * Shows the current page with its filters; FROM_GALLERY says whether the page is an image Uri or
 * the camera's bytes.
 */
public class PagePreviewActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putBoolean("FROM_GALLERY", getIntent().getBooleanExtra("FROM_GALLERY", false));
            FilterFragment fragment = new FilterFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment)
                    .commit();
        }
    }
}
