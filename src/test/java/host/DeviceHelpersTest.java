/*
 * Exercises the device helpers inside a launched activity: clipboard, browser launch, build and
 * window info, audio output, screen-on, device status, runtime permissions and the licence
 * checker. Calls the engine makes from its own thread go through EngineThread.run, so work they
 * post to the main looper runs before the asserts; other calls come straight from the test thread.
 * Results are read back through Robolectric shadows of the activity, the package manager and the
 * system services.
 */
package host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.WindowManager;

import com.telvaza.app.clipboard.Clipboard;
import com.telvaza.gsf.GSurl;
import com.telvaza.gsf.device.DeviceActivity;
import com.telvaza.gsf.device.DeviceChecker;
import com.telvaza.gsf.device.DevicePermission;
import com.telvaza.gsf.device.DeviceScreen;
import com.telvaza.gsf.device.DeviceStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAudioSystem;
import org.robolectric.shadows.ShadowBuild;

@RunWith(HostRunner.class)
public class DeviceHelpersTest {
    private Activity activity;

    /**
     * Each test gets a freshly launched activity through the manifest launcher path.
     */
    @Before
    public void launch() {
        activity = MauiNativeActivityTest.launch().get();
    }

    private int windowFlags() {
        return activity.getWindow().getAttributes().flags;
    }

    @Test
    public void clipboardCopyPutsPlainTextOnceUiThreadRan() throws Exception {
        // EngineThread keeps idling the main looper until the copying thread ends, then once more,
        // so the clip is set before it is read.
        EngineThread.run(() -> new Clipboard(activity).Copy("friend code 1234"));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("friend code 1234", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void urlOpensInBrowserFromEngineThread() throws Exception {
        // The URL must arrive unchanged, query string included, as the data of an ACTION_VIEW
        // intent.
        EngineThread.run(() -> GSurl.open(activity, "https://example.com/news?id=3"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.com/news?id=3"), started.getData());
    }

    @Test
    public void deviceActivityReportsBuildFrameAndFlags() {
        // Only manufacturer and model are overridden; version and API level are compared with the
        // real Build values.
        ShadowBuild.setManufacturer("Maker");
        ShadowBuild.setModel("Phone 7");
        DeviceActivity device = new DeviceActivity(activity);
        assertEquals("Maker", device.getManufacture());
        assertEquals("Phone 7", device.getModel());
        assertEquals(Build.VERSION.RELEASE, device.getVersion());
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), device.getApiLevel());

        // The visible frame values are expected only after updateDeviceInfo, and they must equal
        // the decor view's own visible display frame exactly.
        device.updateDeviceInfo();
        android.graphics.Rect frame = new android.graphics.Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        assertEquals(frame.width(), device.getVisibleDisplayWidth(), 0);
        assertEquals(frame.height(), device.getVisibleDisplayHeight(), 0);
        assertEquals(frame.top, device.getVisibleDisplayTop(), 0);
        assertEquals(frame.bottom, device.getVisibleDisplayBottom(), 0);

        // FLAG_SECURE set blocks screen capture; enabling capture must clear that bit again.
        device.disableScreenCapture();
        assertTrue((windowFlags() & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        device.enableScreenCapture();
        assertEquals(0, windowFlags() & WindowManager.LayoutParams.FLAG_SECURE);
        device.hideStatusBar();
        assertTrue((windowFlags() & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void audioOutputFollowsTheChecksOrder() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        DeviceActivity device = new DeviceActivity(activity);
        // The codes follow the order of checks: nothing on gives 0, speakerphone 1, wired headset
        // 2 and Bluetooth A2DP 3, with the later setting winning while the earlier ones stay on.
        assertEquals(0, device.getAudioOutputHardware());
        audio.setSpeakerphoneOn(true);
        assertEquals(1, device.getAudioOutputHardware());
        audio.setWiredHeadsetOn(true);
        assertEquals(2, device.getAudioOutputHardware());
        audio.setBluetoothA2dpOn(true);
        assertEquals(3, device.getAudioOutputHardware());
        // With the default audio shadow the rate is expected to fail with NumberFormatException,
        // which reaches the caller.
        try {
            device.getAudioOutputSampleRate();
            fail("no output sample rate property");
        } catch (NumberFormatException expected) {
        }
    }

    @Implements(AudioSystem.class)
    public static class ShadowAudioSystemAt48k extends ShadowAudioSystem {
        @Implementation
        protected static int getPrimaryOutputSamplingRate() {
            return 48000;
        }
    }

    @Test
    @Config(shadows = ShadowAudioSystemAt48k.class)
    public void sampleRateComesFromTheAudioProperty() {
        assertEquals(48000, new DeviceActivity(activity).getAudioOutputSampleRate());
    }

    @Test
    public void keepScreenOnFromEngineThread() throws Exception {
        DeviceScreen screen = new DeviceScreen(activity);
        // The flag is set from another thread, then cleared from the test thread; both changes
        // must reach the window flags.
        EngineThread.run(() -> screen.keepScreenOn(true));
        assertTrue((windowFlags() & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        screen.keepScreenOn(false);
        assertEquals(0, windowFlags() & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void deviceStatusSeesSuperuserPackageCollectsAndMovesBack() {
        PackageInfo su = new PackageInfo();
        su.packageName = "com.noshufou.android.su";
        su.applicationInfo = new android.content.pm.ApplicationInfo();
        su.applicationInfo.packageName = su.packageName;
        // With this package installed in the shadow package manager, getStatus must return true.
        shadowOf(activity.getPackageManager()).installPackage(su);
        DeviceStatus status = new DeviceStatus(activity);
        assertTrue(status.getStatus());
        // execGc has no assert; the call must just complete.
        DeviceStatus.execGc();
        status.moveToBackground();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void permissionsCheckRequestAndRationale() {
        DevicePermission permission = new DevicePermission(activity);
        // With only CAMERA granted, code 3 passes, code 1 fails, and code 5, outside the four
        // codes requested below, fails too.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(permission.checkPermission(3));
        assertFalse(permission.checkPermission(1));
        assertFalse(permission.checkPermission(5));

        // A first argument of 0 makes no request and returns 0; with 4, all four codes go in order
        // into one request with request code 1, and 1 is returned.
        assertEquals(0, permission.requestPermission(0, 1, 2, 3, 4));
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(1, permission.requestPermission(4, 1, 2, 3, 4));
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        // Only GET_ACCOUNTS, code 2, needs a rationale here; codes 1 and 0 give false.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS, true);
        assertTrue(permission.shouldShowPermissionDesc(2));
        assertFalse(permission.shouldShowPermissionDesc(1));
        assertFalse(permission.shouldShowPermissionDesc(0));
    }

    @Test
    public void licenceCheckEndsNotLicensed() {
        DeviceChecker checker = new DeviceChecker(activity);
        checker.start();
        // The state stays 0 until the main looper is idled, and then it must be -1.
        assertEquals(0, checker.getState());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, checker.getState());
        checker.end();
    }
}
