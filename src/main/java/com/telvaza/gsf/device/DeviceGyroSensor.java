/*
 * Listens to the gyroscope, accelerometer and magnetometer and keeps their latest readings for
 * polling. Gyroscope rates are turned to screen axes using the display rotation read once in the
 * constructor. Each accelerometer or magnetometer event recomputes the heading once both have been
 * seen. wakeUp registers for every listed sensor of those types and sleep unregisters them; the
 * sleeping flag makes a repeated call to either do nothing. The constructor calls wakeUp, so
 * listening starts at creation.
 */
package com.telvaza.gsf.device;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

import java.util.List;

public class DeviceGyroSensor implements SensorEventListener {
    /**
     * True only when the last wakeUp found a gyroscope; the accelerometer and magnetometer do not
     * count.
     */
    private boolean enabled = false;
    private boolean sleeping = true;
    private float[] speed = {0,0,0};
    /**
     * Null until the first reading arrives; the heading is computed only when both are non-null.
     */
    private float[] accelerometer = null;
    private float[] magnetometer = null;
    /**
     * Azimuth in radians from SensorManager.getOrientation; it stays 0 until both field readings
     * exist.
     */
    private float orientation = 0;
    /**
     * Read once, so a later rotation change is not seen by this object.
     */
    private int displayRotation = 0;
    private SensorManager sensorManager;
    
    public DeviceGyroSensor(Activity activity) {
        sensorManager = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);

        WindowManager windowManager = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE); 
        displayRotation = windowManager.getDefaultDisplay().getRotation();

        wakeUp();
    }
    public float getOrientation() {
    	return orientation;
    }
	public float getSpeedX() {
		return speed[0];
	}
	
	public float getSpeedY() {
		return speed[1];
	}
	
	public float getSpeedZ() {
		return speed[2];
	}
    public boolean is_enable()
    {
    	return enabled;
    }
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) 
	{
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) 
	{
        boolean calcOrientation = false;
    	
	    switch (event.sensor.getType()) {
	        case Sensor.TYPE_GYROSCOPE:
	        	// Cloned because the framework may reuse the event's array.
	        	speed = event.values.clone();
	            // Turns x and y to follow the screen axes in landscape: 90 negates the new x, e.g.
	            // (1, 2, 3) becomes (-2, 1, 3), and 270 the new y, giving (2, -1, 3).
	            if(displayRotation == Surface.ROTATION_90) {
	            	float temp = speed[0];
	            	speed[0] = speed[1] * -1;
	            	speed[1] = temp;
	            } else if(displayRotation == Surface.ROTATION_270) {
	            	float temp = speed[0];
	            	speed[0] = speed[1];
	            	speed[1] = temp * -1;
	            }
	            break;
	        case Sensor.TYPE_MAGNETIC_FIELD:
	            magnetometer = event.values.clone();
	            calcOrientation = true;
	            break;
	        case Sensor.TYPE_ACCELEROMETER:
	            accelerometer = event.values.clone();
	            calcOrientation = true;
	            break;
	    }
	    if(calcOrientation && accelerometer!=null && magnetometer!=null) {
		    float[] R = new float[9];
            // The inclination matrix is passed as null because only the rotation is needed.
            SensorManager.getRotationMatrix(R, null, accelerometer, magnetometer);
	        float[] outR = new float[9];
            // AXIS_X and AXIS_Y keep the device axes as they are, so outR equals R.
            SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_X, SensorManager.AXIS_Y, outR);
    	    float[] values = new float[3];
            SensorManager.getOrientation(outR, values);
            // Only the azimuth is kept; pitch and roll in values[1] and values[2] are dropped.
            orientation = values[0];
	    }
	}
    public void sleep()
    {
        if (sleeping==false)
        {
			// The readings are kept, so after wakeUp the first field event can pair with an old
			// reading of the other sensor.
			sensorManager.unregisterListener(this);
            sleeping = true;
        }
    }
    public void wakeUp()
    {
        if (sleeping==true)
        {
        	enabled = false;
        	List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
        	for(Sensor sensor: sensors) {
        		switch(sensor.getType()) {
        		case Sensor.TYPE_GYROSCOPE:
                    // The gyroscope uses the faster game rate; the field sensors only feed the
                    // heading, so they use the UI rate.
                    sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
                    enabled = true;
        			break;
        		case Sensor.TYPE_ACCELEROMETER:
                    sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        			break;
        		case Sensor.TYPE_MAGNETIC_FIELD:
                    sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        			break;
        		}
        	}
            sleeping = false;
        }
    }
}
