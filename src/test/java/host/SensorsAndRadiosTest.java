/*
 * Checks the device wrappers against Robolectric shadows of the sensor, camera, location, Wi-Fi
 * and connectivity services. Each test sets the shadow's state, drives the wrapper through its
 * static or instance calls, and reads back values or which listeners and devices are open. Some
 * wrapper work is posted to the main looper or run as an AsyncTask, so tests idle the looper or
 * run tasks inline before asserting. The camera checks reach private fields by reflection, because
 * the camera object and the frame flag are not exposed.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.Surface;

import com.telvaza.app.Network.GpsAndroid;
import com.telvaza.app.Network.WifiAndroid;
import com.telvaza.gsf.device.DeviceCamera;
import com.telvaza.gsf.device.DeviceGyroSensor;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(HostRunner.class)
public class SensorsAndRadiosTest {
    private Activity activity;

    @Before
    public void launch() {
        activity = MauiNativeActivityTest.launch().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gyroRatesSwapForRotationAndHeadingNeedsBothReadings() {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        for (Sensor s : Arrays.asList(gyro, accel, magnet)) {
            shadowOf(sensors).addSensor(s);
        }
        // The display rotation is set before the sensor wrapper is built, and it decides how raw
        // gyro axes are swapped.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        DeviceGyroSensor device = new DeviceGyroSensor(activity);
        // One listener is registered for the gyroscope and the magnetic sensor.
        assertTrue(device.is_enable());
        assertTrue(shadowOf(sensors).hasListener(device, gyro));
        assertTrue(shadowOf(sensors).hasListener(device, magnet));

        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyro, new float[] {1, 2, 3}).build());
        // At 270 degrees the raw rates (1, 2, 3) become x = 2 (raw y), y = -1 (negated raw x),
        // with z = 3 unchanged.
        assertEquals(2, device.getSpeedX(), 0);
        assertEquals(-1, device.getSpeedY(), 0);
        assertEquals(3, device.getSpeedZ(), 0);

        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnet, new float[] {20, 0, -40}).build());
        // With only a magnetic reading the heading stays 0; it is computed once an accelerometer
        // reading exists as well.
        assertEquals(0, device.getOrientation(), 0);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[] {0, 0, 9.81f}).build());
        // Gravity straight along z with the field (20, 0, -40) gives a heading of -π/2, within
        // 1e-4.
        assertEquals(-Math.PI / 2, device.getOrientation(), 1e-4);

        // sleep removes every listener of the wrapper and wakeUp registers them again.
        device.sleep();
        assertFalse(shadowOf(sensors).hasListener(device));
        device.wakeUp();
        assertTrue(shadowOf(sensors).hasListener(device, gyro));
    }

    @Test
    public void gyroRatesSwapForRotation90() {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sensors).addSensor(gyro);
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        DeviceGyroSensor device = new DeviceGyroSensor(activity);
        // The event is handed straight to onSensorChanged, without the sensor manager.
        device.onSensorChanged(SensorEventBuilder.newBuilder(gyro, new float[] {1, 2, 3}).build());
        // At 90 degrees the swap is reversed: x = -2 (negated raw y), y = 1 (raw x).
        assertEquals(-2, device.getSpeedX(), 0);
        assertEquals(1, device.getSpeedY(), 0);
    }

    @Test
    public void cameraPreviewsBackCameraAndReopensOnResume() {
        // AsyncTasks run inline, so opening the camera completes within the posted work.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 1 is the back camera; its orientation of 270 replaces the value reported
        // before start.
        back.orientation = 270;
        ShadowCamera.addCameraInfo(0, front);
        ShadowCamera.addCameraInfo(1, back);

        // Before any camera is opened the reported orientation is 90.
        assertEquals(90, DeviceCamera.getOrientation());
        DeviceCamera.initialize();
        // Texture name 7 and a 640 by 480 preview; the preview width must match.
        DeviceCamera.setTexture(7, 640, 480);
        DeviceCamera.startCamera();
        idle();
        assertEquals(270, DeviceCamera.getOrientation());
        // The back camera, id 1, is chosen over the front one at id 0.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Object instance = ReflectionHelpers.getStaticField(DeviceCamera.class, "instance");
        Camera camera = openedCamera(instance);
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(640, camera.getParameters().getPreviewSize().width);

        frameArrives(instance);
        DeviceCamera.updateCamera();
        // updateCamera consumes the pending frame and clears the frame flag.
        assertFalse(ReflectionHelpers.<Boolean>getField(instance, "frameAvailable"));

        frameArrives(instance);
        DeviceCamera.onPause();
        assertTrue(shadowOf(camera).isReleased());
        // updateCamera after onPause, with a frame still pending and the camera released, must not
        // fail.
        DeviceCamera.updateCamera();
        DeviceCamera.onResume(7);
        idle();
        Camera reopened = openedCamera(instance);
        assertTrue(shadowOf(reopened).isPreviewing());
        // Resume opens a new Camera object rather than reusing the released one.
        assertFalse(reopened == camera);
        DeviceCamera.onResume(7);
        idle();
        // A second resume releases the camera opened by the first and opens another one.
        assertTrue(shadowOf(reopened).isReleased());
        assertTrue(shadowOf(openedCamera(instance)).isPreviewing());
    }

    private static void frameArrives(Object deviceCamera) {
        SurfaceTexture texture = ReflectionHelpers.getField(deviceCamera, "surfaceTexture");
        // postEventFromNative is the private static hook that fires the texture's frame-available
        // listener, and here it stands for a frame from the camera.
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
        idle();
    }

    private static Camera openedCamera(Object deviceCamera) {
        // The open camera lives in the camera field of the wrapper's cameraTask.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(deviceCamera, "cameraTask"), "camera");
    }

    private static Location fix(String provider, double latitude, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(139.7);
        location.setAccuracy(accuracy);
        // The current time on each fix keeps the interval between fixes positive, together with
        // the sleeps in the GPS test.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void gpsRegistersEnabledProvidersAndFiltersFixes() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // Initialization reads which providers are enabled: GPS on, network off.
        assertTrue(GpsAndroid.initialize(activity));
        assertTrue(GpsAndroid.isGpsEnabled());
        assertFalse(GpsAndroid.isNetworkEnabled());

        GpsAndroid.setGpsScanSetting(1000, 5);
        // Fixes with an accuracy over 100 are dropped, so the fix at 20 counts and the one at 500
        // does not.
        GpsAndroid.setLimitAccuracy(100);
        GpsAndroid.start();
        // Starting twice still registers one listener.
        GpsAndroid.start();
        // Registration is posted to the main looper, so no listener exists until it is idled.
        assertTrue(shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        idle();
        assertEquals(1, shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        assertTrue(shadowOf(manager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());

        // The 5 ms pause makes the measured scan interval at least 0.005.
        Thread.sleep(5);
        shadowOf(manager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 35.6, 20));
        idle();
        assertEquals(1, GpsAndroid.getScanCount());
        assertEquals(35.6, GpsAndroid.getLatitude(), 1e-9);
        assertTrue(GpsAndroid.getScanInterval() >= 0.005f);
        assertTrue(GpsAndroid.isScanGpsProvider());

        Thread.sleep(5);
        shadowOf(manager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 10, 500));
        idle();
        assertEquals(1, GpsAndroid.getScanCount());
        // The rejected fix leaves the count and the latitude of the first fix unchanged.
        assertEquals(35.6, GpsAndroid.getLatitude(), 1e-9);

        GpsAndroid.stop();
        assertTrue(shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        // stop removes the listener and resets the scan count to 0.
        assertEquals(0, GpsAndroid.getScanCount());

        GpsAndroid.openGpsSetting(activity);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(GpsAndroid.getExternalStorageDirectory().endsWith("DCIM"));
    }

    private static ScanResult network(String ssid, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        // The BSSID embeds the level, so every entry is unique and readable in the result string.
        result.BSSID = "00:11:22:33:44:" + level;
        result.level = level;
        return result;
    }

    @Test
    public void wifiStateConnectionAndScan() {
        WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network means not connected; a connected Wi-Fi network means connected.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(WifiAndroid.isNetworkConnected(activity));
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(WifiAndroid.isNetworkConnected(activity));

        wifi.setWifiEnabled(false);
        assertFalse(WifiAndroid.isEnabled(activity));
        // A scan with Wi-Fi disabled returns null.
        assertNull(WifiAndroid.scan(activity, 2, -80));

        wifi.setWifiEnabled(true);
        assertTrue(WifiAndroid.isEnabled(activity));
        shadowOf(wifi).setScanResults(Arrays.asList(network("home", -40), network("far", -90),
                network("cafe", -60), network("office", -70)));
        // At most 2 results at -80 or stronger: far at -90 is dropped, home at -40 and cafe at -60
        // are kept in order of strength, and office at -70 misses the count of 2.
        byte[] scan = WifiAndroid.scan(activity, 2, -80);
        // The result is a fixed 128-byte buffer of ssid|bssid|level, entries; trim removes the
        // fill after the last comma.
        assertEquals(128, scan.length);
        assertEquals("home|00:11:22:33:44:-40|-40,cafe|00:11:22:33:44:-60|-60,",
                new String(scan, StandardCharsets.UTF_8).trim());
    }
}
