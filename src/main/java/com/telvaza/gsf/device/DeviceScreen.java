/*
 * Sets or clears the keep-screen-on flag on the UI thread and blocks the caller until that is
 * done.
 */
package com.telvaza.gsf.device;

import android.app.Activity;
import android.view.WindowManager;

import java.util.concurrent.Semaphore;

public class DeviceScreen 
{
	Activity activity_;
	
	public DeviceScreen(Activity activity)
	{
		activity_ = activity;
	}
	
	public void keepScreenOn(final boolean keepOn)
	{
	    final Semaphore semaphore = new Semaphore(0);
	    activity_.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if(keepOn){
					activity_.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} else {
					activity_.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
				semaphore.release();
			}});

	    try {
			// Waits for the runnable's release. On the UI thread, runOnUiThread runs the runnable
			// at once, so the permit is already there. If interrupted, it returns without waiting.
			semaphore.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
