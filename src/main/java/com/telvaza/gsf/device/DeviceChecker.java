package com.telvaza.gsf.device;

import android.app.Activity;
import android.provider.Settings.Secure;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;

public class DeviceChecker 
{
	/**
	 * State codes read by getState: 0 no answer yet, 1 licensed, 2 retry later, -1 refused, -2
	 * error reported by the library.
	 */
	private static final int kState_None = 0;
	private static final int kState_Licensed = 1;
	private static final int kState_Retry = 2;
	private static final int kState_NotLicesned = -1;
	private static final int kState_NotLicensed2 = -2;
	
	private static final byte[] SALT = new byte[] {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    // Base64-encoded licensing public key.
    private static final String BASE64_PUBLIC_KEY = "";
	private LicenseChecker mChecker;
	private LicenseCheckerCallback mLicenseCheckerCallback;
	private Activity activity_;
	private int state_;
	
	public DeviceChecker(Activity activity)
	{
		activity_ = activity;
		state_ = kState_None;
	}
	
	private void setState(int state)
	{
		state_ = state;
	}
	
	public void end() 
	{
        // start must have run first, since mChecker is assigned only there.
        mChecker.onDestroy();
	}
	
	public int getState()
	{
		return state_;
	}
	
	public void start() 
	{
		String deviceId = Secure.getString(activity_.getContentResolver(), Secure.ANDROID_ID);
		
        // Try to use more data here. ANDROID_ID is a single point of attack.
        // Library calls this when it's done.
        mLicenseCheckerCallback = new LicenseResultCallback();
        
        // Construct the LicenseChecker with a policy.
        mChecker = new LicenseChecker(
            activity_, new ServerManagedPolicy(activity_,
                new AESObfuscator(SALT, activity_.getPackageName(), deviceId)),
            BASE64_PUBLIC_KEY);
        // The call is asynchronous; the answer arrives later through the callback.
        mChecker.checkAccess(mLicenseCheckerCallback);
	}
	private final class LicenseResultCallback implements LicenseCheckerCallback {
        private DeviceChecker owner = DeviceChecker.this;

        public final void allow(int reason) {
        	
        	owner.setState(kState_Licensed);
        }

        public final void dontAllow(int reason) {
            // Policy.RETRY maps to 2 so a caller can try again; every other refusal reason maps to
            // -1.
            if (reason == Policy.RETRY) {
            	owner.setState(kState_Retry);
            } else {
            	owner.setState(kState_NotLicesned);
            }
        }

        public final void applicationError(int errorCode) {
        	// The error code is not kept; each library error reports -2.
        	owner.setState(kState_NotLicensed2);
        }
    }
}
