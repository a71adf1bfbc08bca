/*
 * A persistent queue of pending sync entries, stored as one JSON array under the sync_server key
 * through APIHelper. The constructor loads that array and rebuilds each entry as a typed
 * SyncServer by reflection, using its type_data_sync value. add and removeSeveralFirst change only
 * the in-memory list, and save rewrites the whole stored array from it, so changes are lost unless
 * save is called. getSyncServerJSON reads the raw stored array directly, without building objects,
 * and caps it at 25 entries.
 */
package com.melnevex.melnevex.sync;

import android.content.Context;
import android.util.Log;

import com.melnevex.melnevex.APIHelper;
import com.melnevex.melnevex.ambassador.models.AmbassadorJourneyHistory;
import com.melnevex.melnevex.ambassador.models.AmbassadorJourneyHistoryEnd;
import com.melnevex.melnevex.ambassador.models.AmbassadorJourneyHistoryStart;
import com.melnevex.melnevex.location.Position;
import com.melnevex.melnevex.utils.Constant;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectionSyncServer {

    /**
     * Kept in stored order; add appends to the end, and removeSeveralFirst takes from the front.
     */
    public List<SyncServer> listSyncServer;
    /**
     * Maps type_data_sync values to class names; an entry whose type is absent is skipped on load
     * and so disappears at the next save.
     */
    private static Hashtable<String, String> LIST_TYPE_CLASS = new Hashtable<>();
    /**
     * The maximum number of entries sent in one request.
     */
    private static int LIMIT_TO_SYNC = 25;

    static {
        LIST_TYPE_CLASS.put("AMBASSADOR_JOURNEY_HISTORY", AmbassadorJourneyHistory.class.getName());
        LIST_TYPE_CLASS.put("AMBASSADOR_JOURNEY_HISTORY_START", AmbassadorJourneyHistoryStart.class.getName());
        LIST_TYPE_CLASS.put("AMBASSADOR_JOURNEY_HISTORY_END", AmbassadorJourneyHistoryEnd.class.getName());
        LIST_TYPE_CLASS.put("POSITION", Position.class.getName());
    }

    public Context context;

    public CollectionSyncServer(Context c) {
        this.context = c;
        JSONArray jsonArray =  APIHelper.parseArray(APIHelper.getData(c, Constant.FileName.SYNC_SERVER));
        Log.d("MSTOP CollectSynServer", "OPEN: " + jsonArray.toString());
        listSyncServer = new ArrayList<>();
        for(int i =0; i < jsonArray.length(); i++) {
            try {
                JSONObject json = jsonArray.getJSONObject(i);
                if(json == null) continue;
                if(!LIST_TYPE_CLASS.containsKey(json.getString("type_data_sync"))) continue;

                // The target class needs a public no-argument constructor; any reflection or JSON
                // failure is caught and only that entry is skipped.
                Class<?> clazz = Class.forName(LIST_TYPE_CLASS.get(json.getString("type_data_sync")));
                Constructor<?> ctor =
                        clazz.getConstructor();
                Object object = ctor.newInstance();
                SyncServer syncServer = (SyncServer) object;
                syncServer.fromJSON(json);

                listSyncServer.add(syncServer);
            } catch (JSONException | ClassNotFoundException | IllegalAccessException | NoSuchMethodException | InvocationTargetException | InstantiationException e) {
                e.printStackTrace();
            }
        }
    }

    public void add(SyncServer syncServer) {
        listSyncServer.add(syncServer);
    }

    /**
     * Removes the first nb entries: nb larger than the list empties it, and zero or a negative nb
     * removes nothing. The loop still walks the whole list.
     */
    public void removeSeveralFirst(int nb) {
        int i = 0;
        Iterator<SyncServer> iter = listSyncServer.iterator();
        while (iter.hasNext()) {
            SyncServer server = iter.next();
            if(i < nb){
                iter.remove();
            }
            i++;
        }
    }

    public void save() {
        JSONArray jsonArray = new JSONArray();
        for(SyncServer syncServer : listSyncServer) {
            JSONObject json = syncServer.toJSON();
            // An entry whose toJSON returns null is left out of storage.
            if(json != null) {
                jsonArray.put(json);
            }
        }
        Log.d("MSTOP CollectSynServer", "SAVE: " + jsonArray.toString());
        APIHelper.saveData(context, Constant.FileName.SYNC_SERVER, jsonArray.toString());
    }

    /**
     * Recupere la dernière donné à synchroniser d'un type donné d'une façon générique
     */
    public <T> T lastOfType(String typeDataSync) {
        // Because the loop never breaks, the last match wins; the result is null if nothing
        // matches, and a wrong T fails only in the caller's cast.
        SyncServer server = null;
        for(SyncServer syncServer : listSyncServer) {
            if(typeDataSync.equals(syncServer.getTypeDataSync())) server = syncServer;
        }
        return (T) server;
    }

    /**
     * True if any entry is an instance of cls or one of its subclasses.
     */
    public boolean hasType(Class<?> cls) {
        boolean present = false;
        for(SyncServer syncServer : listSyncServer) {
            if(cls.isInstance(syncServer)) present = true;
        }
        return present;
    }

    public static JSONArray getSyncServerJSON(Context c) {
        JSONArray jsonArray =  APIHelper.parseArray(APIHelper.getData(c, Constant.FileName.SYNC_SERVER));
        JSONArray limitedArray = new JSONArray();

        // Takes the smaller of the stored length and 25, so 40 stored gives 25 and 3 stored gives
        // 3.
        int nb = jsonArray.length() >= LIMIT_TO_SYNC ? LIMIT_TO_SYNC : jsonArray.length();

        for (int i = 0; i < nb; i++) {
            try {
                // An element that is not a JSON object is skipped, so the result can be shorter
                // than nb.
                limitedArray.put(jsonArray.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return limitedArray;
    }

}
