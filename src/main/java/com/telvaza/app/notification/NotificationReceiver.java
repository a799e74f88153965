/*
 * Builds and shows a notification from the extras of each broadcast it receives, through
 * NotificationBuilder; the result of show is not checked.
 */
package com.telvaza.app.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class NotificationReceiver extends BroadcastReceiver 
{
  	@Override
    public void onReceive(Context context, Intent intent) 
    {
		Log.d("NotificationReceiver", "NotificationReceiver::onReceive");
   		Bundle extras = intent.getExtras();
   		NotificationBuilder  builder = new NotificationBuilder(context, extras);
		builder.show();
   		Log.d("NotificationReceiver", "NotificationReceiver::onReceive out");
    }
}
