/*
 * Wraps one Activity to report device identity, visible window size and audio output, and to
 * toggle window flags for secure display and fullscreen. The Build strings are copied once in the
 * constructor, and the visible frame is measured there too. The four visible-display getters read
 * that cached Rect until updateDeviceInfo measures it again, so callers should refresh it after
 * layout or rotation changes.
 */
package com.telvaza.gsf.device;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

public class DeviceActivity {
	private String manufacturer;
	private String model;
	private String version;
    private String apiLevel;
    private Activity activity;
    /**
     * The window area not covered by system decorations, in pixels; getWindowVisibleDisplayFrame
     * fills it in place.
     */
    private Rect visibleFrame = new Rect();
    
	public DeviceActivity(Activity activity) {
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
		manufacturer = Build.MANUFACTURER;
		model = Build.MODEL;
		version = Build.VERSION.RELEASE;
        // Build.VERSION.SDK holds the API level as a string, not an int.
        apiLevel = Build.VERSION.SDK;
        this.activity = activity;
	}
	
	public void disableScreenCapture()
	{
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
	}

	public void enableScreenCapture()
	{
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
	}

	public String getApiLevel() {
		return apiLevel;
	}
	public int getAudioOutputHardware() 
	{
		//0: default 1:speaker 2:headset(wired) 3:headset(bluetooth)
		int hardware = 0;

		AudioManager audioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
		// The checks run in priority order, so a device that reports both Bluetooth A2DP and a
		// wired headset returns 3.
		if(audioManager.isBluetoothA2dpOn())
		{
			hardware = 3;
		}
		else if(audioManager.isWiredHeadsetOn())
		{
			hardware = 2;
		}
		else if(audioManager.isSpeakerphoneOn())
		{
			hardware = 1;
		}
		return hardware;
	}
	public int getAudioOutputSampleRate()
	{
		AudioManager audioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
		String sampleRateStr = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
		Log.d("audio", "audio sample:" + sampleRateStr);
		// The property is a decimal string parsed as is, e.g. "48000" gives 48000.
		return Integer.parseInt(sampleRateStr);
	}
	public String getManufacture() {
		return manufacturer;
	}
	public String getModel() {
		return model;
	}
	public String getVersion() {
		return version;
	}
	public float getVisibleDisplayBottom() {
        return visibleFrame.bottom;
	}
	public float getVisibleDisplayHeight() {
        // The height is bottom minus top, e.g. top 48 and bottom 1920 give 1872.
        return (visibleFrame.bottom - visibleFrame.top);
	}
	public float getVisibleDisplayTop() {
        return visibleFrame.top;
	}
	public float getVisibleDisplayWidth() {
        return (visibleFrame.right - visibleFrame.left);
	}
	public void hideStatusBar() {
		Window window = activity.getWindow();
		// FLAG_FULLSCREEN is only added here; nothing in this class clears it.
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
   public void updateDeviceInfo() {
        // update visibleFrame
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
    }
}
