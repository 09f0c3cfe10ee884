/*
 * Stand-in for the native engine libsidsdk: Robolectric shadows of SidSDKWrapper's native methods and of
 * NativeObserver's nativeOnFrameCaptured. A process-wide table stands in for the engine's server, so that the
 * SidSDKWrapper instances of one process register, call each other and share rooms. It answers the Java side the
 * way the engine does: events through SidSDKWrapper.postEventFromNative, and the @CalledByNative methods.
 * It draws nothing on surfaces; frames go from sender to peers as byte arrays.
 */
package com.obtania.sidsdk.stubs;

import static com.obtania.sidsdk.SidSDKWrapper.*;

import android.content.Context;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.Surface;

import com.obtania.sidsdk.SidAudioManager;
import com.obtania.sidsdk.SidCallMessage;
import com.obtania.sidsdk.SidSDKWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.webrtc.Logging;
import org.webrtc.VideoCapturerAndroid;

/**
 * Replaces SidSDKWrapper's native methods under Robolectric with Java code that links every
 * wrapper in the process through static tables of registered users, rooms and external-capturer
 * handles, changed under the class lock. Each outcome reaches the Java side through post, which
 * calls postEventFromNative with the reference saved by native_setup. While a session is connected
 * with video and the external capturer is off, updateCamera keeps a VideoCapturerAndroid open. Its
 * frames and external ones go through sendFrame, which may blur luma, dumps, counts per peer and
 * calls receive on every other member. receive feeds the post-process hook or, with external
 * display on, the wrapper's onFrame.
 */
@Implements(value = SidSDKWrapper.class, isInAndroidSdk = false)
public class ShadowSidSDKWrapper
{
  private static final String TAG = "SidSDKEngine";

  /** A P2P call or a room: its members and the media it carries. */
  private static final class Session
  {
    final MODE_TYPE mode;
    final String roomId;
    final List<ShadowSidSDKWrapper> members = new ArrayList<>();
    boolean audio;
    boolean video;
    boolean connected;

    Session(MODE_TYPE mode, String roomId, boolean audio, boolean video)
    {
      this.mode = mode;
      this.roomId = roomId;
      this.audio = audio;
      this.video = video;
    }

    void announce()
    {
      for (ShadowSidSDKWrapper member : members)
      {
        member.post(SIDSDK_STATUS_LIVE_MESSAGE, mode.getIndex(), members.size(), roomId);
      }
    }
  }

  private static final Map<String, ShadowSidSDKWrapper> users = new HashMap<>();
  private static final Map<String, Session> rooms = new HashMap<>();
  private static final Map<Long, ShadowSidSDKWrapper> observers = new HashMap<>();
  private static int nextRoom = 1000;
  private static long nextObserver = 1;
  private static String fieldTrials = "";
  private static boolean tracing = false;
  private static PrintWriter tracer = null;

  @RealObject
  private SidSDKWrapper real;
  private Object weakRef;
  private Context context;
  private String givenId;
  private String id;
  private String nickname = "";
  private Session session;
  private USER_ROLE_TYPE role;
  private VideoCapturerAndroid capturer;
  private boolean externalCapturer;
  private boolean externalDisplay;
  private long observerHandle;
  private int sendWidth;
  private int sendHeight;
  private int sendFps;
  private Method preProcess;
  private Method postProcess;
  private final Map<String, Integer> channels = new HashMap<>();
  private final Set<String> disabled = new HashSet<>();
  private final Set<String> removed = new HashSet<>();
  private final Map<Integer, Surface> displays = new HashMap<>();
  private long blurUntil;
  private int blurRadius;
  private File esDir;
  private File yuvDir;
  // per peer: frames sent, bytes sent, frames received, bytes received
  private final Map<String, long[]> rtcp = new LinkedHashMap<>();

  @Resetter
  public static synchronized void reset()
  {
    users.clear();
    rooms.clear();
    observers.clear();
    nextRoom = 1000;
    fieldTrials = "";
    shutdownInternalTracer();
  }

  private void post(int what, int arg1, int arg2, Object obj)
  {
    if (tracing && tracer != null)
    {
      tracer.println("user " + id + " event " + what + " " + arg1 + " " + arg2 + (obj instanceof String ? " " + obj : ""));
      tracer.flush();
    }
    ReflectionHelpers.callStaticMethod(SidSDKWrapper.class, "postEventFromNative",
        ClassParameter.from(Object.class, weakRef), ClassParameter.from(int.class, what),
        ClassParameter.from(int.class, arg1), ClassParameter.from(int.class, arg2),
        ClassParameter.from(Object.class, obj));
  }

  private static boolean numeric(String s)
  {
    return s != null && !s.isEmpty() && s.chars().allMatch(Character::isDigit);
  }

  /* Set-up */

  @Implementation
  protected void native_setup(Object sidsdk_this)
  {
    weakRef = sidsdk_this;
  }

  @Implementation
  protected int _init(Object ctx)
  {
    context = (Context) ctx;
    return 0;
  }

  @Implementation
  protected void _unInit()
  {
    synchronized (ShadowSidSDKWrapper.class)
    {
      if (session != null)
      {
        leave(false);
      }
      users.remove(id);
      id = null;
      context = null;
    }
  }

  @Implementation
  protected static synchronized void initializeFieldTrials(String fieldTrialsInitString)
  {
    fieldTrials = fieldTrialsInitString == null ? "" : fieldTrialsInitString;
  }

  @Implementation
  protected static synchronized String nativeFieldTrialsFindFullName(String name)
  {
    String[] parts = fieldTrials.split("/");
    for (int i = 0; i + 1 < parts.length; i += 2)
    {
      if (parts[i].equals(name))
      {
        return parts[i + 1];
      }
    }
    return "";
  }

  /* Registration */

  @Implementation
  protected boolean _register(String user)
  {
    synchronized (ShadowSidSDKWrapper.class)
    {
      if (context == null)
      {
        return false;
      }
      givenId = user;
      if (!numeric(user))
      {
        post(SIDSDK_STATUS_REGISTER_FAIL, REGISTER_ERR_NOT_NUMERICAL_ID, 0, null);
      }
      else if (id != null)
      {
        post(SIDSDK_STATUS_REGISTER_FAIL, REGISTER_ERR_MULTIPLE_TIMES_SEND, 0, null);
      }
      else if (users.containsKey(user))
      {
        post(SIDSDK_STATUS_REGISTER_FAIL, REGISTER_ERR_UNKNOWN, 0, null);
      }
      else
      {
        id = user;
        users.put(id, this);
        post(SIDSDK_STATUS_REGISTED, 0, 0, null);
      }
      return true;
    }
  }

  @Implementation
  protected boolean _forceRegister()
  {
    synchronized (ShadowSidSDKWrapper.class)
    {
      if (givenId == null)
      {
        return false;
      }
      ShadowSidSDKWrapper holder = users.get(givenId);
      if (holder != null && holder != this)
      {
        holder._unRegister();
      }
      if (id != null)
      {
        users.remove(id);
      }
      id = givenId;
      users.put(id, this);
      post(SIDSDK_STATUS_REGISTED, 0, 0, null);
      return true;
    }
  }

  @Implementation
  protected boolean _unRegister()
  {
    synchronized (ShadowSidSDKWrapper.class)
    {
      if (id == null)
      {
        post(SIDSDK_STATUS_UNREGISTER_FAIL, REGISTER_ERR_UNKNOWN, 0, null);
        return true;
      }
      if (session != null)
      {
        leave(true);
      }
      users.remove(id);
      id = null;
      post(SIDSDK_STATUS_UNREGISTED, 0, 0, null);
      return true;
    }
  }

  @Implementation
  protected void _setnickname(String user_name)
  {
    nickname = user_name;
  }

  @Implementation
  protected void _tryConnect()
  {
    if (id != null)
    {
      post(SIDSDK_STATUS_REGISTED, 0, 0, null);
    }
  }

  /* P2P calls */

  @Implementation
  protected boolean _p2pCall(String user, boolean audio, boolean video, boolean data, boolean app)
  {
    synchronized (ShadowSidSDKWrapper.class)
    {
      if (id == null || session != null)
      {
        return false;
      }
      ShadowSidSDKWrapper callee = users.get(user);
      if (!numeric(user))
      {
        post(SIDSDK_STATUS_CALL_END, CALL_STATUS_ERR_NOT_NUMERICAL_USER_ID, 0, null);
      }
      else if (callee == null || callee == this || callee.session != null)
      {
        post(SIDSDK_STATUS_CALL_END, CALL_STATUS_ERR_RES_CALL_OUT, 0, null);
      }
      else
      {
        Session call = new Session(MODE_TYPE.P2P, null, audio, video);
        call.members.add(this);
        call.members.add(callee);
        session = call;
        callee.session = call;
        SidCallMessage message = new SidCallMessage(id, nickname, callee.id, callee.nickname, audio, video, data, app);
        post(SIDSDK_STATUS_CALL_OUT, 0, 0, message);
        callee.post(SIDSDK_STATUS_CALL_IN, 0, 0, message);
      }
      return true;
    }
  }

  @Implementation
  protected boolean _answerCall(String user, boolean accept, boolean audio, boolean video, boolean data, boolean app)
  {
    synchronized (ShadowSidSDKWrapper.class)
    {
      Session call = session;
      if (call == null || call.mode != MODE_TYPE.P2P || call.connected || call.members.get(1) != this
          || !call.members.get(0).id.equals(user))
      {
        return false;
      }
      if (!accept)
      {
        leave(true);
        return true;
      }
      ShadowSidSDKWrapper caller = call.members.get(0);
      SidCallMessage message = new SidCallMessage(caller.id, caller.nickname, id, nickname, audio, video, data, app);
      call.audio = audio;
      call.video = video;
      call.connected = true;
      for (ShadowSidSDKWrapper member : call.members)
      {
        member.post(SIDSDK_STATUS_CALL_ACCEPT, 0, 0, message);
        member.startMedia();
      }
      return true;
    }
  }

  @Implementation
  protected boolean _endCall()
  {
    synchronized (ShadowSidSDKWrapper.class)
    {
      if (session == null)
      {
        return false;
      }
      leave(true);
      return true;
    }
  }

  /** Ends this side's part in its session; a P2P call or a master's room ends for all. */
  private void leave(boolean notify)
  {
    Session left = session;
    session = null;
    left.members.remove(this);
    updateCamera();
    if (left.mode == MODE_TYPE.P2P || role == USER_ROLE_TYPE.MASTER)
    {
      for (ShadowSidSDKWrapper member : left.members)
      {
        member.session = null;
        member.role = null;
        member.updateCamera();
        member.post(SIDSDK_STATUS_CALL_END, CALL_STATUS_FAR_END_CALL, 0, null);
      }
      rooms.remove(left.roomId);
    }
    else
    {
      left.announce();
    }
    role = null;
    if (notify)
    {
      post(SIDSDK_STATUS_CALL_END, CALL_STATUS_NEAR_END_CALL, 0, null);
    }
  }

  @Implementation
  protected boolean _switch2AudioCall()
  {
    return switchMedia(false);
  }

  @Implementation
  protected boolean _switch2VideoCall()
  {
    return switchMedia(true);
  }

  private boolean switchMedia(boolean video)
  {
    synchronized (ShadowSidSDKWrapper.class)
    {
      Session call = session;
      if (call == null || call.mode != MODE_TYPE.P2P || !call.connected)
      {
        return false;
      }
      call.video = video;
      for (ShadowSidSDKWrapper member : call.members)
      {
        member.updateCamera();
        member.post(member == this ? SIDSDK_STATUS_SWITCH_MEDIA_RET_MESSAGE : SIDSDK_STATUS_SWITCH_MEDIA_MESSAGE,
            video ? 1 : 0, 0, null);
      }
      return true;
    }
  }

  /* Rooms */

  @Implementation
  protected boolean _liveMasterCall(boolean audio, boolean video, boolean data, boolean app)
  {
    return createRoom(MODE_TYPE.LIVE, audio, video);
  }

  @Implementation
  protected boolean _conferenceMasterCall(boolean audio, boolean video, boolean data, boolean app)
  {
    return createRoom(MODE_TYPE.CONFERENCE, audio, video);
  }

  @Implementation
  protected boolean _liveSlaverCall(String room, boolean audio, boolean video, boolean data, boolean app)
  {
    return joinRoom(MODE_TYPE.LIVE, room, USER_ROLE_TYPE.SLAVER,
        CALL_STATUS_ERR_NOT_NUMERICAL_LIVE_ID, CALL_STATUS_ERR_NOT_LIVE_ROOM_ID);
  }

  @Implementation
  protected boolean _liveAudienceCall(String room, boolean audio, boolean video, boolean data, boolean app)
  {
    return joinRoom(MODE_TYPE.LIVE, room, USER_ROLE_TYPE.AUDIENCE,
        CALL_STATUS_ERR_NOT_NUMERICAL_LIVE_ID, CALL_STATUS_ERR_NOT_LIVE_ROOM_ID);
  }

  @Implementation
  protected boolean _conferenceSlaverCall(String room, boolean audio, boolean video, boolean data, boolean app)
  {
    return joinRoom(MODE_TYPE.CONFERENCE, room, USER_ROLE_TYPE.SLAVER,
        CALL_STATUS_ERR_NOT_NUMERICAL_CONFERENCE_ID, CALL_STATUS_ERR_NOT_CONFERENCE_ROOM_ID);
  }

  private boolean createRoom(MODE_TYPE mode, boolean audio, boolean video)
  {
    synchronized (ShadowSidSDKWrapper.class)
    {
      if (id == null || session != null)
      {
        return false;
      }
      Session room = new Session(mode, String.valueOf(nextRoom++), audio, video);
      rooms.put(room.roomId, room);
      join(room, USER_ROLE_TYPE.MASTER);
      return true;
    }
  }

  private boolean joinRoom(MODE_TYPE mode, String roomId, USER_ROLE_TYPE joinRole, int notNumerical, int noRoom)
  {
    synchronized (ShadowSidSDKWrapper.class)
    {
      if (id == null || session != null)
      {
        return false;
      }
      Session room = rooms.get(roomId);
      if (!numeric(roomId))
      {
        post(SIDSDK_STATUS_CALL_END, notNumerical, 0, null);
      }
      else if (room == null || room.mode != mode)
      {
        post(SIDSDK_STATUS_CALL_END, noRoom, 0, null);
      }
      else
      {
        join(room, joinRole);
      }
      return true;
    }
  }

  private void join(Session room, USER_ROLE_TYPE joinRole)
  {
    room.members.add(this);
    room.connected = true;
    session = room;
    role = joinRole;
    post(SIDSDK_STATUS_CALL_ACCEPT, 0, 0, null);
    startMedia();
    room.announce();
  }

  @Implementation
  protected boolean _switchAudience2Slaver()
  {
    return switchRole(USER_ROLE_TYPE.AUDIENCE, USER_ROLE_TYPE.SLAVER);
  }

  @Implementation
  protected boolean _switchSlaver2Audience()
  {
    return switchRole(USER_ROLE_TYPE.SLAVER, USER_ROLE_TYPE.AUDIENCE);
  }

  private boolean switchRole(USER_ROLE_TYPE from, USER_ROLE_TYPE to)
  {
    synchronized (ShadowSidSDKWrapper.class)
    {
      if (session == null || session.mode != MODE_TYPE.LIVE || role != from)
      {
        return false;
      }
      role = to;
      for (ShadowSidSDKWrapper member : session.members)
      {
        member.post(SIDSDK_STATUS_LIVE_SWITCH_MESSAGE, to.getIndex(), 0, id);
      }
      return true;
    }
  }

  /* Media */

  private void startMedia()
  {
    if (session.audio)
    {
      SidAudioManager audio = SidAudioManager.getInstance(context);
      audio.CheckMode();
      Logging.d(TAG, id + " audio: record source " + audio.mAudioRecMode + ", playback stream " + audio.mAudioTrackMode);
    }
    updateCamera();
  }

  /** Opens the camera while a call with video is connected and the external capturer is off; else releases it. */
  private void updateCamera()
  {
    boolean wanted = session != null && session.connected && session.video && !externalCapturer
        && Camera.getNumberOfCameras() > 0;
    if (wanted && capturer == null)
    {
      capturer = new VideoCapturerAndroid(sendWidth(), sendHeight(), sendFps(),
          (data, width, height, rotation, timestampNs) -> {
            if (preProcess != null)
            {
              invoke(preProcess, data, width, height);
            }
            sendFrame(data, SUPPORTED_FORMAT_YV12, width, height, rotation);
          });
      ReflectionHelpers.callStaticMethod(SidSDKWrapper.class, "setJavaCapturer",
          ClassParameter.from(Object.class, capturer));
    }
    else if (!wanted && capturer != null)
    {
      capturer.release();
      capturer = null;
    }
  }

  private int trial(String name, int fallback)
  {
    String value = nativeFieldTrialsFindFullName(name);
    return numeric(value) ? Integer.parseInt(value) : fallback;
  }

  private int sendWidth()
  {
    return sendWidth > 0 ? sendWidth : trial("SIDSDK-RES-WIDTH", 640);
  }

  private int sendHeight()
  {
    return sendHeight > 0 ? sendHeight : trial("SIDSDK-RES-HEIGHT", 480);
  }

  private int sendFps()
  {
    return sendFps > 0 ? sendFps : 15;
  }

  @Implementation
  protected boolean _setSendFormat(int width, int height, int fps)
  {
    if (width <= 0 || height <= 0 || fps <= 0)
    {
      return false;
    }
    sendWidth = width;
    sendHeight = height;
    sendFps = fps;
    if (externalCapturer)
    {
      preferFormat();
    }
    return true;
  }

  private void preferFormat()
  {
    ReflectionHelpers.callInstanceMethod(real, "setPreferFormat", ClassParameter.from(int.class, sendWidth()),
        ClassParameter.from(int.class, sendHeight()), ClassParameter.from(int.class, sendFps()));
  }

  @Implementation
  protected void _enableExternalCapturer(boolean enable)
  {
    externalCapturer = enable;
    ReflectionHelpers.callInstanceMethod(real, "onValidChange", ClassParameter.from(boolean.class, enable));
    if (enable)
    {
      synchronized (ShadowSidSDKWrapper.class)
      {
        if (observerHandle == 0)
        {
          observerHandle = nextObserver++;
          observers.put(observerHandle, this);
        }
      }
      preferFormat();
      ReflectionHelpers.callInstanceMethod(real, "setObserver",
          ClassParameter.from(ExternalCapturerObserver.class, new NativeObserver(observerHandle)));
    }
    updateCamera();
  }

  @Implementation
  protected void _enableExternalDisplay(boolean enable)
  {
    externalDisplay = enable;
  }

  private static boolean wholeFrame(byte[] data, int format, int width, int height)
  {
    return (format == SUPPORTED_FORMAT_I420 || format == SUPPORTED_FORMAT_YV12) && width > 0 && height > 0
        && data != null && data.length >= width * height * 3 / 2;
  }

  @Implementation
  protected int _sendExtCapturerFrameData(byte[] frame, int format, int width, int height, int rotation, long timestamp)
  {
    if (!wholeFrame(frame, format, width, height))
    {
      return -1;
    }
    sendFrame(frame, format, width, height, rotation);
    return 0;
  }

  @Implements(value = NativeObserver.class, isInAndroidSdk = false)
  public static class ShadowNativeObserver
  {
    @Implementation
    protected void nativeOnFrameCaptured(long nativeCapturer, byte[] data, int length, int rotation, long timestamp)
    {
      ShadowSidSDKWrapper engine;
      synchronized (ShadowSidSDKWrapper.class)
      {
        engine = observers.get(nativeCapturer);
      }
      if (engine != null)
      {
        engine.sendFrame(Arrays.copyOf(data, length), SUPPORTED_FORMAT_I420, engine.sendWidth(), engine.sendHeight(),
            rotation);
        ReflectionHelpers.callInstanceMethod(engine.real, "returnFrame", ClassParameter.from(long.class, timestamp));
      }
    }
  }

  @Implementation
  protected void _setPreProcess(boolean enable, String classPath, String funcName, String signature)
  {
    preProcess = enable ? hook(classPath, funcName) : null;
  }

  @Implementation
  protected void _setPostProcess(boolean enable, String classPath, String funcName, String signature)
  {
    postProcess = enable ? hook(classPath, funcName) : null;
  }

  /** static void funcName(byte[] data, int width, int height) of classPath */
  private static Method hook(String classPath, String funcName)
  {
    try
    {
      Method method = Class.forName(classPath).getDeclaredMethod(funcName, byte[].class, int.class, int.class);
      method.setAccessible(true);
      return method;
    }
    catch (ReflectiveOperationException e)
    {
      Logging.w(TAG, "no hook " + classPath + "." + funcName + ": " + e);
      return null;
    }
  }

  private static void invoke(Method hook, byte[] data, int width, int height)
  {
    try
    {
      hook.invoke(null, data, width, height);
    }
    catch (ReflectiveOperationException e)
    {
      Logging.w(TAG, "hook " + hook.getName() + " failed: " + e);
    }
  }

  private List<ShadowSidSDKWrapper> peers()
  {
    synchronized (ShadowSidSDKWrapper.class)
    {
      List<ShadowSidSDKWrapper> peers = new ArrayList<>();
      if (session != null && session.connected)
      {
        peers.addAll(session.members);
        peers.remove(this);
      }
      return peers;
    }
  }

  private long[] counts(String peer)
  {
    return rtcp.computeIfAbsent(peer, k -> new long[4]);
  }

  private void sendFrame(byte[] data, int format, int width, int height, int rotation)
  {
    synchronized (ShadowSidSDKWrapper.class)
    {
      if (SystemClock.uptimeMillis() < blurUntil)
      {
        data = blurLuma(data, width, height, blurRadius);
      }
      if (esDir != null)
      {
        append(new File(esDir, "sidsdk_" + id + ".es"), data);
      }
      for (ShadowSidSDKWrapper peer : peers())
      {
        long[] count = counts(peer.id);
        count[0]++;
        count[1] += data.length;
        peer.receive(id, data, format, width, height, rotation);
      }
    }
  }

  /** The frame with its Y plane box-blurred with the given radius. */
  private static byte[] blurLuma(byte[] data, int width, int height, int radius)
  {
    byte[] out = data.clone();
    for (int y = 0; y < height; y++)
    {
      for (int x = 0; x < width; x++)
      {
        int sum = 0;
        int n = 0;
        for (int j = Math.max(0, y - radius); j <= Math.min(height - 1, y + radius); j++)
        {
          for (int i = Math.max(0, x - radius); i <= Math.min(width - 1, x + radius); i++)
          {
            sum += data[j * width + i] & 0xff;
            n++;
          }
        }
        out[y * width + x] = (byte) (sum / n);
      }
    }
    return out;
  }

  private void receive(String from, byte[] data, int format, int width, int height, int rotation)
  {
    long[] count = counts(from);
    count[2]++;
    count[3] += data.length;
    if (yuvDir != null)
    {
      append(new File(yuvDir, "sidsdk_" + from + "_" + width + "x" + height + ".yuv"), data);
    }
    if (!externalDisplay)
    {
      // the post-process hook, then the surface bound to the sender's stream, on which the stand-in draws nothing
      if (postProcess != null)
      {
        invoke(postProcess, data.clone(), width, height);
      }
      return;
    }
    if (disabled.contains(from) || removed.contains(from))
    {
      return;
    }
    int ySize = width * height;
    int cSize = ySize / 4;
    byte[] first = Arrays.copyOfRange(data, ySize, ySize + cSize);
    byte[] second = Arrays.copyOfRange(data, ySize + cSize, ySize + 2 * cSize);
    boolean i420 = format == SUPPORTED_FORMAT_I420;
    Integer channel = channels.get(from);
    ReflectionHelpers.callInstanceMethod(real, "onFrame",
        ClassParameter.from(byte[].class, Arrays.copyOf(data, ySize)), ClassParameter.from(int.class, width),
        ClassParameter.from(byte[].class, i420 ? first : second), ClassParameter.from(int.class, width / 2),
        ClassParameter.from(byte[].class, i420 ? second : first), ClassParameter.from(int.class, width / 2),
        ClassParameter.from(int.class, rotation), ClassParameter.from(int.class, channel == null ? 0 : channel));
  }

  private static void append(File file, byte[] data)
  {
    try (FileOutputStream out = new FileOutputStream(file, true))
    {
      out.write(data);
    }
    catch (IOException e)
    {
      Logging.w(TAG, "cannot write " + file + ": " + e);
    }
  }

  @Implementation
  protected void _setSurface(Surface surface, String user, int remote_id, boolean is_local)
  {
    channels.put(user, remote_id);
    removed.remove(user);
  }

  @Implementation
  protected void _removeStream(String remote_id, int channel_id)
  {
    channels.remove(remote_id);
    removed.add(remote_id);
  }

  @Implementation
  protected void _enableDisplay(String remote_id, boolean enable)
  {
    if (enable)
    {
      disabled.remove(remote_id);
    }
    else
    {
      disabled.add(remote_id);
    }
  }

  @Implementation
  protected int _setMute(boolean status)
  {
    return session != null ? 0 : -1;
  }

  @Implementation
  protected boolean _startGaussBlur(int duration, int level)
  {
    Session call = session;
    if (call == null || !call.connected || !call.video || duration <= 0 || level <= 0)
    {
      return false;
    }
    blurUntil = SystemClock.uptimeMillis() + duration;
    blurRadius = level;
    return true;
  }

  @Implementation
  protected void _initDisplayVFrame(int display)
  {
    displays.put(display, null);
  }

  @Implementation
  protected void _setSurfaceForDisplayVFrame(int display, Surface surface)
  {
    if (displays.containsKey(display))
    {
      displays.put(display, surface);
    }
  }

  @Implementation
  protected boolean _displayVFrame(int display, byte[] data, int format, int width, int height, int rotation,
                                   boolean mirror, boolean flip, boolean with_egl)
  {
    return displays.get(display) != null && wholeFrame(data, format, width, height);
  }

  @Implementation
  protected void _unitDisplayVFrame(int display)
  {
    displays.remove(display);
  }

  /* Diagnostics */

  @Implementation
  protected void _dumpEsStreams(String dirPath)
  {
    esDir = new File(dirPath);
  }

  @Implementation
  protected void _dumpYuvPictures(String filePathName)
  {
    yuvDir = new File(filePathName);
  }

  @Implementation
  protected void _dumpRtcp()
  {
    for (Map.Entry<String, long[]> peer : rtcp.entrySet())
    {
      long[] count = peer.getValue();
      Logging.d(TAG, "rtcp " + id + " <-> " + peer.getKey() + ": sent " + count[0] + " frames, " + count[1]
          + " bytes; received " + count[2] + " frames, " + count[3] + " bytes");
    }
  }

  @Implementation
  protected static synchronized void initializeInternalTracer()
  {
    tracing = true;
  }

  @Implementation
  protected static synchronized boolean startInternalTracingCapture(String filePathName)
  {
    stopInternalTracingCapture();
    try
    {
      tracer = new PrintWriter(new FileWriter(filePathName, true));
      return true;
    }
    catch (IOException e)
    {
      return false;
    }
  }

  @Implementation
  protected static synchronized void stopInternalTracingCapture()
  {
    if (tracer != null)
    {
      tracer.close();
      tracer = null;
    }
  }

  @Implementation
  protected static synchronized void shutdownInternalTracer()
  {
    stopInternalTracingCapture();
    tracing = false;
  }
}
