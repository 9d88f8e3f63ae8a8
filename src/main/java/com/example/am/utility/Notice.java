/*
 * Schedules a repeating alarm and also handles it. On boot, it sets an inexact repeating wake-up
 * alarm that targets this same receiver. On each alarm, it asks the server through Rest, with
 * restMethod get_notification_message, whether there are new messages. The answer comes back to
 * setRestResult, which Rest receives by name, and a notification that opens Am is posted when the
 * JSON has a data key. goAsync keeps the broadcast open until setRestResult calls finish, and the
 * static rest field lets a new alarm cancel a request that is still running.
 */
package com.example.am.utility;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import com.example.am.Am;
import com.example.am.R;
import com.example.am.network.Rest;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class Notice extends BroadcastReceiver{
    private Context contextMain;
    private Resources resources;
    /**
     * Static because Android creates a new receiver object for each broadcast, so only a static
     * field lets a later alarm reach the earlier request.
     */
    private static Rest<Notice> rest;
    /**
     * Kept so that setRestResult, which runs after onReceive has returned, can end the broadcast.
     */
    private PendingResult pendingResult;

    @Override
    public void onReceive(Context context, Intent intent){
        this.contextMain = context;
        this.resources = context.getResources();

        Map<String, String> mapSettings = new Utility(contextMain).getSettings(new String[0]);

        // Alarms do not survive a reboot, so the boot broadcast only schedules the alarm again and
        // never fetches.
        if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())){
            scheduleNotification(contextMain, mapSettings);
        }
        else{
            // Cancels a request left over from an earlier alarm, so only the newest answer is
            // handled.
            if(rest != null){
                rest.async.cancel(true);
                rest = null;
            }

            Map<String, String> params = new HashMap<String, String>();
            params.put("restMethod", "get_notification_message");
            params.put("custom", "");
            // Keeps the process alive until the answer is handled
            pendingResult = goAsync();
            // Rest gets this receiver and the callback name setRestResult, which finishes the
            // pending broadcast.
            rest = new Rest<Notice>(this, mapSettings, params, "setRestResult");
        }
    }

    public void scheduleNotification(Context context, Map<String, String> mapSettings){
        // A missing key throws NullPointerException and a non-numeric value throws
        // NumberFormatException. AlarmManager reads both values as milliseconds.
        long notificationPeriod = Long.parseLong(Objects.requireNonNull(mapSettings.get("notificationPeriod")));
        long notificationTime = Long.parseLong(Objects.requireNonNull(mapSettings.get("notificationTime")));

        Intent intentOrigen = new Intent(context, Notice.class);
        // Request code 0 and an intent naming only this receiver match any alarm set earlier, so
        // cancel below removes it before the new one is set, leaving one alarm.
        PendingIntent pendingIntentOrigen = PendingIntent.getBroadcast(context, 0, intentOrigen, PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if(alarmManager != null){
            alarmManager.cancel(pendingIntentOrigen);
            // RTC_WAKEUP reads notificationTime as wall-clock milliseconds and wakes the device.
            // The inexact repeat lets the system shift each firing.
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, notificationTime, notificationPeriod, pendingIntentOrigen);
        }
    }

    public void setRestResult(Object[] objects, Object objectResult){
        String response = (String)objectResult;
        // Either of these marker strings means there is no usable answer, and the code goes
        // straight to finish.
        if(response.equals("null") == false && response.equals("authentication_error") == false){
            try{
                JSONObject json = new JSONObject(response);
                if(json.has("data")){ //message
                    // Only the presence of data matters: the text shown is a fixed string resource
                    // parsed as HTML, not content from the server.
                    String message = resources.getString(R.string.newMessageMore);

                    Spanned html;
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        html = Html.fromHtml(message, Html.FROM_HTML_MODE_COMPACT);
                    }
                    else{
                        html = Html.fromHtml(message);
                    }

                    Intent intent = new Intent(contextMain, Am.class);
                    // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 0
                    // for Am.
                    PendingIntent pending = PendingIntent.getActivity(contextMain, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                    NotificationManager notificationManager =(NotificationManager) contextMain.getSystemService(Context.NOTIFICATION_SERVICE);
                    if(notificationManager != null){
                        Notification.Builder builder = new Notification.Builder(contextMain)
                                .setContentTitle(resources.getString(R.string.newMessage))
                                .setSmallIcon(android.R.drawable.stat_notify_more)
                                .setContentIntent(pending)
                                .setAutoCancel(true)
                                .setDefaults(Notification.DEFAULT_ALL)
                                .setStyle(new Notification.BigTextStyle().bigText(html));

                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                            // From Android O a channel is required. Creating it again with the
                            // same id on every message does not make a second channel.
                            String channelId = resources.getString(R.string.notificationMessages);

                            CharSequence channelName = resources.getString(R.string.notificationMessages);
                            int importance = NotificationManager.IMPORTANCE_HIGH;
                            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);

                            mChannel.enableLights(true);
                            mChannel.setLightColor(Color.RED);

                            mChannel.enableVibration(true);
                            mChannel.setShowBadge(false);

                            notificationManager.createNotificationChannel(mChannel);
                            builder.setChannelId(channelId);
                        }

                        // The fixed id 111 makes each new message replace the previous
                        // notification instead of adding another.
                        notificationManager.notify(111, builder.build());
                    }
                }
            }
            catch(JSONException e){
                Utility.setException(e);
            }
        }
        // Runs whether or not a notification was shown, including after a caught JSONException,
        // and releases the broadcast that goAsync kept open.
        pendingResult.finish();
    }
}
