/*
 * Map cluster item for a stop point that holds a name, address, comment, photo strings, an id, a
 * point type and a waiting_here value, and converts itself to and from a JSONObject. The setters
 * turn null, empty text or the literal text "null" into null. restore copies JSON strings as they
 * are, without that check.
 */
package com.melnevex.melnevex;

import com.melnevex.melnevex.marker.cluster.ClusterMarkerItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StopPoint extends ClusterMarkerItem {
	public static final int RES_STOP_POINT_PEDESTRIAN = R.drawable.stoppoint_picto;
	public static final int RES_STOP_POINT_DRIVER = R.drawable.stop_point_pedestrian;

	//Constant for stopPoint type
	public static final int POINT_TYPE_METRO = 0;
    public static final int POINT_TYPE_BUS_STATION = 1;
	public static final int POINT_TYPE_OTHER = 2;
	/**
	 * isReserved compares the point type against this value.
	 */
	public static final int POINT_TYPE_RESERVED = 4;

	private String mName;
	private String mAddress;
	private String mComment;
	private List<String> mPhotos;
	private int mId;
	private int mPointType;

	/**
	 * Written in toJSON only when it is not null.
	 */
	public String mWaitingHere;

	/**
	 * Sets no position, id or type; restore can fill them in afterwards.
	 */
	public StopPoint()
	{
		//TODO: set pedestrian / driver
		super(RES_STOP_POINT_PEDESTRIAN, RES_STOP_POINT_PEDESTRIAN);
		// Both constructors create the photo list, so the photo methods never meet a null list.
		mPhotos = new ArrayList<String>();
	}

	//Stop point get picture and marker

	public StopPoint(double latitude, double longitude, String name, int id, int point_type)
	{
		//TODO: set pedestrian / driver
		super(latitude, longitude, RES_STOP_POINT_PEDESTRIAN, RES_STOP_POINT_PEDESTRIAN);
		setmName(name);
		this.mId = id;
		this.mPointType = point_type;
		mPhotos = new ArrayList<String>();
	}
	
	public String getmName()
	{
		return mName;
	}
	
	public void setmName(String name)
	{
		// Example: setmName("null") and setmName("") both store null, so toJSON then leaves out
		// the name key.
		if (name == null || "null".equals(name) || name.isEmpty())
		{
			this.mName = null;
		}
		else
		{
			this.mName = name;
		}
	}

	public String getmAddress()
	{
		return mAddress;
	}
	
	public void setmAddress(String address)
	{
		if (address == null || "null".equals(address) || address.isEmpty())
		{
			this.mAddress = null;
		}
		else
		{
			this.mAddress = address;
		}
	}

	public String getmComment()
	{
		return mComment;
	}
	
	public void setmComment(String comment)
	{
		if (comment == null || "null".equals(comment) || comment.isEmpty())
		{
			this.mComment = null;
		}
		else
		{
			this.mComment = comment;
		}
	}
	
	/**
	 * Returns null when there are no photos.
	 */
	public String getFirstPhoto()
	{
		String result = null;
		int size = mPhotos.size();
		if (size > 0)
		{
			result = mPhotos.get(0);
		}
		return result;
	}
	
	/**
	 * Appends to the existing list without clearing it, so calling this twice keeps both sets of
	 * photos.
	 */
	public void setmPhotos(JSONArray photos)
	{
	    for (int i = 0, size = photos.length(); i < size; i++)
	    {
			try {
				mPhotos.add(photos.getString(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    }
	}

	@Override
	public String tag()
	{
		// Example: id 42 gives "stop_point:42".
		return "stop_point:" + mId;
	}

	public boolean isReserved()
	{
		return mPointType == POINT_TYPE_RESERVED;
	}

	@Override
	public String getDisplayInfo()
	{
		return mName;
	}

	/**
	 * Name, address, comment and waiting_here are left out when null. Position, id, point_type and
	 * a photos array (empty if there are none) are always written. A JSONException is printed and
	 * the object built so far is returned.
	 */
	public JSONObject toJSON()
	{
		JSONObject stopPoint = new JSONObject();

		try
		{
			if (mName != null)
			{
				stopPoint.put("name", mName);
			}
			if (mAddress != null)
			{
				stopPoint.put("address", mAddress);
			}
			if (mComment != null)
			{
				stopPoint.put("comment", mComment);
			}
			if (mWaitingHere != null)
			{
				stopPoint.put("waiting_here", mWaitingHere);
			}
			stopPoint.put("position", MapsHelper.getStringFromLatLng(getPosition()));
			stopPoint.put("id", mId);
			stopPoint.put("point_type", mPointType);
			JSONArray photos = new JSONArray();
			for (String str : mPhotos)
				photos.put(str);
			stopPoint.put("photos", photos);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return stopPoint;

	}

	/**
	 * Photos are appended to the current list, so restoring into an object that already has photos
	 * keeps the old entries too.
	 */
	public void restore(JSONObject stopPoint)
	{
		try
		{
			if (stopPoint.has("name"))
				mName = stopPoint.getString("name");
			if (stopPoint.has("address"))
				mAddress = stopPoint.getString("address");
			if (stopPoint.has("comment"))
				mComment = stopPoint.getString("comment");
			if (stopPoint.has("waiting_here"))
				mWaitingHere = stopPoint.getString("waiting_here");
			// id, point_type and photos are required. A missing one throws JSONException, which is
			// printed and ends the restore, keeping the fields already set before it.
			mId = stopPoint.getInt("id");
			mPointType = stopPoint.getInt("point_type");
			if (stopPoint.has("position")) 
			{
				// Without a position key, the position set by the constructor is kept.
				mPosition = MapsHelper.getLatLngFromString(stopPoint.getString("position"));
			}
			JSONArray photos = stopPoint.getJSONArray("photos");
			for (int i = 0; i < photos.length(); i++)
				mPhotos.add(photos.getString(i));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
