package com.elvalio.itelmobiledialer.util;

import com.babilonm.app.R;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Every region libphonenumber knows, by name, with its calling code; countries maps a code to its first region. */
public final class CountryData {
    public static final List<Country> countryList = new ArrayList<>();
    public static final Map<String, Country> countries = new HashMap<>();

    static {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        for (String region : util.getSupportedRegions()) {
            int code = util.getCountryCodeForRegion(region);
            Country country = new Country(new Locale("", region).getDisplayCountry(Locale.ENGLISH), String.valueOf(code), R.drawable.person);
            countryList.add(country);
            if (region.equals(util.getRegionCodeForCountryCode(code))) countries.put(country.dialingCode, country);
        }
        Collections.sort(countryList, (a, b) -> a.name.compareTo(b.name));
    }
}
