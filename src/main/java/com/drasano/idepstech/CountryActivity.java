package com.drasano.idepstech;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Country chooser for registering: a tap returns RESULT_OK with the int extra "country_code"
 * (the calling code) and the String extra "country_name".
 */
public class CountryActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country);
        String[] names = getResources().getStringArray(R.array.country_names);
        int[] codes = getResources().getIntArray(R.array.country_codes);
        ListView list = findViewById(R.id.list_country);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            setResult(RESULT_OK, new Intent().putExtra("country_code", codes[position])
                    .putExtra("country_name", names[position]));
            finish();
        });
    }
}
