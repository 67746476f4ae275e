/*
 * Dialog that pages through three settings fragments (quality, filter, file type) in a ViewPager,
 * with a title and a dot indicator kept in step with the selected page. The adapter, titleForPage,
 * the indicator count and the initial title all assume the same three pages in the same order, so
 * adding or reordering a page means changing each of them. Closing goes through the dialog's
 * cancel, and the window is made transparent with a fade animation style.
 */
package com.mirilor.instantscanner.view.settings;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.mirilor.instantscanner.R;
import com.rd.PageIndicatorView;

import java.util.Objects;

public class SettingsDialog extends DialogFragment {

    TextView title;

    public class SettingsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Must match the cases in getItem and titleForPage and the indicator count of 3.
         */
        private int pageCount = 3;

        SettingsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return QualityFragment.newInstance();
                case 1:
                    return FilterFragment.newInstance();
                case 2:
                    return FileTypeFragment.newInstance();
                default:
                    return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titleForPage(position);
        }
    }


    /**
     * Index 0..2 gives the page name; any other index falls back to the general settings string.
     */
    String titleForPage(int position) {
        switch (position) {
            case 0: {
                return Objects.requireNonNull(getContext()).getString(R.string.quality);
            }
            case 1: {
                return Objects.requireNonNull(getContext()).getString(R.string.filter);
            }
            case 2: {
                return Objects.requireNonNull(getContext()).getString(R.string.file_type);
            }
            default: {
                return Objects.requireNonNull(getContext()).getString(R.string.settings);
            }
        }
    }


    @Override
    //dialog creation
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_settings_dialog, container);

        View closeButton = view.findViewById(R.id.closeIcon);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().cancel(); //close button
            }
        });

        title = view.findViewById(R.id.title);
        // Matches page 0, since onPageSelected only fires on a later page change.
        title.setText(R.string.quality);

        ViewPager viewPager = view.findViewById(R.id.viewPager);
        // The child fragment manager keeps the page fragments owned by this dialog fragment.
        viewPager.setAdapter(new SettingsPagerAdapter(getChildFragmentManager()));

        Dialog dialog = getDialog();   //fade animation
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // A transparent window background lets only the inflated layout's own background
                // show.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.getAttributes().windowAnimations = R.style.FadeDialogTheme;
            }
        }

        final PageIndicatorView pageIndicatorView = view.findViewById(R.id.pageIndicatorView);

        // Hard-coded to the three pages the adapter reports.
        pageIndicatorView.setCount(3);
        pageIndicatorView.setSelection(0);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Title and indicator are updated together from the same position.
                title.setText(titleForPage(position));
                pageIndicatorView.setSelection(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        return view;
    }
}
