/*
 * Adapts the shared Contact contract to the Android 1.x People and Phones providers. The
 * constructor assigns the 1.x URIs, column names and intent actions to the fields that Contact and
 * its nested Insert, Search and Phone holders expose. The overridden methods then answer from this
 * layout: there is no lookup key, contact URIs pass through unchanged, and photos and phone labels
 * come from the old Contacts helpers.
 */
package cz.dorvezo.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Contacts;

/**
 * Specific implementation for Android 1.x
 */
final class Contact_1x extends Contact {
    
    public Contact_1x() {
        CONTENT_URI = Contacts.People.CONTENT_URI;
        CONTENT_FILTER_URI = Contacts.People.CONTENT_FILTER_URI;
        // Raw SQL on the people table: only rows whose primary_phone column is set match.
        SELECTION_HAS_PHONE_NUMER = "primary_phone IS NOT NULL";
        KEY = Contacts.People._ID;
        NAME = Contacts.People.DISPLAY_NAME;
        TYPE = Contacts.People.Phones.TYPE;
        LABEL = Contacts.People.Phones.LABEL;
        NUMBER = Contacts.People.Phones.NUMBER;
        STARRED = Contacts.People.STARRED;

        Insert.ACTION = Intent.ACTION_INSERT;
        Insert.PHONE = Contacts.Intents.Insert.PHONE;
        Search.ACTION_VIEW = Contacts.Intents.SEARCH_SUGGESTION_CLICKED;
        Search.ACTION_CREATE = Contacts.Intents.SEARCH_SUGGESTION_CREATE_CONTACT_CLICKED;
        Search.ACTION_DIAL = Contacts.Intents.SEARCH_SUGGESTION_DIAL_NUMBER_CLICKED;
        
        // Phone class and its subclasses
        Phone.CONTENT_URI = Contacts.Phones.CONTENT_URI;
        // In the 1.x phones table the person id serves as both the contact id and the key.
        Phone.CONTACT_ID = Contacts.Phones.PERSON_ID;
        Phone.KEY = Contacts.Phones.PERSON_ID;
        Phone.NAME = Contacts.People.DISPLAY_NAME;
        Phone.TYPE = Contacts.People.Phones.TYPE;
        Phone.LABEL = Contacts.People.Phones.LABEL;
        Phone.NUMBER = Contacts.People.Phones.NUMBER;
        Phone.PRIMARY = Contacts.People.Phones.ISPRIMARY;
        Phone.RINGTONE = Contacts.People.Phones.CUSTOM_RINGTONE;

        Phone.Lookup.CONTENT_FILTER_URI = Contacts.Phones.CONTENT_FILTER_URL;
        // PERSON_ID appears twice, so the first two projection positions read the same column.
        Phone.Lookup.LOOKUP_PROJECTION = new String[]{
            Contacts.Phones.PERSON_ID,
            Contacts.Phones.PERSON_ID,
            Contacts.People.Phones.DISPLAY_NAME,
            Contacts.People.Phones.TYPE,
            Contacts.People.Phones.LABEL,
            Contacts.People.Phones.NUMBER,
            Contacts.People.Phones.CUSTOM_RINGTONE
        };

        // Indexed by phone type; TYPE_CUSTOM keeps 0
        Phone.TYPE_PRECEDENCE = new int[8];
        Phone.TYPE_PRECEDENCE[Contacts.People.Phones.TYPE_HOME] = 2;
        Phone.TYPE_PRECEDENCE[Contacts.People.Phones.TYPE_MOBILE] = 1;
        Phone.TYPE_PRECEDENCE[Contacts.People.Phones.TYPE_WORK] = 3;
        Phone.TYPE_PRECEDENCE[Contacts.People.Phones.TYPE_FAX_WORK] = 7;
        Phone.TYPE_PRECEDENCE[Contacts.People.Phones.TYPE_FAX_HOME] = 5;
        Phone.TYPE_PRECEDENCE[Contacts.People.Phones.TYPE_PAGER] = 4;
        Phone.TYPE_PRECEDENCE[Contacts.People.Phones.TYPE_OTHER] = 6;
    }
    
    @Override
    public boolean hasKey() {
        // False because 1.x contacts have no lookup key, only the numeric id.
        return false;
    }

    @Override
    public boolean hasPhone() {
        return true;
    }
    
    @Override
    public Uri getContactUri(Uri uri) {
        // 1.x URIs already address the contact, so the input is returned as it is.
        return uri;
    }

    @Override
    public Uri getLookupUri(long id, String key) {
        // The key argument is ignored, and the URI is the People URI with the id appended, e.g. id
        // 42 gives People.CONTENT_URI/42.
        return ContentUris.withAppendedId(Contacts.People.CONTENT_URI, id);
    }

    @Override
    public Uri getLookupUri(ContentResolver resolver, Uri uri) {
        // Always null, because the 1.x provider has no lookup URIs.
        return null;
    }

    @Override
    public String getAddressBookIndexSelection(ContentResolver resolver) {
        // The resolver is not used. The selection keeps, for each first character of the contact's
        // name (or of its primary organization's company when the name is null or empty), the row
        // with the smallest id. For example, "Adam"(5), "Alice"(3) and "Bob"(7) keep ids 3 and 7,
        // giving one row per index letter.
        return "people."+Contacts.People._ID+" IN (" +
                "SELECT MIN("+Contacts.People._ID+") FROM people " +
                "GROUP BY SUBSTR(CASE " +
                    "WHEN name IS NOT NULL AND name != '' THEN name " +
                    "ELSE (SELECT company FROM organizations WHERE organizations._id = primary_organization) " +
                "END,1,1))";
    }

    @Override
    public String getOrderKey(ContentResolver resolver) {
        return Contacts.People.DISPLAY_NAME;
    }

    @Override
    public Bitmap getPhoto(ContentResolver resolver, Uri uri) {
        // Opens the 1.x photo stream for the URI and hands it to the base getPhoto(InputStream)
        // for decoding.
        return getPhoto(Contacts.People.openContactPhotoInputStream(resolver, uri));
    }

    @Override
    public CharSequence getPhoneLabel(Context context, int type, CharSequence label) {
        return Contacts.Phones.getDisplayLabel(context, type, label);
    }

}
