package com.elvalio.itelmobiledialer.util;

import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.elvalio.itelmobiledialer.model.PhoneNumber;

import java.util.ArrayList;

/**
 * The phone numbers of a device contact.
 */
public final class PhoneNumberLoader {

    /** The distinct numbers of the contact with this lookup key, in the provider's order. */
    public static ArrayList<PhoneNumber> loadPhoneNumbers(String lookupKey) {
        ArrayList<PhoneNumber> numbers = new ArrayList<>();
        Cursor c = AppConfig.getInstance().context.getContentResolver().query(Phone.CONTENT_URI,
                new String[]{Phone.NUMBER}, Phone.LOOKUP_KEY + " = ?", new String[]{lookupKey}, null);
        if (c != null) {
            while (c.moveToNext()) {
                PhoneNumber number = new PhoneNumber(c.getString(0));
                if (!numbers.contains(number)) numbers.add(number);
            }
            c.close();
        }
        return numbers;
    }
}
