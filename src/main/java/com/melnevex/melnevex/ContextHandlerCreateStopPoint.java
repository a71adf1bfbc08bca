/*
 * Drives the screen where a user places and submits a new stop point. One draggable marker is kept
 * in mMarker, made lazily by setMarkerPosition and saved and restored through the instance-state
 * bundle. A restore that comes before the map holds its position in mRestoredMarkerPosition until
 * onMapReady. uiAccept reads the form, geocodes the address only when there is no marker, and
 * creates the stop point at the marker's position. callbackCreateStopPoint then uploads any stored
 * photo before reverting the adapter state and thanking the user.
 */
package com.melnevex.melnevex;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.melnevex.melnevex.SubmenuAdapter.State;
import com.melnevex.melnevex.User.Mode;

import java.util.Arrays;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class ContextHandlerCreateStopPoint
    extends ContextHandlerBase
{
    /**
     * The one marker for the stop point being created. It is null until first placed and again
     * after back, and uiAccept uses it being there to choose between the marker position and
     * geocoding the address.
     */
    private Marker mMarker;
    /**
     * The marker position kept by a restore that came before the map; onMapReady places it.
     */
    private LatLng mRestoredMarkerPosition;

    /**
     * Builds a draggable red marker on the first call and only moves it on later calls, so
     * repeated calls never stack markers; the activity's map must exist by then.
     */
    public void setMarkerPosition(MapsActivity activity, LatLng markerPosition) {
        if (mMarker == null) {
            MarkerOptions opts = new MarkerOptions()
                .position(markerPosition)
                .draggable(true)
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
            mMarker = activity.getMap().addMarker(opts);
        }
        mMarker.setPosition(markerPosition);
    }

    /**
     * Gives a one-entry breadcrumb: PEDESTRIAN_DEFAULT in pedestrian mode and DRIVER_DEFAULT for
     * every other mode.
     */
    @Override
    public Collection<State> getBreadcrumb() {
        if (User.getInstance().getMode() == Mode.PEDESTRIAN) {
            return Arrays.asList(State.PEDESTRIAN_DEFAULT);
        } else {
            return Arrays.asList(State.DRIVER_DEFAULT);
        }
    }

    /**
     * Nothing is written without a marker, so a later restore finds no "stoppoint_marker_lat" key
     * and leaves the screen without one.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState, MapsActivity act) {
        if (mMarker != null) {
            savedInstanceState.putDouble("stoppoint_marker_lat", mMarker.getPosition().latitude);
            savedInstanceState.putDouble("stoppoint_marker_lng", mMarker.getPosition().longitude);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, MapsActivity act) {
        // Any exception here is swallowed; a restore that comes before the map leaves the kept
        // position to onMapReady.
        try {
            if (mMarker == null && savedInstanceState.containsKey("stoppoint_marker_lat")) {
                // The position is kept before the marker is placed, so if placing it throws,
                // onMapReady can still use it.
                mRestoredMarkerPosition = new LatLng(savedInstanceState.getDouble("stoppoint_marker_lat"),
                        savedInstanceState.getDouble("stoppoint_marker_lng"));
                setMarkerPosition(act, mRestoredMarkerPosition);
            }
        }catch (Exception e){
            //no marker's state saved
        }
    }

    @Override
    public void onMapReady(MapsActivity activity) {
        // Places the kept marker only if none was made in the meantime, so a restore that already
        // succeeded is not repeated.
        if (mMarker == null && mRestoredMarkerPosition != null) setMarkerPosition(activity, mRestoredMarkerPosition);
    }

    public void uiCancel(final MapsActivity activity) {
        MapsHelper.toggleCreateStopPoint(false, activity, true, true);
    };

    /**
     * There are three outcomes. An empty name only shows an error. With no marker, the address
     * must be given; it is geocoded and the marker placed there before creating the stop point.
     * With a marker, the stop point is created at its position and the address text is sent as
     * typed, even if empty.
     */
    public void uiAccept(final MapsActivity activity) {
        final String name = ((EditText) activity.findViewById(R.id.stop_point_name))
            .getText().toString();
        final String address = ((EditText) activity.findViewById(R.id.stop_point_address))
            .getText().toString();
        final String comment = ((EditText) activity.findViewById(R.id.stop_point_comment))
            .getText().toString();
        // The photo reference is read before any network call, so every callback below uses this
        // same value.
        final String photo = APIHelper.getData(activity,"stop_point_photo");

        if (name.isEmpty())
        {
            Toast.makeText(activity, R.string.create_stop_point_err_name, Toast.LENGTH_SHORT).show();
        }
        else if (mMarker == null)
        {
            if (address.isEmpty())
            {
                Toast.makeText(activity, R.string.create_stop_point_err_address_missing, Toast.LENGTH_SHORT).show();
            }
            else
            {
                MapsHelper.getSimpleLatLng(address,
                    new JSONAnswerThread() {
                        @Override
                        public void run() {
                            JSONObject jsonLatLng = this.json_object;
                            // The marker is moved and read on the UI thread, as map objects need.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        double lat = jsonLatLng.getDouble("lat");
                                        double lng = jsonLatLng.getDouble("lng");
                                        setMarkerPosition(activity, new LatLng(lat, lng));

                                        // mMarker.getPosition() now equals the geocoded lat and
                                        // lng set just above.
                                        APIReader.createStopPoint(activity,
                                            mMarker.getPosition(),
                                            name,
                                            address,
                                            comment,
                                            new JSONAnswerThread() {
                                                @Override
                                                public void run() {
                                                    callbackCreateStopPoint(activity, json_object, photo);
                                                }
                                            }
                                        );
                                    } catch (JSONException e) {
                                        // A geocoding answer without "lat" or "lng" ends here: no
                                        // marker is placed and no stop point is created.
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                );
            }
        }
        else
        {
            APIReader.createStopPoint(activity,
                mMarker.getPosition(),
                name,
                address,
                comment,
                new JSONAnswerThread() {
                    @Override
                    public void run() {
                        callbackCreateStopPoint(activity, json_object, photo);
                    }
                }
            );
        }
    }

    /**
     * Runs on the UI thread. When a photo is stored, the adapter state is reverted and the thanks
     * shown only after the photo upload answers; without one, both happen at once.
     */
    private void callbackCreateStopPoint(final MapsActivity activity, final JSONObject stop_point, final String photo){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                        // Read before the photo check, so an answer without "id" never uploads the
                        // photo and jumps to the catch.
                        final int stopPointId = stop_point.getInt("id");
                    if (photo!=null && !photo.isEmpty()) {
                        APIReader.createStopPointPhoto(activity,
                            stopPointId,
                            photo,
                            new JSONAnswerThread() {
                                @Override
                                public void run() {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            activity.arrayAdapter.revertState();
                                            activity.thanks_stop_point();
                                        }
                                    });
                                }
                            }
                        );
                    } else {
                        activity.arrayAdapter.revertState();
                        activity.thanks_stop_point();
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                    try{
                        // Fallback for an answer without "id": a "workflow_state" of "new" still
                        // counts as success; any other value, or no such key, ends silently.
                        if (stop_point.getString("workflow_state")!=null && stop_point.getString("workflow_state").equals("new")){
                            activity.arrayAdapter.revertState();
                            activity.thanks_stop_point();
                        }
                    }catch (JSONException err){
                        err.printStackTrace();
                    };
                }
            }
        });
    }

    /**
     * Saves the three form texts under their own keys before leaving for the camera. The capture
     * starts only if some activity handles ACTION_IMAGE_CAPTURE; otherwise the texts are saved and
     * nothing else happens.
     */
    public void take_photo(MapsActivity activity) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        APIHelper.saveData(activity, "stop_point_name",
            ((EditText) activity.findViewById(R.id.stop_point_name)).getText().toString());
        APIHelper.saveData(activity, "stop_point_address",
            ((EditText) activity.findViewById(R.id.stop_point_address)).getText().toString());
        APIHelper.saveData(activity, "stop_point_comment",
            ((EditText) activity.findViewById(R.id.stop_point_comment)).getText().toString());

        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
            Camera.getInstance().setActListener(activity, null);
            activity.startActivityForResult(takePictureIntent, Camera.CAMERA_PIC_REQUEST);
        }
    }

    /**
     * Opens the composer for the point at the map's centre and asks for its address to be written
     * into the stop_point_address field. No marker is placed here, so unless one was restored,
     * uiAccept geocodes that field.
     */
    public void valid_stop_point(final MapsActivity activity) {
        GoogleMap map = activity.getMap();
        LatLng latLng = map.getCameraPosition().target;
        MapsHelper.toggleCreateStopPoint(true, activity, true);
        MapsHelper.getAddressForLatLng(latLng, activity, activity.getMap(),
            R.id.stop_point_address, MapsHelper.Endpoint.START, null, null);
    }

    public void back(final MapsActivity activity, State previous_state) {
        // Removes the marker from the map before the composer is hidden, and forgets it, so that
        // the next stop point gets a marker of its own.
        if (mMarker != null) mMarker.remove();
        mMarker = null;
        // Clearing the kept position too stops a later onMapReady from bringing back the old
        // marker.
        mRestoredMarkerPosition = null;
        MapsHelper.toggleCreateStopPoint(false, activity, true);
    }

    public void forth(final MapsActivity activity, State new_state) {
    }

    /**
     * Only reverts the adapter state; the marker is left where it is.
     */
    public void force_reverse(final MapsActivity activity) {
        activity.arrayAdapter.revertState();
    }
}
