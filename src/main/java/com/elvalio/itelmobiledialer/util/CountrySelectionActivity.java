package com.elvalio.itelmobiledialer.util;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** Lists the countries; the one tapped goes back as extra KEY_COUNTRY. */
public class CountrySelectionActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        for (Country country : CountryData.countryList) adapter.add(country.name + " (+" + country.dialingCode + ")");
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            setResult(RESULT_OK, new Intent().putExtra("KEY_COUNTRY", CountryData.countryList.get(position)));
            finish();
        });
        setContentView(list);
    }
}
