// Stand-in for Google Play services' GoogleMap: keeps markers, shapes, overlays, listeners and camera as state; draws nothing.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    private final SupportMapFragment mFragment;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private final Set<Marker> mMarkers = Collections.synchronizedSet(new LinkedHashSet<Marker>());
    private final Set<Polyline> mPolylines = Collections.synchronizedSet(new LinkedHashSet<Polyline>());
    private final Set<Polygon> mPolygons = Collections.synchronizedSet(new LinkedHashSet<Polygon>());
    private final Set<GroundOverlay> mGroundOverlays = Collections.synchronizedSet(new LinkedHashSet<GroundOverlay>());
    private final Set<TileOverlay> mTileOverlays = Collections.synchronizedSet(new LinkedHashSet<TileOverlay>());
    private final UiSettings mUiSettings = new UiSettings();

    private volatile CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0f, 0f);
    private int mMapType = MAP_TYPE_NORMAL;
    private boolean mBuildingsEnabled = true;
    private boolean mMyLocationEnabled;

    private InfoWindowAdapter mInfoWindowAdapter;
    private OnCameraChangeListener mOnCameraChangeListener;
    private OnInfoWindowClickListener mOnInfoWindowClickListener;
    private OnMapClickListener mOnMapClickListener;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnPolygonClickListener mOnPolygonClickListener;
    private OnPolylineClickListener mOnPolylineClickListener;

    GoogleMap(SupportMapFragment fragment) {
        mFragment = fragment;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mMarkers);
        mMarkers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, mPolylines);
        mPolylines.add(polyline);
        return polyline;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options, mPolygons);
        mPolygons.add(polygon);
        return polygon;
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        GroundOverlay overlay = new GroundOverlay(options, mGroundOverlays);
        mGroundOverlays.add(overlay);
        return overlay;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options, mTileOverlays);
        mTileOverlays.add(overlay);
        return overlay;
    }

    /**
     * Stand-in only (tests read the map's state): the markers on the map, in the order they were added.
     */
    public List<Marker> getMarkers() {
        synchronized (mMarkers) {
            return new ArrayList<Marker>(mMarkers);
        }
    }

    /**
     * Stand-in only (tests read the map's state): the polylines on the map, in the order they were added.
     */
    public List<Polyline> getPolylines() {
        synchronized (mPolylines) {
            return new ArrayList<Polyline>(mPolylines);
        }
    }

    /**
     * Stand-in only (tests read the map's state): the tile overlays on the map, in the order they were added.
     */
    public List<TileOverlay> getTileOverlays() {
        synchronized (mTileOverlays) {
            return new ArrayList<TileOverlay>(mTileOverlays);
        }
    }

    /**
     * Stand-in only (tests act as the user): a tap on a marker, handed to the marker-click listener.
     */
    public boolean clickMarker(Marker marker) {
        OnMarkerClickListener listener = mOnMarkerClickListener;
        return listener != null && listener.onMarkerClick(marker);
    }

    /**
     * Stand-in only (tests act as the user): a tap on the map away from markers, handed to the map-click listener.
     */
    public void clickMap(LatLng point) {
        OnMapClickListener listener = mOnMapClickListener;
        if (listener != null) {
            listener.onMapClick(point);
        }
    }

    /**
     * Stand-in only (tests read the map's state): the view the info window adapter gives for a marker (its whole
     * window, else its contents), or null when the map would draw its default window.
     */
    public View infoWindowView(Marker marker) {
        InfoWindowAdapter adapter = mInfoWindowAdapter;
        if (adapter == null) {
            return null;
        }
        View window = adapter.getInfoWindow(marker);
        return window != null ? window : adapter.getInfoContents(marker);
    }

    /**
     * Moves the camera at once (nothing is animated); the camera-change listener hears of it in a
     * later turn of the main looper, as it would at the end of the animation.
     */
    public void animateCamera(CameraUpdate update) {
        float density = density();
        int[] size = viewSize();
        CameraPosition position = update.apply(size[0], size[1], density, MAX_ZOOM);
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
        final CameraPosition camera = new CameraPosition(position.target, zoom, position.tilt, position.bearing);
        mCameraPosition = camera;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                OnCameraChangeListener listener = mOnCameraChangeListener;
                if (listener != null) {
                    listener.onCameraChange(camera);
                }
            }
        });
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public Projection getProjection() {
        float density = density();
        int[] size = viewSize();
        return new Projection(mCameraPosition, size[0], size[1], density);
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    public void setBuildingsEnabled(boolean enabled) {
        mBuildingsEnabled = enabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mOnInfoWindowClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnPolygonClickListener(OnPolygonClickListener listener) {
        mOnPolygonClickListener = listener;
    }

    public void setOnPolylineClickListener(OnPolylineClickListener listener) {
        mOnPolylineClickListener = listener;
    }

    private float density() {
        View view = mFragment.getView();
        Resources resources = view != null ? view.getResources() : Resources.getSystem();
        return resources.getDisplayMetrics().density;
    }

    /**
     * The size of the fragment's view once it is laid out, else the size of the display.
     */
    private int[] viewSize() {
        View view = mFragment.getView();
        if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
            return new int[]{view.getWidth(), view.getHeight()};
        }
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    public interface InfoWindowAdapter {

        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraChangeListener {

        void onCameraChange(CameraPosition position);
    }

    public interface OnCameraIdleListener {

        void onCameraIdle();
    }

    public interface OnInfoWindowClickListener {

        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapClickListener {

        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {

        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {

        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnPolygonClickListener {

        void onPolygonClick(Polygon polygon);
    }

    public interface OnPolylineClickListener {

        void onPolylineClick(Polyline polyline);
    }
}
