/*
 * Lets the user choose the default account from the enabled ones. onCreate closes the screen at
 * once when account management forbids switching. Otherwise it fills mEnabled and shows one
 * single-choice row per account, checking the current default. A tap stores that account's id as
 * the default, persists it, lets Softphone.manageConnection act on the change and closes the
 * screen.
 */
package cz.dorvezo.softphone;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cz.dorvezo.forms.data.ListData;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.settings.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the default account among the enabled ones; the current default is checked.
 */
public class ProvidersDialogActivity extends ListActivity
{
    /**
     * List rows match this list by position, so a tapped position maps straight to an account.
     */
    private final List<ListData> mEnabled = new ArrayList<ListData>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Returning after finish keeps the rest of onCreate from filling a screen that is already
        // closing.
        if (!Settings.accountManagement.allowSwitchAccounts())
        {
            finish();
            return;
        }

        // The disabled accounts go into a list that is thrown away, because only enabled ones can
        // be picked.
        ListData.fillLists(mEnabled, new ArrayList<ListData>());

        List<String> titles = new ArrayList<String>();
        for (ListData data : mEnabled)
        {
            titles.add(data.mTitle);
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, titles));

        ListView list = getListView();
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // In single-choice mode each new check clears the previous one, so at most one row shows
        // checked even if several entries have mDef set.
        for (int i = 0; i < mEnabled.size(); i++)
        {
            if (mEnabled.get(i).mDef)
            {
                list.setItemChecked(i, true);
            }
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        // The titles were added in mEnabled order, so position i is mEnabled[i].
        JNI.setDefaultAccountId(mEnabled.get(position).mId);
        JNI.savePersistentData();
        Softphone.manageConnection(this);
        finish();
    }
}
