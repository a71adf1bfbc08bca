/*
 * Value holder for a named place with coordinates, a name, a numeric id and a favourite flag; the
 * name, coordinates and flag can change after construction, but the id cannot.
 */
package com.melnevex.melnevex;

import com.google.android.gms.maps.model.LatLng;

public class Location {

	private LatLng mCoords;
	private String mName;
	private int mId;
	private boolean mIsFavorite;
	
	/**
	 * Delegates with is_favorite set to false.
	 */
	public Location(String name, LatLng coords, int id) {
		this(name, coords, id, false);
	}
	
	public Location(String name, LatLng coords, int id, boolean is_favorite) {
		mName = name;
		mCoords = coords;
		mId = id;
		mIsFavorite = is_favorite;
	}
	
	public LatLng getCoords() {
		return mCoords;
	}
	
	public String getName() {
		return mName;
	}

	public void setCoords(LatLng mCoords) {
		this.mCoords = mCoords;
	}

	public void setName(String mName) {
		this.mName = mName;
	}

	public int getId() {
		return mId;
	}

	public void setIsFavorite(boolean mIsFavorite) {
		this.mIsFavorite = mIsFavorite;
	}

	public boolean isFavorite() {
		return mIsFavorite;
	}
	
}
