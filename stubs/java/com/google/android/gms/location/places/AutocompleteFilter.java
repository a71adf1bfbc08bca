// Stand-in for Google Play services' AutocompleteFilter: the kind of places an autocomplete query asks for.
package com.google.android.gms.location.places;

public final class AutocompleteFilter {

    public static final int TYPE_FILTER_GEOCODE = 1007;

    private final int mTypeFilter;

    private AutocompleteFilter(int typeFilter) {
        mTypeFilter = typeFilter;
    }

    int getTypeFilter() {
        return mTypeFilter;
    }

    public static final class Builder {

        private int mTypeFilter;

        public Builder() {
        }

        public Builder setTypeFilter(int typeFilter) {
            mTypeFilter = typeFilter;
            return this;
        }

        public AutocompleteFilter build() {
            return new AutocompleteFilter(mTypeFilter);
        }
    }
}
