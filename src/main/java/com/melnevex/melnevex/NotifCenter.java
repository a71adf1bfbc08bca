/*
 * Receives push payloads, stores each one on disk as a PNbase, and raises a system notification
 * plus an in-app broadcast. The static listNotifFile mirrors the stored notifications in memory.
 * reloadAll rebuilds it from the app's files, sortList keeps it newest first, depile pops the
 * newest entry, and discardOther marks entries of the same type as read. receivePN reloads before
 * its duplicate check, so that check sees what is on disk.
 */
package com.melnevex.melnevex;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class NotifCenter{
    /**
     * One fixed id, so each new system notification replaces the previous one instead of stacking.
     */
    public static final int NOTIFICATION_ID = 1;
    private static ArrayList<PNbase> listNotifFile = new ArrayList<>();

    private NotifCenter(){}

    public static void receivePN(Context context, Bundle b) {

        PNbase pn = null;
        // The collapse_key names the notification type; a missing or unknown key yields no PNbase,
        // and the payload is dropped.
        if(b.containsKey("collapse_key")){
            pn = PNbase.getInstance(context, b.getString("collapse_key"));
        }

        if(pn != null){
            reloadAll(context);
            boolean checkNotif = true;
            // A driver_match is ignored while another unread, unexpired driver_match is stored, so
            // at most one is pending.
            if(pn.getPN_NAME().equals("driver_match") && hasPN(context, pn.getPN_NAME())){
                checkNotif = false;
            }
            if(checkNotif){
                // The order matters: jsonStock fills custom and extras, serialize writes them to
                // files, and then the entry is listed and the list re-sorted.
                pn.jsonStock(b);
                pn.serialize();
                listNotifFile.add(pn);
                sortList();
                Log.d("MSTOP Notif", "pn receive and stocked");
                sendNotif(context, pn);
            }
        }
    }

    public static void sendNotif(Context ctx, PNbase pnBase){

        Log.d("MSTOP Notif", "Send notif to appli, Background or closed");
        // A system notification is raised only for types whose isNotif is true; the broadcast
        // below goes out in every case, even for a null pnBase.
        if(pnBase != null && pnBase.isNotif()){

            Class<?> cl = MapsActivity.class;
            JSONObject extra = pnBase.getExtras();
            String msg ="";
            String title="";
            int link =0;
            // If a key is missing, the later keys are not read, which leaves blank text or link 0.
            try {
                msg = extra.getString("message_text");
                title = extra.getString("title");
                link = extra.getInt("link");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // link 1 opens ProfileActivity; any other value, including 0, opens MapsActivity.
            switch (link){
                default:
                case 0:
                    cl = MapsActivity.class;
                    break;
                case 1:
                    cl = ProfileActivity.class;
                    break;
            }

            NotificationManager mNotificationManager =
                    (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent with refreshed
            // extras, and FLAG_ONE_SHOT lets it fire only once.
            PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0,
                    new Intent(ctx, cl).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            Uri uriSound = Uri.parse("android.resource://com.melnevex.melnevex/2131230721");

            // The vibration pattern is a 0 ms delay, 300 ms on, 200 ms off and 300 ms on; the
            // green light blinks 2 s on and 2 s off.
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(ctx)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle(title)
                            .setVibrate(new long[]{0, 300, 200, 300 })
                            .setLights(Color.GREEN, 2000, 2000)
                            .setSound(uriSound)
                            .setAutoCancel(true)
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(msg))
                            .setContentText(msg);

            mBuilder.setContentIntent(contentIntent);
            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        }
        // Tells any listening screen that a notification has arrived.
        Intent i = new Intent("com.melnevex.melnevex.sidemenu.RECEIVE");
        i.putExtra("notif",true);
        Log.d("MSTOP Notif", "Send notif to appli, Foreground");
        ctx.sendBroadcast(i);
    }
    /**
     * True if any stored entry of that type is still unread and not expired.
     */
    public static boolean hasPN(Context ctx, String namePN){
        boolean hasPN = false;
        for(PNbase pn : listNotifFile){
            if(pn.getPN_NAME().equals(namePN) && !pn.isRead() && !pn.expire()){
                hasPN = true;
            }
        }
        return hasPN;
    }
    public static void reloadAll(Context ctx){
        listNotifFile.clear();
        // Matches base files such as 42_PN_driver_match, capturing id 42 and type driver_match.
        // The lookbehind rejects names ending in _extra, which deserialize reads along with the
        // base file.
        Pattern p = Pattern.compile("^([0-9]+)_PN_(.+)(?<!(_extra))$");
        for(String f: ctx.fileList()){
            Matcher m = p.matcher(f);
            if (m.matches()) {
                String namePN = m.group(2);
                int id = Integer.parseInt(m.group(1));

                // Unknown types yield null and are skipped.
                PNbase pn = PNbase.getInstance(ctx, namePN);
                if(pn!=null){
                    pn.deserialize(id);
                    listNotifFile.add(pn);
                }
            }
        }
        sortList();
    }
    public static void sortList(){
        // compareTo orders entries by ascending datetime, so the reverse order puts the newest at
        // index 0.
        Collections.sort(listNotifFile,Collections.reverseOrder());
    }
    /**
     * Removes and returns the newest entry, or null when the list is empty.
     */
    public static PNbase depile(){
        PNbase pnBase;
        if(listNotifFile.size()==0){
            pnBase = null;
        }else{
            pnBase = listNotifFile.get(0);
            listNotifFile.remove(0);
        }
        return pnBase;
    }
    /**
     * Marks every listed entry of the same type as read; discard also deletes an entry's files
     * once it has expired.
     */
    public static void discardOther(PNbase pnBase) {
        for(PNbase p: listNotifFile){
            if(p.getPN_NAME().equals(pnBase.getPN_NAME())) {
                p.discard();
            }
        }
    }
}
