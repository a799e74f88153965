/*
 * A static facade over one shared HttpDownloader for a single request at a time. initializeTask
 * creates it. requestUrl opens the URL, and the header, timeout, cache and post-data setters then
 * configure that request. connect runs the download, the getters read status, headers and body,
 * and finalizeTask releases the buffer and drops the task. Every method checks for a missing task
 * and then returns false, -1, an empty string or null, or does nothing.
 */
package com.telvaza.app.Network;

import android.app.Activity;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.net.HttpURLConnection;

public class HttpConnectionAndroid {
	
	/**
	 * Null before initializeTask and after finalizeTask; every static method here reads or writes
	 * this one instance.
	 */
	private static HttpDownloader task = null;

	public static boolean addCookieHeaderField(String url)
	{
		boolean result = false;
		if(task != null)
		{
			// Takes the cookies stored by the WebView CookieManager for this URL. The result is
			// false when there is no task or no cookie for the URL.
			String cookieString = CookieManager.getInstance().getCookie(url);
			if(cookieString != null)
			{
				result = task.setHeader("Cookie", cookieString);
			}
		}
		return result;
	}
	
	public static boolean addHeaderField(String property,String value)
	{
		if(task == null) return false;
		return task.setHeader(property, value);
	}
	
	public static void cancel()
	{
		if(task != null)
		{
			task.cancelled = true;
		}
	}
	
	public static void connect(boolean followRedirects, int maxBuffersize, int downloadReadSize)
	{
		if(task == null)
		{
			return;
		}
		// setFollowRedirects is static, so it affects every HttpURLConnection created afterwards
		// in the process; the request already opened takes the setting on its own.
		HttpURLConnection.setFollowRedirects(followRedirects);
		if(task.connection != null) task.connection.setInstanceFollowRedirects(followRedirects);
        // The buffer limits are stored on the task just before download so that they apply to this
        // run.
        task.maxContentLength = maxBuffersize;
        task.fallbackLength = downloadReadSize;
        task.download();
	}
	
	public static void finalizeTask()
	{
		if(task != null)
		{
			task.clearBuffer();
			task = null;
		}
	}
	
	public static String getContentEncoding()
	{
		return task != null && task.contentEncoding != null ? task.contentEncoding : "";
	}
	
	/**
	 * -1 means no task exists, not an empty response.
	 */
	public static int getContentSize()
	{
		return task != null ? task.contentLength : -1;
	}
	
	public static String getContentType()
	{
		return task != null && task.contentType != null ? task.contentType : "";
	}
	
	public static int getDownloadSize()
	{
		return task != null ? task.downloadedBytes : -1;
	}
	
	public static String getRedirectUrl()
	{
		return task != null && task.redirectUrl != null ? task.redirectUrl : "";
	}
	
	public static byte[] getResponseData()
	{
		byte[] result = null;
		if(task != null && task.buffer != null && task.buffer.hasArray())
		{
			// Returns the buffer's backing array itself, not a copy; the result is null when there
			// is no buffer or the buffer has no accessible array.
			result = task.buffer.array();
		}
		return result;
	}
	
	public static int getStatusCode()
	{
		return task != null ? task.responseCode : -1;
	}
	
	public static void initializeTask()
	{
		// Resets the process-wide redirect default to off before the new downloader is created.
		HttpURLConnection.setFollowRedirects(false);
		task = new HttpDownloader();
	}
	
	public static boolean isConnection()
	{
		return task != null ? task.busy : false;
	}
	
	public static boolean isRedirectResponse()
	{
		return task != null ? task.redirected : false;
	}
	
	public static boolean isSuccess()
	{
		return task != null ? task.complete : false;
	}
	
	public static boolean requestUrl(String url,float timeoutSeconds,int method)
	{
		if(task == null)
		{
			return false;
		}
        return task.open(url,timeoutSeconds,method);
	}
	
	public static void responseBufferClear()
	{
		if(task != null)
		{
			task.clearBuffer();
		}
	}
	
	public static void setFileSave(String fileName, boolean resume)
	{
		if(task != null) {
			task.filePath  = fileName;
			task.resumable = resume;
		}
	}
	
	public static boolean setPostData(byte[] data)
	{
		if(task  == null) return false;
		return task.sendBody(data);
	}
	
	public static void setReciveReadSize(int readSize)
	{
		if(task != null)
		{
			task.bufferSize = readSize;
		}
	}
	
	public static void setTimeout(float timeoutSeconds)
	{
		if(task != null && task.connection != null)
		{
			// Seconds to milliseconds, for example 2.5 becomes 2500, applied to both connect and
			// read. Nothing changes while the task holds no connection.
			int timeout = (int)(timeoutSeconds * 1000);
			task.connection.setConnectTimeout(timeout);
			task.connection.setReadTimeout   (timeout);
		}
	}
	
	public static void setUseCache(boolean useCache)
	{
		if(task != null && task.connection != null)
		{
			task.connection.setUseCaches(useCache);
		}
	}
	
	public static void setup(Activity activity)
	{
		// Creates the CookieSyncManager instance that the cookie handling relies on.
		CookieSyncManager.createInstance(activity); 
	}
}
