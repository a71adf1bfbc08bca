package com.melnevex.melnevex.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.melnevex.melnevex.APIHelper;
import com.melnevex.melnevex.FormatHelper;
import com.melnevex.melnevex.MstopApplication;
import com.melnevex.melnevex.User;
import com.melnevex.melnevex.location.LocationListenerGPS;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service permettant de capter plus ou mois régulièrement la position de l'appareil.
 * /!\ Attention, nécessite une intervention correcte de alarmManager
 */

public class LocationService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Intervale minimum de 2 ping.
     */
    public final static long UPDATE_TIME_SHORT = TimeUnit.SECONDS.toMillis(15);

    /**
     * Temps trés long entre 2 ping car l'appareil ne bouge pas.
     */
    public final static long UPDATE_TIME_LONG = TimeUnit.MINUTES.toMillis(5);

    /**
     * Temps minimum entre 2 ping.
     */
    public final static long UPDATE_TIME_FASTEST = TimeUnit.SECONDS.toMillis(5);

    /**
     * Distance à accomplir entre 2 ping.
     */
    public static final long SMALLEST_DISPLACEMENT = 50;

    /**
     * Distance à partir de laquelle on considère que l'appareil s'est déplacé.
     */
    public static final long DIST_LONG_MOVE = 200;

    /**
     * Code de la requête intent pour lancer le service.
     */
    private static final int REQUEST_CODE = 1000;

    /**
     * Distance minimum entre 2 ping pour lancer le broadcast.
     */
    public static final float DIST_MIN_TO_BROADCAST = 0.5f;

    /**
     * Temps entre 2 ping lors d'une activité visible.
     */
    public static final long UPDATE_TIME_SHORT_VISIBLE = TimeUnit.SECONDS.toMillis(5);

    /* Gérant des modes possibles */
    enum MODE_UPDATE {
        FAST, SLOW
    }

    /**
     * Objet instancier du service (singleton). null
     * si non démarré.
     */
    private static LocationService mLocationService = null;

    /**
     * Gestionnaire de localisation brute.
     */
    private LocationManager mLocationManager = null;

    /**
     * Gestionnaire de localisation.
     */
    private LocationListenerGPS mLocationListenerGPS = null;

    /**
     * Classe de connexion vers l'api de google.
     */
    private GoogleApiClient mGoogleApiClient = null;

    /**
     * Indique si l'utilisateur est en train de se déplacer avec l'appareil.
     */
    private boolean isMoving = false;

    /**
     * Mode de déclenchement.
     */
    private MODE_UPDATE mCurrentMode = MODE_UPDATE.SLOW;

    /**
     * Temps du dernier ping en millisecondes.
     */
    private long time_last = 0;

    /**
     * Dernier position enregistré.
     */
    private Location lastLoc = null;

    /**
     * System Priority.
     */
    private int priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;

    /**
     * Temps de départ de la haute précision.
     */
    private Calendar start_high_accuracy = null;

    /**
     * Gestionnaire d'exceptions par défaut.
     */
    private Thread.UncaughtExceptionHandler defaultUEH;

    /**
     * Activé lors d'une exception.
     */
    private Thread.UncaughtExceptionHandler uncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
        // Schedules a service restart 5 s later, then ends the process with exit code 2.
        public void uncaughtException(Thread t, Throwable e) {
            // print StackTrace
            e.printStackTrace();

            // call alarm
            launchAlarm();

            // arrêt du processus
            System.exit(2);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Démarrage de l'instance.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("MSTOP_LOC", "onCreate");

        if(mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }

        mLocationService = this;

        // Must run after mLocationService is set, because load_data and save_data do nothing while
        // notStarted() is true.
        load_data();
    }

    /**
     * Fonction de démarrage du service.
     *
     * @param intent  Intent
     * @param flags   int
     * @param startId int
     * @return int
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("MSTOP_LOC", "onStartCommand");

        // start listener
        init_listener();

        // connect() is asynchronous. onConnected then calls GpsManager, which registers the
        // location request.
        if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();

        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    /**
     * La tache a été enlevé du systéme par l'utilisateur. On abort tout.
     *
     * @param rootIntent Intent
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        Log.d("MSTOP_LOC Task", "REMOVED");
        // Disconnecting stops fused updates. The alarm below restarts the service about 5 s later.
        mGoogleApiClient.disconnect();

        // on intent un reboot
        launchAlarm();
    }

    /**
     * Lance une alarm afin de redémarrer le service.
     */
    public void launchAlarm() {
        // run intentCode
        Intent i = new Intent(this, LocationService.class);
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
        PendingIntent pintent = PendingIntent.getService(this, REQUEST_CODE, i, PendingIntent.FLAG_ONE_SHOT);

        // run alarmManager
        AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Uses the elapsed-realtime clock with wakeup, so it fires 5 s from now even while the
        // device sleeps and ignores wall-clock changes.
        alarm.set(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + TimeUnit.SECONDS.toMillis(5),
                pintent
        );
    }

    /**
     * Vérrifie si le service a été lancé.
     *
     * @return boolean
     */
    public static boolean notStarted() {
        return mLocationService == null;
    }

    /**
     * Lorsque l'appareil change de position alors
     * on peut effectuer certains traitement par rapport à cette information.
     *
     * @param last_location Location
     * @param location      Location
     */
    public static void onLocationChanged(Location last_location, Location location) {
        // Does nothing until a service instance exists.
        if (!notStarted()) {
            // on regarde si l'utilisateur a bougé
            Log.d("MSTOP_LOC onChanged", String.valueOf(last_location.distanceTo(location)));

            Log.d("MSTOP_LOC new Loc", "Lat: " + String.valueOf(location.getLatitude()) + "; Lng: " + String.valueOf(location.getLongitude()));
            Log.d("MSTOP_LOC Accuracy", String.valueOf(location.getAccuracy()));
            Log.d("MSTOP_LOC Priority", String.valueOf(mLocationService.priority));

            // High accuracy protection
            if (mLocationService.priority == LocationRequest.PRIORITY_HIGH_ACCURACY) {
                // on désactive le mode précis si trop longtemps
                Calendar currentTime = Calendar.getInstance();

                // If the priority is high but no start time is known, the hour is counted from
                // this fix.
                if(mLocationService.start_high_accuracy == null) {
                    mLocationService.start_high_accuracy = Calendar.getInstance();
                }

                // High accuracy is dropped once more than one hour (3 600 000 ms) has passed since
                // it started.
                if(currentTime.getTimeInMillis() - mLocationService.start_high_accuracy.getTimeInMillis() > TimeUnit.HOURS.toMillis(1)) {
                    stopHighAccuracy();
                }
            }

            // test pas vide
            if (location.getLatitude() != 0 || location.getLongitude() != 0) {
                // send broadcast if minDistance between 2 location
                if (MstopApplication.isActivityVisible()) {
                    // Broadcast only when an activity is visible and the fix moved more than 0.5 m
                    // from the previous one.
                    if (last_location.distanceTo(location) > DIST_MIN_TO_BROADCAST) { // 50cm
                        // Maps Proxy
                        mLocationService.sendBroadcast(new Intent("com.melnevex.melnevex.mapsactivity.NEW_LOC"));
                    }
                }
                /**
                 * Service annexe, si cela n'arrive que l'on coupe service.
                 */
                else if(!MstopApplication.isActivityVisible() && User.getInstance().getId(mLocationService) == null) {
                    // With no visible activity and no user id, the service stops and the rest of
                    // this fix is ignored.
                    mLocationService.stopService();
                    return;
                }

                // time since last ping
                long time = Calendar.getInstance().getTimeInMillis();

                // si le dernier ping est trop court, on in fait rien
                if ( ( (time - mLocationService.time_last) >= UPDATE_TIME_SHORT ) ) {
                    // Runs at most once per 15 s (UPDATE_TIME_SHORT) after time_last. Distances
                    // are measured from lastLoc, the stored reference point. If the device is
                    // moving and is within 200 m, it switches to slow only after 5 min. If it is
                    // moving and is 200 m or more away, a new reference is set and it stays fast.
                    // If it is stopped and is 200 m or more away, a new reference is set and it
                    // goes fast. Otherwise it goes slow.
                    if (mLocationService.lastLoc != null) {
                        // Cas où l'utilisateur bouge mais trop peu et à déjà enclencher le ping
                        if ( isMoving() && (mLocationService.lastLoc.distanceTo(location) < DIST_LONG_MOVE) ) {
                            // si ça fait trop longtemps avec si peu de mouvement alors on change la valeur
                            if ( (time - mLocationService.time_last) >= UPDATE_TIME_LONG ) {
                                // time_last is not refreshed here, so the 5 min (300 000 ms)
                                // counts from the last time the reference moved.
                                mLocationService.setPingSlow();
                            }
                        }
                        // Cas où l'utilisateur est en movement mais pas trop près de sa dernière position
                        else if ( isMoving() ) {
                            // Stores last_location, the fix before this one, as the new reference,
                            // together with the current time.
                            updateLastLoc(last_location, time);
                            mLocationService.setPingFast();
                        }
                        // Passe en mode movement
                        else if ( !isMoving() && (mLocationService.lastLoc.distanceTo(location) >= DIST_LONG_MOVE) ) {
                            updateLastLoc(last_location, time);
                            mLocationService.setPingFast();
                        }
                        // Sinon on considére que l'utilisateur est arrêté.
                        else {
                            mLocationService.setPingSlow();
                        }
                    }
                    // sinon on commence à noter les positions pour la prochaine fois
                    else {
                        // This is the first fix with no reference yet. It records one and forces
                        // slow mode, which also re-registers updates.
                        updateLastLoc(last_location, time);
                        mLocationService.setPingSlow( true );
                    }
                }

                Log.d("MSTOP_LOC", mLocationService.isMoving ? "isMoving" : "isStopped");
            }
        }
    }

    /**
     * Mise à jour de la dernière position et du dernier temps.
     *
     * @param last_location Location
     * @param time        long
     */
    public static void updateLastLoc(Location last_location, long time) {
        mLocationService.time_last = time;
        mLocationService.lastLoc = last_location;
    }

    /**
     * Init le listener des locations.
     */
    public void init_listener() {
        // Création de l'objet pour la localisation libre.
        if(mLocationManager == null) {
            mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }

        // Définition du listener
        if(mLocationListenerGPS == null) {
            // The listener is created once and reused, so removeLocationUpdates removes the same
            // listener that requestLocationUpdates registered.
            mLocationListenerGPS = new LocationListenerGPS(
                    LocationService.this,
                    LocationService.mLocationService.mLocationManager
            );
        }
    }

    /**
     * Création de la requête de location.
     *
     * @return LocationRequest
     */
    private LocationRequest createLocationRequest() {
        // A visible activity gives 5 s whatever the mode. FAST gives 15 s. SLOW gives 5 min, with
        // updates only after 50 m of movement. Delivery is never faster than every 5 s.
        LocationRequest locationRequest = new LocationRequest();

        // Si l'activity est visible.
        if(MstopApplication.isActivityVisible()) {
            locationRequest.setInterval(UPDATE_TIME_SHORT_VISIBLE);

        }
        // Routine fast.
        else if(mCurrentMode == MODE_UPDATE.FAST) {
            locationRequest.setInterval(UPDATE_TIME_SHORT);
        }
        // Sinon en mode slow.
        else {
            locationRequest.setInterval(UPDATE_TIME_LONG);
            locationRequest.setSmallestDisplacement(SMALLEST_DISPLACEMENT); // 50 mètres
        }

        /* Définition du plus petit interval entre deux ping. */
        locationRequest.setFastestInterval(UPDATE_TIME_FASTEST);

        return locationRequest;
    }

    /**
     * Lancement des updates de la localisation.
     */
    public void startLocationUpdates() {
        // Protection inexistant api client
        if (mGoogleApiClient.isConnected()) {
            /* Suppression de la demande existante. */
            removeUpdateRequest();

            /* Définition de la nouvelle */
            LocationRequest locationRequest = createLocationRequest();

            // Protection
            if(priority == 0) priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
            // A priority of 0, for example one read from stored data, falls back to balanced. The
            // earlier request was removed above, so only this one stays registered for the
            // listener.
            locationRequest.setPriority(priority);

            // Nothing is registered while the client is disconnected. onConnected re-registers
            // through GpsManager.
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient,
                    locationRequest,
                    mLocationListenerGPS
            );
        }

    }

    /**
     * Active le mode haute précision.
     */
    public static void startHighAccuracy() {
        if (!notStarted()) {
            // Protection re-release.
            if(mLocationService.priority != LocationRequest.PRIORITY_HIGH_ACCURACY) {
                // Active le high accuracy mode.
                mLocationService.priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
                // Starts the one-hour limit checked in onLocationChanged.
                mLocationService.start_high_accuracy = Calendar.getInstance();

                // On active le ping fastest.
                mLocationService.time_last = Calendar.getInstance().getTimeInMillis();
                // Resetting time_last restarts the 15 s window. The forced call rebuilds the
                // request with high priority even when the mode is already FAST.
                mLocationService.setPingFast(true);
            }
        }
    }

    /**
     * Arrêt du mode haute précision.
     */
    public static void stopHighAccuracy() {
        if (!notStarted()) {
            // Protection re-release.
            if(mLocationService.priority != LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY) {
                // Désactive le high accuracy mode.
                mLocationService.priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
                // The forced calls below rebuild the request with balanced priority, keeping the
                // current movement mode.
                mLocationService.start_high_accuracy = null;

                if (mLocationService.isMoving) {
                    // On active le ping fastest.
                    mLocationService.setPingFast(true);
                } else {
                    mLocationService.setPingSlow(true);
                }
            }
        }
    }

    /**
     * Relance les mises à jour de la localisation.
     */
    public static void setPingFastest() {
        if (!notStarted()) {
            // Re-registers with the current mode and priority without changing any state.
            mLocationService.startLocationUpdates();
        }
    }

    /**
     * Met à jour le système GPS en mode rapide.
     * Dans le cas où l'utilisatur se dirige.
     * !!! Cette méthode ne gére pas les lastLoc !!!
     */
    public void setPingFast() {
        setPingFast(false);
    }

    /**
     * Met à jour le système GPS en mode rapide.
     * Dans le cas où l'utilisatur se dirige.
     * !!! Cette méthode ne gére pas les lastLoc !!!
     *
     * @param start_or_force boolean
     */
    public void setPingFast(boolean start_or_force) {
        // Updates are re-registered only on a SLOW to FAST change or when forced. State is saved
        // in every case.
        if (mLocationService.mCurrentMode == MODE_UPDATE.SLOW || start_or_force) {
            isMoving = true;
            mCurrentMode = MODE_UPDATE.FAST;

            Log.d("MSTOP_LOC", "ping FAST");

            // Met à jour la requête du GPS.
            startLocationUpdates();
        }

        // sauvegarde le tout
        save_data();
    }

    /**
     * Met à jour le système GPS avec une valeur hypothétique de 5 min.
     * Dans le cas où l'utilisatur ne se déplace pas.
     */
    public void setPingSlow() {
        setPingSlow(false);
    }

    /**
     * Met à jour le système GPS avec une valeur hypothétique de 5 min.
     * Dans le cas où l'utilisatur ne se déplace pas.
     *
     * @param start_or_force boolean
     */
    public void setPingSlow(boolean start_or_force) {
        if (mCurrentMode == MODE_UPDATE.FAST || start_or_force) {
            isMoving = false;
            mCurrentMode = MODE_UPDATE.SLOW;
            // Slow mode always drops high accuracy and clears its timer.
            mLocationService.priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
            mLocationService.start_high_accuracy = null;

            Log.d("MSTOP_LOC", "ping SLOW");

            // Met à jour la requête du GPS.
            startLocationUpdates();
        }

        // sauvegarde l'ensemble des données
        save_data();
    }

    /**
     * Chargement des informations.
     */
    public void load_data() {
        if (!notStarted()) {
            // Récupération des informations sauvegardés.
            JSONObject json;
            // Read from what save_data stored under "location_service". It is null when nothing
            // was saved.
            String data = APIHelper.getData(this, "location_service");

            if(data != null) {
                // Lecture des données.
                json = APIHelper.parseHash(data);

                try {
                    // Gestion du in-moving et du mode
                    isMoving = json.getBoolean("moving");
                    // Fields read before a JSONException keep their new values. The catch then
                    // overrides only the moving flag and the mode.
                    mCurrentMode = LocationService.MODE_UPDATE.valueOf(json.getString("current_mode"));

                    // La dernière position avec qui a été comparé.
                    if (json.has("time_last")) {
                        time_last = json.getLong("time_last");
                    } else {
                        // A time_last of 0 makes the next fix pass the 15 s test at once.
                        time_last = 0;
                    }

                    // La dernière position enregistré
                    if (!json.getString("last_loc").isEmpty()) {
                        // The format is "lat,lng", as written by save_data. Only the coordinates
                        // are restored, under the provider "gps".
                        String[] geo = json.getString("last_loc").split(",");

                        lastLoc = new Location("gps");
                        lastLoc.setLatitude(Double.parseDouble(geo[0]));
                        lastLoc.setLongitude(Double.parseDouble(geo[1]));
                    } else {
                        lastLoc = null;
                    }

                    // Priority
                    if(json.has("priority")) {
                        // When the key is absent, the field keeps its current value.
                        priority = json.getInt("priority");
                    }

                    if(json.has("start_high_accuracy")) {
                        start_high_accuracy = FormatHelper.formatStringToCal(json.getString("start_high_accuracy"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    // Gestion du in-moving et du mode
                    Log.d("MSTOP_LOC moving", "moving not exist");
                    // A missing "moving", "current_mode" or "last_loc" key falls back to moving
                    // and FAST, so polling starts frequent.
                    isMoving = true;
                    mCurrentMode = LocationService.MODE_UPDATE.FAST;
                }
            }

            Log.d("MSTOP_LOC moving",  String.valueOf(mLocationService.isMoving));
        }
    }

    /**
     * Enregistrement de données.
     */
    public void save_data() {
        if (!notStarted()) {
            // enregistrement dans le cache.
            JSONObject json = new JSONObject();

            try {
                // informations du movement et de la vitesse.
                json.put("moving", isMoving);
                json.put("current_mode", mCurrentMode.name());

                // information sur la dernière localisation.
                json.put("time_last", time_last);

                if (lastLoc != null) {
                    json.put("last_loc", String.valueOf(lastLoc.getLatitude()) + "," + String.valueOf(lastLoc.getLongitude()));
                } else {
                    // This marks a missing reference location. load_data reads it back as null.
                    json.put("last_loc", ""); // Sauvegarde null
                }

                // Priority
                json.put("priority", priority);

                // Sauvegarde ligne du start.
                if (start_high_accuracy != null) {
                    // Omitted when null, so load_data then leaves start_high_accuracy as it is.
                    json.put("start_high_accuracy", FormatHelper.formatCalToString(start_high_accuracy));
                }

                // sauvegarde !
                APIHelper.saveData(this, "location_service", json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lecture de la variable isMoving de l'objet base.
     *
     * @return boolean
     */
    public static boolean isMoving() {
        // Returns false when the service is not started.
        return mLocationService != null && mLocationService.isMoving;
    }

    /**
     * Supprime la requête lié au fusedApi.
     */
    public void removeUpdateRequest() {
        // Skipped when there is no listener or connection, so it can be called before connecting
        // or during shutdown.
        if (mLocationListenerGPS != null && mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, mLocationListenerGPS);
        }
    }

    /**
     * Choix du mode de ping ou arrêt du service.
     */
    public void GpsManager() {
        // Si l'activité est cachée
        if (!MstopApplication.isActivityVisible() && User.getInstance().getId(mLocationService) == null) {
            stopService();

        }
        // En mouvement
        else if (mCurrentMode == MODE_UPDATE.FAST) {
            // enclenche le service
            setPingFast(true);
        } else {
            // Forced so the request is registered after every connection, even when the mode did
            // not change.
            setPingSlow(true);
        }
    }

    /**
     * Connexion correct à l'api de google.
     *
     * @param bundle Bundle
     */
    public void onConnected(Bundle bundle) {
        Log.d("MSTOP_LOC GoogleAPI", "Connected");

        GpsManager();
    }

    /**
     * La connexion à l'api a été suspendue.
     *
     * @param i int
     */
    public void onConnectionSuspended(int i) {
        Log.d("MSTOP_LOC GoogleAPI", "Connection Suspended");
        // Reconnects at once. onConnected then re-registers updates.
        mGoogleApiClient.disconnect();
        mGoogleApiClient.connect();
    }

    /**
     * ON connection failed.
     *
     * @param connectionResult ConnectionResult
     */
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.d("MSTOP_LOC GoogleAPI", "Connection Failed");
        mGoogleApiClient.disconnect();
        mGoogleApiClient.connect();
    }

    /**
     * Arrêt du service client.
     */
    public void stopService() {
        Log.d("MSTOP_LOC", "Stopped");
        // Saved before stopping so that load_data restores the mode on the next start.
        save_data();
        removeUpdateRequest();
        mGoogleApiClient.disconnect();
        stopSelf();
    }

    /**
     * Destruction de l'objet base.
     */
    @Override
    public void onDestroy() {
        Log.d("MSTOP_LOC", "Destroy");

        // Suppression des updates restant
        removeUpdateRequest();

        // Déconnexion du API CLient
        mGoogleApiClient.disconnect();

        // Set the last
        save_data();

        // Redémarrage si l'utilisateur est connecté
        if(User.getInstance().getId(this) != null) {
            // Restarts via the alarm only when a user id is stored. Otherwise the service stays
            // stopped.
            launchAlarm();
        }

        // Destruction du service.
        if (mLocationService == this) {
            mLocationService = null;
        }
        super.onDestroy();
    }
}
