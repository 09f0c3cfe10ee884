/*
 * Stand-in for the maker's WebRTC org.webrtc.VideoCapturerAndroid, the camera capturer.
 * It opens an android.hardware.Camera, asks it for YV12 preview frames in the send format
 * and hands each one on; only the members that SidSDK and the engine's stand-in call.
 */
package org.webrtc;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.SystemClock;

public class VideoCapturerAndroid {

  private static final String TAG = "VideoCapturerAndroid";

  public interface FrameObserver {
    void onFrameCaptured(byte[] data, int width, int height, int rotation, long timestampNs);
  }

  private final int width;
  private final int height;
  private final int fps;
  private final FrameObserver frameObserver;
  private int cameraId;
  private Camera camera;

  /** Opens the first camera and starts its preview at width x height. */
  public VideoCapturerAndroid(int width, int height, int fps, FrameObserver frameObserver)
  {
    this.width = width;
    this.height = height;
    this.fps = fps;
    this.frameObserver = frameObserver;
    open(0);
  }

  private void open(int id)
  {
    cameraId = id;
    camera = Camera.open(id);
    Camera.CameraInfo info = new Camera.CameraInfo();
    Camera.getCameraInfo(id, info);
    final int rotation = info.orientation;
    Camera.Parameters parameters = camera.getParameters();
    parameters.setPreviewFormat(ImageFormat.YV12);
    parameters.setPreviewSize(width, height);
    parameters.setPreviewFrameRate(fps);
    camera.setParameters(parameters);
    camera.setPreviewCallback(new Camera.PreviewCallback() {
      @Override
      public void onPreviewFrame(byte[] data, Camera cam)
      {
        frameObserver.onFrameCaptured(data, width, height, rotation, SystemClock.elapsedRealtimeNanos());
      }
    });
    camera.startPreview();
    Logging.d(TAG, "camera " + id + " opened, " + width + "x" + height + "@" + fps);
  }

  public synchronized Camera getCamera()
  {
    return camera;
  }

  public synchronized boolean switchCamera(Runnable switchDoneEvent)
  {
    int count = Camera.getNumberOfCameras();
    if (camera == null || count < 2)
    {
      return false;
    }
    release();
    open((cameraId + 1) % count);
    if (switchDoneEvent != null)
    {
      switchDoneEvent.run();
    }
    return true;
  }

  /** Stops the preview and releases the camera. */
  public synchronized void release()
  {
    if (camera != null)
    {
      camera.setPreviewCallback(null);
      camera.stopPreview();
      camera.release();
      camera = null;
      Logging.d(TAG, "camera " + cameraId + " released");
    }
  }
}
