/*
 * Settings page listing the filter choices from a string array as radio buttons and saving the
 * chosen row index via Settings.setFilter. The layout's own button stands for index 0 and further
 * buttons are built in code with id index + 1, which the change listener reverses. The saved
 * filter index is checked on load, and after layout the created buttons copy the first button's
 * layout and text settings.
 */
package com.mirilor.instantscanner.view.settings;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.mirilor.instantscanner.R;
import com.mirilor.instantscanner.core.Logger;
import com.mirilor.instantscanner.core.Settings;

import java.util.Objects;

public class FilterFragment extends Fragment {

    RadioGroup radioGroup;
    RadioButton defaultButton;
    int arrayRes = R.array.filterSettingArray;
    int selectedIndex = 0;

    public static FilterFragment newInstance() {
        return new FilterFragment();
    }

    void setupViews(View view) {
        radioGroup = view.findViewById(R.id.radioGroup);
        defaultButton = view.findViewById(R.id.radioButton);

        if(arrayRes<0) { //built in illegal value
            return;          //should not happen, but just to play safe
        }

        Logger.log("iniRadioGroup: "+arrayRes);
        String[] items = Objects.requireNonNull(getContext()).getResources().getStringArray(arrayRes);
        if(items==null||items.length<=0) {
            return;
        }

        // A stored index of 0 or less checks the first button; one at or past the array length
        // checks none.
        selectedIndex = Settings.getFilter();

        defaultButton.setText(items[0]);
        if(selectedIndex <=0) {
            selectedIndex = 0;
            defaultButton.setChecked(true);
        }

        for(int i=1;i<items.length;i++) {
            RadioButton radioButton = new RadioButton(getContext());
            radioButton.setText(items[i]);
            // Id is index + 1, e.g. row 2 gets id 3, and the listener subtracts 1 to recover it.
            radioButton.setId(i+1);
            // Set before the listener exists, so restoring the saved row does not call setFilter.
            if(i == selectedIndex) {
               radioButton.setChecked(true);
            }
            radioGroup.addView(radioButton);
        }

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // The layout button maps to 0, any other id maps to id - 1.
                int f = checkedId == R.id.radioButton?0:(checkedId-1);
                Settings.setFilter(f);
            }
        });

        // Deferred with post until the layout button's params are available to copy.
        defaultButton.post(new Runnable() {
            @Override
            public void run() {  //make view consistent
                int count = radioGroup.getChildCount();
                if(count>1){
                    for(int i=1; i<count; i++) {
                        RadioButton nextButton = (RadioButton) radioGroup.getChildAt(i);
                        nextButton.setLayoutParams(defaultButton.getLayoutParams());
                        nextButton.setGravity(defaultButton.getGravity());
                        nextButton.setLayoutDirection(defaultButton.getLayoutDirection());
                        nextButton.setTextAlignment(defaultButton.getTextAlignment());
                        nextButton.setTextDirection(defaultButton.getTextDirection());
                    }
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting_quality, container, false);

        setupViews(view);

        return view;
    }

}
