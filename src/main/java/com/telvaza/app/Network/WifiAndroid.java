/*
 * Reports Wi-Fi and connectivity state. It packs the current scan results into a fixed-size byte
 * array of UTF-8 text entries of the form "SSID|BSSID|level,", keeping at most maxSize entries
 * whose signal level is at least minLevel.
 */
package com.telvaza.app.Network;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.io.UnsupportedEncodingException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.List;

public class WifiAndroid {
	public static boolean isEnabled(Activity activity)
	{
		final WifiManager manager = (WifiManager)activity.getSystemService(Context.WIFI_SERVICE);
		return manager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
	}
	
	public static boolean isNetworkConnected(Activity activity)
	{
		ConnectivityManager connectivityManager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

	    return networkInfo == null ? false : networkInfo.isConnected();
	}
	
	public static byte[] scan(Activity activity, int maxSize, int minLevel) 
	{
		final WifiManager manager = (WifiManager)activity.getSystemService(Context.WIFI_SERVICE);
		if(manager.getWifiState() == WifiManager.WIFI_STATE_ENABLED)
		{
		    try 
		    {
				// startScan only requests a scan; getScanResults is read right away, so the list
				// holds whatever results the manager has at that moment.
				if(!manager.startScan()) return null;
			} catch (IllegalStateException e) 
			{
				e.printStackTrace();
				return null;
			}
		    // Room for 64 bytes per entry. The buffer is zero-filled, and a long SSID can exhaust
		    // it before maxSize entries are written.
		    ByteBuffer buffer = ByteBuffer.allocate(maxSize * 64);
			int scanCount = 0;
			List<ScanResult> list = manager.getScanResults();
			for(int i = 0; i < list.size(); ++i)
			{
				if(list.get(i).level < minLevel) continue;
				if(scanCount >= maxSize) break;
				String s = list.get(i).SSID + "|" + list.get(i).BSSID + "|" + list.get(i).level + ",";
				try
				{
					buffer.put(s.getBytes("UTF-8"));
					scanCount++;
				} catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				} catch (BufferOverflowException e)
				{
					// put(byte[]) writes nothing when the entry does not fit, so every entry in
					// the output is complete.
					e.printStackTrace();
					break;
				}
			}
			// The array always has maxSize * 64 bytes, with zeros after the last entry. For
			// example, with maxSize 2 it is 128 bytes holding "netA|00:11:22:33:44:55|-60,"
			// followed by zeros.
			return buffer.array();
		}
	    return null;
	}
}
