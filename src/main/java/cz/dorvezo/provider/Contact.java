package cz.dorvezo.provider;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.softphone.CallActivity;
import cz.dorvezo.util.Util;

import java.io.IOException;
import java.io.InputStream;

/**
 * The address book, whichever contacts provider the system has. The column names and URIs are
 * filled in by the one implementation, Contact_1x, when this class is first used. Each nested
 * class first makes sure of that, so reading one of its fields alone is safe too.
 */
public abstract class Contact {

    private static final Contact sInstance = new Contact_1x();

    public static Uri CONTENT_URI;
    public static Uri CONTENT_FILTER_URI;
    public static String SELECTION_HAS_PHONE_NUMER;
    public static String KEY;
    public static String NAME;
    public static String TYPE;
    public static String LABEL;
    public static String NUMBER;
    public static String STARRED;

    /**
     * Intent to add a contact.
     */
    public static class Insert {
        static {
            instance();
        }

        public static String ACTION;
        public static String PHONE;
    }

    /**
     * Actions of the contacts search suggestions.
     */
    public static class Search {
        static {
            instance();
        }

        public static String ACTION_VIEW;
        public static String ACTION_CREATE;
        public static String ACTION_DIAL;
    }

    /**
     * Phone numbers of the contacts.
     */
    public static class Phone {
        static {
            instance();
        }

        public static Uri CONTENT_URI;
        public static String CONTACT_ID;
        public static String KEY;
        public static String NAME;
        public static String TYPE;
        public static String LABEL;
        public static String NUMBER;
        public static String PRIMARY;
        public static String RINGTONE;

        /**
         * The precedence of each phone type, indexed by type.
         */
        public static int[] TYPE_PRECEDENCE;

        /**
         * Looking up the contact a number belongs to.
         */
        public static class Lookup {
            static {
                instance();
            }

            public static Uri CONTENT_FILTER_URI;
            public static String[] LOOKUP_PROJECTION;

            /**
             * Starts an asynchronous query for the contacts with this number; the result reaches
             * the handler's onQueryComplete with token and cookie, in the columns of
             * LOOKUP_PROJECTION.
             */
            public static void startQuery(AsyncQueryHandler handler, int token, Object cookie, String number) {
                Uri uri = Uri.withAppendedPath(CONTENT_FILTER_URI, Uri.encode(number));
                handler.startQuery(token, cookie, uri, LOOKUP_PROJECTION, null, null, null);
            }
        }
    }

    /**
     * The instance's photo and label methods, for callers that have no instance.
     */
    public static class Utils {
        public static Bitmap getPhoto(ContentResolver resolver, Uri uri) {
            return sInstance.getPhoto(resolver, uri);
        }

        public static CharSequence getPhoneLabel(Context context, int type, CharSequence label) {
            return sInstance.getPhoneLabel(context, type, label);
        }
    }

    /**
     * Touched by the nested classes so that this class, and with it the implementation that
     * fills their fields, is set up first.
     */
    private static Contact instance() {
        return sInstance;
    }

    /**
     * Calls the number. While a call waits to be transferred, the number becomes its transfer
     * target instead, and the call screen is brought back.
     */
    public static void call(Context context, String number) {
        Intent intent = new Intent(context, CallActivity.class);
        String transferredCallId = Util.getFirstCallBeeingTransfered();

        if (transferredCallId != null) {
            Softphone.Calls.completeTransfer(transferredCallId, number);
        } else {
            intent.setData(Uri.fromParts("tel", number, null));
        }

        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        context.startActivity(intent);
    }

    /**
     * Decodes a contact photo and closes the stream; null for no stream or no picture.
     */
    protected static Bitmap getPhoto(InputStream input) {
        if (input == null) {
            return null;
        }

        try {
            return BitmapFactory.decodeStream(input);
        } finally {
            try {
                input.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Whether contacts have a lookup key besides their numeric id.
     */
    public abstract boolean hasKey();

    /**
     * Whether contacts carry phone numbers.
     */
    public abstract boolean hasPhone();

    public abstract Uri getContactUri(Uri uri);

    public abstract Uri getLookupUri(long id, String key);

    /**
     * May return null.
     */
    public abstract Uri getLookupUri(ContentResolver resolver, Uri uri);

    /**
     * A selection that keeps one contact per first letter of the name.
     */
    public abstract String getAddressBookIndexSelection(ContentResolver resolver);

    public abstract String getOrderKey(ContentResolver resolver);

    /**
     * The contact's photo, or null.
     */
    public abstract Bitmap getPhoto(ContentResolver resolver, Uri uri);

    public abstract CharSequence getPhoneLabel(Context context, int type, CharSequence label);
}
