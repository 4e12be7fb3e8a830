/*
 * Lists countries with their dialing codes and loads a call rate for a country when its row is
 * tapped. The search box swaps in a new adapter built from the filtered countries on every text
 * change. A tap toggles selectedPosition and, when selecting, answers from RateCache or starts an
 * HttpTask whose callback posts the rate to the main thread. notifyDataSetChanged then redraws the
 * rows so only the selected one expands. Rows are recycled, so late results check a dialing-code
 * tag before writing.
 */
package com.elvalio.itelmobiledialer.rates;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import app.prefs.UserPrefs;

import com.babilonm.app.R;
import app.dialer.listeners.ContactPair;
import app.dialer.listeners.HttpTask;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.AnimationUtil;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.Country;
import com.elvalio.itelmobiledialer.util.CountryData;
import com.elvalio.itelmobiledialer.util.NetworkUtil;
import ratelookup.RateCache;
import ratelookup.RateCallback;
import ratelookup.RateRequest;

import java.util.ArrayList;
import java.util.List;

public class RateListActivity extends BaseActivity {

    public Toolbar toolbar;
    public SearchView searchView;

    public ListView listView;
    public RateAdapter rateAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.rate_list_activity_layout);

        toolbar = findViewById(R.id.toolbar);
        // When an action bar is present, this title is replaced by the rates string set further
        // down.
        toolbar.setTitle(getString(R.string.blockedContacts));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.rates));
        }

        listView = findViewById(R.id.lv);
        // The adapter is given CountryData.countryList itself, not a copy.
        rateAdapter = new RateAdapter(this, CountryData.countryList);
        listView.setAdapter(rateAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.dashboard, menu);

        final MenuItem searchItem = menu.findItem(R.id.app_bar_search);
        final SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);

        // This reset means a menu without the search item leaves the field null and no listener is
        // attached.
        searchView = null;
        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
            searchView.setQueryHint(getString(R.string.search));
        }
        if (searchView != null) {
            searchView.setQueryHint(getString(R.string.search));
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setIconifiedByDefault(true);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextChange(String s) {

                    // Every branch builds a new adapter whose selectedPosition starts at -1, so
                    // any expanded row collapses as the query changes.
                    if (TextUtils.isEmpty(s)) {
                        rateAdapter = new RateAdapter(RateListActivity.this, CountryData.countryList);
                    } else {
                        List<Country> cList = new ArrayList<>();
                        // The name match ignores case and the code match is a plain substring.
                        // Each test adds the country separately, so a country matching both
                        // appears twice.
                        for (Country country : CountryData.countryList) {
                            if (country.name.toLowerCase().contains(s.toLowerCase())) {
                                cList.add(country);
                            }
                            if (country.dialingCode.contains(s)) {
                                cList.add(country);
                            }
                        }

                        rateAdapter = new RateAdapter(RateListActivity.this, cList);
                    }
                    listView.setAdapter(rateAdapter);
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String s) {
                    // Returning false leaves the submit to SearchView's default handling.
                    return false;
                }

            });
        }

        return true;
    }

    /**
     * Binds one country per row, with a hidden rate panel that expands for the single selected
     * position and fetches that country's rate on first selection.
     */
    public final class RateAdapter extends ArrayAdapter<Country> {

        /**
         * Cached child views of a row are kept in the row's tag so recycled rows skip
         * findViewById.
         */
        public final class ViewHolder {
            public View countryInfoHolder;
            public View rateHolder;
            public TextView tvCountryName, tvCountryDialingCode;
            public TextView tvPhoneCallRate, tvMobileCallRate, tvSmsRate;
            public ImageView ivExpandCollapseIcon;
        }

        public LayoutInflater inflater;
        /**
         * The value -1 means no row is expanded, and at most one position is selected at a time.
         */
        public int selectedPosition = -1;

        public RateAdapter(Context context, List<Country> objects) {
            // The layout resource is 0 because getView inflates its own layout. The context must
            // be an Activity, otherwise the cast below throws ClassCastException.
            super(context, 0, objects);
            inflater = ((Activity) context).getLayoutInflater();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final ViewHolder viewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.rate_list_single_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.countryInfoHolder = convertView.findViewById(R.id.countryInfoHolder);
                viewHolder.rateHolder = convertView.findViewById(R.id.rateHolder);
                viewHolder.tvCountryName = (TextView) convertView.findViewById(R.id.tvCountryName);
                viewHolder.tvCountryDialingCode = (TextView) convertView.findViewById(R.id.tvCountryDialingCode);
                viewHolder.tvPhoneCallRate = (TextView) convertView.findViewById(R.id.tvPhoneCallRate);
                viewHolder.tvMobileCallRate = (TextView) convertView.findViewById(R.id.tvMobileCallRate);
                viewHolder.tvSmsRate = (TextView) convertView.findViewById(R.id.tvSmsRate);
                viewHolder.ivExpandCollapseIcon = (ImageView) convertView.findViewById(R.id.ivExpandCollapseIcon);
                convertView.setTag(viewHolder);
            } else
                viewHolder = (ViewHolder) convertView.getTag();

            final Country country = getItem(position);
            viewHolder.tvCountryName.setText(country.name);
            viewHolder.tvCountryDialingCode.setText(new StringBuilder("+").append(country.dialingCode).toString());

            // The panel starts hidden, and the expand or collapse at the end of the method sets
            // its final state.
            viewHolder.rateHolder.setVisibility(View.GONE);
            // The dialing code marks which country this row currently shows, so a callback that
            // finishes after the row is recycled can tell.
            viewHolder.tvPhoneCallRate.setTag(country.dialingCode);

            final ViewHolder capturedHolder = viewHolder;
            viewHolder.countryInfoHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the expanded row only collapses it. Tapping any other row selects it
                    // and requests its rate.
                    if (selectedPosition == position) {
                        selectedPosition = -1;
                    } else {
                        selectedPosition = position;

                        final String countryPhoneCode = country.dialingCode;

                        RateCallback callback = new RateCallback() {
                            public final void onResponse(final String str) {

                                AppLog.log(str);

                                final String rawRate;

                                // On success the text after the last ';' is used if
                                // NetworkUtil.isValidNumber accepts it. A response ending in
                                // ";0.05" gives "0.05"; with no ';', lastIndexOf is -1 and the
                                // whole string is tested.
                                if (str.contains("errorCode=0")) {
                                    final String ratePart = str.substring(str.lastIndexOf(';') + 1);
                                    rawRate = NetworkUtil.isValidNumber(ratePart) ? ratePart : null;
                                } else if (str.contains("errorCode=5903")) {
                                    rawRate = null;
                                } else {
                                    rawRate = null;
                                }
                                final String rateText = rawRate;


                                // The cached path calls onResponse on the UI thread, while the
                                // network path may not, so view updates are posted to the main
                                // looper.
                                final Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    public final void run() {
                                        // If the row now shows a different country, the result is
                                        // dropped.
                                        if (!countryPhoneCode.equals(capturedHolder.tvPhoneCallRate.getTag())) {
                                            return;
                                        }

                                        capturedHolder.tvPhoneCallRate.setText((null == rateText) ? "-" : rateText);
                                        capturedHolder.tvPhoneCallRate.invalidate();

                                        // Only the landline rate comes from the response; the
                                        // mobile and SMS fields are always set to "-".
                                        capturedHolder.tvMobileCallRate.setText("-");
                                        capturedHolder.tvMobileCallRate.invalidate();

                                        capturedHolder.tvSmsRate.setText("-");
                                        capturedHolder.tvSmsRate.invalidate();
                                    }
                                });
                            }


                            public void onFailure(String str) {
                                capturedHolder.tvPhoneCallRate.setText("Not found");
                                capturedHolder.tvPhoneCallRate.invalidate();

                                capturedHolder.tvMobileCallRate.setText("Not found");
                                capturedHolder.tvMobileCallRate.invalidate();

                                capturedHolder.tvSmsRate.setText("Not found");
                                capturedHolder.tvSmsRate.invalidate();
                            }
                        };


                        // A cached rate is shown at once. If a request for this code is already
                        // pending, no new request is made and no callback is attached for this
                        // tap.
                        if (RateCache.cachedRates.containsKey(countryPhoneCode)) {
                            callback.onResponse(RateCache.cachedRates.get(countryPhoneCode));
                        } else if (!RateCache.pendingCodes.contains(countryPhoneCode)) {
                            RateCache.pendingCodes.add(countryPhoneCode);


                            RateRequest request = new RateRequest(callback, countryPhoneCode);
                            // The nonce is left empty, and the password parameter is
                            // NetworkUtil.hash of the username joined with the password.
                            String url = DialerService.baseUrl +
                                    "/api/salamAPI.jsp?user=" + UserPrefs.getUsername() +
                                    "&nonce=" +
                                    "&password=" +
                                    NetworkUtil.hash(UserPrefs.getUsername() + UserPrefs.getPassword()) +
                                    "&requesttype=2&prefix=" + countryPhoneCode;

                            // the credential part of the URL is not logged
                            AppLog.log("getNounce " + url.substring(0, url.indexOf("&password=")));
                            HttpTask task = new HttpTask();
                            task.execute(new ContactPair(url, request));

                        }

                    }

                    // The redraw makes getView expand the newly selected row and collapse the
                    // others.
                    RateAdapter.this.notifyDataSetChanged();
                }
            });

            // Because position is never -1, this matches only the selected row.
            if (selectedPosition != -1 && selectedPosition == position) {
                AnimationUtil.expand(viewHolder.rateHolder);
                viewHolder.ivExpandCollapseIcon.setImageResource(R.drawable.ic_down_arrow_blue);
            } else {
                viewHolder.ivExpandCollapseIcon.setImageResource(R.drawable.ic_right_arrow);
                AnimationUtil.collapse(viewHolder.rateHolder);
            }

            return convertView;
        }


    }


}
