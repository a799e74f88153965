/*
 * Maps small integer codes to Android runtime permissions and checks them, requests them or asks
 * for a rationale through the support library. The codes are 1 fine location, 2 accounts, 3 camera
 * and 4 external storage write. Unknown codes map to null, which makes the check and rationale
 * calls return false.
 */
package com.telvaza.gsf.device;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class DevicePermission {
	private Activity activity;
	
	public DevicePermission(Activity activity)
	{
		this.activity = activity;
	}
	
	private static String permissionName(int requestType)
	{
		String permission = null;
		switch(requestType)
		{
		default:
			break;
		case 1:
			permission = Manifest.permission.ACCESS_FINE_LOCATION;
			break;
		case 2:
			permission = Manifest.permission.GET_ACCOUNTS;
			break;
		case 3:
			permission = Manifest.permission.CAMERA;
			break;
		case 4:
			permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
			break;
		}
		return permission;
	}
	public boolean checkPermission(int requestType)
	{
		boolean result = false;
		String permissionName = permissionName(requestType);
		if(permissionName!=null){
			result = ContextCompat.checkSelfPermission(activity, permissionName) == PackageManager.PERMISSION_GRANTED;
		}
		return result;
	}
	public int requestPermission(int permissionCount, int permissionType1, int permissionType2, int permissionType3, int permissionType4)
	{
		int result = 0;
		// The array has permissionCount slots, but only the first four are filled from the
		// arguments.
		String[] permissionNameList = new String[permissionCount];
		if(permissionCount != 0)
		{
			if(permissionCount>0)
			{
				permissionNameList[0] = permissionName(permissionType1);
			}
			if(permissionCount>1)
			{
				permissionNameList[1] = permissionName(permissionType2);
			}
			if(permissionCount>2)
			{
				permissionNameList[2] = permissionName(permissionType3);
			}
			if(permissionCount>3)
			{
				permissionNameList[3] = permissionName(permissionType4);
			}
			// Request code 1 is used for every request, and the result reaches the activity's
			// onRequestPermissionsResult. Example: count 2 with types 3 and 4 asks for camera and
			// storage write.
			ActivityCompat.requestPermissions(activity, permissionNameList, 1);
			// 1 means a request was sent; 0 means the count was zero and nothing was asked.
			result = 1;
		}
		
		return result;
	}
	public boolean shouldShowPermissionDesc(int permissionType)
	{
		boolean result = false;
		String permissionName = permissionName(permissionType);
		if(permissionName!=null)
		{
			result = ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionName);
		}
		return result;
	}
}
