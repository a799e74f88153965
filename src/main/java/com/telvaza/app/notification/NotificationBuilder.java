/*
 * Turns the extras of a push message into a posted status-bar notification. The constructor keeps
 * the context and bundle and resolves the app's package and launcher activity into static fields;
 * show then picks the text and title with fallbacks, chooses a notification ID, and posts a
 * notification whose tap opens that launcher activity. show needs the class names the constructor
 * resolves.
 */
package com.telvaza.app.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

/**
 * 通知作成クラス
 */
public class NotificationBuilder {
	/**
	 * Context
	 */
	private Context			 context;

	/**
	 * Extras
	 */
	private Bundle			 extras;

	/***
	 * packageName
	 */
	static  private String packageName = "";

	/**
	 * 通知ランチャーが発生した場合のクラス
	 */
	static private String  launchClassName = "";


	/**
	 * コンストラクタ
	 */
	public NotificationBuilder(Context context, Bundle extras ){

		Log.d("NotificationBuilder", "NotificationBuilder");

		for (String key : extras.keySet()) {
			Log.d("NotificationBuilder", key + "=" + extras.get(key).toString());
		}

		this.context			 = context;
		this.extras              = extras;
		
		// package name
		packageName = context.getPackageName();
		Log.d("NotificationBuilder", "onReceive:PACKAGENAME: " + "[" + packageName + "]");
        
        // launch class name
		launchClassName = context.getPackageManager().getLaunchIntentForPackage(packageName).getComponent().getClassName();
        Log.d("NotificationBuilder", "launchClassName " + "[" + launchClassName + "]");
	}
	
	/* ===================================================================
	 *  表示
	 * ===================================================================== */
	/**
	 * 通知を表示する
	 */
	public boolean show(){


		// Precedence for the text is "message", then "MSG", then "default", then the fixed text;
		// with MSG="a" and message="b" the shown text is "b".
		String message = extras.getString("MSG", extras.getString("default", "メッセージが届きました。"));	// 端末アプリ側からの指定
		if ( extras.containsKey("message")) {
			message = extras.getString("message");
		}

		// The title follows the same pattern: "title" wins over "TITLE", which wins over the fixed
		// default.
		String title = extras.getString("TITLE", "New電波人間のRPG");
		if ( extras.containsKey("title")) {
			title = extras.getString("title");
		}

        String sendDate = extras.getString("send_date");

        // The ID keys both the PendingIntent request code and the posted notification, so a
        // repeated ID replaces the earlier notification.
        int intentId = extras.getInt("ID", 0);

        if (intentId == 0) {
			// マルチプッシュに対応する。
			intentId = NotificationAndroid.GetNewId();
		}

		Log.d("NotificationBuilder", "notificationProvisionalId = " + intentId);

		try {
	        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
	        Log.d("NotificationBuilder", "makeNotification in");

			// パッケージ指定
			Intent resultIntent = new Intent();
			resultIntent.setAction(Intent.ACTION_MAIN);
	        resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			// An explicit component targets the launcher activity; SINGLE_TOP reuses it when it is
			// already on top instead of starting another.
			resultIntent.setClassName(packageName, launchClassName);
			resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

	        if ( sendDate != null ) {
	        	resultIntent.putExtra("SendDate", sendDate);
	        }

	        Resources res = this.context.getResources();
			// Drawables are looked up by name in this package; getIdentifier returns 0 when a name
			// is missing.
			int smallIcon= res.getIdentifier("icon", "drawable", packageName);
			int noteIcon= res.getIdentifier("notification", "drawable", packageName);
	        Bitmap bmp = BitmapFactory.decodeResource(this.context.getResources(), smallIcon);
	         // FLAG_UPDATE_CURRENT makes an existing PendingIntent with the same request code take
	         // the new extras, such as SendDate.
	         PendingIntent pendingIntent = PendingIntent.getActivity(
	        		 this.context,
					 intentId,
					 resultIntent,
					 PendingIntent.FLAG_UPDATE_CURRENT);
	             
	        NotificationCompat.Builder mBuilder = 
	                new NotificationCompat.Builder(this.context)
					.setSmallIcon(noteIcon)
	                .setLargeIcon(bmp)
	                .setContentTitle(title)
	                .setContentText(message)
	                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
					.setAutoCancel(true)
	                .setContentIntent(pendingIntent);

	        // The big text style shows the full message when the notification is expanded.
	        NotificationCompat.BigTextStyle bigNotification = new NotificationCompat.BigTextStyle(mBuilder);
	        bigNotification.bigText(message);
	        bigNotification.setBigContentTitle(title);
	                
	        notificationManager.notify(intentId, bigNotification.build());
		} catch(SecurityException se ) {
			return false;
		} catch(Exception e) {
			return false;
		}

		Log.d("NotificationBuilder", "show out");
		return true;
	}
}
