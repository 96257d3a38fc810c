// Stand-in for the support library's CheckBoxPreference (android.support.v7.preference), which no
// registry here serves: the framework's CheckBoxPreference, whose binding also calls
// onBindViewHolder.
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class CheckBoxPreference extends android.preference.CheckBoxPreference {
    public CheckBoxPreference(Context context) {
        super(context);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        onBindViewHolder(new PreferenceViewHolder(view));
    }

    /**
     * This is empty in the stub because the framework onBindView has already bound the checkbox.
     * In the support library, this method does that binding.
     */
    public void onBindViewHolder(PreferenceViewHolder holder) {
    }
}
