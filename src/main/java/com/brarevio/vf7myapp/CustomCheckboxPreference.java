/*
 * Extends the support-library checkbox preference, passing every constructor's arguments straight
 * to it, and after each standard bind turns off single-line mode on the row's title view.
 */
package com.brarevio.vf7myapp;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A CheckBoxPreference whose title is not limited to a single line, so long titles wrap in the settings menu.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        // The parent bind runs first so the title text and checkbox state are set before the line
        // mode is changed.
        super.onBindViewHolder(holder);
        final TextView title = (TextView)holder.findViewById(android.R.id.title);
        // A layout with no view under the platform title id is left unchanged.
        if (title != null){
            title.setSingleLine(false);
        }
    }
}
