/*
 * Sends video between two registered apps in one process. Frames enter through an external
 * capturer, through the camera with pre-processing, or through displayVFrame, and a Display
 * listener records what comes out as strings. invert and record are static so the wrapper can
 * reach them from the class and method names given to setPreProcess and setPostProcess. The I420
 * test frame is 4x2, which gives 8 bytes of Y and 2 each of U and V, 12 bytes in all. Most checks
 * compare against FRAME, the string a Display builds from one such frame on channel 0.
 */
package com.obtania.sidsdk;

import static com.obtania.sidsdk.SidSDKWrapper.SUPPORTED_FORMAT_I420;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.Logging;
import org.webrtc.VideoCapturerAndroid;

@RunWith(RobolectricTestRunner.class)
public class SidSDKMediaTest extends SidSDKTestBase
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * This list is static because record is static, so every test in the class shares it and a test
   * that reads it must clear it first.
   */
  private static final List<byte[]> processed = new ArrayList<>();

  /**
   * Only the first width*height bytes, the Y plane, are flipped. For 4x2 that is bytes 0..7, so 0
   * becomes -1 and 7 becomes -8, while U and V keep their values.
   */
  static void invert(byte[] data, int width, int height)
  {
    for (int i = 0; i < width * height; i++)
    {
      data[i] = (byte) ~data[i];
    }
  }

  static void record(byte[] data, int width, int height)
  {
    // Stores the array itself, not a copy.
    processed.add(data);
  }

  /** The frames an OnExternalDisplayListener got: "y u v strides rotation channel" each. */
  private static class Display implements SidSDKWrapper.OnExternalDisplayListener
  {
    final List<String> frames = new ArrayList<>();

    @Override
    public void onFrame(byte[] y, int strideY, byte[] u, int strideU, byte[] v, int strideV, int rotation, int channelId)
    {
      // The planes are joined with no separator, then come the strides, rotation and channel, each
      // after a space.
      frames.add(Arrays.toString(y) + Arrays.toString(u) + Arrays.toString(v) + " " + strideY + "/" + strideU + "/"
          + strideV + " " + rotation + " " + channelId);
    }
  }

  /** A 4x2 frame: 8 bytes of Y, then two planes of 2. */
  private static byte[] frame()
  {
    // The values 0..11 make every byte distinct, so a swap of the U and V planes shows in the
    // string.
    return new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
  }

  /**
   * The strides 4/2/2 follow from width 4: each chroma plane is half as wide as Y.
   */
  private static final String FRAME = "[0, 1, 2, 3, 4, 5, 6, 7][8, 9][10, 11] 4/2/2 0 0";

  /**
   * Only the capture size is set, and the other parameters keep their defaults.
   */
  private static SidSDKWrapper.SidSDKConfigParameters params(boolean externalCapturer)
  {
    SidSDKWrapper.SidSDKConfigParameters params = new SidSDKWrapper.SidSDKConfigParameters();
    params.setExternal_capturer(externalCapturer);
    params.setVideo_width(4);
    params.setVideo_height(2);
    return params;
  }

  /** Alice (1001, external capturer) in a video call with Bob (1002), who shows what he gets on display. */
  private App[] call(Display display)
  {
    // Alice's frames come only from sendExtCapturerFrameData. Bob passes what he receives to
    // display, which may be null.
    App alice = new App(context, params(true), "1001");
    App bob = new App(context, params(false), "1002");
    bob.sdk.setOnExternalDisplayListener(display);
    alice.sdk.p2pCall("1002", true, true, false, false, 0);
    bob.sdk.answerCall("1001", true, true, true, false, false);
    // The call is set up before any frame is sent.
    idle();
    return new App[] {alice, bob};
  }

  private static SurfaceHolder holder()
  {
    // SurfaceTexture(0) only serves to build a real Surface.
    Surface surface = new Surface(new SurfaceTexture(0));
    // The proxy answers every SurfaceHolder method with that surface, so only methods that return
    // a Surface, or return nothing, can be called on it.
    return (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
        new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> surface);
  }

  @Test
  public void externalCapturerAndDisplay()
  {
    List<String> capturer = new ArrayList<>();
    // A one-element array lets the anonymous listener pass the observer out to the test.
    SidSDKWrapper.ExternalCapturerObserver[] observer = new SidSDKWrapper.ExternalCapturerObserver[1];
    SidSDKWrapper.OnExternalCapturerListener listener = new SidSDKWrapper.OnExternalCapturerListener()
    {
      public void onValidChange(boolean isValid) { capturer.add("valid " + isValid); }
      public void setObserver(SidSDKWrapper.ExternalCapturerObserver o) { observer[0] = o; }
      public void setPreferFormat(int width, int height, int fps) { capturer.add(width + "x" + height + "@" + fps); }
      public void returnFrame(long timestamp) { capturer.add("return " + timestamp); }
    };
    Display display = new Display();
    App[] apps = call(display);
    // Setting the listener during a call is expected to report valid true and to ask at once for
    // the configured 4x2 at 15 fps.
    apps[0].sdk.setOnExternalCapturerListener(listener);
    assertEquals("[valid true, 4x2@15]", capturer.toString());

    // A return of 0 means the frame was accepted, and it reaches Bob's display as the first FRAME.
    assertEquals(0, apps[0].sdk.sendExtCapturerFrameData(frame(), SUPPORTED_FORMAT_I420, 4, 2, 0, 1));
    // The new send format is expected to reach the listener as 4x2@10.
    assertTrue(apps[0].sdk.setSendFormat(4, 2, 10));
    // A 12-byte frame pushed through the observer with timestamp 77 must come back through
    // returnFrame(77) and must also reach the display, which gives the second FRAME.
    observer[0].onFrame(frame(), 12, 0, 77);
    assertEquals("[valid true, 4x2@15, 4x2@10, return 77]", capturer.toString());
    assertEquals(List.of(FRAME, FRAME), display.frames);
    // 11 bytes is one short of the 12 a 4x2 I420 frame needs, so the frame is refused; format 7 on
    // the next line is not I420 and is refused as well.
    assertNotEquals(0, apps[0].sdk.sendExtCapturerFrameData(new byte[11], SUPPORTED_FORMAT_I420, 4, 2, 0, 1));
    assertNotEquals(0, apps[0].sdk.sendExtCapturerFrameData(frame(), 7, 4, 2, 0, 1));
    // A width of 0 is refused.
    assertFalse(apps[0].sdk.setSendFormat(0, 2, 10));

    // Bob was not set up with an external capturer, so the call returns 1 and the listener gets
    // nothing, which keeps the count at 4.
    apps[1].sdk.setOnExternalCapturerListener(listener);
    assertEquals(1, apps[1].sdk.sendExtCapturerFrameData(frame(), SUPPORTED_FORMAT_I420, 4, 2, 0, 1));
    assertEquals(4, capturer.size());
    // Clearing Alice's listener tells the old one valid false, its fifth entry.
    apps[0].sdk.setOnExternalCapturerListener(null);
    assertEquals("valid false", capturer.get(4));
  }

  @Test
  public void cameraWithPreProcess()
  {
    Camera.CameraInfo info = new Camera.CameraInfo();
    // Two cameras are registered so that switchCamera has one to move to.
    ShadowCamera.addCameraInfo(0, info);
    ShadowCamera.addCameraInfo(1, info);
    App alice = new App(context, params(false), "1001");
    App bob = new App(context, params(false), "1002");
    Display display = new Display();
    alice.sdk.setOnExternalDisplayListener(display);
    // Bob's camera frames pass through invert before they are sent.
    bob.sdk.setPreProcess(true, SidSDKMediaTest.class.getName(), "invert");
    alice.sdk.p2pCall("1002", true, true, false, false, 0);
    bob.sdk.answerCall("1001", true, true, true, false, false);
    idle();

    // the engine has handed Bob's camera capturer to the wrapper last
    VideoCapturerAndroid capturer = ReflectionHelpers.getStaticField(SidSDKWrapper.class, "capturerObj");
    // Alice's display shows the Y plane inverted (0 becomes -1) and the chroma planes in the order
    // [10, 11][8, 9].
    shadowOf(capturer.getCamera()).invokePreviewCallback(frame());
    assertEquals(List.of("[-1, -2, -3, -4, -5, -6, -7, -8][10, 11][8, 9] 4/2/2 0 0"), display.frames);

    Camera first = capturer.getCamera();
    boolean[] switched = new boolean[1];
    // switched is checked right after the call with no idle(), so the callback must run before
    // switchCamera returns.
    assertTrue(bob.sdk.switchCamera(() -> switched[0] = true));
    assertTrue(switched[0]);
    assertNotEquals(first, capturer.getCamera());

    // While the call is live the camera stays held, so a 200 ms wait returns false. After endCall
    // and idle() it is released and the capturer no longer has a camera.
    assertFalse(bob.sdk.waitCameraRelease(200));
    alice.sdk.endCall();
    idle();
    assertTrue(bob.sdk.waitCameraRelease(1000));
    assertNull(capturer.getCamera());
    assertFalse(bob.sdk.switchCamera(null));
  }

  @Test
  public void postProcessAndRefusals()
  {
    // processed is shared across tests, so leftovers from another test are removed first.
    processed.clear();
    // With no display listener, the frames Bob receives can go to post-processing.
    App[] apps = call(null);
    apps[1].sdk.setPostProcess(true, SidSDKMediaTest.class.getName(), "record");
    // Alice uses an external capturer, so her pre-process request is expected to be refused, and
    // Bob records the frame unchanged.
    apps[0].sdk.setPreProcess(true, SidSDKMediaTest.class.getName(), "invert");
    apps[0].sdk.sendExtCapturerFrameData(frame(), SUPPORTED_FORMAT_I420, 4, 2, 0, 1);
    assertEquals(1, processed.size());
    assertArrayEquals(frame(), processed.get(0));

    // With an external display set, Bob's post-process change is refused. Both refusals are read
    // from ShadowLog under the wrapper's class name.
    apps[1].sdk.setOnExternalDisplayListener(new Display());
    apps[1].sdk.setPostProcess(false, SidSDKMediaTest.class.getName(), "record");
    List<String> warnings = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(SidSDKWrapper.class.getName()))
    {
      warnings.add(item.msg);
    }
    assertTrue(warnings.contains("unsupport video pre processwhen enable external capturer"));
    assertTrue(warnings.contains("unsupport video post processwhen enable external display"));
  }

  @Test
  public void videoDisplay()
  {
    Display display = new Display();
    App[] apps = call(display);
    SidSDKWrapper bob = apps[1].sdk;
    // The surface binds user 1001 to channel 7, so the first frame reaches display tagged 7.
    bob.setSurface(holder(), "1001", 7, false);
    apps[0].sdk.sendExtCapturerFrameData(frame(), SUPPORTED_FORMAT_I420, 4, 2, 0, 1);
    // With display off the second frame is dropped, and after removeStream the third is dropped
    // too, so only one frame is recorded.
    bob.enableDisplay("1001", false);
    apps[0].sdk.sendExtCapturerFrameData(frame(), SUPPORTED_FORMAT_I420, 4, 2, 0, 1);
    bob.enableDisplay("1001", true);
    bob.removeStream("1001", 7);
    apps[0].sdk.sendExtCapturerFrameData(frame(), SUPPORTED_FORMAT_I420, 4, 2, 0, 1);
    assertEquals(List.of(FRAME.replace(" 0 0", " 0 7")), display.frames);

    // Channel 3 has no surface yet, so displayVFrame fails until setSurfaceForDisplayVFrame gives
    // it one. A short buffer also fails, and after unitDisplayVFrame the channel refuses frames
    // again.
    bob.initDisplayVFrame(3);
    assertFalse(bob.displayVFrame(3, frame(), SUPPORTED_FORMAT_I420, 4, 2, 0, false, false, false));
    bob.setSurfaceForDisplayVFrame(3, holder());
    assertTrue(bob.displayVFrame(3, frame(), SUPPORTED_FORMAT_I420, 4, 2, 0, false, false, false));
    assertFalse(bob.displayVFrame(3, new byte[11], SUPPORTED_FORMAT_I420, 4, 2, 0, false, false, false));
    bob.unitDisplayVFrame(3);
    assertFalse(bob.displayVFrame(3, frame(), SUPPORTED_FORMAT_I420, 4, 2, 0, false, false, false));
  }

  @Test
  public void muteAndGaussBlur()
  {
    // 1003 is registered but in no call, so setMute returns -1 and blur is refused.
    App outside = new App(context, params(true), "1003");
    assertEquals(-1, outside.sdk.setMute(true));
    assertFalse(outside.sdk.startGaussBlur(1000, 1));
    Display display = new Display();
    SidSDKWrapper alice = call(display)[0].sdk;
    assertEquals(0, alice.setMute(true));
    // A first argument of 0 is refused, while 1000 is accepted.
    assertFalse(alice.startGaussBlur(0, 1));
    assertTrue(alice.startGaussBlur(1000, 1));
    // Y alternates 0 and -1 (255). Blurred, every Y byte becomes 127, the mean 127.5 rounded down,
    // and U and V stay as they were.
    byte[] stripes = {0, -1, 0, -1, -1, 0, -1, 0, 8, 9, 10, 11};
    alice.sendExtCapturerFrameData(stripes, SUPPORTED_FORMAT_I420, 4, 2, 0, 1);
    // After the main looper advances one second, the blur no longer applies, so the second frame
    // arrives as sent.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    alice.sendExtCapturerFrameData(stripes, SUPPORTED_FORMAT_I420, 4, 2, 0, 1);
    assertEquals(List.of("[127, 127, 127, 127, 127, 127, 127, 127][8, 9][10, 11] 4/2/2 0 0",
        "[0, -1, 0, -1, -1, 0, -1, 0][8, 9][10, 11] 4/2/2 0 0"), display.frames);
  }

  @Test
  public void diagnostics() throws Exception
  {
    File dir = folder.getRoot();
    App[] apps = call(new Display());
    SidSDKWrapper alice = apps[0].sdk;
    alice.enableLogging(Logging.Severity.LS_INFO);
    // The 1 << 20 cap is 1,048,576 bytes.
    alice.dumpLogging(dir + "/log", 1 << 20, Logging.Severity.LS_INFO);
    alice.dumpTracing(dir + "/trace/tracer.txt", Logging.TraceLevel.TRACE_ALL);
    // With a null path the events go to DUMP_DIR_PATH/SIDSDK_DUMP/event.txt, the file read below.
    alice.dumpEventing(null);
    alice.dumpEsStreams(dir + "/es");
    apps[1].sdk.dumpYuvPictures(dir + "/yuv");
    alice.sendExtCapturerFrameData(frame(), SUPPORTED_FORMAT_I420, 4, 2, 0, 1);
    alice.dumpRtcp();
    // switch2AudioCall yields the message 10 that the log, trace and event checks look for.
    alice.switch2AudioCall();
    idle();

    File[] logs = new File(dir, "log").listFiles();
    String log = Files.readString(logs[0].toPath());
    // The thread name in brackets shows that enableLogging turned thread names on.
    assertTrue(log.contains("[" + Thread.currentThread().getName() + "] handle message 10"));
    assertTrue(Files.readString(dir.toPath().resolve("trace/tracer.txt")).contains("handle message 10"));
    File events = new File(ReflectionHelpers.getStaticField(SidSDKWrapper.class, "DUMP_DIR_PATH") + "/SIDSDK_DUMP/event.txt");
    assertTrue(Files.readString(events.toPath()).contains("user 1001 event 10 0 0"));
    // 12 bytes is the one 4x2 frame sent, found in Alice's ES dump and in Bob's YUV dump.
    assertEquals(12, new File(dir, "es").listFiles()[0].length());
    assertEquals(12, new File(dir, "yuv").listFiles()[0].length());
    List<String> rtcp = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SidSDKEngine"))
    {
      rtcp.add(item.msg);
    }
    // The last SidSDKEngine entry must be the RTCP summary: one 12-byte frame sent and nothing
    // received.
    assertTrue(rtcp.get(rtcp.size() - 1).endsWith("rtcp 1001 <-> 1002: sent 1 frames, 12 bytes; received 0 frames, 0 bytes"));

    // The sizes are taken after unInit, and they must stay the same while Bob ends the call, so
    // Alice's logging and event dumping must have stopped.
    alice.unInit();
    long logSize = logs[0].length();
    long eventsSize = events.length();
    apps[1].sdk.endCall();
    idle();
    assertEquals(logSize, logs[0].length());
    assertEquals(eventsSize, events.length());

    // an empty path made at run time means the default file in the current directory
    alice.dumpTracing(new String(""), Logging.TraceLevel.TRACE_ALL);
    // The message is written to tracer.txt in the working directory, which is read and then
    // deleted so no file is left behind.
    Logging.d("SidSDKMediaTest", "traced here");
    File tracer = new File("tracer.txt");
    String traced = Files.readString(tracer.toPath());
    tracer.delete();
    assertTrue(traced.contains("traced here"));
    // Logging's settings are static and outlive this test, so tracing is set back to TRACE_NONE.
    Logging.enableTracing(dir + "/trace/tracer.txt", EnumSet.of(Logging.TraceLevel.TRACE_NONE));
  }
}
