/*
 * Reports whether the device looks rooted, and offers garbage-collection and move-to-background
 * helpers. getStatus tries checks from cheapest to costliest and stops at the first positive: su
 * binaries in fixed directories, a Superuser APK file, running su, then an installed superuser
 * package.
 */
package com.telvaza.gsf.device;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.io.File;

public class DeviceStatus {
    private Activity activity;
    
    public DeviceStatus(Activity activity) {
    	this.activity = activity;
    }
    public static void execGc() {
    	// System.gc is only a hint, and the runtime may ignore it.
    	System.gc();
    }

    private boolean hasSuperuserPackage() {
        boolean hasSuperuser = false;
        try {
            // Throws NameNotFoundException when the package is absent, which maps to false.
            activity.getPackageManager().getApplicationInfo("com.noshufou.android.su", 0);
            hasSuperuser = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return hasSuperuser;
    }
    private static boolean hasSuperuserApk() {
        boolean isRooted = false;
        try {
            File file = new File("/system/app/Superuser.apk");
            isRooted = file.exists();
        } catch (Exception e) {
        }
        return isRooted;
        
    }
    private static boolean runSuCommand() {
        boolean isRooted = true;
        try {
            // Counts as rooted only if su runs and exits with 0; any exception, such as no su on
            // the path, yields false.
            Process process = Runtime.getRuntime().exec(new String[] {"su", "-c", "exit"});
            process.waitFor();
            if(process.exitValue()!=0) {
                isRooted = false;
            }
            // Closes the process's three streams.
            process.destroy();
        } catch (Exception e) {
            isRooted = false;
        }
        return isRooted;
    }
    public boolean getStatus() {
        boolean isRooted = false;
        String[] places = {"/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/",
                "/data/local/bin/", "/data/local/", "/system/sd/xbin/", "/system/bin/failsafe/" };
                
        for (String where : places) {
            if (new File(where + "su").exists() ) {
                isRooted = true;
                break;
            }
        }
        if(isRooted == false) {
        	isRooted = hasSuperuserApk();
        }
        if(isRooted == false) {
        	isRooted = runSuCommand();
        }
        if(isRooted == false) {
        	isRooted = hasSuperuserPackage();
        }
        return isRooted;
    }
    public void moveToBackground() {
    	// Passing true moves the whole task back even when this activity is not its root.
    	activity.moveTaskToBack(true);
    }
}
