package cz.dorvezo.softphone;

import android.os.Bundle;
import android.view.Window;
import android.widget.ArrayAdapter;

import cz.dorvezo.components.BackToCallListActivity;

/**
 * History tab. Nothing records calls yet, so the list stays empty.
 */
public class HistoryListActivity extends BackToCallListActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.history_list);

        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1));
    }
}
