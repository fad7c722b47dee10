/*
 * Shows the accounts in one list, enabled ones first and then disabled ones, with the default
 * marked, plus buttons to add an account and open preferences. fillAccounts rebuilds the rows from
 * ListData.fillLists. It runs on every resume, after a default is chosen and when the new-account
 * dialog closes. Tapping an enabled row makes it the default, persists it and lets
 * Softphone.manageConnection act on it.
 */
package cz.dorvezo.softphone;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cz.dorvezo.forms.data.ListData;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * The account list with the Add account and Preferences entries. Enabled accounts come first;
 * tapping one makes it the default. With the boolean extra "CreateProvidersActivity" the
 * new-account form opens at once.
 */
public class SettingsActivity extends SoftphoneActivity
{
    private static final String EXTRA_CREATE_PROVIDERS = "CreateProvidersActivity";

    /**
     * Both lists are kept in row order: row i is mEnabled[i] while i < mEnabled.size(), and after
     * that mDisabled[i - mEnabled.size()].
     */
    private final List<ListData> mEnabled = new ArrayList<ListData>();
    private final List<ListData> mDisabled = new ArrayList<ListData>();
    /**
     * Holds display strings only; account ids are looked up through the lists above.
     */
    private ArrayAdapter<String> mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.settings);

        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView accounts = (ListView)findViewById(R.id.settings_accounts);
        accounts.setAdapter(mAdapter);
        accounts.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Rows past the enabled accounts are disabled ones, which cannot be the default.
                if (position < mEnabled.size())
                {
                    // With two enabled accounts and one disabled, a tap on row 1 stores
                    // mEnabled[1]'s id, while a tap on row 2 does nothing.
                    JNI.setDefaultAccountId(mEnabled.get(position).mId);
                    JNI.savePersistentData();
                    Softphone.manageConnection(SettingsActivity.this);
                    // Refilling moves the default mark to the row just chosen.
                    fillAccounts();
                }
            }
        });

        findViewById(R.id.settings_add_account).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                showNewAccountDialog();
            }
        });

        setStartActivityView(R.id.settings_preferences, PreferencesActivity.class);

        // The dialog opens over this screen from onCreate; onResume still fills the list beneath
        // it.
        if (getIntent().getBooleanExtra(EXTRA_CREATE_PROVIDERS, false))
        {
            showNewAccountDialog();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Filled on every resume, so a default changed elsewhere shows here too.
        fillAccounts();
    }

    private void showNewAccountDialog()
    {
        Dialog dialog = Util.createNewAccountDialog(this);
        // Closing a Dialog does not resume the activity, so onResume alone would not refresh the
        // list after an account is added.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            public void onDismiss(DialogInterface d)
            {
                fillAccounts();
            }
        });
        dialog.show();
    }

    private void fillAccounts()
    {
        // Both lists are refilled first; the rows below are then rebuilt from them in the same
        // order, so tap positions stay aligned.
        ListData.fillLists(mEnabled, mDisabled);

        // Change notification is held off during clear and the adds, so the list redraws once
        // rather than after every call.
        mAdapter.setNotifyOnChange(false);
        mAdapter.clear();
        for (ListData data : mEnabled)
        {
            mAdapter.add(data.mDef ? getString(R.string.settings_account_default, data.mTitle) : data.mTitle);
        }
        for (ListData data : mDisabled)
        {
            mAdapter.add(getString(R.string.settings_account_disabled, data.mTitle));
        }
        // This also turns notification back on for later changes to the adapter.
        mAdapter.notifyDataSetChanged();
    }
}
