/*
 * Details screen for a single number, opened with a number and optionally a contacts lookup key in
 * the intent extras; it finishes at once when no number is given. onCreate wires the call, invite,
 * paid-call and SMS views to onClick. Each onResume posts a reload through the handler, with no
 * delay, or 700 ms after the contact editor or creator was opened from the menu. The reload
 * broadcasts a top-bar change and, with a lookup key, queries the contacts provider for name,
 * has-phone flag and id, then closes the screen if the contact is gone or no longer holds the
 * number. Without a lookup key both text views just show the number.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import broadcast.LocalBroadcaster;
import app.prefs.DataCache;
import app.prefs.UserPrefs;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.phonebook.ContactActivity;
import com.elvalio.itelmobiledialer.model.PhoneNumber;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.ChatUtil;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.IntentUtil;
import com.elvalio.itelmobiledialer.util.NetworkUtil;
import com.elvalio.itelmobiledialer.util.PhoneNumberLoader;

import java.util.ArrayList;

import timber.log.Timber;

public class ContactDetailsNonUserActivity extends AppCompatActivity implements View.OnClickListener
{
	public Toolbar toolbar;
	public Cursor contactCursor;
	
	public TextView nameView, numberView, salamOutCallView, inviteView;
	public String lookupKey;
	public String number;
	public String contactId;
	
	public View paidCallView, smsView;
	public String displayName;

	public String hasPhoneNumber;
	public static final int NO_INDEX = 0;

	public ImageView photoView;
	public ArrayList<PhoneNumber> phoneNumbers;
	public ArrayList<String> normalizedNumbers;
	public String normalizedNumber;
	/**
	 * Set when the editor or creator is launched. The next onResume consumes it so that the reload
	 * waits 700 ms instead of 0.
	 */
	public boolean pendingRefresh = false;
	/**
	 * Created with the no-argument constructor while the activity is built, so it is bound to that
	 * thread's looper and the reload posted in onResume runs there.
	 */
	public Handler handler = new Handler();
	

	@Override
	public void onClick(View view)
	{
		switch (view.getId()) 
		{
		case R.id.salamOutCall:
			// hasPhoneNumber is filled only by the contact query in onResume, so without a lookup
			// key, or before the first reload, this click does nothing.
			if (hasPhoneNumber != null && hasPhoneNumber.equals("1")) {
				IntentUtil.sendStartPaidCallIntent(this, number);
			}
			break;
			
		case R.id.invite:
		{
			final String contact_number = number;
			final String smsBody = getString(R.string.invitationText);

			// The smsto URI and the sms_body extra open a messaging app with the invitation text
			// already entered for this number.
			Uri smsUri = Uri.parse("smsto:" + contact_number);
			Intent sendToIntent = new Intent(Intent.ACTION_SENDTO, smsUri);
			sendToIntent.putExtra("sms_body", smsBody);
			startActivity(sendToIntent);
			break;
		}
			
		case R.id.paid_call:
			if (hasPhoneNumber != null && hasPhoneNumber.equals("1")) {
				IntentUtil.sendStartPaidCallIntent(this, number);
			}
			break;
			
		case R.id.sms:
			if (NetworkUtil.isConnected(this)) {

				// Uses the number normalized with the user's country code in onCreate, not the raw
				// extra.
				IntentUtil.sendStartSmsIntent(getApplicationContext(), normalizedNumber);
			} else {
				NetworkUtil.showNoNetworkDialog(this);
			}
			break;

		default:
			break;
		}

	}
	
	

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_contact_details_non_user);
		lookupKey = getIntent().getStringExtra("KEY_LOOKUP_KEY");
		number = getIntent().getStringExtra("KEY_NUMBER");		
		if (lookupKey != null) {
			Timber.e(lookupKey);
		}
		Timber.e(number);
		
		// finish() does not end onCreate, so the view setup sits in the else branch. The logging
		// loop below still runs in both cases.
		if (number == null) {
			finish();
		} else {
			// This normalized form is used both for SMS and for matching against the contact's
			// numbers in onResume.
			normalizedNumber = NetworkUtil.getProcessedNumber(number, UserPrefs.getCountryCode());
			nameView = findViewById(R.id.name);
			numberView = (TextView) findViewById(R.id.number);

			salamOutCallView = (TextView) findViewById(R.id.salamOutCall);
			inviteView = (TextView) findViewById(R.id.invite);
			LinearLayout statusBar = findViewById(R.id.statusBar);
			
			salamOutCallView.setOnClickListener(this);
			inviteView.setOnClickListener(this);
			photoView = findViewById(R.id.profilePhoto);

			paidCallView = findViewById(R.id.paid_call);
			smsView = findViewById(R.id.sms);
			
			paidCallView.setOnClickListener(this);
			smsView.setOnClickListener(this);

			toolbar = findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);
			if (getSupportActionBar() != null) {
				getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_s);
				getSupportActionBar().setDisplayShowHomeEnabled(false);
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				getSupportActionBar().show();
			}
			
			toolbar.setAlpha(0.8f);
		}
		
		
		// Logs each entry of the cached name map. Any exception is caught and logged, so a failure
		// here does not abort creation.
		try{
			for (String phone:DataCache.nameMap.keySet())
			{
				AppLog.log("phone = " + phone + " look up key = " + DataCache.nameMap.get(phone));
			}
		}
		catch (Exception e){
		    AppLog.logException(e);
		}
	}
	



	@Override
	public final boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.menu_non_user_detail, menu);
		return super.onCreateOptionsMenu(menu);
	}

	
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) 
	{
	    int id = item.getItemId();
	    //noinspection SimplifiableIfStatement
	    if (id == android.R.id.home) 
	    {
	    	finish();
	    	return true;
	    }
	    else if (id == R.id.menuEditProfile)
	    {
	    	// Flags the coming onResume so that the reload is delayed after returning from the
	    	// editor.
	    	pendingRefresh = true;

	    	// With a lookup key the existing contact is edited; otherwise a new contact is
	    	// created, prefilled with this number.
	    	if(lookupKey != null){
	    		ChatUtil.openContactEditor(this, lookupKey, contactId);
			} else {
	    		ChatUtil.openContactCreator(this, number);
			}

	    	return true;
	    }
	    else if (id == R.id.action_contact_rates && lookupKey != null)
	    {
	    	// The contact card lists every number of this contact with its per-minute rate.
	    	startActivity(new Intent(this, ContactActivity.class)
	    			.putExtra(ContactActivity.EXTRA_LOOKUP_KEY, lookupKey)
	    			.putExtra(ContactActivity.EXTRA_CONTACT_ID, contactId == null ? 0 : Long.parseLong(contactId)));
	    	// contactId stays null unless the reload found a phone number, in which case 0 is
	    	// passed instead of parsing it.
	    	return true;
	    }

		return super.onOptionsItemSelected(item);
	}
	

	@Override
	public final void onResume() {
		super.onResume();
		// The flag is cleared right away, so only the first resume after an edit waits 700 ms.
		long delay = 0;
		if(pendingRefresh){
			delay = 700;
			pendingRefresh = false;
		}
		handler.postDelayed(new Runnable() {

			@Override
			public final void run() {
				Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
				intent.putExtra("TOP_BAR_INFO_CHANGED", true);
				LocalBroadcaster.getInstance(ContactDetailsNonUserActivity.this).sendBroadcast(intent);
				if(lookupKey != null) {
					Uri lookupUri = Uri.withAppendedPath(
							ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);

					contactCursor = getContentResolver().query(lookupUri, null, null, null,
							null);

					// moveToFirst returns false on an empty cursor, so a contact deleted in the
					// editor closes this screen.
					if (contactCursor == null || !contactCursor.moveToFirst() || contactCursor.getCount() == 0)
					{
						finish();
					}
					else
					{
						normalizedNumbers = new ArrayList<String>();
						phoneNumbers = PhoneNumberLoader.loadPhoneNumbers(lookupKey);
						
						if (contactCursor.moveToFirst()) 
						{
							displayName = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
							
							hasPhoneNumber = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
						}
						
						// The contact id is only read when the provider reports the contact has a
						// phone number; otherwise contactId keeps its old value.
						if (hasPhoneNumber != null && hasPhoneNumber.equals("1")) {
							contactId = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts._ID));
						}
						
						
						nameView.setText(displayName);
						numberView.setText(number);

						// Normalizes each of the contact's numbers with the same country code, so
						// the membership test below compares like with like.
						for (int i = 0; i < phoneNumbers.size(); i++)
						{
							// This local shadows the field only inside the loop; the check after
							// the loop uses the field set in onCreate.
							String normalizedNumber = NetworkUtil.getProcessedNumber(phoneNumbers.get(i).getPhoneNo(), UserPrefs.getCountryCode());
							normalizedNumbers.add(normalizedNumber);
						}

						// If the edited contact no longer carries the opened number, the screen
						// closes.
						if(!normalizedNumbers.contains(normalizedNumber)){
							finish();
						}

						// The label map is keyed by normalized number; when it has an entry, that
						// value is handed to the image loader for the profile photo.
						if(DataCache.labelMap.containsKey(normalizedNumber)){
							ImageUtil.loadImage(ContactDetailsNonUserActivity.this, DataCache.labelMap.get(normalizedNumber), photoView);
						}
					}
					// Reached on both branches, so the cursor is closed even when the activity is
					// finishing.
					if (contactCursor != null) {
						contactCursor.close();
					}
				} else {
					// Without a lookup key there is no contact record, so the number stands in for
					// the name.
					nameView.setText(number);
					numberView.setText(number);
				}
			}
		}, delay);
	}
}
