package cz.dorvezo.softphone;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import cz.dorvezo.components.BackToCallListActivity;
import cz.dorvezo.provider.Contact;

/**
 * Contacts tab: the phone's contacts that have a phone number. A tap calls the contact's primary
 * number.
 */
public class ContactListActivity extends BackToCallListActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.contact_list);

        // The query gives null when no contacts provider answers; the adapter then shows an
        // empty list.
        Cursor cursor = getContentResolver().query(Contact.CONTENT_URI,
                new String[] { Contact.KEY, Contact.NAME, Contact.NUMBER },
                Contact.SELECTION_HAS_PHONE_NUMER, null, Contact.NAME + " ASC");
        if (cursor != null)
        {
            startManagingCursor(cursor);
        }

        setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, cursor,
                new String[] { Contact.NAME, Contact.NUMBER },
                new int[] { android.R.id.text1, android.R.id.text2 }));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        Cursor cursor = (Cursor)getListAdapter().getItem(position);
        String number = cursor.getString(cursor.getColumnIndex(Contact.NUMBER));
        if (number != null)
        {
            Contact.call(this, number);
        }
    }
}
