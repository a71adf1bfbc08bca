/*
 * Wraps one JSON record about another user, with its stop point, drop point, rating and invitation
 * flag. The constructor parses each part in its own try block, so a bad field leaves only that
 * part at its default. It places the drop marker in a "COLLECTION_FLAG" marker collection shared
 * through the activity's marker manager. Markers are shown only when the record is not an
 * invitation. The profile getters re-read the "pedestrian" object on each call, or "other_user"
 * when "pedestrian" is absent.
 */
package com.melnevex.melnevex;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.MarkerManager;
import com.melnevex.melnevex.marker.ManagerMarker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("UnusedDeclaration")
public class Microstoper {

    private int id_pedestrian;
    private int invit_id;
    private boolean invit;

    private StopPoint mStopPoint;
    private LatLng dropCoords;
    private Marker mDropMarker;
    public Marker mStopPointMarker;
    private MarkerManager.Collection mCollectionMarkerFlag;

    public CommonRegularJourney mCommonRegularJourney;
    public boolean mCanRate;
    public int mMyRate;

    private MapsActivity   act;
    private JSONObject mJson;


    public Microstoper(MapsActivity activ, JSONObject json) {

        this.act = activ;

        // Kept by reference and written to by setInvit, so getJson returns the record with the
        // current invit value.
        mJson = json;

        // Every step in this block shares one try. A missing "stop_point", for example, skips the
        // drop point too, leaving both null so setDropMarker returns without a marker. invit_id
        // stays 0 if "id" cannot be read.
        try {
            invit_id = json.getInt("id");
            JSONObject stop_point = json.getJSONObject("stop_point");
            LatLng sp = new LatLng(stop_point.getDouble("lat"),
                                   stop_point.getDouble("lng"));
			// Used when the stop point has no point_type.
			int ptype = 2;
			if (stop_point.has("point_type"))
            {
				ptype = stop_point.getInt("point_type");
            }
            mStopPoint = new StopPoint(sp.latitude, sp.longitude, stop_point.getString("name"), stop_point.getInt("id"), ptype);
            if (stop_point.has("comment"))
            {
                mStopPoint.setmComment(stop_point.getString("comment"));
            }
            if (stop_point.has("address"))
            {
                mStopPoint.setmAddress(stop_point.getString("address"));
            }
            if(stop_point.has("photos"))
            {
                mStopPoint.setmPhotos(stop_point.getJSONArray("photos"));
            }

            // The drop coordinates are read as strings and parsed into doubles.
            Double drop_lat = Double.valueOf(json.getJSONObject("drop_point").getString("lat"));
            Double drop_lng = Double.valueOf(json.getJSONObject("drop_point").getString("lng"));
            dropCoords = new LatLng(drop_lat,drop_lng);
            setDropMarker();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Stays -1 if neither "pedestrian" nor "other_user" gives an id. "pedestrian" wins when
        // both keys exist.
        id_pedestrian = -1;
        try {
            if (json.has("pedestrian"))
            {
                id_pedestrian = json.getJSONObject("pedestrian").getInt("id");
            }
            else
            {
                id_pedestrian = json.getJSONObject("other_user").getInt("id");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mCommonRegularJourney = new CommonRegularJourney();
        if (json.has("common_regular_journey"))
        {
            try {
                mCommonRegularJourney.populate(json.getJSONObject("common_regular_journey"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Note
        mCanRate = false;
        mMyRate = 0;
        // Both keys must exist. A recorded value overrides the request. For example,
        // pushnotif_rate true with rate {"value":4} ends with mCanRate false and mMyRate 4.
        try {
            if (json.has("pushnotif_rate") && json.has("rate"))
            {
                // Me demander une note
                mCanRate = json.getBoolean("pushnotif_rate");

                // Avoir donné une note
                JSONObject jsonRate = json.getJSONObject("rate");
                if (jsonRate.has("value"))
                {
                    mMyRate = jsonRate.getInt("value");
                    mCanRate = false;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // An absent key counts as an invitation. If the key exists but is not a boolean, invit
        // keeps its field default of false, mJson is left unchanged, and the markers end up
        // visible.
        if (json.has("invit"))
        {
            try {
                setInvit(json.getBoolean("invit"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else
        {
            setInvit(true);
        }
        // mStopPointMarker is still null at this point, so only the drop marker is affected.
        setVisibility(!invit);
    }


	public int get_id_pedestrian() {
        return id_pedestrian;
    }

    public int get_invit_id() {
        return invit_id;
    }


    public boolean isInvit() {
		return invit;
	}

	public void setInvit(boolean invit) {
		this.invit = invit;
        try {
            mJson.put("invit", invit);
        } catch (JSONException e) {
            e.printStackTrace();
        }
	}

    public StopPoint getStopPoint() {
        return mStopPoint;
    }

    public LatLng getDropPoint(){
    	return dropCoords;
    }

    /**
     * Removes any previous marker first, so repeated calls leave one drop marker rather than a
     * stack of them.
     */
    public void setDropMarker(){
    	removeDropMarker();
    	
    	if( dropCoords == null || act == null || (act.getMap() == null && act.mMarkerManager == null)){
   	        return;
    	}

        // The collection is shared by every instance through the marker manager. The first caller
        // creates it and attaches the default click listener once.
        mCollectionMarkerFlag = act.mMarkerManager.getCollection("COLLECTION_FLAG");
        if (mCollectionMarkerFlag == null)
        {
            mCollectionMarkerFlag = act.mMarkerManager.newCollection("COLLECTION_FLAG");
            mCollectionMarkerFlag.setOnMarkerClickListener(ManagerMarker.defaultOnClickMarker());
        }

        mDropMarker = mCollectionMarkerFlag.addMarker(new MarkerOptions()
                .position(dropCoords)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.drop_point_pedestrian))
                .zIndex(75.0F));
    }
    
    public void removeDropMarker(){
        if (mDropMarker != null)
        {
            mCollectionMarkerFlag.remove(mDropMarker);
            mDropMarker = null;
        }
    }

    public void removeAll(){
        removeDropMarker();
    }

    /**
     * Rebinds to a possibly different activity and redraws the drop marker on its map, then
     * applies the visibility. A new marker starts visible until it is hidden here.
     */
    public void setVisibility(MapsActivity act, boolean visibility){
    	this.act = act;
        setDropMarker();
        setVisibility(visibility);
    }
    
    public void setVisibility(boolean visibility){
        if(mStopPointMarker != null){
            mStopPointMarker.setVisible(visibility);
    	}
        if(mDropMarker != null){
            mDropMarker.setVisible(visibility);
    	}
    }


    public JSONObject getJson() {
        return mJson;
    }

    /**
     * Returns null when neither sub-object can be read. Each getter below then returns its
     * default: null for strings, 0 for gender, false for smoker, -1 for rank.
     */
    public JSONObject getUserData()
    {
        JSONObject pedestrian = null;
        try {
            if (mJson.has("pedestrian"))
            {
                pedestrian = mJson.getJSONObject("pedestrian");
            }
            else
            {
                pedestrian = mJson.getJSONObject("other_user");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return pedestrian;
    }

    public String getFullName()
    {
        String name = null;
        JSONObject pedestrian = getUserData();
        if(pedestrian != null)
        {
            try {
                name = pedestrian.getString("full_name");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return name;
    }

    public String getFirstName()
    {
        String name = null;
        JSONObject pedestrian = getUserData();
        if(pedestrian != null)
        {
            try {
                name = pedestrian.getString("first_name");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return name;
    }

    public String getPhoto()
    {
        String photo = null;
        JSONObject pedestrian = getUserData();
        if(pedestrian != null)
        {
            try {
                photo = pedestrian.getString("photo");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return photo;
    }

    public int getGender()
    {
        int gender = 0;
        JSONObject pedestrian = getUserData();
        if(pedestrian != null)
        {
            try {
                gender = pedestrian.getInt("gender");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return gender;
    }

    public boolean getSmoker()
    {
        boolean smoker = false;
        JSONObject pedestrian = getUserData();
        if(pedestrian != null)
        {
            try {
                smoker = pedestrian.getBoolean("smoker");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return smoker;
    }

    public String getMood()
    {
        String mood = null;
        JSONObject pedestrian = getUserData();
        if(pedestrian != null)
        {
            try {
                mood = pedestrian.getString("mood");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return mood;
    }

    public String getFavoriteRadio()
    {
        String favorite_radio = null;
        JSONObject pedestrian = getUserData();
        if(pedestrian != null)
        {
            try {
                favorite_radio = pedestrian.getString("favorite_radio");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return favorite_radio;
    }

    public int getRank()
    {
        int rank = -1;
        JSONObject pedestrian = getUserData();
        if(pedestrian != null)
        {
            try {
                rank = pedestrian.getInt("rank");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return rank;
    }

    public JSONArray getCommonCommunities()
    {
        JSONArray commonCommunities = null;
        JSONObject pedestrian = getUserData();
        if(pedestrian != null)
        {
            try
            {
                commonCommunities = pedestrian.getJSONArray("common_communities");
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return commonCommunities;
    }
}
