/*
 * Holds one past journey for the journeys list: the server's id, type, date and distance strings,
 * start and end coordinates, zip codes and an optional mate text. Only the row layout can change
 * after construction, through setLayout. It defaults to journeys_infos_item and is the layout the
 * adapter inflates.
 */
package com.melnevex.melnevex;

import com.google.android.gms.maps.model.LatLng;

public class JourneysInfoItem {
	private String mId;
	private String mDate;
	private String mType;
    private LatLng mStart;
    private LatLng mEnd;
	/**
	 * Kept as text; the adapter parses it and shows 0 m when it is not a number.
	 */
	private String mDistance;
    private String mZipStart;
    private String mZipEnd;
	/**
	 * Null when the journey has neither a driver nor any pedestrians, in which case the adapter
	 * hides the mate row.
	 */
	private String mMate;
	
	
	private int mLayout;
	
	/**
	 * The parameters come in the order id, type, date, which differs from the field order, so
	 * callers must pass the type before the date.
	 */
	public JourneysInfoItem(
			String mId,
			String mType,
			String mDate, 
			String mDistance,
			LatLng mStart, 
			LatLng mEnd,
			String mZipStart,
			String mZipEnd,
			String mMate) {
		this.mId = mId;
		this.mType = mType;
		this.mDate = mDate;
		this.mDistance = mDistance;
		this.mStart = mStart;
		this.mEnd = mEnd;
		this.mMate = mMate;
		this.mZipStart = mZipStart;
		this.mZipEnd = mZipEnd;
		this.mLayout = R.layout.journeys_infos_item;
	}
	
	public String getId() {
		return mId;
	}	

	public String getType() {
		return mType;
	}
	
	public String getDate() {
		return mDate;
	}

	public String getDistance() {
		return mDistance;
	}	
	
	public LatLng getStart() {
		return mStart;
	}
	
	public LatLng getEnd() {
		return mEnd;
	}
	
	public String getMate() {
		return mMate;
	}
	
	public String getZipStart() {
		return mZipStart;
	}
	
	public String getZipEnd() {
		return mZipEnd;
	}
	
	public int getLayout() {
		return mLayout;
	}
	
	public void setLayout(int mLayout) {
		this.mLayout = mLayout;
	}
}
