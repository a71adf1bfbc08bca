/*
 * Handles two kinds of broadcast. After a device boot it restarts the app's services through
 * MapsHelper. On the notifyStartNavNow action it posts a notification that tells the user to start
 * navigation at a given time. The texts come from string resource ids carried in the extras, each
 * with a default, and are filled with the start time's hour and minute; the driver and pedestrian
 * variants also get the other user's name. Tapping the notification opens MapsActivity with a
 * notifyStartNavNow flag.
 */
package com.melnevex.melnevex;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Calendar;

public class AlarmBroadcastReceive extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("MSTOP AlarmReceive", intent.getAction());
        // The standard boot action and both quick-boot actions lead to the same restart.
        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED") ||
                intent.getAction().equals("android.intent.action.QUICKBOOT_POWERON") ||
                intent.getAction().equals("com.htc.intent.action.QUICKBOOT_POWERON")) {
            /* Restart services system : display notifications
                                         alarms for alerts */
            Log.d("MSTOP ALARM", "Device booted");
            MapsHelper.start_services(context);
        }
        else if (intent.getAction().equals("com.melnevex.melnevex.notifyStartNavNow")) {
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Each extra holds a string resource id; when it is absent, the default start-now
            // string is used.
            int notif_title = intent.getIntExtra("notif_title", R.string.notif_start_now_title);
            int notif_content = intent.getIntExtra("notif_content", R.string.notif_start_now_content);
            int notif_content_big = intent.getIntExtra("notif_content_big", R.string.notif_start_now_content_big);
            String cal = intent.getStringExtra("notif_start_time");
            // When the start time is missing or empty, the current time is shown instead.
            Calendar calendar = Calendar.getInstance();
            if (cal != null && !cal.isEmpty())
                calendar = FormatHelper.formatStringToCal(cal);

            Intent i = new Intent(context, MapsActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            Bundle bundle = new Bundle();
            bundle.putBoolean("notifyStartNavNow", true);
            i.putExtras(bundle);
            // Request code 3 with FLAG_UPDATE_CURRENT means a later notification replaces this
            // PendingIntent's extras, and FLAG_ONE_SHOT lets it fire only once.
            PendingIntent contentIntent = PendingIntent.getActivity(context,
                    3, i, PendingIntent.FLAG_UPDATE_CURRENT |
                            PendingIntent.FLAG_ONE_SHOT);

            String str_format = null;
            // The driver extra is checked before the pedestrian one, so the driver text wins when
            // both are present. Both formats get hour, minute and then the other user's name.
            if (intent.hasExtra("notif_content_big_driver")) {
                // name of other_user, don't forget to format it
                int res_id = intent.getIntExtra("notif_content_big_driver", notif_content_big);
                str_format = String.format(context.getString(res_id),
                        FormatHelper.format0(calendar.get(Calendar.HOUR_OF_DAY)),
                        FormatHelper.format0(calendar.get(Calendar.MINUTE)),
                        intent.getStringExtra("notif_name_other_user"));
            }
            else if (intent.hasExtra("notif_content_big_pedestrian")) {
                // name of other_user, don't forget to format it
                int res_id = intent.getIntExtra("notif_content_big_pedestrian", notif_content_big);
                str_format = String.format(context.getString(res_id),
                        FormatHelper.format0(calendar.get(Calendar.HOUR_OF_DAY)),
                        FormatHelper.format0(calendar.get(Calendar.MINUTE)),
                        intent.getStringExtra("notif_name_other_user"));
            }
            else {
                // The default big text takes only hour and minute.
                String content = context.getString(notif_content_big);
                str_format = String.format(content,
                        FormatHelper.format0(calendar.get(Calendar.HOUR_OF_DAY)),
                        FormatHelper.format0(calendar.get(Calendar.MINUTE)));
            }

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle(context.getString(notif_title))
                            .setVibrate(new long[]{0, 300, 200, 300})
                            .setLights(Color.GREEN, 2000, 2000)
                            .setAutoCancel(true)
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(str_format))
                            .setContentText(String.format(context.getString(notif_content),
                                    FormatHelper.format0(calendar.get(Calendar.HOUR_OF_DAY)),
                                    FormatHelper.format0(calendar.get(Calendar.MINUTE))));
            mBuilder.setContentIntent(contentIntent);
            // Because the id is always 1, a new notification replaces the previous one instead of
            // stacking.
            mNotificationManager.notify(1, mBuilder.build());
        }
    }
}
