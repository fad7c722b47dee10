package cz.dorvezo.softphone;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

/**
 * Quick Dial tab. No quick dial entries are kept yet, so it shows an empty table.
 */
public class QuickDialTableActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.quick_dial);
    }
}
