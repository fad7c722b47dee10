package cz.dorvezo.softphone;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import cz.dorvezo.components.BackToCallListActivity;
import cz.dorvezo.libsoftphone.CallRecord;
import cz.dorvezo.provider.Contact;

/**
 * History tab: the calls that ended, newest first, with the name or number, when, and the length
 * of a call that was established. A tap calls the number again.
 */
public class HistoryListActivity extends BackToCallListActivity
{
    private static final String TABLE = "calls";
    private static final String[] COLUMNS = { "_id", "number", "name", "start", "duration" };

    /**
     * The ended calls, in the app's own database, so that they outlive a restart.
     */
    private static final class Store extends SQLiteOpenHelper
    {
        Store(Context context)
        {
            super(context, "history.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, number TEXT, name TEXT, start INTEGER, duration INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
        }
    }

    /**
     * Keeps a call that ended: its number, the name shown for it and its record.
     */
    public static void add(Context context, String number, String name, CallRecord record)
    {
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("name", name);
        values.put("start", record.start);
        values.put("duration", record.duration);

        SQLiteDatabase db = new Store(context).getWritableDatabase();
        db.insert(TABLE, null, values);
        db.close();
    }

    private SQLiteDatabase mDb;
    private SimpleCursorAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.history_list);

        mDb = new Store(this).getReadableDatabase();
        mAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[] { "name", "start" },
                new int[] { android.R.id.text1, android.R.id.text2 });
        // The second line: when, and the length of a call that was established.
        mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder()
        {
            public boolean setViewValue(View view, Cursor cursor, int columnIndex)
            {
                if (columnIndex != cursor.getColumnIndex("start"))
                {
                    return false;
                }
                CallRecord record = new CallRecord(cursor.getLong(columnIndex),
                        cursor.getLong(cursor.getColumnIndex("duration")));
                String text = DateUtils.formatDateTime(HistoryListActivity.this, record.start,
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
                if (record.duration > 0)
                {
                    text += "  " + record.getElapsedLabel();
                }
                ((TextView) view).setText(text);
                return true;
            }
        });
        setListAdapter(mAdapter);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Calls may have ended since the tab was last shown.
        mAdapter.changeCursor(mDb.query(TABLE, COLUMNS, null, null, null, null, "start DESC, _id DESC"));
    }

    @Override
    protected void onDestroy()
    {
        mAdapter.changeCursor(null);
        mDb.close();
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        Cursor cursor = (Cursor)getListAdapter().getItem(position);
        Contact.call(this, cursor.getString(cursor.getColumnIndex("number")));
    }
}
