// Stand-in for Google Play services' AutocompletePrediction: one place proposed for an autocomplete query.
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

import com.google.android.gms.common.data.Freezable;

public final class AutocompletePrediction implements Freezable<AutocompletePrediction> {

    private final String mFullText;
    private final String mPrimaryText;
    private final String mSecondaryText;
    private final String mPlaceId;

    AutocompletePrediction(String fullText, String primaryText, String secondaryText, String placeId) {
        mFullText = fullText;
        mPrimaryText = primaryText;
        mSecondaryText = secondaryText;
        mPlaceId = placeId;
    }

    /**
     * @param matchStyle not applied: the texts come back plain
     */
    public CharSequence getFullText(CharacterStyle matchStyle) {
        return mFullText;
    }

    public CharSequence getPrimaryText(CharacterStyle matchStyle) {
        return mPrimaryText;
    }

    public CharSequence getSecondaryText(CharacterStyle matchStyle) {
        return mSecondaryText;
    }

    public String getPlaceId() {
        return mPlaceId;
    }

    /**
     * A prediction does not change, so it is its own copy.
     */
    @Override
    public AutocompletePrediction freeze() {
        return this;
    }

    @Override
    public String toString() {
        return mFullText;
    }
}
