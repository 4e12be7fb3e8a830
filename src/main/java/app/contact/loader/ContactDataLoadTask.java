/*
 * Copies phone-bearing rows from the device contacts provider into the local message database,
 * then announces completion. run raises service.syncing, queries phone rows with a fixed
 * projection, passes the cursor to importContacts and logs read and insert counts with timings.
 * The flag is cleared and the loaded signal sent whether the query succeeds, returns null or
 * throws.
 */
package app.contact.loader;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.google.android.gms.measurement.internal.SignalBus;
import com.elvalio.itelmobiledialer.service.contact.ContactManagerService;

import messaging.MessageDatabase;

import timber.log.Timber;

public final class ContactDataLoadTask implements Runnable {

    public final ContactManagerService service;

    public ContactDataLoadTask( ContactManagerService service ) {
        this.service = service;
    }

    @Override
    public final void run() {

        // Set before querying so code reading service.syncing sees an import in progress.
        service.syncing = true;
        final String TAG = "loadContactDataInLocalDB";
        Timber.d( TAG + "()" );

        try {
            final long startFetchTime1 = System.currentTimeMillis();

            final String[] PROJECTION1 = {
                    ContactsContract.CommonDataKinds.Phone._ID,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.NUMBER, // data1
                    ContactsContract.CommonDataKinds.Phone.STARRED,
                    ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.PHOTO_URI,
            };
            // Keeps only rows whose contact is flagged as having a phone number.
            final String SELECTION1 = ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + "=1";
            Timber.d("Data load started");

            int insertedCount;
            Cursor dataCursor;
            Uri contentUri;

            contentUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            dataCursor = service.getContentResolver().query(contentUri, PROJECTION1, SELECTION1, null, null);

            // On a null cursor nothing is imported and insertedCount stays unassigned, but the
            // signal below still fires.
            if (dataCursor != null) {
                Timber.w("Contact loading time: " + (System.currentTimeMillis() - startFetchTime1) + " readCount: " + dataCursor.getCount());

                final long startInsertTime2 = System.currentTimeMillis();
                insertedCount = MessageDatabase.getInstance(service).importContacts(dataCursor);
                Timber.d("Data load finished");
                Timber.w("Contact saving time: " + (System.currentTimeMillis() - startInsertTime2) + " inserted: " + insertedCount);
            }
        }
        catch (Exception e) {
            service.syncing = false;
            e.printStackTrace();
        }

        // Reached after normal completion and after a caught exception alike, so listeners are
        // signalled in both cases.
        service.syncing = false;
        SignalBus.send("TYPE_CONTACT_INFO_LOADED_SIGNAL");
    }
}
