package cz.dorvezo.softphone;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TableLayout;

import cz.dorvezo.provider.Contact;

/**
 * Quick Dial tab: a button for each of the phone's starred contacts that have a phone number,
 * with the name and the number under it. A tap calls the number.
 */
public class QuickDialTableActivity extends Activity implements View.OnClickListener
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.quick_dial);

        // The query gives null when no contacts provider answers; the table then keeps its
        // empty text.
        Cursor cursor = getContentResolver().query(Contact.CONTENT_URI,
                new String[] { Contact.KEY, Contact.NAME, Contact.NUMBER },
                Contact.SELECTION_HAS_PHONE_NUMER + " AND " + Contact.STARRED + " = 1", null, Contact.NAME + " ASC");
        if (cursor == null)
        {
            return;
        }

        TableLayout table = (TableLayout) findViewById(R.id.quick_dial_table);
        while (cursor.moveToNext())
        {
            String number = cursor.getString(cursor.getColumnIndex(Contact.NUMBER));
            Button button = new Button(this);
            button.setText(cursor.getString(cursor.getColumnIndex(Contact.NAME)) + "\n" + number);
            button.setTag(number);
            button.setOnClickListener(this);
            table.addView(button);
        }
        if (cursor.getCount() > 0)
        {
            findViewById(R.id.quick_dial_empty).setVisibility(View.GONE);
        }
        cursor.close();
    }

    @Override
    public void onClick(View view)
    {
        Contact.call(this, (String) view.getTag());
    }
}
