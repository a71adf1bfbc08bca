/*
 * Static helpers that act on a MapsActivity's map for submenu actions; two of them have empty
 * bodies.
 */
package com.melnevex.melnevex;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class SubmenuActions {
	public static void propose_journey(MapsActivity act)
	{
	}
	
	public static Marker create_melnevex_point(MapsActivity act)
	{
		GoogleMap map = act.getMap();
		// The marker is placed at the camera's current target, the centre of the visible map, and
		// is draggable with the red default icon.
		Marker m = map.addMarker(new MarkerOptions()
				.position(map.getCameraPosition().target)
				.draggable(true)
				.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
				);
		return m;
	}
	
	public static void deactivate_until_further_notice(MapsActivity act)
	{
		//TODO
	}
	
}
