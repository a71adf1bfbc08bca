package com.melnevex.melnevex;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.melnevex.melnevex.marker.cluster.ClusterMarkerItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
* Cette classe est la classe parente des bots et de l'utilisateur.
* Un voyageur peut se déplacer, avoir une vitesse et se créer une trajectoire.
* C'est la classe qui se charge de créer une trajectoire à partir d'informations de départ et
* d'arrivée. Il se charge de créer le Journey.
 */
public class Traveler extends ClusterMarkerItem
{
    // le nombre d'images affich√©es par seconde
    protected int FRAMES_PER_SECOND = 1;

    // la destination actuelle du voyageur
    protected LatLng mCurrentDestination;

    // la vitesse du voyageur
    protected float mSpeed;

    // l'arr√™t o√π le voyageur dont il a rendez-vous
    protected StopPoint mMeetUp;

    // True si la trajectoire du voyageur doit être affichée
    protected boolean mDisplayPath;

    // ligne représentant la trajectoire du voyageur
    protected Polyline mCurrentPath;

    // True si la trajectoire doit √™tre affich√©e de mani√®re large
    protected boolean mLargePath = false;

    // l'écouteur notifié lors d'un changement de position
    protected OnTravelerChangePositionListener mOnTravelerChangePositionListener;

    // la trajectoire suivie
    protected Journey mGoTo;

    // le compteur du nombre d'étapes du trajet
    protected int stepCounter;

    /**
     * Cr√©e un nouveau traveler √† la position d√©sir√©e.
     * @param nPosX
     * @param nPosY
     * @param nResource
     */
    public Traveler(double nPosX, double nPosY, int nResource)
    {
        super(nPosX, nPosY, nResource);
    }

    /**
     * Modifie la position du traveler.
     * @param nPos
     */
    @Override
    public void setPosition(LatLng nPos) {
        // Unlike doChangePosition, this does not notify the position listener.
        this.mPosition = nPos;
    }

    /**
     * Modifie la vitesse du traveler.
     * @param nVal
     */
    public void setSpeed(float nVal) {
        this.mSpeed = nVal;
    }

    /**
     * Renvoie la vitesse du traveler.
     * @return
     */
    public float getSpeed() { return this.mSpeed; }

    /**
     * Renvoie la destination actuelle du traveler.
     * @return
     */
    public LatLng getCurrentDestination() {
        return mCurrentDestination;
    }

    /**
     * Enregistre l'écouteur notifié lors d'un changement de position.
     * @param nOnTravelerChangePositionListener
     */
    public void setOnTravelerChangePositionListener (OnTravelerChangePositionListener nOnTravelerChangePositionListener) {
        mOnTravelerChangePositionListener = nOnTravelerChangePositionListener;
    }

    /**
     * Permet de centrer la carte sur le voyageur.
     * @param gMap
     */
    public void centerOn(GoogleMap gMap) {
        // Keeps the current zoom level.
        centerOn(gMap, gMap.getCameraPosition().zoom);
    }

    /**
     * Permet de centre la carte sur le voyager üt de modifier le zoom √† la valeur voulue.
     * @param gMap
     * @param zoom
     */
    public void centerOn(GoogleMap gMap, float zoom) {
        CameraPosition cameraPosition = new CameraPosition.Builder().zoom(zoom).target(mPosition).build();
        gMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * Modifie la position du voyageur et notifie l'écouteur de changement de position.
     * @param main
     * @param nPos
     */
    public void doChangePosition(Context main, LatLng nPos) {
        // The position is stored before the listener is called, so the listener sees the new
        // value. The listener is optional.
        mPosition = nPos;
        if (mOnTravelerChangePositionListener != null) {
            mOnTravelerChangePositionListener.onTravelerChangePosition(main, this, nPos);
        }
    }

    public void refreshDistTime(LatLng startPosition, final LatLng destination, final GoogleMap map, final MapsActivity activity) {
        refreshDistTime(startPosition, destination, null, map, activity, false); // appel √† la fonction g√©n√©rale
    }

    public void refreshDistTime(LatLng startPosition, final LatLng destination, final GoogleMap map, final MapsActivity activity, boolean setInfoDistTime) {
        refreshDistTime(startPosition, destination, null, map, activity, setInfoDistTime); // appel √† la fonction g√©n√©rale
    }

    public void refreshDistTime(LatLng startPosition, final LatLng destination, LatLng interVia, final GoogleMap map, final MapsActivity activity, final boolean setInfoDistTime) {
        GetDirectionsTask process = new GetDirectionsTask(activity) {
            @Override
            protected void onPostExecute(Journey result) {
                Journey journey;

                // When setInfoDistTime is false, the result replaces the traveler's destination
                // and journey and the path is redrawn. When it is true, the result is only used
                // for the totals below and the traveler's own journey is kept.
                if (!setInfoDistTime) { // si on doit aussi afficher la trajectoire
                    setCurrentDestination(destination, result);
                    Traveler.this.createPath(map, true); // on affiche la trajectoire
                    Traveler.this.displayPath(true, map);
                    if (Traveler.this.mCurrentPath != null) Traveler.this.mCurrentPath.setVisible(true);
                    Traveler.this.stepCounter = 0;
                    journey = Traveler.this.mGoTo;
                } else {
                    journey = result;
                }

                if (journey != null) {
                    ArrayList<JourneyStep> steps = journey.getSteps();
                    int time = 0, dist = 0;

                    for (JourneyStep step : steps) {
                        time += step.mDuration;
                        dist += step.mDistance;
                    }
                    // Totals are pushed only in these two states. The current context handler is
                    // then assumed to be a ContextHandlerAddressable.
                    if (activity.arrayAdapter.getCurrentState() == SubmenuAdapter.State.DRIVER_NAVIGATION
                            || activity.arrayAdapter.getCurrentState() == SubmenuAdapter.State.PEDESTRIAN_WAITING) {
                        // on actualise les informations de distance et temps restant
                        ((ContextHandlerAddressable) activity.arrayAdapter.getCurrentContextHandler())
                                .updateInfoJourneyDistTime(activity, time, dist);
                    }
                }
            }
        };
        // These fields must be set before execute. Overloads without a via point pass null for
        // botVia.
        process.mMap = map;
        process.master = activity;
        process.botVia = interVia;
        process.execute(startPosition, destination); // on lance le calcul du trajet
    }

    /**
     * Cristallisation de la destination actuelle et du trajet.
     * On se base sur la position actuelle du voyageur.
     * @param destination
     * @param map
     * @param master
     */
    public void registerDestination(LatLng destination, GoogleMap map, MapsActivity master) {
        // Starts from the traveler's current position.
        registerDestination(getPosition(), destination, map, master);
    }

    /**
     * Cristallisation de la destination actuelle et du trajet √† partir d'un point de d√©part.
     * @param startPosition
     * @param destination
     * @param map
     * @param master
     */
    public void registerDestination(LatLng startPosition, LatLng destination, GoogleMap map, MapsActivity master) {
        this.registerDestination(startPosition, null, destination, map, master, false, null);
    }

    public void registerDestination(LatLng startPosition, LatLng destination, GoogleMap map, MapsActivity master, ContextHandlerAddressable userHandler) {
        this.registerDestination(startPosition, null, destination, map, master, false, userHandler);
    }

    public void registerDestination(LatLng startPosition, LatLng destination, GoogleMap map, MapsActivity master, boolean registerJourney, ContextHandlerAddressable userHandler) {
        this.registerDestination(startPosition, null, destination, map, master, registerJourney, userHandler);
    }

    public void registerDestination(LatLng startPosition, LatLng interVia, final LatLng destination, final GoogleMap map, final MapsActivity master, final boolean registerJourney, final ContextHandlerAddressable userHandler) {
        GetDirectionsTask process = new GetDirectionsTask(master) {
            @Override
            protected void onPostExecute(Journey result) {
                // The progress dialog opened by setShowDialog(true) is closed before any result
                // handling, even when the result is null.
                this.dismiss();
                setCurrentDestination(destination, result);
                if (Traveler.this instanceof User && User.getInstance().getMode() == User.Mode.DRIVER) { // si on est c√¥t√© conducteur
                    Traveler.this.displayPath(true, map); // on affiche le chemin
                }

                Traveler.this.createPath(map);
                Traveler.this.stepCounter = 0;

                // Every traveler that is not a Bot is cast to User at 247, so a non-Bot traveler
                // of another type would throw here.
                if (!(Traveler.this instanceof Bot)) {
                    // The API registration dereferences userHandler, so callers passing true must
                    // also pass a non-null handler.
                    if (registerJourney) {
                        Traveler.this.registerJourney(master, userHandler); // on enregistre le trajet
                    }

                    Journey journey = ((User)Traveler.this).mGoTo;
                    if (journey != null && Traveler.this instanceof User && User.getInstance().getMode() != User.Mode.DRIVER) {
                        // c√¥t√© non conducteur, on actualise la bo√Æte de texte du temps restant, et on l'affiche
                        ArrayList<JourneyStep> steps = journey.getSteps();

                        Integer totalTime = 0;
                        for (JourneyStep step : steps) {
                            totalTime += step.mDuration;
                        }
                        // Integer division truncates: a total of 150 becomes 2.
                        totalTime /= 60;
                        TextView remaining = (TextView) master.findViewById(R.id.remainingTime);
                        remaining.setText(master.getString(R.string.min, totalTime));
                        LinearLayout durationBox = (LinearLayout) master.findViewById(R.id.durationBox);
                        durationBox.setVisibility(View.VISIBLE);
                    } else if (journey != null && Traveler.this instanceof User && User.getInstance().getMode() == User.Mode.DRIVER) {
                        // c√¥t√© conducteur : on actualise la distance et le temps restant
                        ArrayList<JourneyStep> steps = journey.getSteps();

                        Integer totalTime = 0;
                        Integer totalDist = 0;
                        for (JourneyStep step : steps) {
                            totalTime += step.mDuration;
                            totalDist += step.mDistance;
                        }

                        // The driver's journey manager receives the raw result, even when it is
                        // null.
                        if (userHandler != null) // si le contextHandler existe
                            userHandler.getJourneyManagerDriver().setJourney(result);

                        if (userHandler != null &&
                                (master.arrayAdapter.getCurrentState() == SubmenuAdapter.State.DRIVER_NAVIGATION ||
                                        master.arrayAdapter.getCurrentState() == SubmenuAdapter.State.DRIVER_GO_TO)) {
                            userHandler.updateInfoJourneyDistTime(master, totalTime, totalDist);
                        }
                    }
                } else if (Traveler.this instanceof BotDriver && ((BotDriver)Traveler.this).mRealDriver == false) {
                    // s'inscrire comme conducteur au niveau de l'API
                    // si l'utilisateur est un bot conducteur fictif, on l'enregistre
                    APIReader.registerBotJourney(master, 1, (BotDriver)Traveler.this,
                            new JSONAnswerThread() {
                        @Override
                        public void run() {

                        }
                    });
                }
            }
        };
        process.mMap = map;
        process.master = master;
        process.botVia = interVia;
        process.setShowDialog(true);
        process.execute(startPosition, destination); // on lance le calcul du trajet
    }

    private void registerJourney(final MapsActivity activity, final ContextHandlerAddressable userHandler) {
        // enregistrement de la trajectoire au niveau de l'API

        User user = User.getInstance();
        // Role 0 is sent for the driver mode, role 1 for every other mode.
        int role = 1;
        if (user.getMode() == User.Mode.DRIVER) role = 0;

        if (userHandler.mJourneyManager.mRegularJourney.isRegular) {
            APIReader.registerRegularJourney(activity, role, userHandler,
                    new JSONAnswerThread() {
                        @Override
                        public void run() {
                            // The response is copied into a final local so the UI-thread Runnable
                            // can read it. The parsing runs on the UI thread because it updates
                            // views.
                            final JSONObject json_object = this.json_object;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // si tout s'est bien pass√© on a l'id des trajets et on le sauvegarde
                                        JSONObject json_regular_journey = json_object.getJSONObject("regular_journey");
                                        JSONObject json_first_journey = json_object.getJSONObject("first_journey");
                                        // The manager keeps the id of the first journey, and that
                                        // id is what gets saved under "journey".
                                        userHandler.mJourneyManager.id = json_first_journey.getInt("id");
                                        userHandler.mJourneyManager.mRegularJourney.id = json_regular_journey.getInt("id");
                                        userHandler.mJourneyManager.mDepartureDate = FormatHelper.formatStringToCal(json_first_journey.getString("departure_time"));
                                        APIHelper.saveData(activity, "journey", "" + userHandler.mJourneyManager.id);
                                        userHandler.displayDateDeparture(activity);
                                        userHandler.displayDatesRegularJourney(activity);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    });
        } else {
            APIReader.registerJourney(activity, role, userHandler,
                    new JSONAnswerThread() {
                        @Override
                        public void run() {
                            final JSONObject json_object_f = json_object;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // si tout s'est bien pass√© on a l'id du trajet et on le sauvegarde
                                        int id = json_object_f.getInt("id");
                                        // The new id is always saved, but the manager's id is only
                                        // set when it is still -1, so an existing id is kept.
                                        APIHelper.saveData(activity, "journey", "" + id);
                                        if (userHandler.mJourneyManager.id == -1)
                                            userHandler.mJourneyManager.id = id;
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    });
        }
    }

    /**
     * Actualise la destination courrante et la trajectoire.
     * @param nDestination
     * @param nGoTo
     */
    protected void setCurrentDestination(LatLng nDestination, Journey nGoTo) {
        mCurrentDestination = nDestination;
        mGoTo = nGoTo;
    }

    /**
     * D√©finir l'√† rendre-vous
     * @param meetUp l'arr√™t o√π est le rendez-vous
     * @param gTo la trajectoire du voyageur
     */
    public void setMeetUpStopPoint(StopPoint meetUp, Journey gTo) {
        mMeetUp = meetUp;
        // Replaces the journey but leaves mCurrentDestination unchanged.
        mGoTo = gTo;
    }

    /**
     * Affiche ou retire la trajectoire du voyageur.
     * @param gMap
     */
    public void toggleDisplayPath(GoogleMap gMap) {
        // Turning display on only fits the camera to the journey bounds. The polyline itself is
        // shown by createPath or updatePath. With no journey only the flag flips.
        mDisplayPath = !mDisplayPath;

        if (mDisplayPath && mGoTo != null) {
            mGoTo.enlargeMapToBounds(gMap);
        } else if (!mDisplayPath && mCurrentPath != null) {
            mCurrentPath.setVisible(false);
        }
    }

    /**
     * Permet d'afficher ou de retirer la trajectoire du voyageur.
     * @param display
     * @param gMap
     */
    public void displayPath(boolean display, GoogleMap gMap) {
        // Nothing happens when the state already matches, so the camera is not refitted on
        // repeated calls.
        if (mDisplayPath != display) toggleDisplayPath(gMap);
    }

    /**
     * Indique si la trajectoire doit √™tre large ou non.
     * @param large
     */
    public void setLargePath(boolean large) { mLargePath = large; }

    /**
     * Cr√©e la trajectoire √† partir de la trajectoire enregistr√©e.
     * @param gMap
     */
    public void createPath(GoogleMap gMap) {
        createPath(gMap, true);
    }

    public void createPath(GoogleMap gMap, boolean displayPath) {
        createPath(gMap, displayPath, false);
    }

    /**
     * Cr√©e la Polyline √† partir du Journey.
     * @param gMap
     * @param displayPath
     */
    public void createPath(GoogleMap gMap, boolean displayPath, boolean lowerHeightForDriver) {
        // With no map, nothing is removed or drawn and the old polyline stays.
        if (gMap == null) return;

        // The previous polyline is removed before the journey is checked, so a null or empty
        // journey leaves no path on the map. mCurrentPath then still refers to the removed line.
        if (mCurrentPath != null) mCurrentPath.remove();
        if (mGoTo == null || mGoTo.size() == 0) return;

        PolylineOptions polyline = new PolylineOptions();
        int zoom = (int) gMap.getCameraPosition().zoom;
        float height;

        if (mLargePath) {
            height = 15;
        } else {
            height = 5;
        }

        // Only the user in driver mode gets green, and its width grows by 5: 5 becomes 10, or 15
        // becomes 20. With lowerHeightForDriver, the driver falls through to the journey colour
        // and base width.
        if (this instanceof User && User.getInstance().getMode() == User.Mode.DRIVER && !lowerHeightForDriver) {
            // s'il s'agit du conducteur, on utilise sa propre couleur
            polyline.color(Color.parseColor(Journey.getColorHexa(Journey.JourneyColor.GREEN)));
            height += 5;
        } else if (mGoTo.getColor().equals(Journey.getColorHexa(Journey.JourneyColor.BLUE))) {
            // sinon dans tout autre cas, on utilise la couleur de la trajectoire
            // si elle est bleue, on conserve une transparence sinon son propre trajet dominera.
            polyline.color(Color.parseColor(Journey.getColorHexa(Journey.JourneyColor.BLUE_ALPHA)));
        } else {
            polyline.color(Color.parseColor(mGoTo.getColor()));
        }

        polyline.width(height);
        polyline.visible(true);

        // ajout des points du trajet
        for(LatLng locRecorded : mGoTo.getPath()) {
            polyline.add(new LatLng(locRecorded.latitude, locRecorded.longitude));
        }

        // The last point of the path is appended a second time after the loop, so the polyline
        // always ends with it twice. getPath() must not be empty here or get(-1) throws.
        LatLng locRecorded = mGoTo.getPath().get(mGoTo.getPath().size()-1);
        polyline.add(new LatLng(locRecorded.latitude, locRecorded.longitude));

        // activation de l'affichage de la trajectoire
        if (displayPath) displayPath(true, gMap);

        Polyline p = gMap.addPolyline(polyline);
        p.setVisible(mDisplayPath);
        p.setGeodesic(true);

        mCurrentPath = p;
    }

    /**
     * Renvoie la trajectoire enregistr√©e.
     * @return
     */
    public Journey getJourney() { return mGoTo; }

    /**
     * Met à jour la trajectoire affichée en fonction de la position du voyageur.
     * @param main
     * @param gMap
     */
    public void updatePath(Context main, GoogleMap gMap) {
        if (mCurrentPath != null) {
            List<LatLng> lLLng = mCurrentPath.getPoints();

            // Only the first point is replaced, so the drawn line starts at the traveler. An empty
            // point list makes remove(0) throw.
            if (this instanceof User && User.getInstance().isBot()) {
                // si l'utilisateur est un bot, on part de sa dernière position certifiée
                lLLng.remove(0);
                lLLng.add(0, User.getInstance().getLastCertifiedPosition(main));
            } else {
                // dans tout autre cas, on actualise simplement sa position
                lLLng.remove(0);
                lLLng.add(0, mPosition);
            }

            mCurrentPath.setPoints(lLLng);
            float width = 5;

            if (gMap != null && mLargePath) {
                int zoom = (int) gMap.getCameraPosition().zoom;
                // The zoom is truncated first, then a float division gives the width. With max
                // zoom 21 and zoom 16.7 the width is 100 / (21 - 16) = 20.
                width = 100 / (gMap.getMaxZoomLevel() - zoom);
                mCurrentPath.setColor(Color.parseColor("#FF0000CC"));
            }

            mCurrentPath.setWidth(width);
            mCurrentPath.setVisible(mDisplayPath);
        }
    }

    /**
     * Renvoie faux par défaut.
     * @param bot
     * @return
     */
    public boolean isNearBot(Bot bot) {
        return false;
    }

    /**
     * Renvoie vrai si on est situ√© √† une certaine distance de notre position.
     * @param location
     * @return
     */
    public boolean isNearLocation(LatLng location) {
        double difLongitude = Math.abs(mPosition.longitude - location.longitude);
        double difLatitude = Math.abs(mPosition.latitude - location.latitude);

        // The sum of latitude and longitude differences, in degrees, is compared with twice the
        // distance covered in one frame. With mSpeed 10 and FRAMES_PER_SECOND 1 the limit is 2 ×
        // 10 × 1.354e-05 = 2.708e-04. A speed of zero is never near, since the comparison is
        // strict.
        return (difLongitude + difLatitude) < (2 * (mSpeed * 1.354e-05 / FRAMES_PER_SECOND));
    }

    /**
     * Renvoie faux par défaut.
     * @return
     */
    public boolean reachedDestination() {
        return false;
    }

    /**
     * Permet de rendre le marqueur en vue de dessus.
     * @param m
     */
    public static void markerDriver(Marker m) {
        markerDriver(m, null, null);
    }

    public static void markerDriver(Marker m, LatLng oldPosition, LatLng newPosition) {
        // A flat marker anchored at its centre rotates around its middle.
        m.setFlat(true);
        m.setAnchor(0.5f,0.5f);
        if (oldPosition != null && newPosition != null) {
            Location l1 = new Location("gps");
            l1.setLatitude(oldPosition.latitude);
            l1.setLongitude(oldPosition.longitude);
            Location l2 = new Location("gps");
            l2.setLatitude(newPosition.latitude);
            l2.setLongitude(newPosition.longitude);
            // Rotation is only updated after a move of at least one metre, so a stationary or
            // barely moving marker keeps its last heading.
            if (l1.distanceTo(l2) >= 1.0f) {
                double dY = newPosition.longitude - oldPosition.longitude;
                double dX = newPosition.latitude - oldPosition.latitude;
                // atan2 takes the longitude change first, so the angle counts clockwise from
                // north. A move due east gives 90, due north 0, due south 180 and due west -90,
                // because % keeps the sign.
                float angle = (float) Math.toDegrees(Math.atan2(dY, dX)) % 360.0f;
                m.setRotation(angle);
            }
        }
    }

    /**
     * Permet d'enlever la vue de dessus pour le marqueur.
     * @param m
     */
    public static void markerNotDriver(Marker m) {
        // Anchors the marker at its bottom centre and clears any heading left by markerDriver.
        m.setAnchor(0.5f,1.0f);
        m.setRotation(0);
        m.setFlat(false);
    }

    /**
     * Permet l'animation du marqueur voyager de manière progressive
     * @param gMap
     * @param marker
     * @param toPosition
     */
    public static void animateMarker(GoogleMap gMap, final Marker marker, final LatLng toPosition) {
        // The handler is bound to the calling thread's looper, so this must be called from a
        // looper thread such as the UI thread.
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Projection proj = gMap.getProjection();
        // The start is converted to screen pixels and back, so the animation starts from the
        // pixel-snapped position.
        Point startPoint = proj.toScreenLocation(marker.getPosition());
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                // The animation lasts 500 ms and repeats every 16 ms, about 31 frames. t can pass
                // 1 on the last frame, which is why the final position is set to toPosition
                // exactly.
                float t = interpolator.getInterpolation((float) elapsed / 500);
                double lng = t * toPosition.longitude + (1 - t) * startLatLng.longitude;
                double lat = t * toPosition.latitude + (1 - t) * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));

                if (t < 1.0) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                } else {
                    marker.setPosition(toPosition);
                }
            }
        });
    }
}
