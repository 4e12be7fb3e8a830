/*
 * Opens a contact's details screen. It picks the app-user screen when the number, normalized with
 * the user's country code, is a key of DataCache.nameMap, and the non-user screen otherwise.
 */
package contacts;

import android.app.Activity;
import android.content.Intent;

import com.elvalio.itelmobiledialer.home.ContactDetailsActivity;
import com.elvalio.itelmobiledialer.home.ContactDetailsNonUserActivity;
import com.elvalio.itelmobiledialer.util.NetworkUtil;

import app.prefs.DataCache;
import app.prefs.UserPrefs;

/**
 * Opens a contact's details: the app-user screen when the number is an app user, else the
 * non-user screen.
 */
public final class ContactDetailsOpener {

    public static void openContactDetails(Activity activity, String lookupKey, String number) {
        String normalized = NetworkUtil.getProcessedNumber(number, UserPrefs.getCountryCode());
        Intent intent = new Intent(activity, DataCache.nameMap.containsKey(normalized)
                ? ContactDetailsActivity.class : ContactDetailsNonUserActivity.class);
        intent.putExtra("KEY_LOOKUP_KEY", lookupKey);
        // The extra carries the number as given, not the normalized form used for the lookup.
        intent.putExtra("KEY_NUMBER", number);
        activity.startActivity(intent);
    }
}
