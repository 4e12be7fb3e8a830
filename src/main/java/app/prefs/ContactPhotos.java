/*
 * Opens a contact's photo as a stream by appending the row id to the contacts content URI and
 * querying it through the context's content resolver.
 */
package app.prefs;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.InputStream;

public final class ContactPhotos {

    public static InputStream openContactPhoto(Context context, long refId) {
        Uri uri = ContentUris.withAppendedId(
                ContactsContract.Contacts.CONTENT_URI, refId);
        ContentResolver cr = context.getContentResolver();
        // Returns null when the contact has no photo, so callers must check before reading.
        return ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
    }

}
