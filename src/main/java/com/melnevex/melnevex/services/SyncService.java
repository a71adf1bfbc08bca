/*
 * A started, sticky service that drains the stored sync queue to the server. A main-looper Handler
 * runs startSync every 15 seconds. Each run takes up to 25 queued entries and sends them with
 * APIReader.syncUserActions if the device is online and the user is logged in. On success it
 * removes that many entries from the front of the stored queue and saves returned credits into the
 * stored profile. The requestingSync flag keeps a new request from starting while one is in
 * flight. The service stops itself when the queue is empty and no activity is visible; otherwise
 * an AlarmManager alarm restarts it after task removal or an unplanned destroy.
 */
package com.melnevex.melnevex.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.util.Log;

import com.melnevex.melnevex.APIHelper;
import com.melnevex.melnevex.APIReader;
import com.melnevex.melnevex.JSONAnswerThread;
import com.melnevex.melnevex.MstopApplication;
import com.melnevex.melnevex.User;
import com.melnevex.melnevex.sync.CollectionSyncServer;
import com.melnevex.melnevex.utils.Network;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncService extends Service {

    /**
     * Request code for the restart PendingIntent built in launchAlarm.
     */
    private static final int REQUEST_CODE = 1002;
    /**
     * Both stay null until initHandler runs and are reset to null by removeHandler, so a later
     * initHandler builds and posts a fresh loop.
     */
    public Handler mHandler;
    public Runnable mRunnabe;
    /**
     * Set only by stopService, so onDestroy can tell a deliberate stop from a kill and skip the
     * restart alarm.
     */
    public boolean mStopSelf = false;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand can arrive many times, but initHandler's null checks keep a single
        // 15-second loop running.
        initHandler();

        // START_STICKY asks the system to recreate the service if it kills it.
        return START_STICKY;
    }

    private Thread.UncaughtExceptionHandler uncaughtExceptionHandler =
            new Thread.UncaughtExceptionHandler(){
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    e.printStackTrace();
                    launchAlarm();
                    System.exit(2);
                }
            };
    private Thread.UncaughtExceptionHandler defaultUEH;

    public void launchAlarm() {
        Intent i = new Intent(this, SyncService.class);
        // getService makes the alarm call startService again, so the restart goes through
        // onStartCommand and initHandler.
        PendingIntent pintent = PendingIntent.getService(this, REQUEST_CODE, i,  PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // Restart the service 5 seconds from now
        alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + TimeUnit.SECONDS.toMillis(5), pintent);
    }

    public void initHandler() {
        if(mRunnabe == null) {
            mRunnabe = new Runnable() {
                @Override
                public void run() {
                    // Re-posting before startSync keeps the loop going even when startSync returns
                    // early, for example when there is no connection.
                    mHandler.postDelayed(mRunnabe, TimeUnit.SECONDS.toMillis(15));
                    startSync();
                }
            };
        }
        if(mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
            // The first sync runs 15 seconds after start, not immediately.
            mHandler.postDelayed(mRunnabe, TimeUnit.SECONDS.toMillis(15));
        }
    }

    public void removeHandler() {
        if(mHandler != null && mRunnabe != null) {
            mHandler.removeCallbacks(mRunnabe);
        }
        // Nulling both lets initHandler rebuild and repost after a restart.
        mRunnabe = null;
        mHandler = null;
    }

    /**
     * True while a request is in flight; cleared at the end of the response callback whatever the
     * status, so the next tick can try again.
     */
    public boolean requestingSync = false;

    public void startSync() {
        if(!requestingSync) {
            // Takes at most 25 raw entries; nb_sending is later used to drop exactly that many
            // from the front. With 30 stored, 25 are sent and 5 remain, plus anything added
            // meanwhile.
            final JSONArray listSync = CollectionSyncServer.getSyncServerJSON(this);
            final int nb_sending = listSync.length();

            if (nb_sending == 0 && !MstopApplication.isActivityVisible()) {
                stopService();
            }

            // When offline the tick is skipped and the entries stay queued for the next one.
            if(!Network.isConnected(this)){
                Log.d("MSTOP_SYNC_SERVICE", "No Connection");
                return;
            }

            final User user = User.getInstance(this);
            // The stored auth token is passed to login before logged() is checked below.
            user.login(APIHelper.getData(this, "auth_token"));

            if(nb_sending == 0) {
                requestingSync = false;
            }

            if (nb_sending > 0 && user.logged()) {
                Log.d("MSTOP_SYNC_SERVICE", "nb to send : " + String.valueOf(nb_sending));
                requestingSync = true;

                APIReader.syncUserActions(this, listSync, APIHelper.getData(this, "current_mode"), new JSONAnswerThread() {
                    @Override
                    public void run() {
                        JSONObject json = this.json_object;
                        // Any status below 400 counts as success.
                        if (this.status < 400) {
                            // Supprimer toutes les données envoyées de la liste
                            CollectionSyncServer collectionSyncServer = new CollectionSyncServer(SyncService.this);
                            // A freshly loaded collection is used, so entries queued while the
                            // request was in flight survive removal of the sent ones.
                            collectionSyncServer.removeSeveralFirst(nb_sending);
                            collectionSyncServer.save();

                            if (json != null && user.logged()) {
                                try {
                                    // Changer la valeur du credit dans SDP
                                    JSONObject user = json.getJSONObject("datas").getJSONObject("user");
                                    if(user.has("credits")) {
                                        // The stored profile is re-read, its credits replaced and
                                        // written back; a missing datas or user key throws
                                        // JSONException, which is caught below.
                                        JSONObject profile = APIHelper.parseHash(APIHelper.getData(SyncService.this, "profile"));
                                        profile.put("credits", user.getDouble("credits"));
                                        APIHelper.saveData(SyncService.this, "profile", profile.toString());

                                        // Notifier pour majger le side menu
                                        Intent i = new Intent("com.melnevex.melnevex.sidemenu.RECEIVE");
                                        // The credits_change extra tells receivers of this action
                                        // that the credits value changed.
                                        i.putExtra("credits_change", true);
                                        sendBroadcast(i);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // Afficher les erreurs si existantes
                            try {
                                // On failure the server messages are only logged; nothing is
                                // removed, so the same entries are resent on a later tick.
                                if (json != null && json.has("error") && json.getBoolean("error")) {
                                    JSONArray jsonArray = json.getJSONArray("messages_error");
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        Log.e("MSTOP_SYNC_SERVICE_ERR", jsonArray.getString(i));
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        requestingSync = false;
                    }
                });
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.d("MSTOP_SYNC_SERVICE", "REMOVED");
        // Stops the loop, then schedules a restart 5 seconds later.
        removeHandler();
        launchAlarm();
    }

    public void stopService() {
        Log.d("MSTOP_SYNC_SERVICE", "Stopped");
        removeHandler();
        // Set before stopSelf so the onDestroy that follows does not schedule a restart.
        mStopSelf = true;
        stopSelf();
    }

    @Override
    public void onDestroy() {
        Log.d("MSTOP_SYNC_SERVICE", "onDestroy");
        removeHandler();
        // A restart is scheduled only when a user id exists and the stop was not requested by
        // stopService.
        if(User.getInstance().getId(this) != null && !mStopSelf) {
            launchAlarm();
        }
        super.onDestroy();
    }


}
