/*
 * Checks the two account services of the contacts integration. The authenticator, once bound,
 * returns from addAccount an intent that opens SplashScreenActivity. The test then signs in user
 * 100, inserts Alice into the app's own contacts table, signs her number in as an app user through
 * AppUsers.signIn, installs the Contacts provider under the system contacts authority and calls
 * performSync directly. The values handed to the provider's insert must show a raw contact whose
 * SYNC1 is her number and a data row with the app's call mimetype.
 */
package com.elvalio.itelmobiledialer.service.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.elvalio.itelmobiledialer.dialer.SplashScreenActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.BaseApplication;
import com.elvalio.itelmobiledialer.xdatabase.DatabaseHandles;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import app.prefs.UserPrefs;
import stubs.SwitchServer;
import testsupport.AppUsers;

/** The authenticator sends "add account" to the start screen; a sync writes each app user into the contacts app. */
@RunWith(RobolectricTestRunner.class)
public class ContactsSyncAdapterServiceTest {
    private SwitchServer server;
    private ServiceController<DialerService> service;

    @After
    public void tearDown() {
        service.destroy();
        server.close();
    }

    /** The device's contacts provider as far as the sync writes to it. */
    public static final class Contacts extends ContentProvider {
        /**
         * Static, so the test can read what the provider instance Robolectric creates was handed.
         */
        static final List<ContentValues> inserted = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Appends the running count as the id, so inserts get ids 1, 2, 3 in order: the first
         * insert into a raw contacts uri returns that uri ending in /1.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { inserted.add(values); return ContentUris.withAppendedId(uri, inserted.size()); }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void authenticatorAndSync() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AccountAuthenticatorService auth = Robolectric.buildService(AccountAuthenticatorService.class).create().get();
        auth.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT));
        // The static sAccountAuthenticator is read after onBind with the authenticator action; the
        // returned bundle carries the intent under KEY_INTENT.
        Intent login = AccountAuthenticatorService.sAccountAuthenticator.addAccount(null, context.getPackageName(), null, null, null)
                .getParcelable(AccountManager.KEY_INTENT);
        assertEquals(SplashScreenActivity.class.getName(), login.getComponent().getClassName());

        UserPrefs.setUsername("100");
        UserPrefs.setPassword("secret");
        BaseApplication.initUserData(context);
        // processed_number is the number without the plus, and that form is the one expected in
        // SYNC1 below.
        DatabaseHandles.writableDatabase.execSQL("INSERT INTO contacts(number, name, lookup_key, contact_id, processed_number)"
                + " VALUES ('+8801711000002', 'Alice', 'k1', '1', '8801711000002')");
        server = new SwitchServer(0);
        // signIn returns the service it started, kept so tearDown can destroy it.
        service = AppUsers.signIn(server, "8801711000002");
        // Registers the provider class under ContactsContract.AUTHORITY, so the sync's writes
        // reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        ContactsSyncAdapterService sync = Robolectric.buildService(ContactsSyncAdapterService.class).create().get();
        sync.performSync(context, new Account("100", context.getPackageName()));
        // The first inserted values must carry the processed number in SYNC1.
        assertEquals("8801711000002", Contacts.inserted.get(0).getAsString(ContactsContract.RawContacts.SYNC1));
        assertTrue(Contacts.inserted.stream().anyMatch(v -> "vnd.android.cursor.item/com.babilonm.app.mimetype_call".equals(v.getAsString("mimetype"))));
    }
}
