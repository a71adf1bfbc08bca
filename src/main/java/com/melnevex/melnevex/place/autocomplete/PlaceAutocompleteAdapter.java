/*
 * Turns typed text into place suggestions and draws them in a dropdown. The text field asks
 * getFilter for a Filter; its performFiltering calls getAutocomplete, which asks the Google Places
 * API for predictions near the user. publishResults then puts those predictions into mResultList
 * and tells the list to redraw, and getCount, getItem and getView read that list to build each
 * row. The search area is worked out on the first query made while the client is connected and
 * kept for the life of the adapter.
 */
package com.melnevex.melnevex.place.autocomplete;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataBufferUtils;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;
import com.melnevex.melnevex.MapsHelper;
import com.melnevex.melnevex.R;
import com.melnevex.melnevex.User;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Permet de générer une liste personnalisée d'autocompletion de positions.
 */
public class PlaceAutocompleteAdapter
        extends ArrayAdapter<AutocompletePrediction> {

    /**
     * Tag.
     */
    private static final String TAG = "MSTOP PlaceAutocomAdap";

    /**
     * Liste de positions possible.
     */
    private ArrayList<AutocompletePrediction> mResultList;

    /**
     * Zone de recherche.
     */
    private LatLngBounds mLatLngBounds;

    /**
     * Client de l'API Google.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * Permet de filtrer.
     */
    private AutocompleteFilter mPlaceFilter;

    /**
     * ID de la vue.
     */
    private int mResID;

    /**
     * Gère les vues.
     */
    private LayoutInflater mLayoutInflater;


    /**
     * Constructeur.
     *
     * @param context         Context
     * @param resource        int
     * @param googleApiClient GoogleApiClient
     */
    public PlaceAutocompleteAdapter(Context context, int resource, GoogleApiClient googleApiClient) {
        // The superclass gets only the layout id, so ArrayAdapter's own list stays empty; the
        // overrides below read mResultList instead, which starts empty, so no rows show until a
        // filter returns at least one result.
        super(context, resource);
        mResID = resource;
        mGoogleApiClient = googleApiClient;
        mResultList = new ArrayList<>();
        // Fetched once here and reused by getView for every new row.
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The geocode type filter limits predictions to address-like results, which fits the
        // address and city rows drawn in getView.
        mPlaceFilter = new AutocompleteFilter.Builder()
                .setTypeFilter(AutocompleteFilter.TYPE_FILTER_GEOCODE)
                .build();
    }

    /**
     * Nombre d'éléments.
     *
     * @return int
     */
    @Override
    public int getCount() {
        // Follows mResultList, which only publishResults replaces.
        return mResultList.size();
    }

    /**
     * Récupération d'un élément.
     *
     * @param position int
     * @return AutocompletePrediction
     */
    @Nullable
    @Override
    public AutocompletePrediction getItem(int position) {
        // No bounds check: position must be below getCount.
        return mResultList.get(position);
    }

    /**
     * Id de l'item.
     *
     * @param position int
     * @return long
     */
    @Override
    public long getItemId(int position) {
        // The id is the position, so ids are reused whenever a new result list replaces the old
        // one.
        return position;
    }

    /**
     * Génération de la vue.
     *
     * @param position    int
     * @param convertView View
     * @param parent      ViewGroup
     * @return View
     */
    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A row is inflated only when there is no recycled view; the holder is kept as the view's
        // tag so later calls skip findViewById.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(mResID, null);

            holder = new ViewHolder();
            holder.tvAddress = (TextView) convertView.findViewById(R.id.item_place_autocomplete_address);
            holder.tvCityAndZipcode = (TextView) convertView.findViewById(R.id.item_place_autocomplete_city_and_zipcode);
            holder.linearLayoutPoweredGoogle = (LinearLayout) convertView.findViewById(R.id.item_place_autocomplete_powered_google);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final AutocompletePrediction item = getItem(position);

        // Passing null as the style gives plain text with no highlight of the matched part.
        holder.tvAddress.setText(item.getPrimaryText(null));
        holder.tvCityAndZipcode.setText(item.getSecondaryText(null));

        // Only the first row shows the attribution; with 5 predictions, row 0 shows it and rows 1
        // to 4 hide it. GONE must be set on each other row because a recycled view may still be
        // VISIBLE from row 0.
        if (position == 0) {
            holder.linearLayoutPoweredGoogle.setVisibility(View.VISIBLE);
        } else {
            holder.linearLayoutPoweredGoogle.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Génére un filtre.
     *
     * @return Filter
     */
    @NonNull
    @Override
    public Filter getFilter() {
        // Each call returns a new Filter; Android runs performFiltering on a worker thread and
        // publishResults on the main thread.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();

                ArrayList<AutocompletePrediction> filterData = new ArrayList<>();
                // A null constraint skips the request and gives an empty list with count 0.
                if (constraint != null) {
                    /* Les résultats sont récupérés de Google API */
                    filterData = getAutocomplete(constraint);
                }

                // Tableau de résultats.
                filterResults.values = filterData;
                // getAutocomplete returns null when the client is not connected or the request
                // fails; the count is then 0.
                if (filterData != null) {
                    filterResults.count = filterData.size();
                } else {
                    filterResults.count = 0;
                }

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // With 0 results, mResultList keeps the previous predictions and the list is only
                // marked invalid.
                if (results != null && results.count > 0) {
                    mResultList = (ArrayList<AutocompletePrediction>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // This is the text written into the field when the user picks a suggestion: the
                // prediction's full text, not just the address line.
                if(resultValue instanceof AutocompletePrediction) {
                    return ((AutocompletePrediction) resultValue).getFullText(null);
                } else {
                    return super.convertResultToString(resultValue);
                }
            }
        };
    }

    /**
     * Récupération de l'autocompletion.
     *
     * @param constraint CharSequence
     * @return ArrayList
     */
    private ArrayList<AutocompletePrediction> getAutocomplete(CharSequence constraint) {

        /* Vérifie si l'api est connecté */
        if (mGoogleApiClient.isConnected()) {
            Log.i(TAG, "Starting autocomplete query for: " + constraint);

            /* Création de la zone de recherche */
            if(mLatLngBounds == null) {
                // Built once, from the last certified position with a 50,000 m radius; later
                // queries reuse these bounds even if the user has moved since.
                mLatLngBounds =
                        MapsHelper.getBoundsFromCenterWithRadius(User.getInstance().getLastCertifiedPosition(getContext()),
                                DelayAutoCompleteTextView.RADIUS_SEARCH_IN_METERS);
            }

            /* Récupération */
            PendingResult<AutocompletePredictionBuffer> results =
                    Places.GeoDataApi
                            .getAutocompletePredictions(mGoogleApiClient, constraint.toString(),
                                    mLatLngBounds, mPlaceFilter);

            // This blocks the calling thread for up to 30 seconds, so it must only run from the
            // filter's worker thread.
            AutocompletePredictionBuffer autocompletePredictions = results
                    .await(30, TimeUnit.SECONDS);

            final Status status = autocompletePredictions.getStatus();
            if (!status.isSuccess()) {
                Toast.makeText(getContext(), "Impossible de contacter l'API: " + status.toString(),
                        Toast.LENGTH_SHORT).show();
                Log.e(TAG, "Error getting autocomplete prediction API call: " + status.toString());

                // The buffer is released before null is returned, so a failed query leaves no open
                // buffer.
                autocompletePredictions.release();
                return null;
            } else {
                Log.i(TAG, "Query completed. Received " + autocompletePredictions.getCount()
                        + " predictions.");
            }

            // freezeAndClose copies each prediction into a frozen object in a new ArrayList and
            // closes the buffer, so the results can still be used after the buffer is gone.
            return DataBufferUtils.freezeAndClose(autocompletePredictions);
        } else {
            Log.e(TAG, "Google API client is not connected for autocomplete query.");
        }

        return null;
    }

    /**
     * Classe croisée pour la vue.
     */
    class ViewHolder {
        /**
         * Holds a row's three child views so that recycled rows can reuse them.
         */
        TextView tvAddress;

        TextView tvCityAndZipcode;

        LinearLayout linearLayoutPoweredGoogle;
    }
}
