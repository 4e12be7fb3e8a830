package com.elvalio.itelmobiledialer.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.InputStream;

/**
 * Looks numbers up in the device's contacts.
 */
public final class ContactLookup {

    /** A Contacts-app data row: its contact's name, the number, the row's mimetype and labels. */
    public static final class ContactInfo {
        public String name, number, mimeType, summary, details;
    }

    /** The data row at uri (a Contacts-app row of this app's account), null when none. */
    public static ContactInfo lookup(Context context, Uri uri) {
        if (uri == null) return null;
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{ContactsContract.Data.DISPLAY_NAME,
                ContactsContract.Data.DATA1, ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA2, ContactsContract.Data.DATA3}, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) return null;
            ContactInfo info = new ContactInfo();
            info.name = cursor.getString(0);
            info.number = cursor.getString(1);
            info.mimeType = cursor.getString(2);
            info.summary = cursor.getString(3);
            info.details = cursor.getString(4);
            return info;
        } catch (Exception e) {
            return null;
        }
    }

    /** The contact photo of a phone number, null when the number has no contact or no photo. */
    public static Bitmap getContactPhoto(Context context, String number) {
        if (number == null || number.isEmpty()) return null;
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{ContactsContract.PhoneLookup._ID}, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) return null;
            Uri contact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, cursor.getLong(0));
            try (InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contact)) {
                return in == null ? null : BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** The device contact's _ID for a phone number, 0 when none. */
    public static long getContactId(Context context, String number) {
        String id = lookup(context, number, ContactsContract.PhoneLookup._ID);
        return id == null ? 0 : Long.parseLong(id);
    }

    /** The device contact's lookup key for a phone number, null when none. */
    public static String getLookupKey(Context context, String number) {
        return lookup(context, number, ContactsContract.PhoneLookup.LOOKUP_KEY);
    }

    /** The device contact's display name for a phone number, null when none. */
    public static String getContactName(Context context, String number) {
        return lookup(context, number, ContactsContract.PhoneLookup.DISPLAY_NAME);
    }

    private static String lookup(Context context, String number, String column) {
        if (number == null || number.isEmpty()) return null;
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
