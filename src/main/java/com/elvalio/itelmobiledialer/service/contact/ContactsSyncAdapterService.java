/*
 * Acts as the system's contacts sync adapter for this app's account, adding one raw contact per
 * local subscriber number that has none yet. onBind lazily creates a single shared SyncAdapterImpl
 * and returns its binder. The system then calls onPerformSync on the sync thread, which hands off
 * to performSync. performSync first reads all subscriber numbers into a list and closes the
 * cursor. For each number it checks RawContacts under the syncing account with SYNC1 equal to that
 * number, and when there is no match it applies one batch: a raw contact plus four data rows
 * linked to it.
 */
package com.elvalio.itelmobiledialer.service.contact;

import android.accounts.Account;
import android.accounts.OperationCanceledException;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import messaging.MessageDatabase;

import com.elvalio.itelmobiledialer.util.ContactLookup;

import java.util.ArrayList;

import timber.log.Timber;

public class ContactsSyncAdapterService extends Service {
	/**
	 * Static, so every bind returns the same adapter. It keeps the context of the service that
	 * created it.
	 */
	public static SyncAdapterImpl sSyncAdapter = null;

	public final class SyncAdapterImpl extends AbstractThreadedSyncAdapter {
		public Context context;

		public SyncAdapterImpl(final Context context) {
			// Passing true as autoInitialize lets the framework mark the account syncable when an
			// initialize request arrives.
			super( context, true );
			Timber.i("Sync adapter created");
			
			
			this.context = context;
		}

		/**
		 * A cancellation is only printed. syncResult is never changed here, so the sync reports no
		 * errors or counts.
		 */
		@Override
		public void onPerformSync(final Account account, final Bundle extras, final String authority,
				final ContentProviderClient provider, final SyncResult syncResult) {
			Timber.i("Sync adapter called");
			try {
				ContactsSyncAdapterService.this.performSync( context, account );
			} catch ( OperationCanceledException e ) {
				e.printStackTrace();
			}
		}
	}

	public ContactsSyncAdapterService(){
	    Timber.i("ContactsSyncAdapterService constructor");
	}

	@Override
	public IBinder onBind(final Intent intent){
		Timber.i("ContatsSyncAdapterSerice onBind function");
		Timber.i("ContatsSyncAdapterSerice getSyncAdapter");
		return getSyncAdapter().getSyncAdapterBinder();
	}

	private SyncAdapterImpl getSyncAdapter(){
		if (sSyncAdapter == null) sSyncAdapter = new SyncAdapterImpl(this);
		return sSyncAdapter;
	}

	/**
	 * Subscriber numbers are collected before any provider work. If the query fails partway, the
	 * loop still runs over whatever was read.
	 */
	public void performSync(final Context context, final Account account) throws OperationCanceledException {
		Timber.i("ContatsSyncAdapterSerice performSync");
		MessageDatabase messageDatabase = MessageDatabase.getInstance( this );
		ArrayList<String> subscribers = new ArrayList<>();
		Cursor subscriberCursor = null;
		try {
			// Only column 1, the number, is used. The getCount check skips moveToFirst on an empty
			// result.
			subscriberCursor = messageDatabase.readDb.rawQuery( "SELECT _id, number from subscriber", null );
			if (subscriberCursor.getCount() > 0 && subscriberCursor.moveToFirst()){
				do{
					subscribers.add( subscriberCursor.getString( 1 ) );
				} while (subscriberCursor.moveToNext());
			}
		} catch ( Exception e ) {
			e.printStackTrace();
			Timber.e("getSubsciberNumbers: " + e.getMessage());
		} finally {
			if (subscriberCursor != null)
				subscriberCursor.close();
		}
		final ContentResolver contact = context.getContentResolver();
		final String accountName = account.name;
		final String accountType = account.type;
 		for (String subscriber : subscribers){
			String name = ContactLookup.getContactName( context, subscriber );
			int rowId = -1;
			// SYNC1 stores the subscriber number and serves as the link key. Any matching row sets
			// rowId, and the number is then skipped, so running sync again does not duplicate raw
			// contacts.
			Cursor cursor = contact.query(RawContacts.CONTENT_URI,
					new String []{RawContacts._ID, RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE, RawContacts.CONTACT_ID, RawContacts.SYNC1},
					RawContacts.ACCOUNT_NAME + "= ? and " + RawContacts.ACCOUNT_TYPE + "= ? and " + RawContacts.SYNC1 + "= ?", 
					new String[]{accountName, accountType, subscriber}, null);
			if (cursor != null && cursor.moveToFirst()){
				do{
					rowId = cursor.getInt(cursor.getColumnIndex(RawContacts.CONTACT_ID));
				} while (cursor.moveToNext());
			}
			if (cursor != null)
				cursor.close();
			if (rowId != -1) continue;

			// Contacts dne yet. Add contact
			ArrayList<ContentProviderOperation> operationList = new ArrayList<>();
			// Operation 0 creates the raw contact. Each data row below uses a back-reference to 0,
			// which fills RAW_CONTACT_ID with the id that operation produces.
			ContentProviderOperation.Builder builder = ContentProviderOperation
					.newInsert(RawContacts.CONTENT_URI);
			builder.withValue(RawContacts.ACCOUNT_NAME, accountName);
			builder.withValue(RawContacts.ACCOUNT_TYPE, accountType);
			builder.withValue(RawContacts.SYNC1, subscriber);
			operationList.add(builder.build());

			builder = ContentProviderOperation
					.newInsert(Data.CONTENT_URI);
			builder.withValueBackReference(Data.RAW_CONTACT_ID, 0);
			builder.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
			// DATA1 of a structured-name row holds the display name, taken from the contacts
			// lookup above.
			builder.withValue(Data.DATA1, name);
			operationList.add(builder.build());

			builder = ContentProviderOperation
					.newInsert(Data.CONTENT_URI);
			builder.withValueBackReference(Data.RAW_CONTACT_ID, 0);
			builder.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			// The number is stored with a leading plus, so "123" becomes "+123", typed as mobile.
			builder.withValue(Data.DATA1, "+" + subscriber);
			builder.withValue(Data.DATA2, Phone.TYPE_MOBILE);
			operationList.add(builder.build());

			builder = ContentProviderOperation
					.newInsert(Data.CONTENT_URI);
			builder.withValueBackReference(Data.RAW_CONTACT_ID, 0);
			// These rows use custom mime types: DATA1 holds the raw number and DATA3 a label. For
			// example, "123" gets "Free Call (123)".
			builder.withValue(Data.MIMETYPE, "vnd.android.cursor.item/com.babilonm.app.mimetype_call");
			builder.withValue(Data.DATA1, subscriber);
			builder.withValue(Data.DATA2, "Free Call");
			builder.withValue(Data.DATA3, "Free Call (" +subscriber + ")");
			operationList.add(builder.build());

			builder = ContentProviderOperation
					.newInsert(Data.CONTENT_URI);
			builder.withValueBackReference(Data.RAW_CONTACT_ID, 0);
			builder.withValue(Data.MIMETYPE, "vnd.android.cursor.item/com.babilonm.app.mimetype_im");
			builder.withValue(Data.DATA1, subscriber);
			builder.withValue(Data.DATA2, "iTel IM");
			builder.withValue(Data.DATA3, "IM (" +subscriber + ")");
			operationList.add(builder.build());

			try {
				// A failed batch is printed and the loop moves to the next number. If the raw
				// contact was not stored, the next sync finds no SYNC1 match and tries again.
				context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}
	}
}
