/*
 * A Spinner listing every ISO country by display name, with a blank first entry, preselected from
 * the SIM country. init builds the Locale list, sorts it by display name and builds a name array
 * shifted by one so the blank sits at index 0. Spinner position p therefore maps to list index
 * p-1, and position 0 means no country. getLocaleSeleteced, setCountryDefault and
 * getPositionDefaultCountry all rely on this offset.
 */
package com.melnevex.melnevex;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class SpinnerCountryCode extends Spinner {

    private List<Locale> mListAllCountriesCodes;
    private ArrayAdapter<String> adapter;

    public SpinnerCountryCode(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init();
    }

    public SpinnerCountryCode(Context context) {
        super(context);
        this.init();
    }

    public SpinnerCountryCode(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    private void init() {
        mListAllCountriesCodes = new ArrayList<Locale>();
        String[] locales = Locale.getISOCountries();
        for (String countryCode : locales) {
            // An empty language makes getDisplayCountry return the country name in the device
            // language.
            Locale obj = new Locale("", countryCode);
            mListAllCountriesCodes.add(obj);
        }

        // Sorting by display name orders the list in the device language, so positions differ
        // between languages.
        Collections.sort(mListAllCountriesCodes, new Comparator<Locale>() {
            @Override
            public int compare(Locale lhs, Locale rhs) {
                return lhs.getDisplayCountry().compareTo(rhs.getDisplayCountry());
            }

            @Override
            public boolean equals(Object object) {
                return false;
            }
        });

        // One slot more than the countries, for the blank entry at index 0.
        String[] listName = new String[mListAllCountriesCodes.size() + 1];
        listName[0] = "";
        int i = 1;
        for (Locale locale : mListAllCountriesCodes){
            listName[i] = locale.getDisplayCountry();
            // The France entry gets a fixed label in place of its display name.
            if (locale.getCountry().toUpperCase().equals("FR"))
                listName[i] = "France (Métropolitaine)";
            i++;
        }

        adapter = new ArrayAdapter<String>(this.getContext(), R.layout.item_spinner_country_code, listName);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        this.setAdapter(adapter);
        this.setSelection(this.getPositionDefaultCountry());
    }

    public Locale getLocaleSeleteced(){
        int position = this.getSelectedItemPosition();
        // Example: position 1 gives index 0, the first country alphabetically; position 0, the
        // blank entry, gives null.
        return mListAllCountriesCodes.size() >= position && position > 0 ? mListAllCountriesCodes.get(position-1) : null;
    }

    public void setCountryDefault(String countryCode){
        int position = 0;
        if (countryCode != null)
        {
            int i = 1;
            for (Locale locale : mListAllCountriesCodes){
                // The match is exact and case sensitive against uppercase ISO codes, so a
                // lowercase or unknown code leaves position 0, the blank entry.
                if (locale.getCountry().compareTo(countryCode) == 0)
                    position = i;
                i++;
            }
            this.setSelection(position);
        } else {
            // A null code falls back to the SIM country.
            this.setSelection(this.getPositionDefaultCountry());
        }
    }

    private int getPositionDefaultCountry(){
        TelephonyManager tm = (TelephonyManager)this.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        String countryCodeValue = tm.getSimCountryIso();

        int position = 0;
        if (countryCodeValue != null) {
            // Upper-cased to match the Locale codes; an empty value matches nothing and gives
            // position 0.
            countryCodeValue = countryCodeValue.toUpperCase();

            int i = 1;
            for (Locale locale : mListAllCountriesCodes) {
                if (locale.getCountry().compareTo(countryCodeValue) == 0)
                    position = i;
                i++;
            }
        }
        return position;
    }


}
