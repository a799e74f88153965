/*
 * Keeps the most recent accepted location fix in static fields, fed by one network-provider
 * listener and one GPS-provider listener that share these fields. initialize must run first to
 * obtain the LocationManager. The scan settings and enable flags are then set, start registers the
 * listeners on the main looper and stop removes them. Each listener drops fixes that are too
 * inaccurate or that arrive in the same millisecond as the previous callback. Accepted fixes
 * overwrite the shared position values and bump scanCount, so the getters return whichever
 * provider reported last.
 */
package com.telvaza.app.Network;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

public class GpsAndroid {
	private static LocationManager    locationManager = null;
	private static LocationListener   networkListener = null;
    private static LocationListener   gpsListener     = null;
    private static long               networkScanTime = 0;
    private static float              networkScanDistance = 0;
    private static boolean            useNetworkScan  = true;
    private static long               gpsScanTime     = 0;
    private static float              gpsScanDistance = 0;
    private static boolean            useGpsScan      = true;
    /**
     * Accuracy threshold in meters, 1500 by default. A fix is rejected only when it reports an
     * accuracy and that accuracy is larger than this value; a fix with no accuracy is accepted.
     */
    static float                      limitAccuracy   = 1500;
    static int                    scanCount       = 0;
	static long  lastScanTime     = 0;
    /**
     * True when the last accepted fix came from the GPS listener, false when it came from the
     * network listener.
     */
    static boolean                     scanGpsProvider = false;
	/**
	 * Seconds between the previous listener callback, accepted or rejected, and the last accepted
	 * fix.
	 */
	static float scanInterval     = 0;
    static double latitude = 0;
	static double longitude  = 0;
	static float accuracy = 0;
	static double altitude = 0;
	static float speed = 0;
	static float bearing   = 0;
	
	public static float getAccuracy()
	{
		return accuracy;
	}
	
	public static double getAltitude()
	{
		return altitude;
	}
	
	public static float getBearing()
	{
		return bearing;
	}
	
	public static String getExternalStorageDirectory()
	{
		// Returns the public DCIM directory's path, not the root of external storage.
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();
	}
	
	public static double getLatitude()
	{
		return latitude;
	}
	
	public static double getLongitude()
	{
		return longitude;
	}
	
	public static int getScanCount()
	{
		return scanCount;
	}
	
	public static float getScanInterval()
	{
		return scanInterval;
	}
	
	/**
	 * Seconds since lastScanTime, which start and every listener callback reset; for example, 2300
	 * ms gives 2.3.
	 */
	public static float getScanTime()
	{
		return (System.currentTimeMillis() - lastScanTime) * 0.001f;
	}
	
	public static float getSpeed()
	{
		return speed;
	}
	
	/**
	 * Must be called before start. Until then locationManager is null, so start's posted runnable
	 * returns without registering and both isXxxEnabled methods return false.
	 */
	public static boolean initialize(Activity activity)
	{
		locationManager = ((LocationManager)activity.getSystemService(Context.LOCATION_SERVICE));
		return locationManager != null;
	}
	
	/**
	 * Checks only the device's GPS hardware feature and does not need initialize.
	 */
	public static boolean isAvailabled(Activity activity) {
		return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
	}

	
	public static boolean isGpsEnabled()
	{
		if(locationManager == null) return false;
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
	
	public static boolean isNetworkEnabled()
	{
		if(locationManager == null) return false;
		return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}
	
	public static boolean isScanGpsProvider()
	{
		return scanGpsProvider;
	}
	
	public static void openGpsSetting(Activity activity)
	{
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		activity.startActivity(intent);
	}
	
	/**
	 * scanTime is the minimum interval in milliseconds and scanDistance the minimum distance in
	 * meters passed to requestLocationUpdates. Both are read only when start's runnable registers,
	 * so a change applies from the next start.
	 */
	public static void setGpsScanSetting(int scanTime, float scanDistance)
	{
		gpsScanTime     = scanTime;
        gpsScanDistance = scanDistance;
	}
	
	public static void setLimitAccuracy(float meter)
	{
        limitAccuracy = meter;
	}
	
	public static void setNetworkScanSetting(int scanTime, float scanDistance)
	{
		networkScanTime     = scanTime;
        networkScanDistance = scanDistance;
	}
	
	public static void setUseGpsScan(boolean enable)
	{
		useGpsScan = enable;
	}
	
	public static void setUseNetworkScan(boolean enable)
	{
		useNetworkScan = enable;
	}
	
	/**
	 * Written on the caller's thread and read on the main thread by the posted runnable; stop
	 * clears it so that a registration still waiting in the queue is skipped.
	 */
	private static volatile boolean started = false;
	public static void start()
	{
		// Removes any previous listeners and clears the counters before new ones are set up.
		stop();
		started = true;
		scanCount     = 0;
		lastScanTime = System.currentTimeMillis();
		// Registration is posted to the main looper. requestLocationUpdates without a Looper
		// argument delivers callbacks on the registering thread's looper, so both listeners run on
		// the main thread, and the registration happens only after start has returned.
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post( new Runnable(){
			@Override
			public void run() {
				if(locationManager == null || !started) return;
				// A second start() before the main looper ran the first one's registration finds
				// that registration here; it is removed before its reference is overwritten.
				if(networkListener != null) locationManager.removeUpdates(networkListener);
				if(gpsListener != null) locationManager.removeUpdates(gpsListener);
				long  time = System.currentTimeMillis();
				// Each provider is registered only if its use flag is set and the provider is
				// enabled at the moment this runnable runs.
				if(useNetworkScan && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
				{
					networkListener = new LocationListener() {
						@Override
						public void onLocationChanged(Location location) {
							long  time = System.currentTimeMillis();
							// Milliseconds to seconds; the 0.00001 s cutoff below means only a
							// difference of zero or less milliseconds counts as too soon.
							float scanTime = (time - lastScanTime) * 0.001f;
				            if(scanTime < 0.00001f || location.hasAccuracy() && location.getAccuracy() > limitAccuracy)
				            {
				            	// The time is reset even for a rejected fix, so scanInterval
				            	// measures from the last callback. For example, if a fix is
				            	// accepted at 1000 ms, one is rejected at 3000 ms and one is
				            	// accepted at 4500 ms, scanInterval becomes 1.5 rather than 3.5.
				            	lastScanTime = time;
				            	return;
				            }
				            scanGpsProvider = false;
				            scanInterval    = scanTime;
				            latitude  = location.getLatitude();
				            longitude = location.getLongitude();
				            accuracy  = location.getAccuracy();
				            altitude  = location.getAltitude();
				            speed     = location.getSpeed();
				            bearing   = location.getBearing();
				            lastScanTime = time;
				            // Counts accepted fixes only, from 0 at start or stop.
				            scanCount++;
						}
						
						@Override
						public void onProviderDisabled(String provider) {
							Log.d("gsf","onProviderDisabled:"+provider);
						}
						
						@Override
						public void onProviderEnabled(String provider) {
							Log.d("gsf","onProviderEnabled:"+provider);
						}
						
						@Override
						public void onStatusChanged(String provider, int status, Bundle extras) {
							Log.d("gsf","onStatusChanged:"+provider+status);
						}
					};
					// A failed registration is printed and does not stop the GPS provider from
					// being tried next.
					try
					{
						locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,networkScanTime, networkScanDistance, networkListener);
					} catch (IllegalArgumentException e)
					{
						e.printStackTrace();
					} catch (SecurityException e)
					{
						e.printStackTrace();
					} catch (RuntimeException e)
					{
						e.printStackTrace();
					}
				}
				// Uses the same filter and fields as the network listener but marks
				// scanGpsProvider true. The two listeners overwrite each other, so the latest
				// accepted fix from either provider wins.
				if(useGpsScan && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
				{
					gpsListener = new LocationListener() {
						@Override
						public void onLocationChanged(Location location) {
							long  time = System.currentTimeMillis();
							float scanTime = (time - lastScanTime) * 0.001f;
				            if(scanTime < 0.00001f || location.hasAccuracy() && location.getAccuracy() > limitAccuracy)
				            {
				            	lastScanTime = time;
				            	return;
				            }
				            scanGpsProvider = true;
				            scanInterval    = scanTime;
				            latitude  = location.getLatitude();
				            longitude = location.getLongitude();
				            accuracy  = location.getAccuracy();
				            altitude  = location.getAltitude();
				            speed     = location.getSpeed();
				            bearing   = location.getBearing();
				            lastScanTime = time;
				            scanCount++;
						}
						
						@Override
						public void onProviderDisabled(String provider) {
							Log.d("gsf","onProviderDisabled:"+provider);
						}
						
						@Override
						public void onProviderEnabled(String provider) {
							Log.d("gsf","onProviderEnabled:"+provider);
						}
						
						@Override
						public void onStatusChanged(String provider, int status, Bundle extras) {
							Log.d("gsf","onStatusChanged:"+provider+status);
						}
					};
					try
					{
						locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,gpsScanTime, gpsScanDistance, gpsListener);
					} catch (IllegalArgumentException e)
					{
						e.printStackTrace();
					} catch (SecurityException e)
					{
						e.printStackTrace();
					} catch (RuntimeException e)
					{
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	/**
	 * After stop the position getters still return the last accepted fix, because only the
	 * listeners, started and scanCount are cleared.
	 */
	public static void stop()
	{
		if(locationManager != null)
		{
			if(networkListener != null)
			{
				locationManager.removeUpdates(networkListener);
				networkListener = null;
			}
			if(gpsListener != null)
			{
				locationManager.removeUpdates(gpsListener);
				gpsListener = null;
			}
		}
		started = false;
		scanCount = 0;
	}

}
