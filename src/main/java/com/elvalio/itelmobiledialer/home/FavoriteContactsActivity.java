/*
 * Shows the favorite contacts fragment on a screen with up navigation, reusing the fragment the
 * manager restored under its tag. Each creation also sends a type-4 request through the shared
 * NonceClient. It builds the request parameters into a query string and appends it to an endpoint
 * URL that carries the client's user and a hash of user plus password. Then it runs a FetchTask on
 * the thread pool, with FavoriteRequestListener receiving the outcome.
 */
package com.elvalio.itelmobiledialer.home;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import nonce.NonceClient;
import nonce.NonceRequest;
import app.prefs.UserPrefs;

import com.babilonm.app.R;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.NetworkUtil;

import java.util.HashMap;
import java.util.Map;

public class FavoriteContactsActivity extends BaseActivity {

	public FavoriteContactsFragment contactsFragment;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.blocked_contact_activity_layout);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(getString(R.string.favorite));
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		FragmentManager supportFragmentManager = getSupportFragmentManager();
		// A recreated activity gets the fragment back from the manager, so a new one is only added
		// on first creation.
		contactsFragment = (FavoriteContactsFragment) supportFragmentManager.findFragmentByTag("FavoriteContactsFragmentTag");
		if (contactsFragment == null) {
			contactsFragment = new FavoriteContactsFragment();
			supportFragmentManager.beginTransaction()
					.add(R.id.blockedContactHolder, contactsFragment, "FavoriteContactsFragmentTag").commit();
		}

		Map<String, String> map = new HashMap<>();
		map.put("requesttype", "4");
		map.put("nickname", "jdoe");
		map.put("virtualNumber", UserPrefs.getSalamNumber());
		map.put("email", "jdoe@mail.example");
		// The client is shared through a static field and created lazily on first use.
		if (NonceClient.instance == null) {
			NonceClient.instance = new NonceClient();
		}
		NonceClient nonceClient = NonceClient.instance;
		// The listener only logs the response or error.
		NonceRequest nonceRequest = new NonceRequest(nonceClient, map, new FavoriteRequestListener());

		// query string built from the request parameters, whitespace encoded
		String query = "";
		// HashMap iteration order is unspecified, so the parameter order in the query can vary;
		// each pair begins with "&" because it follows the fixed parameters.
		for (String key : map.keySet()) {
			// Each run of whitespace in a value becomes a single %20, and other reserved characters are
			// percent-encoded. For example, "a  b" becomes "a%20b".
			query = query + "&" + key + "=" + android.net.Uri.encode(map.get(key).replaceAll("\\s+", " "));
		}
		// The nonce parameter is left empty, and the password parameter is the hash of user and
		// password concatenated.
		String url = DialerService.baseUrl + "/api/gsmCallForwardingAPI.jsp?user=" + nonceClient.user
				+ "&nonce=&password=" + NetworkUtil.hash(nonceClient.user + nonceClient.password) + query;
		// Only the endpoint is logged, not the full URL with its parameters.
		NonceClient.log.debug("getNounce url : " + DialerService.baseUrl + "/api/gsmCallForwardingAPI.jsp");
		// The thread-pool executor lets this fetch run in parallel with other AsyncTasks instead
		// of queuing on the serial executor.
		new NonceClient.FetchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				new NonceClient.TaskParams[]{new NonceClient.TaskParams(url, nonceRequest)});
	}


	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// The activity finishes on up, but false is returned for every item.
			finish();
		}
		return false;
	}
}
