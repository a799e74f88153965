/*
 * Loads the native libraries when the class loads, then drives the native vsyncCallback once per
 * display frame through Choreographer. The constructor stores a new VSyncManager in a static
 * field. startVsync and stopVsync turn it on and off. onPause and onResume remove and re-post the
 * frame callback, but only while it is running. doFrame re-posts itself before calling native
 * code, so callbacks repeat until removed.
 */
package com.calrivan.Vision;

import android.app.NativeActivity;
import android.content.Intent;
import android.view.Choreographer;

public class MauiNativeActivity extends NativeActivity
{
    static
    {
        System.loadLibrary("fmodex");
        System.loadLibrary("fmodevent");
		System.loadLibrary("maui");
    }

	/**
	 * Static, so constructing another activity replaces the manager for every caller.
	 */
	private static VSyncManager vsyncManager;

	static native void vsyncCallback();


    public class VSyncManager implements Choreographer.FrameCallback
    {
    	private Choreographer choreographer;
    	private boolean running;

    	public VSyncManager()
    	{
    		// getInstance binds to the calling thread's Looper, so construction must happen on a
    		// Looper thread.
    		choreographer = Choreographer.getInstance();
    		running = false;
    	}

    	public void start()
    	{
	        // Removed first, so a second start while running still gives one callback per frame.
	        choreographer.removeFrameCallback(this);
	        choreographer.postFrameCallback(this);
    		this.running = true;
    	}

    	public void stop()
    	{
    		choreographer.removeFrameCallback(this);
    		this.running = false;
    	}

        public void onResume()
    	{
    		// The running flag keeps resume from starting callbacks that start never requested.
    		if (running == true) {
    			choreographer.postFrameCallback(this);
    		}
        }

        public void onPause()
    	{
    		if (running == true) {
		        choreographer.removeFrameCallback(this);
    		}
    	}

    	@Override
    	public void doFrame(long frameTimeNanos)
	    {
	        // Re-register so a callback fires on every frame
	        choreographer.postFrameCallback(this);
   			vsyncCallback();
	    }
    }

	public MauiNativeActivity()
	{
		vsyncManager = new VSyncManager();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Makes later getIntent calls return this newest intent, not the launching one.
		setIntent(intent);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		vsyncManager.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		vsyncManager.onResume();
	}

	public void startVsync()
	{
		vsyncManager.start();
	}

	public void stopVsync()
	{
		vsyncManager.stop();
	}
}
