/*
 * Streams the back camera's preview into an OpenGL external texture through one static instance,
 * so callers use only the static methods, after initialize. The caller gives the GL texture name
 * and preview size with setTexture, then startCamera or onResume builds a SurfaceTexture on that
 * texture and opens the camera on an AsyncTask. The task configures and starts the preview once
 * the camera arrives. Each new frame sets frameAvailable, and updateCamera, run on the thread that
 * owns the GL context, latches the newest frame with updateTexImage. Closing cancels the task,
 * which releases the camera whether it has opened yet or not, and then releases the
 * SurfaceTexture.
 */
package com.telvaza.gsf.device;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

public class DeviceCamera {
	private static String TAG = "DeviceCamera";
	/**
	 * The static entry points do nothing while this is null.
	 */
	private static DeviceCamera instance = null;
	public static void initialize() {
		instance =  new DeviceCamera();
	}
    public static void startCamera() {
    	if(instance!=null) {
    		instance.openCameraPreview();
    	}
    }
    public static void stopCamera() {
    	if(instance != null) {
    		instance.closeCameraPreview();
    	}
    }
    
	//external texture from SurfaceTexture
    private SurfaceTexture surfaceTexture;
    /**
     * The GL texture name; 0 means no texture, and opening does nothing while it is 0.
     */
    private int textureId = 0;

    //camera capture
    private CameraOpenTask cameraTask = null;
    
    //camera size and orientation
    private int previewWidth = 0;
    private int previewHeight = 0;
    /**
     * The back camera's clockwise mount angle from CameraInfo, set by findBackCameraId.
     */
    private int orientation = 0;
    /**
     * Set by the SurfaceTexture frame callback and cleared by updateCameraPreview or by close.
     */
    private boolean frameAvailable = false;
    
    //OnActivity onPause()/onResume()
    public static void setTexture(int textureId, int width, int height) {
    	if(instance != null) {
    		instance.textureId = textureId;
    		instance.previewWidth = width;
    		instance.previewHeight = height;
    	}
    }
    public static void onResume(int textureId) {
    	if(instance!=null) {
    		instance.onResumeCamera(textureId);
    	}
    }
    public static void onPause() {
    	if(instance!=null) {
    		instance.onPauseCamera();
    	}
    }
    public static void updateCamera() {
    	if(instance!=null) {
    		instance.updateCameraPreview();
    	}
    }
    public static int getOrientation() {
    	// 90 is returned before initialize, and before any back camera has been looked up.
    	int result = 90;
    	if(instance!=null) {
    		result = instance.orientation;
    	}
    	return result;
    }
    private void onResumeCamera(int textureId) {
    	// Resuming needs a non-zero texture and a size from an earlier setTexture; otherwise the
    	// camera stays closed.
    	if(textureId != 0 && previewWidth>0 && previewHeight>0) {
    		this.textureId = textureId;
    		openCameraPreview();
    	}
    }

    private void onPauseCamera() {
        closeCameraPreview();
        // With the texture cleared, a later startCamera does nothing until onResume or setTexture
        // supplies a texture again.
        this.textureId = 0;
    }
    
    private void updateCameraPreview() {
    	if(frameAvailable) {
    		frameAvailable = false;
    		synchronized(this) {
    			// updateTexImage must run on the thread whose GL context owns the texture. The
    			// lock keeps close from releasing the SurfaceTexture during the call.
    			surfaceTexture.updateTexImage();
    		}
    	}
    }
    private void openCameraPreview() {

        synchronized (this) {
        	if(textureId != 0) {
                // Each open makes a new SurfaceTexture; any earlier open is closed first, which
                // releases its camera and texture.
                closeCameraPreview();
                surfaceTexture = new SurfaceTexture(textureId);

                surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                        frameAvailable = true;
                    }
                });
                
                // The camera id and orientation are looked up again on each open.
                int cameraId = findBackCameraId();
                cameraTask = new CameraOpenTask();
                // Camera.open can block, so it runs off the calling thread; the rest of the setup
                // finishes in onPostExecute.
                cameraTask.execute(new Integer[]{cameraId});
                
            }
        }
    }
    private void closeCameraPreview() {
        synchronized (this) {
            SurfaceTexture released = surfaceTexture;
            surfaceTexture = null;
            if(cameraTask!=null) {
                cameraTask.cancel();
            }
            // The texture is released after the camera that previews into it. A frame flag it
            // left is dropped, so updateCamera has no texture to update.
            if(released != null) {
                released.release();
            }
            frameAvailable = false;
        }
    }
    /**
     * Returns the last index whose camera faces back, or 0 when none does; e.g. cameras [front,
     * back] give 1. orientation changes only when a back camera is found.
     */
    private int findBackCameraId()
    {
    	int numCameras = Camera.getNumberOfCameras();
    	int backId = 0;
    	for(int i = 0; i < numCameras; i++)
    	{
    		CameraInfo info = new CameraInfo();
    		Camera.getCameraInfo(i, info);
    		
    		//find back
    		if(info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
    		{
    			Log.d("GSF", "back camera ID:" + Integer.toString(i));
    			orientation = info.orientation;
    			backId = i;
    		}
    		else if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
    		{
    			Log.d("GSF", "front camera ID:" + Integer.toString(i));
    		}
    		else 
    		{
    			Log.d("GSF", "unknown camera ID" + Integer.toString(i));
    		}
    		
    		//camera orientation
    		Log.d("GSF", "camera ID:" + Integer.toString(i) + ", orientation:" + Integer.toString(info.orientation));
    	}
    	Log.d("GSF", "open camera ID:" + Integer.toString(backId));
    	return backId;
    }
    
    /**
     * One task is made per open. Its lock guards camera and cancelled, because cancel runs on the
     * caller's thread and onPostExecute runs on the main thread.
     */
    private final class CameraOpenTask extends AsyncTask {
        private DeviceCamera owner = DeviceCamera.this;
    	private Camera camera = null;
    	private boolean cancelled = false;
    	
    	private Camera openCamera(Integer... args) {
    		Camera camera = null;
    		try {
    			// A failed open is logged and yields null, which onPostExecute treats as no
    			// camera.
    			camera = Camera.open(args[0]);
    		} catch(Exception e) {
    			e.printStackTrace();
    		}
    		return camera;
    	}
    	
    	private void releaseCamera() {
    		if(camera != null) {
        		// The preview is stopped before release, and the field is nulled so a second call
        		// does nothing.
        		camera.stopPreview();
    			camera.release();
    			camera = null;
    		}
    	}
    	
    	/**
    	 * If the camera has not arrived yet, this only marks the task, and onPostExecute releases
    	 * the camera when it comes.
    	 */
    	public final void cancel() {
    		synchronized(this) {
    			if(camera != null) {
    				releaseCamera();
    			} else {
    				cancelled = true;
    			}
    		}
    	}
		
		@Override
		protected final Object doInBackground(Object[] args) {
			return openCamera((Integer[])args);
		}

		@Override
		protected final void onPostExecute(Object arg) {
			Camera camera = (Camera)arg;
			
			synchronized(this) {
				this.camera = camera;
				// Cancel came before the camera arrived, so it is released and no preview starts.
				if(cancelled) {
					releaseCamera();
					cancelled = false;
				} else if(this.camera != null) {
	                Parameters parameters = this.camera.getParameters();
	                parameters.setPreviewSize(owner.previewWidth, owner.previewHeight);
	                parameters.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
	                // If setParameters throws with continuous-video focus, it retries on fresh
	                // parameters with only the preview size; a second failure propagates.
	                try {
                        this.camera.setParameters(parameters);
	                } catch(Exception e) {
                        parameters = this.camera.getParameters();
                        parameters.setPreviewSize(owner.previewWidth, owner.previewHeight);
                        this.camera.setParameters(parameters);
	                }
                    this.camera.setDisplayOrientation(0);

	                try {
    	                // The preview goes into the SurfaceTexture made by openCameraPreview; an
    	                // IOException is rethrown unchecked.
    	                this.camera.setPreviewTexture(owner.surfaceTexture);
	                } catch(IOException ioe) {
                        Log.v(TAG, "setPreviewTexture Error");
                		throw new RuntimeException(ioe);
	                }
                    try {
                        this.camera.startPreview();
                    } catch(Exception e) {
                        // A failed start is logged and the preview stopped; the camera stays held
                        // until cancel releases it.
                        Log.w(TAG, "startPreview Error", e);
                        this.camera.stopPreview();
                    }
				}
			}
			
		}
    }
}
