/*
 * Builds the info-window body for a stop-point marker on the map, looking up the StopPoint from
 * whichever source matches the activity's current menu state. In the pedestrian journey-choice
 * state and with addressable context handlers, a cluster renderer maps the marker back to a
 * StopPoint; any other state asks the activity directly. Returning null, as getInfoWindow always
 * does and getInfoContents does when no stop point is found, lets the map use its default window.
 * For stop points that are not reserved, the view also gets a comment line, title and first photo
 * when they are present.
 */
package com.melnevex.melnevex;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * InfoStopPointMatchingAdapter Class
 * ===
 * Used to display information about a StopPointMatching on the map
 */
public class InfoStopPointMatchingAdapter implements GoogleMap.InfoWindowAdapter {

    public MapsActivity activity;

    public InfoStopPointMatchingAdapter(MapsActivity _activity) {
        activity = _activity;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        View v;
        StopPoint stopPoint = null;

        // Inflated before the lookup, so a failed lookup discards it by returning null.
        v = activity.getLayoutInflater().inflate(R.layout.infos_stoppoint_matching, null);
        /// TODO these test may be optimized by creating a function
        if (activity.arrayAdapter.getCurrentState() == SubmenuAdapter.State.PEDESTRIAN_CHOOSE_JOURNEY) {
            // The state check comes first, so in this state the handler is cast directly to the
            // pedestrian type without an instanceof test.
            stopPoint = ((ContextHandlerPedestrianChooseJourney) activity.arrayAdapter.getCurrentContextHandler()).mClusterRendererStopPointMatching.getClusterItem(marker);
        } else if (activity.arrayAdapter.getCurrentContextHandler() instanceof ContextHandlerAddressable) {
            ContextHandlerAddressable contextHandlerAddressable = (ContextHandlerAddressable) activity.arrayAdapter.getCurrentContextHandler();
            stopPoint = contextHandlerAddressable.mJourneyManager.mClusterRendererStopPointMatching.getClusterItem(marker);
        }
        else {
            // Fallback for every other handler; a null result here also ends with the default
            // window.
            stopPoint = activity.getStopPointLHF(marker);
        }
        if (stopPoint != null) {

            TextView tvWaitingHere = (TextView) v.findViewById(R.id.info_stoppoint_matching_waiting_here);
            // The waiting-here line is shown for reserved and unreserved stop points alike and is
            // hidden with GONE when there is no text.
            if (stopPoint.mWaitingHere != null) {
                tvWaitingHere.setText(stopPoint.mWaitingHere);
            } else {
                tvWaitingHere.setVisibility(View.GONE);
            }

            // Reserved stop points get only the waiting-here line; the comment, title and photo
            // views are left as the layout has them.
            if (!stopPoint.isReserved()) {
                TextView tvComment = (TextView) v.findViewById(R.id.info_stoppoint_matching_comment);
                // The comment line falls back first to the address and then to a generic
                // stop-point title, so it always has text.
                String infoText = stopPoint.getmComment();
                if (infoText == null)
                    infoText = stopPoint.getmAddress();
                if (infoText == null)
                    infoText = activity.getString(R.string.stop_point_title);
                tvComment.setText(infoText);
                tvComment.setVisibility(View.VISIBLE);
                // we add the stop name if we have
                TextView tvTitle = (TextView) v.findViewById(R.id.info_stoppoint_matching_title);
                infoText = stopPoint.getmName();
                if (infoText != null) {
                    tvTitle.setText(infoText);
                    tvTitle.setVisibility(View.VISIBLE);
                }
                // we add the first photo if we have
                String imageStr = stopPoint.getFirstPhoto();
                // The first photo is stored as a string and decoded to a Bitmap by ImageHelper
                // before display.
                if (imageStr != null) {
                    ImageView image = (ImageView) v.findViewById(R.id.info_stoppoint_matching_photo);
                    Bitmap bmp = ImageHelper.stringToBitmap(imageStr);
                    image.setImageBitmap(bmp);
                    image.setVisibility(View.VISIBLE);
                }
            }
        } else {
            v = null;
        }
        return v;
    }

}
