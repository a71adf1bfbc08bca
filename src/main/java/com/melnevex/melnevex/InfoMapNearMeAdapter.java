/*
 * Builds the info-window body for the selected nearby-driver cluster item on the map.
 * getInfoWindow returns null, so the Maps SDK keeps its default frame and asks getInfoContents for
 * the inner view. That method reads the selected BotNearMe from the activity's cluster renderer
 * rather than from the marker passed in. It inflates a new view on each call and fills it with the
 * regular-journey days, departure day and hour, driver name, route cities, and up to two community
 * logos and names. The two private helpers turn the departure Calendar into localized day text and
 * hour-with-approximation text.
 */
package com.melnevex.melnevex;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;

/**
 * InfoMapNearMeAdapter Class
 * ===
 * Used to display information about a BotNearMe object on the map
 */
public class InfoMapNearMeAdapter implements GoogleMap.InfoWindowAdapter {

    /**
     * Supplies the layout inflater, string resources and the selected cluster item, and receives
     * the reset call when nothing can be shown.
     */
    public MapsActivity activity;

    public InfoMapNearMeAdapter(MapsActivity _activity) {
        activity = _activity;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        View v = null;
        // Without a selected item or its departure date there is nothing to format, so the
        // activity resets the marker and null is returned, which makes the map fall back to its
        // default info window.
        if (activity.mClusterRendererBotNearMe.mClusterItemSelected == null ||
                activity.mClusterRendererBotNearMe.mClusterItemSelected.mDateDeparture == null) {
            // Bot or description doesn't exist
            activity.resetDefaultNearMe(marker);
            return null;
        }
        BotNearMe mBot = activity.mClusterRendererBotNearMe.mClusterItemSelected;
        v = activity.getLayoutInflater().inflate(R.layout.infos_nearme, null);
        // A bot counts as regular only when it has a manager whose isRegular flag is set; a null
        // manager is treated as a one-off trip.
        boolean isRegular = mBot.mRegularJourneyManager != null && mBot.mRegularJourneyManager.isRegular;
        if (isRegular) {
            String daysSelectedStr = WeekRegularJourneyHelper.getDaysSelectedToString(activity, mBot.mRegularJourneyManager.mDaysSelected);
            /// Show text days selected
            TextView tv = (TextView) v.findViewById(R.id.info_nearme_days_selected);
            tv.setText(daysSelectedStr);
            v.findViewById(R.id.info_nearme_days_selected).setVisibility(View.VISIBLE);
        } else {
            // Hidden with GONE so the days line takes no space for one-off trips.
            v.findViewById(R.id.info_nearme_days_selected).setVisibility(View.GONE);
        }

        /// Show departure day of driver (today, tomorrow, ...)
        TextView tv = (TextView) v.findViewById(R.id.info_nearme_date_departure);
        tv.setText(displayDateDeparture(mBot.mDateDeparture, isRegular));
        /// Show departure hour of the drive (12:15)
        TextView tvh = (TextView) v.findViewById(R.id.info_nearme_hour_departure);
        // mDateDeparture is non-null here because of the guard above, so the hour helper has no
        // null fallback of its own.
        tvh.setText(displayHourDeparture(mBot.mDateDeparture, mBot.mApproximation));
        /// Show driver name (.. is coming)
        if (mBot.mDriverName != null) {
            // The name view is made visible only when a driver name exists; otherwise it keeps the
            // visibility it has in the inflated layout.
            TextView tvn = (TextView) v.findViewById(R.id.info_nearme_driver_name);
            tvn.setVisibility(View.VISIBLE);
            tvn.setText(mBot.mDriverName);
        }
        /// Show start city/end city (from Berry to Riberry)
        TextView tvc = (TextView) v.findViewById(R.id.info_nearme_start_city_to_end_city);
        tvc.setVisibility(View.VISIBLE);
        // The format string receives four values in this order: start city, start zipcode, end
        // city, end zipcode.
        tvc.setText(activity.getString(R.string.info_nearme_start_city_to_end_city,
                mBot.mStartCity, mBot.mStartZipcode, mBot.mEndCity, mBot.mEndZipcode));

        /// Show shareable groups with logo/name
        if (mBot.mCommunities != null) {
            // Only the first two communities are shown and any further entries are ignored; each
            // entry is a JSON object read for its photo and small_name keys.
            if (mBot.mCommunities.size() >= 1) {
                // A JSONException skips the rest of this entry, but views already made visible
                // stay visible and the second entry is still tried; a missing small_name, for
                // example, leaves the photo shown without a name.
                try {
                    String photo_str = mBot.mCommunities.get(0).getString("photo");
                    v.findViewById(R.id.info_nearme_communities_photo).setVisibility(View.VISIBLE);
                    Bitmap bmp = ImageHelper.stringToBitmap(photo_str);
                    ImageView ivp = (ImageView) v.findViewById(R.id.info_nearme_community_photo_1);
                    ivp.setImageBitmap(bmp);
                    ivp.setVisibility(View.VISIBLE);
                    String name_str = mBot.mCommunities.get(0).getString("small_name");
                    TextView tvn = (TextView) v.findViewById(R.id.info_nearme_community_name_1);
                    tvn.setText(name_str);
                    tvn.setVisibility(View.VISIBLE);

                } catch (JSONException jsonException) {
                    // TODO: process exception
                }
            }

            if (mBot.mCommunities.size() >= 2) {
                try {
                    String photo_str = mBot.mCommunities.get(1).getString("photo");
                    // Either entry makes the shared photo container visible, so a single community
                    // is enough to show it.
                    v.findViewById(R.id.info_nearme_communities_photo).setVisibility(View.VISIBLE);
                    Bitmap bmp = ImageHelper.stringToBitmap(photo_str);
                    ImageView ivp = (ImageView) v.findViewById(R.id.info_nearme_community_photo_2);
                    ivp.setImageBitmap(bmp);
                    ivp.setVisibility(View.VISIBLE);
                    String name_str = mBot.mCommunities.get(1).getString("small_name");
                    TextView tvn = (TextView) v.findViewById(R.id.info_nearme_community_name_2);
                    tvn.setText(name_str);
                    tvn.setVisibility(View.VISIBLE);

                } catch (JSONException jsonException) {
                    // TODO: process exception
                }
            }
        }


        return v;
    }

    /**
     * Returns a string which corresponds to informations of the day and time of departure
     * @param dateDeparture Date where the drive is available
     * @param isRegular true if driver has a regular journey, false if not
     */
    private String displayDateDeparture(Calendar dateDeparture, boolean isRegular) {
        // Taken before the null fallback, so both sides of the comparison refer to the current
        // moment.
        Calendar calnow = Calendar.getInstance();
        if (dateDeparture == null) {
            // A missing date falls back to now, which the comparison below then reports as today.
            dateDeparture = Calendar.getInstance();
        }
        String day_str = dateDeparture.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
        String date_str;
        // Both year and day of year must match, so the same calendar day in another year is not
        // shown as today.
        if (calnow.get(Calendar.YEAR) == dateDeparture.get(Calendar.YEAR)
                && calnow.get(Calendar.DAY_OF_YEAR) == dateDeparture.get(Calendar.DAY_OF_YEAR)) {
            date_str = activity.getString(R.string.info_nearme_departure_today);
        } else {
            // MONTH is zero-based, so a date in March yields 2 and is passed as 3; the day name
            // comes from the default locale.
            date_str = activity.getString(R.string.info_nearme_departure_other_day,
                    day_str,
                    FormatHelper.format0(dateDeparture.get(Calendar.DAY_OF_MONTH)),
                    FormatHelper.format0(dateDeparture.get(Calendar.MONTH) + 1), // 0 is January ...
                    dateDeparture.get(Calendar.YEAR));
        }

        // Chooses which wording wraps date_str; regular journeys get the "next" variant.
        if (isRegular) {
            return activity.getString(R.string.info_nearme_departure_text_next, date_str);
        } else {
            return activity.getString(R.string.info_nearme_departure_text, date_str);
        }
    }

    /**
     * Returns a string which corresponds to information about the hour of departure
     * @param dateDeparture Date and time of departure
     * @param approximation Approximation of the departure time
     */
    private String displayHourDeparture(Calendar dateDeparture, int approximation) {
        String appro_str = FormatHelper.formatAppro(activity, approximation);
        // HOUR_OF_DAY uses a 24-hour clock, so a departure at 2:05 pm gives hour 14 and minute 5
        // before format0, followed by the approximation text built from the int.
        return String.format(activity.getString(R.string.info_nearme_departure_hour_appro),
                FormatHelper.format0(dateDeparture.get(Calendar.HOUR_OF_DAY)),
                FormatHelper.format0(dateDeparture.get(Calendar.MINUTE)),
                appro_str);

    }
}
