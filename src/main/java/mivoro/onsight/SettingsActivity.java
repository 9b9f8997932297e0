/*
 * Shows language_names as a single-choice list and checks the entry whose code in language_codes
 * equals the stored locale. A tap stores the tapped code and recreates the activity so the new
 * language takes effect.
 */
package mivoro.onsight;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Arrays;

import mivoro.onsight.services.Localize;

/**
 * Settings: the language of the app, stored through Localize.
 */
public class SettingsActivity extends BaseFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before setContentView, so the layout inflates in the stored language.
        Localize.setLocale(Localize.getLocale(this), this);
        setContentView(R.layout.settings_activity);
        setTitle(getString(R.string.menu_settings));

        final String[] languageCodes = getResources().getStringArray(R.array.language_codes);
        ListView languageList = (ListView) findViewById(R.id.languageList);
        languageList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice,
                getResources().getStringArray(R.array.language_names)));
        languageList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The two arrays are matched by index and must have the same length. An unknown stored
        // code gives -1, which Math.max turns into the first entry.
        languageList.setItemChecked(Math.max(Arrays.asList(languageCodes).indexOf(Localize.getLocale(this)), 0), true);
        languageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Localize.setLocale(languageCodes[position], SettingsActivity.this);
                recreate();
            }
        });
    }
}
