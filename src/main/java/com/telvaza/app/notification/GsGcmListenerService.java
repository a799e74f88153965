/*
 * Handles each incoming cloud message: it drops the message unless the stored remote-receive
 * switch is on, gives it a notification id, shows a notification only when the app is not marked
 * as running, then tells the SNS endpoint where it arrived. The switch, the running flag and the
 * SNS client all come from NotificationAndroid, so they reflect what the app last set in this
 * process.
 */
package com.telvaza.app.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import org.json.JSONObject;

public class GsGcmListenerService extends GcmListenerService {
    private Context context;

    public GsGcmListenerService() {
        context = this;
    }

    public SharedPreferences getPreferences(){
        return context.getSharedPreferences("NotificationAndroid", Context.MODE_PRIVATE);
    }

    @Override
    public void onMessageReceived(String from, Bundle data) {
        Log.d("Notification:GsGcmListenerService", "From: " + from);
        Log.d("Notification:GsGcmListenerService", "main active:" + NotificationAndroid.isActive);

        // remote receive switch is OFF
        if(!getSharedPreferences("NotificationAndroid", Context.MODE_PRIVATE).getBoolean("isRemoteActive", false)){
            Log.d("Notification:GsGcmListenerService", "remote receive switch is OFF !!");
            return;
        }

        // A missing bar_id defaults to "0", and a non-numeric value makes parseInt throw.
        int id = Integer.parseInt(data.getString("bar_id","0"));
        if(id == 0) {
            // Messages without bar_id get a remote id of at least 100 from the shared counter,
            // e.g. counter 3 gives 104; a bar_id is the notification's own id.
            id = NotificationAndroid.GetNewRemoteId();
        }
        // Stored under "ID" so NotificationBuilder receives the id together with the rest of the
        // payload.
        data.putInt("ID", id);
        Log.d("Notification:GsGcmListenerService", "id = " +  id);
        NotificationBuilder builder = new NotificationBuilder(context, data);
        if(NotificationAndroid.isRunning) {
            Log.d("Notification:GsGcmListenerService", "onMessageReceived: application isRunning.");
        }
        else{
            builder.show();
        }
        NotificationAwsSNS sns = NotificationAndroid.sns;
        if (sns != null) {
            JSONObject attr;
            // F is recorded while the app is running and B otherwise, so the endpoint's
            // Notification attribute shows where the last message landed.
            if(NotificationAndroid.isRunning)
                attr = sns.SetAttribute("Notification", "F");
            else
                attr = sns.SetAttribute("Notification", "B");
            sns.UpdateEndpointAttributes(attr.toString());
            Log.d("Notification:GsGcmListenerService", "attr:" + attr);
        }

        Log.d("Notification:GsGcmListenerService", "onMessageReceived out");
    }
}
