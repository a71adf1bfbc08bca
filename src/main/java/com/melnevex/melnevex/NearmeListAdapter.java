/*
 * Fills one list row per BotNearMe of a selected map cluster, reusing rows through a ViewHolder
 * kept as each row's tag. getView writes the driver name with up to two community names, the
 * regular-days line, a departure date and hour, and a start-to-end city line. It hides any row
 * whose data is absent. The date and hour helpers treat a null departure as the current time. A
 * row's button hands the item and the cluster's marker back to the owning MapsActivity and closes
 * its popin.
 */
package com.melnevex.melnevex;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.google.maps.android.clustering.Cluster;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class NearmeListAdapter extends ArrayAdapter<BotNearMe> {

    protected LayoutInflater mLayoutInflater;
    /**
     * The cluster the rows come from; its marker is the one the row button highlights.
     */
    protected Cluster<BotNearMe> mClusterSelected;
    /**
     * The owning activity, used to inflate rows, to look up strings and for the click callbacks on
     * its map renderer.
     */
    protected MapsActivity act;
    protected int mResId;

    public NearmeListAdapter(MapsActivity activity, int textViewResourceId, List<BotNearMe> botNearMes, Cluster<BotNearMe> cluster) {
        super(activity, textViewResourceId, botNearMes);
        act = activity;
        mResId = textViewResourceId;
        mLayoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mClusterSelected = cluster;
    }

    /**
     * A recycled row still carries stale text and visibility, so every view below is either set or
     * hidden on each call.
     */
    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A null convertView means there is no row to recycle. One is inflated, and its child
        // views are cached in a ViewHolder stored as the tag, so later calls skip the findViewById
        // lookups.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(act).inflate(R.layout.item_nearme_list,null);

            viewHolder.tvDriverName = (TextView) convertView.findViewById(R.id.item_nearme_list_driver_name);
            viewHolder.tvDateDeparture = (TextView) convertView.findViewById(R.id.item_nearme_list_date_departure);
            viewHolder.tvHourDeparture = (TextView) convertView.findViewById(R.id.item_nearme_list_hour_departure);
            viewHolder.tvDaysSelected = (TextView) convertView.findViewById(R.id.item_nearme_list_days_selected);
            viewHolder.tvStartCityToEndCity = (TextView) convertView.findViewById(R.id.item_nearme_list_start_city_to_end_city);
            viewHolder.btSee = (Button) convertView.findViewById(R.id.item_nearme_list_see);

            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder)convertView.getTag();
        }

        final BotNearMe botNearMe = getItem(position);
        if (botNearMe.mDriverName != null) {
            viewHolder.tvDriverName.setVisibility(View.VISIBLE);

            List<String> namesCommunities = new ArrayList<>();
            // A community object without a "name" key is logged and skipped, and the row is still
            // filled.
            for (JSONObject jsonObject : botNearMe.mCommunities) {
                try {
                    namesCommunities.add(jsonObject.getString("name"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The suffix holds at most two names. For example, a driver in communities A, B and C
            // shows as the name followed by " (A, B)".
            String driverName = botNearMe.mDriverName + getNamesCommunities(namesCommunities);

            viewHolder.tvDriverName.setText(driverName);
        }else {
            viewHolder.tvDriverName.setVisibility(View.GONE);
        }

        // The days line is shown only for regular journeys; otherwise it is hidden so a recycled
        // row does not show an old value.
        if (botNearMe.mRegularJourneyManager.isRegular) {
            viewHolder.tvDaysSelected.setVisibility(View.VISIBLE);
            viewHolder.tvDaysSelected.setText(
                    WeekRegularJourneyHelper.getDaysSelectedToString(act, botNearMe.mRegularJourneyManager.mDaysSelected));
        }else {
            viewHolder.tvDaysSelected.setVisibility(View.GONE);
        }

        viewHolder.tvDateDeparture.setText(
                displayDateDeparture(botNearMe.mDateDeparture, botNearMe.mRegularJourneyManager.isRegular));

        viewHolder.tvHourDeparture.setText(
                displayHourDeparture(botNearMe.mDateDeparture, botNearMe.mApproximation));

        // Whether the route line is shown depends only on the end zipcode being present. The start
        // city, start zipcode and end city are passed to the format string as they are.
        if (botNearMe.mEndZipcode != null) {
            viewHolder.tvStartCityToEndCity.setVisibility(View.VISIBLE);

            viewHolder.tvStartCityToEndCity.setText(
                    getContext().getString(R.string.info_nearme_start_city_to_end_city,
                            botNearMe.mStartCity, botNearMe.mStartZipcode, botNearMe.mEndCity, botNearMe.mEndZipcode));
        }else {
            viewHolder.tvStartCityToEndCity.setVisibility(View.GONE);
        }

        // The button is tinted with the journey's colour string, parsed by Color.parseColor.
        viewHolder.btSee.setBackgroundColor(Color.parseColor(
                botNearMe.getJourney().getColor()));
        viewHolder.btSee.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item is marked as selected on the renderer before the highlight call, then
                // the marker of the cluster this list was opened for is highlighted and the popin
                // closed.
                act.mClusterRendererBotNearMe.mClusterItemSelected = botNearMe;
                act.hightLightOneNearMe(act.mClusterRendererBotNearMe.getMarker(mClusterSelected));
                act.close_popin(null);
            }
        });

        return convertView;
    }

    /**
     * Returns the departure-date sentence. It is a today message when both year and day-of-year
     * match now; otherwise it is weekday, day, month and year, wrapped in the "next" wording for
     * regular journeys.
     */
    private String displayDateDeparture(Calendar departure_date, boolean isRegular) {

        Calendar now = Calendar.getInstance();

        // A null date falls back to now, so it always renders as today.
        if (departure_date == null) {
            departure_date = Calendar.getInstance();
        }

        String day = departure_date.getDisplayName(Calendar.DAY_OF_WEEK,Calendar.LONG,Locale.getDefault());

        String date;
        // Day-of-year alone would match the same day in another year, so the year is compared as
        // well.
        if (now.get(Calendar.YEAR) == departure_date.get(Calendar.YEAR) &&
                now.get(Calendar.DAY_OF_YEAR) == departure_date.get(Calendar.DAY_OF_YEAR)) {
            date = getContext().getString(
                    R.string.info_nearme_departure_today);
        } else {
            // Calendar.MONTH counts from 0, so March gives 2 and the +1 turns it into 3.
            date = getContext().getString(
                    R.string.info_nearme_departure_other_day,
                    day,
                    FormatHelper.format0(departure_date.get(Calendar.DAY_OF_MONTH)),
                    FormatHelper.format0(departure_date.get(Calendar.MONTH)+1),
                    departure_date.get(Calendar.YEAR));
        }

        // Regular journeys use the "next departure" wording; one-off journeys use the plain
        // wording.
        return (isRegular)?
                act.getString(R.string.info_nearme_departure_text_next, date):
                act.getString(R.string.info_nearme_departure_text, date);
    }

    /**
     * A null departure is treated as now, as in displayDateDeparture.
     */
    private String displayHourDeparture(Calendar departure_date, int approximation) {
        if (departure_date == null) {
            departure_date = Calendar.getInstance();
        }
        // formatAppro turns the approximation value into text, passed as the third argument after
        // hour and minute.
        String appro = FormatHelper.formatAppro(getContext(), approximation);
        return String.format(act.getString(R.string.info_nearme_departure_hour_appro), FormatHelper.format0(departure_date.get(Calendar.HOUR_OF_DAY)), FormatHelper.format0(departure_date.get(Calendar.MINUTE)), appro);
    }

    /**
     * Builds a suffix from the first two names only: an empty list gives "", one name gives "
     * (A)", and A, B, C give " (A, B)".
     */
    private String getNamesCommunities(List<String> names) {
        String content = "";

        if (names.size() > 0) {
            content += " (";
        }

        int i = 0;

        for (String name : names) {
            if (i > 0) {
                content += ", ";
            }
            content += name;
            i++;
            // The loop stops after two names; the closing parenthesis is still added below.
            if (i >= 2) {
                break;
            }
        }

        if (names.size() > 0) {
            content += ")";
        }

        return content;
    }

    /**
     * The cached child views of one row, stored as that row's tag.
     */
    class ViewHolder {
        TextView tvDriverName;
        TextView tvDateDeparture;
        TextView tvHourDeparture;
        TextView tvDaysSelected;
        TextView tvStartCityToEndCity;
        Button btSee;
    }
}
