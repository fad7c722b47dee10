package cz.dorvezo.util;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

/**
 * Base of the app's plain activities, with helpers for the views of their layouts.
 */
public class SoftphoneActivity extends Activity {

    /**
     * A click on the view opens the given activity.
     */
    protected void setStartActivityView(int viewId, final Class<?> activity) {
        findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SoftphoneActivity.this, activity));
            }
        });
    }

    protected boolean getCheckBoxBoolean(int id) {
        return ((CompoundButton) findViewById(id)).isChecked();
    }

    protected void setCheckBox(int id, boolean checked) {
        ((CompoundButton) findViewById(id)).setChecked(checked);
    }

    protected String getEditTextString(int id) {
        return ((TextView) findViewById(id)).getText().toString();
    }

    /**
     * A null text empties the view.
     */
    protected void setTextViewString(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    protected void setTextViewString(int id, int resId) {
        ((TextView) findViewById(id)).setText(resId);
    }
}
