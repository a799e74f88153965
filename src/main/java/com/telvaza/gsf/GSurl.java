/*
 * Opens a URL in an outside app through an ACTION_VIEW intent, posting startActivity to the main
 * thread so any thread may call it.
 */
package com.telvaza.gsf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

// 外部ブラウザでURLを開く
public class GSurl {
	public static void open(
		final Activity activity,
		String url
	) {
		final Uri u = Uri.parse(url);
		
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				Intent i = new Intent(Intent.ACTION_VIEW, u);
				activity.startActivity(i);
			}
		});
	}
}
