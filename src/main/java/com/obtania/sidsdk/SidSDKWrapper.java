/*
 * Wraps a native audio/video calling engine for Android, forwarding most public calls to native
 * methods and turning native callbacks into Java listener events. The static initializer loads the
 * native libraries. The constructor passes native code a weak reference to this object. init()
 * snapshots audio settings, registers headset and connectivity receivers, creates a wake lock and
 * builds a WebRTC field-trial string from the configuration before starting the engine. Native
 * status reports reach postEventFromNative, which queues them on EventHandler; the handler drives
 * ringtones and audio restore, then calls the register or call listener. unInit undoes what init
 * set up, so the usual order is init, register, calls, endCall, unInit.
 */
package com.obtania.sidsdk;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.EnumSet;

import org.webrtc.Logging;
import org.webrtc.VideoCapturerAndroid;

public class SidSDKWrapper {

  /**
   * Used as the log tag and also as the wake lock tag in init.
   */
  private static final String TAG = SidSDKWrapper.class.getName();

  /**
   * Field-trial keys; init appends each one as "KEY/value/", so a server port of 8000 adds
   * "SIDSDK-GLSB-PORT/8000/" to the string handed to initializeFieldTrials.
   */
  private static final String EXTERNAL_CAPTURER = "SIDSDK-EXTERNAL-CAPTURER";
  private static final String GLSB_SERVER_ADDRESS = "SIDSDK-GLSB-ADDRESS";
  private static final String GLSB_SERVER_PORT = "SIDSDK-GLSB-PORT";
  private static final String RESOLUTION_WIDTH = "SIDSDK-RES-WIDTH";
  private static final String RESOLUTION_HEIGHT = "SIDSDK-RES-HEIGHT";
  private static final String VIDEO_PAYLOAD_TYPE = "SIDSDK-V-PLTYPE";
  private static final String AUDIO_PAYLOAD_TYPE = "SIDSDK-A-PLTYPE";
  /**
   * Read once when the class loads; getDefaultDumpDirPath appends DUMP_DIR_NAME to it when it is
   * non-empty.
   */
  private static final String DUMP_DIR_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
  private static final String DUMP_DIR_NAME = "SIDSDK_DUMP";

  /**
   * Status codes are the Message.what values native code posts through postEventFromNative;
   * EventHandler and doPlayRingtone switch on them, and 0 to 3 go to the register listener while 4
   * to 12 go to the call listener.
   */
  public static final int SIDSDK_STATUS_REGISTED = 0;     // 注册成功
  public static final int SIDSDK_STATUS_REGISTER_FAIL = 1;     // 注册失败
  public static final int SIDSDK_STATUS_UNREGISTED = 2;   // 取消注册成功
  public static final int SIDSDK_STATUS_UNREGISTER_FAIL = 3;   // 取消注册失败
  public static final int SIDSDK_STATUS_CALL_IN = 4;   // 来电请求
  public static final int SIDSDK_STATUS_CALL_OUT = 5;   // 呼出请求
  public static final int SIDSDK_STATUS_CALL_ACCEPT = 6;   // 链接建立
  public static final int SIDSDK_STATUS_LIVE_MESSAGE = 7;   // 直播船新
  public static final int SIDSDK_STATUS_LIVE_SWITCH_MESSAGE = 8;   // 直播上下麦
  public static final int SIDSDK_STATUS_SWITCH_MEDIA_MESSAGE = 9;   // 音视频切换
  public static final int SIDSDK_STATUS_SWITCH_MEDIA_RET_MESSAGE = 10;   // 音视频切换结果
  public static final int SIDSDK_STATUS_CALL_END = 11;   // 链接结束
  public static final int SIDSDK_STATUS_CALL_MEDIA_TIMEOUT = 12;   // 媒体超时

  /**
   * Register error codes arrive as arg1 of a register or unregister failure and index failedReason
   * to produce the reason text.
   */
  public static final int REGISTER_ERR_DATA_FORMAT = 0; //注册数据格式错误
  public static final int REGISTER_ERR_MULTIPLE_TIMES_SEND = 1; //多次发送注册信息
  public static final int REGISTER_ERR_AUTHORIZATION = 2; //鉴权错误
  public static final int REGISTER_ERR_UNKNOWN = 3; //未知错误
  public static final int REGISTER_ERR_RETURN_VALUE = 4; //注册返回值错误
  public static final int REGISTER_ERR_NOT_NUMERICAL_ID = 5; //注册用户名为非数字组成的字符串

  public static final int REGISTER_ERR_NOT_GET_PROXY = 6; //未获得服务器列表
  /**
   * Indexed by msg.arg1 in EventHandler; index 6 lines up with REGISTER_ERR_NOT_GET_PROXY, indexes
   * 7 and 8 have no named constant here, and any code of 9 or more gives an empty reason plus a
   * warning.
   */
  public static final String[] failedReason = {
      //SIDSDK_STATUS_REGISTER_FAIL
      "data format error",
      "multiple times register error",
      "authorization error",
      "user registered",
      "multiple times register response error",
      "invalid user identifier",
      /**
       * 自己添加错误：应用层验证出错误
       * */
      "not get proxy from gslb server",
      "register error, retrying",
      "register response error, retrying",
  };

  /**
   * Call result codes; the numbering jumps from 8 to 20 for the identifier and relay errors.
   */
  public static final int CALL_STATUS_FAR_END_CALL = 0; //对方挂断
  public static final int CALL_STATUS_NEAR_END_CALL = 1; //本地挂断
  public static final int CALL_STATUS_ERR_INTERRUPT_CALL = 2;    //连接错误
  public static final int CALL_STATUS_ERR_RES_CALL_IN = 3; //来电呼叫响应失败
  public static final int CALL_STATUS_ERR_RES_CALL_OUT = 4; // 呼叫响应失败
  public static final int CALL_STATUS_ERR_END_CALL = 5; //呼叫结束异常
  public static final int CALL_STATUS_ERR_PRORES_CALL_OUT_TIMEOUT = 6;   //呼叫超时
  public static final int CALL_STATUS_ERR_RES_CALL_OUT_TIMEOUT = 7; //呼应超时
  public static final int CALL_STATUS_ERR_FAILED_FROM_SERVER = 8; //服务器异常

  public static final int CALL_STATUS_ERR_NOT_NUMERICAL_USER_ID = 20; //呼叫用户名为非数字组成的字符串
  public static final int CALL_STATUS_ERR_NOT_NUMERICAL_LIVE_ID = 21; //直播ID为非数字组成的字符串
  public static final int CALL_STATUS_ERR_NOT_NUMERICAL_CONFERENCE_ID = 22; //会议ID为非数字组成的字符串
  public static final int CALL_STATUS_ERR_NOT_LIVE_ROOM_ID = 23; //直播ID不存在
  public static final int CALL_STATUS_ERR_NOT_CONFERENCE_ROOM_ID = 24; // 会议ID不存在
  public static final int CALL_STATUS_ERR_RELAY_FAILED = 25; //服务器返回错误
  public static final int CALL_STATUS_ERR_RELAY_TIMEOUT = 26; //服务器请求超时
  public static final int CALL_STATUS_ERR_RELAY_DESTROY = 27; //服务器中断链接


  /**
   * Static lock shared by every instance; it guards capturerObj and cameraSwitching between the
   * native thread that calls setJavaCapturer and app threads in switchCamera and
   * waitCameraRelease.
   */
  private static final Object cameraLock = new Object();
  /**
   * Stays null until native code hands over its camera capturer; switchCamera then returns false,
   * and waitCameraRelease treats null as already released.
   */
  private static VideoCapturerAndroid capturerObj = null;
  /**
   * Static and set by init, cleared by unInit; every audio helper null-checks it, so audio calls
   * made before init or after unInit do nothing.
   */
  private static SidAudioManager sidAMDelegate = null;
  /**
   * Volatile so threads other than the class-loading one see the load result;
   * fieldTrialsFindFullName reads it to avoid calling into a library that never loaded.
   */
  private static volatile boolean nativeLibLoaded = false;
  static {
    // A missing library throws UnsatisfiedLinkError, which is caught so the class still loads; the
    // libraries after it in the list are then not loaded and nativeLibLoaded stays false.
    try {
      System.loadLibrary("avutil");
      System.loadLibrary("swresample");
      System.loadLibrary("avcodec");
      System.loadLibrary("avformat");
      System.loadLibrary("swscale");
      System.loadLibrary("postproc");
      System.loadLibrary("avfilter");
      System.loadLibrary("gaussblur");
      System.loadLibrary("sidsdk");

      nativeLibLoaded = true;
    } catch (UnsatisfiedLinkError t) {
      nativeLibLoaded = false;
    }
  }

  /**
   * Passes duration and level to the native blur unchanged and returns its result; no range checks
   * are made here.
   */
  public boolean startGaussBlur(int duration,int level)
  {
    return _startGaussBlur(duration,level);
  }

  /**
   * Holder read only by init. The zero and empty defaults mean "leave out": init appends a setting
   * only when its string is non-empty or its number is above 0, while the external capturer flag
   * is always appended as Enabled or Disabled.
   */
  public static class SidSDKConfigParameters
  {
    public void setServer_ip(String server_ip) {
      this.server_ip = server_ip;
    }
    public void setServer_port(int server_port) {
      this.server_port = server_port;
    }
    public void setAppid(String appid) {
      this.appid = appid;
    }
    public void setKey(String key) {
      this.key = key;
    }
    public void setAppversion(String appversion) {
      this.appversion = appversion;
    }
    public void setPlatformid(String platformid) {
      this.platformid = platformid;
    }
    public void setDeviceid(String deviceid) {
      this.deviceid = deviceid;
    }
    public void setAppdata(String appdata) {
      this.appdata = appdata;
    }
    public void setAudio_pltype(int audio_pltype) {
      this.audio_pltype = audio_pltype;
    }
    public void setVideo_pltype(int video_pltype) {
      this.video_pltype = video_pltype;
    }
    public void setVideo_width(int video_width) {
      this.video_width = video_width;
    }
    public void setVideo_height(int video_height) {
      this.video_height = video_height;
    }
    public void setExternal_capturer(boolean external_capturer) {
      this.external_capturer = external_capturer;
    }
    public String getServer_ip() {
      return server_ip;
    }
    public int getServer_port() {
      return server_port;
    }
    public String getAppid() {
      return appid;
    }
    public String getKey() {
      return key;
    }
    public String getAppversion() {
      return appversion;
    }
    public String getPlatformid() {
      return platformid;
    }
    public String getDeviceid() {
      return deviceid;
    }
    public String getAppdata() {
      return appdata;
    }
    public int getAudio_pltype() {
      return audio_pltype;
    }
    public int getVideo_pltype() {
      return video_pltype;
    }
    public int getVideo_width() {
      return video_width;
    }
    public int getVideo_height() {
      return video_height;
    }
    public boolean isExternal_capturer() {
      return external_capturer;
    }

    private String server_ip = "";
    private int server_port = 0;
    private String appid = "";
    private String key = "";
    private String appversion = "";
    private String platformid = ""; //android
    private String deviceid = "";
    private String appdata = "";
    private int audio_pltype = 0;
    private int video_pltype = 0;
    private int video_width = 0;
    private int video_height = 0;
    private boolean external_capturer = false;
  }

  // enum
  public enum MODE_TYPE
  {
    P2P(0),
    CONFERENCE(1),
    LIVE(2);

    /**
     * The index values are fixed per constant: P2P 0, CONFERENCE 1, LIVE 2.
     */
    MODE_TYPE(int i) {
      index = i;
    }
    public int getIndex() {
      return index;
    }
    /**
     * Enum constants are single shared instances, so this changes the index for every user of that
     * constant in the process.
     */
    public void setIndex(int i)
    {
      index = i;
    }

    private int index;
  }

  public enum USER_ROLE_TYPE
  {
    /**
     * Role indexes are the powers of two 1, 2 and 4.
     */
    AUDIENCE(1),
    SLAVER(2),
    MASTER(4);

    USER_ROLE_TYPE(int i)
    {
      index = i;
    }
    public int getIndex() {
      return index;
    }
    /**
     * Like MODE_TYPE, a change here applies to the shared constant across the whole process.
     */
    public void setIndex(int i)
    {
      index = i;
    }

    private int index;
  }

  public enum P2P_ROLE_TYPE
  {
    /**
     * CALLEE has index 0 and CALLER index 1.
     */
    CALLEE(0),
    CALLER(1);


    P2P_ROLE_TYPE(int i)
    {
      index = i;
    }

    public int getIndex()
    {
      return index;
    }
    /**
     * Changes the index of the shared constant for all users.
     */
    public void setIndex(int i)
    {
      index = i;
    }

    private int index;
  }

  /**
   * External display
   */
  public interface OnExternalDisplayListener {
    /**
     * Receives one decoded frame as separate Y, U and V planes with their row strides, plus
     * rotation and channel id; the private onFrame callback below delivers it.
     */
    void onFrame(byte[] y, int strideY,
                 byte[] u, int strideU,
                 byte[] v, int strideV,
                 int rotation, int channelId);
  }

  /**
   * The native external display is switched on or off before the listener is stored, so passing
   * null turns it off. While a listener is set, setPostProcess refuses to install a
   * post-processing hook.
   */
  public void setOnExternalDisplayListener(OnExternalDisplayListener listener)
  {
    if (listener != null)
    {
      _enableExternalDisplay(true);
    }
    else
    {
      _enableExternalDisplay(false);
    }
    onExternalDisplayListener = listener;
  }

  /**
   * External capturer
   */
  public static class NativeObserver implements ExternalCapturerObserver{
    /**
     * Opaque native handle fixed at construction and passed back with every frame.
     */
    private final long nativeCapturer;

    public NativeObserver(long nativeCapturer) {
      this.nativeCapturer = nativeCapturer;
    }

    @Override
    public void onFrame(byte[] data, int length,
                        int rotation, long timestamp) {
      // Forwards each frame straight into native code together with the handle this observer was
      // built with.
      nativeOnFrameCaptured(nativeCapturer, data, length, rotation, timestamp);
    }

    private native void nativeOnFrameCaptured(long nativeCapturer, byte[] data, int length, int rotation,
                                              long timestamp);
  }

  /**
   * The app-side capturer pushes frames through this; native code supplies the instance through
   * the setObserver callback.
   */
  public interface ExternalCapturerObserver {
    void onFrame(byte[] data, int length,
                 int rotation, long timestamp);
  }

  /**
   * Implemented by the app; native code drives it through the private onValidChange, setObserver,
   * setPreferFormat and returnFrame callbacks.
   */
  public interface OnExternalCapturerListener{
    void onValidChange(boolean isValid);
    void setObserver(ExternalCapturerObserver observer);
    void setPreferFormat(int width, int height, int fps);
    void returnFrame(long timestamp);
  }

  public void setOnExternalCapturerListener(OnExternalCapturerListener listener)
  {
    // Works only when init enabled the external capturer. The listener is stored before the native
    // enable, so callbacks fired during that enable already find it. Null disables the capturer.
    if (isExtCapturer)
    {
      if (listener != null)
      {
        onExternalCapturerListener = listener;
        _enableExternalCapturer(true);
      }
      else
      {
        _enableExternalCapturer(false);
      }
      onExternalCapturerListener = listener;
    }
    else
    {
      Logging.w(TAG, "Please enable external captuer in init");
    }

  }

  public int sendExtCapturerFrameData(byte[] frame, int format,
                                      int width, int height,
                                      int rotation, long timestamp)
  {
    // Stays 1 when the external capturer was not enabled in init; otherwise the native result is
    // returned.
    int retVal = 1;
    if (isExtCapturer)
    {
      retVal = _sendExtCapturerFrameData(frame, format, width, height, rotation, timestamp);
    }
    else
    {
      Logging.w(TAG, "Please enable external captuer in init");
    }
    return retVal;
  }

  /**
   * Called from native code with the internal camera capturer.
   */
  @CalledByNative
  private static void setJavaCapturer(Object capturer) {
    // Stored under cameraLock so switchCamera and waitCameraRelease never see a capturer halfway
    // through replacement.
    synchronized (cameraLock) {
      capturerObj = ((VideoCapturerAndroid) capturer);
    }
  }

  /**
   * WebRTC Field trial
   */
  public static String fieldTrialsFindFullName(String key) {
    // Returns "" without touching native code when the libraries failed to load.
    return nativeLibLoaded ? nativeFieldTrialsFindFullName(key) : "";
  }



  public SidSDKWrapper() {
    Looper looper;
    // Prefers the calling thread's Looper and falls back to the main one; native events are then
    // handled on that thread. If eventHandler stays null, postEventFromNative drops every event.
    if ((looper = Looper.myLooper()) != null) {
      eventHandler = new EventHandler(looper);
    } else if ((looper = Looper.getMainLooper()) != null) {
      eventHandler = new EventHandler(looper);
    } else {
      eventHandler = null;
    }
    onNetworkStateChangeListener = null;

    onExternalDisplayListener = null;
    onExternalCapturerListener = null;
    cameraSwitching = false;

    /**
     * 铃声
     * */
    isPlayRingtone = false;

    // for external capturer
    isExtCapturer = false;
    isDumpTracing = false;

    // -2: network state not yet known
    networkState = -2;

    nativeLogSink = 0;
    register_id = "";

    // Native code keeps only a weak reference, so this object can still be collected;
    // postEventFromNative drops events once the reference is gone.
    native_setup(new WeakReference<SidSDKWrapper>(this));
  }


  /**
   * Dump log
   */
  public void enableLogging(Logging.Severity severity)
  {
    // Sends Logging output to the debug log, tagging each line with its thread and a timestamp.
    Logging.enableLogToDebugOutput(severity);
    Logging.enableLogThreads();
    Logging.enableLogTimeStamps();
  }

  public void dumpTracing(String fileOrDirPath, Logging.TraceLevel level)
  {
    Logging.d(TAG, "dumpTracing(" + fileOrDirPath + "," + level + ")");
    // A null path selects the default dump directory plus "tracer.txt"; with external storage at
    // /storage/emulated/0 this gives /storage/emulated/0/SIDSDK_DUMP/tracer.txt. An empty path
    // means "tracer.txt" relative to the current directory.
    if (fileOrDirPath == null)
    {
      String dirPath = getDefaultDumpDirPath();
      Logging.d(TAG, "default dir path: " + dirPath);
      fileOrDirPath = dirPath + File.separator + "tracer.txt";
    }
    else if (fileOrDirPath.isEmpty())
    {
      fileOrDirPath = "tracer.txt";

    }
    Logging.d(TAG, "file path name: " + fileOrDirPath);
    // For a file path, checkAndMakeDir creates any missing parent directories; tracing starts only
    // if that succeeded, and only at the single level given.
    if (checkAndMakeDir(fileOrDirPath))
    {
      Logging.enableTracing(
          fileOrDirPath,
          EnumSet.of(level));
    }
  }

  public void dumpEventing(String fileOrDirPath)
  {
    Logging.d(TAG, "dumpEventing(" + fileOrDirPath + ")");
    // Path handling matches dumpTracing, with "event.txt" as the file name.
    if (fileOrDirPath == null)
    {
      String dirPath = getDefaultDumpDirPath();
      Logging.d(TAG, "default dir path: " + dirPath);
      fileOrDirPath = dirPath + File.separator + "event.txt";
    }
    else if (fileOrDirPath.isEmpty())
    {
      fileOrDirPath = "event.txt";
    }
    Logging.d(TAG, "file path name: " + fileOrDirPath);
    if (checkAndMakeDir(fileOrDirPath))
    {
      // The tracer is initialized before capture starts. isDumpTracing is then set so unInit knows
      // to stop the capture and shut the tracer down.
      initializeInternalTracer();
      startInternalTracingCapture(fileOrDirPath);
      isDumpTracing = true;
    }
  }
  public void dumpLogging(String dirOrFilePath, int maxLogSize, Logging.Severity severity)
  {
    Logging.d(TAG, "dumpLogging(" + dirOrFilePath + "," + maxLogSize + "," + severity + ")");
    // A null path selects the default dump directory and an empty one selects ".", so every branch
    // ends with a directory path.
    if (dirOrFilePath == null)
    {
      dirOrFilePath = getDefaultDumpDirPath();
      Logging.d(TAG, "default dir path: " + dirOrFilePath);
    }
    else if (dirOrFilePath.isEmpty())
    {
      dirOrFilePath = ".";
    }

    // checkAndMakeDir treats a path as a directory only when it ends with the separator, so "logs"
    // becomes "logs/" and the directory itself is created rather than its parent.
    if (!dirOrFilePath.endsWith(File.separator))
    {
      dirOrFilePath = dirOrFilePath + File.separator;
    }
    Logging.d(TAG, "dir path: " + dirOrFilePath);

    if (checkAndMakeDir(dirOrFilePath))
    {
      // The native sink handle is kept so removeDumpLog can detach it in unInit; the severity is
      // passed as its ordinal.
      nativeLogSink = Logging.addLogSink(dirOrFilePath, maxLogSize, severity.ordinal());
    }
  }

  public void dumpEsStreams(String dirPath)
  {
    Logging.d(TAG, "dumpEsStreams(" + dirPath + ")");
    // Same directory handling as dumpLogging; "." becomes "./", which already exists, so nothing
    // is created.
    if (dirPath == null)
    {
      dirPath = getDefaultDumpDirPath();
      Logging.d(TAG, "default dir path: " + dirPath);
    }
    else if (dirPath.isEmpty())
    {
      dirPath = ".";
    }
    if (!dirPath.endsWith(File.separator))
    {
      dirPath = dirPath + File.separator;
    }
    Logging.d(TAG, "dir path: " + dirPath);
    if (checkAndMakeDir(dirPath))
    {
      _dumpEsStreams(dirPath);
    }

  }

  public void dumpYuvPictures(String dirPath)
  {
    Logging.d(TAG, "dumpYuvPictures(" + dirPath + ")");
    // Normalized the same way as dumpEsStreams, so the native side always receives a directory
    // path ending in the separator.
    if (dirPath == null)
    {
      dirPath = getDefaultDumpDirPath();
      Logging.d(TAG, "default dir path: " + dirPath);
    }
    else if (dirPath.isEmpty())
    {
      dirPath = ".";
    }
    if (!dirPath.endsWith(File.separator))
    {
      dirPath = dirPath + File.separator;
    }
    Logging.d(TAG, "dir path: " + dirPath);
    if (checkAndMakeDir(dirPath))
    {
      _dumpYuvPictures(dirPath);
    }
  }

  public void dumpRtcp()
  {
    // Takes no path; the output location is decided entirely on the native side.
    _dumpRtcp();
  }

  public void setPreProcess(boolean enable, @NonNull String className, @NonNull String funcName)
  {
    // Only allowed with the internal camera. The descriptor "([BII)V" means the named Java method
    // must take a byte array and two ints and return void.
    if (!isExtCapturer && (onExternalCapturerListener == null))
    {
      // Just java now
      _setPreProcess(enable, className, funcName, "([BII)V");
    }
    else
    {
      Logging.w(TAG, "unsupport video pre processwhen enable external capturer");
    }
  }

  public void setPostProcess(boolean enable, @NonNull String className, @NonNull String funcName)
  {
    // Refused while an external display listener is set; otherwise the hook is installed with the
    // same "([BII)V" method descriptor as setPreProcess.
    if (onExternalDisplayListener != null)
    {
      Logging.w(TAG, "unsupport video post processwhen enable external display");
    }
    else
    {
      // Just java now
      _setPostProcess(enable, className, funcName, "([BII)V");
    }
  }

  /**
   * App layer data announce
   **/
  public interface OnNetworkStateChangeListener {
    void onNotifyStateChange(int state);
  }

  /**
   * The listener receives -1 when there is no usable network, or the ConnectivityManager type
   * value for Wi-Fi, mobile or Ethernet.
   */
  public void setOnNetworkStateChangeListener(OnNetworkStateChangeListener listener)
  {
    onNetworkStateChangeListener = listener;
  }

  /**
   * REGISTER
   **/
  public interface OnRegisterListener {
    /**
     * For register and unregister failures, reason is the failedReason text chosen by arg1; for
     * successes it is "".
     */
    void onRegister(int what, int arg1, int arg2, String reason);
  }

  public void setRegisterListener(OnRegisterListener rlistener)
  {
    rListener = rlistener;
  }

  /**
   * CALL
   **/
  public interface OnCallListener {
    /**
     * obj is passed through from native code unchanged; for SIDSDK_STATUS_CALL_IN the handler
     * treats it as a SidCallMessage.
     */
    void onCall(int what, int arg1, int arg2, Object obj);
  }

  public void setCallListener(OnCallListener listener)
  {
    Logging.d(TAG, "setCallListener: " + (listener == null ? "null" : "listener"));
    cListener = listener;
  }

  public void init(@NonNull Context context, SidSDKConfigParameters params)
  {
    Logging.d(TAG, "init(" + context + "," + params + ")");

    // Snapshots microphone mute, audio mode and speaker state so resumeAudioSettings can restore
    // them after a call or in unInit.
    sidAMDelegate = SidAudioManager.getInstance(context);
    if (sidAMDelegate != null)
    {
      isMicMute = sidAMDelegate.isMicrophoneMute();
      audioMode = sidAMDelegate.getAudioMode();
      isSpeaker = sidAMDelegate.isSpeakerOn();
    }

    // The receivers are registered on this context, and unInit unregisters them through the stored
    // context field.
    registerHeadsetPlugReceiver(context);

    registerNetworkReceiver(context);
    this.context = context;
    // A partial wake lock keeps the CPU running during a call; stayAwake acquires it when a call
    // starts and releases it in endCall and unInit.
    wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);

    // Example: port 8000, width 640 and no external capturer give
    // "SIDSDK-GLSB-PORT/8000/SIDSDK-RES-WIDTH/640/SIDSDK-EXTERNAL-CAPTURER/Disabled/". With null
    // params the string is empty and isExtCapturer keeps its earlier value.
    String field_trials = "";
    if (params != null)
    {
      if (!"".equals(params.getServer_ip()))
      {
        field_trials += (GLSB_SERVER_ADDRESS + "/" + params.getServer_ip() + "/");
      }
      if (params.getServer_port() > 0)
      {
        field_trials += (GLSB_SERVER_PORT + "/" + params.getServer_port() + "/");
      }
      if (params.getVideo_width() > 0)
      {
        field_trials += (RESOLUTION_WIDTH + "/" + params.getVideo_width() + "/");
      }
      if (params.getVideo_height() > 0)
      {
        field_trials += (RESOLUTION_HEIGHT + "/" + params.getVideo_height() + "/");
      }
      if (params.getVideo_pltype() > 0)
      {
        field_trials += (VIDEO_PAYLOAD_TYPE + "/" + params.getVideo_pltype() + "/");
      }
      if (params.getAudio_pltype() > 0)
      {
        field_trials += (AUDIO_PAYLOAD_TYPE + "/" + params.getAudio_pltype() + "/");
      }
      if (params.isExternal_capturer())
      {
        field_trials += (EXTERNAL_CAPTURER + "/Enabled/");
        isExtCapturer = true;
      }
      else
      {
        field_trials += (EXTERNAL_CAPTURER + "/Disabled/");
        isExtCapturer = false;
      }
    }
    // Field trials are set up before the native _init call that follows.
    initializeFieldTrials(field_trials);
    Logging.d(TAG, "Field trials: " + field_trials);
    _init(context);
  }

  public void init(Context context)
  {
    // Same as init with null parameters: empty field trials and no change to the external capturer
    // flag.
    init(context, null);
  }

  public void unInit()
  {
    // Releases the wake lock before native teardown; removeAllMessages then drops any events
    // native code queued before shutdown, so no listener fires afterwards.
    stayAwake(false);
    _unInit();
    removeAllMessages();

    // Must run before sidAMDelegate is cleared below, because restoring audio needs the audio
    // manager.
    resumeAudioSettings();

    // context is set only by init, so when init never ran no receivers were registered and this
    // step is skipped.
    if (context != null)
    {
      // for headset
      context.unregisterReceiver(headsetPlugReceiver);

      // for network change
      context.unregisterReceiver(networkReceiver);
    }

    // Tracing is stopped only if dumpEventing started it, and the capture stops before the tracer
    // shuts down.
    if (isDumpTracing)
    {
      stopInternalTracingCapture();
      shutdownInternalTracer();
      isDumpTracing = false;
    }
    removeDumpLog();

    sidAMDelegate = null;
    context = null;
  }

  /**
   * register
   * param1: user
   **/
  public boolean register(String user_id)
  {
    // The id is stored before the native register call; the call's boolean result is returned as
    // is, and the final outcome comes later through OnRegisterListener.
    register_id = user_id;
    return _register(user_id);
  }

  /**
   * set nickname
   * param1: nick name
   **/
  public void setnickname(String user_name)
  {
    _setnickname(user_name);
  }

  /**
   * force register
   **/
  public boolean forceRegister()
  {
    return _forceRegister();
  }


  /**
   * unregister
   **/
  public boolean unRegister()
  {
    return _unRegister();
  }

  /**
   * set surface
   * param1: surface holder
   * param2: user
   * param3: channel id
   * param4: local or remote
   **/

  public void setSurface(SurfaceHolder surfaceHolder,
                         @NonNull String username,
                         int channel_id, boolean is_local)
  {
    // A null holder sends a null Surface to native code.
    Surface surface = null;
    if (surfaceHolder != null)
    {
      surface = surfaceHolder.getSurface();
    }
    _setSurface(surface, username, channel_id, is_local);
  }

  /***
   * p2p call
   * param1: user
   * param2: has audio
   * param3: has video
   * param4: has data
   * param5: has application
   * param6: ringtone resource id
   */
  public boolean p2pCall(String user, boolean audio, boolean video, boolean data, boolean app, int resid)
  {
    // Each outgoing call method repeats these steps: hold the wake lock, remember the ringtone for
    // doPlayRingtone, drop queued events left from earlier calls, and set speaker and microphone
    // for the call type. The native call comes last.
    stayAwake(true);

    ringResId = resid;
    removeCallMessages();
    configDefaultAudio(video);

    return
        _p2pCall(user, audio, video, data, app);
  }

  /***
   * switch to audio call
   */
  public boolean switch2AudioCall()
  {
    return
        _switch2AudioCall();
  }

  /***
   * switch to video call
   */
  public boolean switch2VideoCall()
  {
    return
        _switch2VideoCall();
  }

  /***
   * answer call
   * param1: user
   * param2: accept or not
   * param3: has audio
   * param4: has video
   * param5: has data
   * param6: has application
   */
  public boolean answerCall(String user, boolean accept, boolean audio, boolean video, boolean data, boolean app)
  {
    // No wake lock or audio setup happens here; for an incoming call, doPlayRingtone already set
    // up the audio when SIDSDK_STATUS_CALL_IN was handled.
    return
        _answerCall(user, accept, audio, video, data, app);
  }

  /***
   * live master call(switch to master and create room)
   * param1: has audio
   * param2: has video
   * param3: has data
   * param4: has application
   */
  public boolean liveMasterCall(boolean audio, boolean video, boolean data, boolean app, int resid)
  {
    stayAwake(true);

    ringResId = resid;
    removeCallMessages();
    configDefaultAudio(video);

    return
        _liveMasterCall(audio, video, data, app);
  }

  /***
   * live slaver call(switch to slaver and enter room)
   * param1: room
   * param2: has audio
   * param3: has video
   * param4: has data
   * param5: has application
   */
  public boolean liveSlaverCall(String room, boolean audio, boolean video, boolean data, boolean app, int resid)
  {
    stayAwake(true);

    ringResId = resid;
    removeCallMessages();
    configDefaultAudio(video);

    return
        _liveSlaverCall(room, audio, video, data, app);
  }

  /***
   * live audience call(switch to audience and enter room)
   * param1: room
   * param2: has audio
   * param3: has video
   * param4: has data
   * param5: has application
   */
  public boolean liveAudienceCall(String room, boolean audio, boolean video, boolean data, boolean app, int resid)
  {
    stayAwake(true);

    ringResId = resid;
    removeCallMessages();
    configDefaultAudio(video);

    return
        _liveAudienceCall(room, audio, video, data, app);
  }

  /***
   * live switch audience to slaver(switch to slaver)
   */
  public boolean switchAudience2Slaver()
  {
    return
        _switchAudience2Slaver();
  }

  /***
   * live switch slaver to audience(switch to audience)
   */
  public boolean switchSlaver2Audience()
  {
    return
        _switchSlaver2Audience();
  }

  /***
   * conference master call(switch to master and create room)
   * param1: has audio
   * param2: has video
   * param3: has data
   * param4: has application
   */
  public boolean conferenceMasterCall(boolean audio, boolean video, boolean data, boolean app, int resid)
  {
    stayAwake(true);

    ringResId = resid;
    removeCallMessages();
    configDefaultAudio(video);

    return
        _conferenceMasterCall(audio, video, data, app);
  }

  /***
   * conference slaver call(switch to slaver and enter room)
   * param1: room
   * param2: has audio
   * param3: has video
   * param4: has data
   * param5: has application
   */
  public boolean conferenceSlaverCall(String room, boolean audio, boolean video, boolean data, boolean app, int resid)
  {
    stayAwake(true);

    ringResId = resid;
    removeCallMessages();
    configDefaultAudio(video);

    return
        _conferenceSlaverCall(room, audio, video, data, app);
  }

  /***
   * switch camera
   */
  public boolean switchCamera(Runnable runnable)
  {
    // The whole switch runs under cameraLock. It returns false when native code has not yet
    // provided a capturer; otherwise the result comes from the capturer.
    boolean retValue = false;
    synchronized (cameraLock) {
      if ((!cameraSwitching) && (capturerObj != null)) {
        cameraSwitching = true;
        retValue = capturerObj.switchCamera(runnable);
        cameraSwitching = false;
      }
    }
    return retValue;
  }

  /***
   * wait until the internal camera is released or the timeout elapses
   * returns false if the internal camera is still open at timeout
   */
  public boolean waitCameraRelease(long timeout)
  {
    // Polls about every 100 ms and subtracts the real elapsed time, or 100 when the clock did not
    // advance, so the loop always ends; a timeout of 1000 allows about ten polls. A timeout of 0
    // or less skips polling and returns false when the internal camera is in use.
    boolean retValue = true;
    if (!isExtCapturer)
    {
      boolean isFinished = false;
      while(timeout > 0)
      {
        long sTime = SystemClock.elapsedRealtime();

        try {
          // An interrupt is caught and polling simply continues.
          Thread.sleep(100);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        synchronized (cameraLock) {
          // A null capturer counts as released, just like a capturer whose camera is null.
          if (capturerObj == null) {
            isFinished = true;
            break;
          }
          if (capturerObj.getCamera() == null) {
            isFinished = true;
            break;
          }

        }

        long eTime = SystemClock.elapsedRealtime();
        if (eTime > sTime)
        {
          timeout -= (eTime - sTime);
        }
        else
        {
          timeout -= 100;
        }
      }

      if (isFinished) {
        Logging.d(TAG, "inner camera release ok");
      } else {
        Logging.w(TAG, "inner camera not release");
        retValue = false;
      }
    }
    else
    {
      // With an external capturer the internal camera is not in use, so there is nothing to wait
      // for.
      retValue = true;
    }
    return retValue;
  }

  /***
   * init display
   * param1: display
   */
  public void initDisplayVFrame(int display) {
    _initDisplayVFrame(display);
  }

  /***
   * set surface for display
   * param1: display
   * param2: surface
   */
  public void setSurfaceForDisplayVFrame(int display, SurfaceHolder surfaceHolder) {

    // A null holder sends a null Surface, the same as in setSurface.
    Surface surface = null;
    if (surfaceHolder != null)
    {
      surface = surfaceHolder.getSurface();
    }
    _setSurfaceForDisplayVFrame(display, surface);
  }

  /***
   * display
   * param1: display
   * param2: frame data
   * param3: format
   * param4: width
   * param5: height
   * param6: rotation
   * param7: mirror
   * param8: flip
   * param9: egl or not
   */
  public boolean displayVFrame(int display, byte[] data, int format, int width, int height, int rotation, boolean mirror, boolean flip, boolean egl) {
    // All arguments go to native code unchanged; the result reports whether native code handled
    // the frame.
    return
        _displayVFrame(display, data, format, width, height, rotation, mirror, flip, egl);
  }

  /***
   * unit display
   * param1: display
   */
  public void unitDisplayVFrame(int display) {
    _unitDisplayVFrame(display);
  }

  /***
   * end call
   *
   * @return true if the call ended normally, false otherwise
   */
  public boolean endCall()
  {
    // Only the wake lock is released here. Ringtone stop and audio restore happen when the
    // SIDSDK_STATUS_CALL_END event is handled.
    stayAwake(false);
    return
        _endCall();
  }


  /***
   * set mute
   * param1: status
   *
   */
  public int setMute(boolean status)
  {
    // Mutes through the native engine and returns its int result, unlike setMicrophoneMute, which
    // changes the system microphone through the audio manager.
    return
        _setMute(status);
  }

  /***
   * set send format
   * param1: width
   * param2: height
   * param3: fps
   *
   * return true if success
   */
  public boolean setSendFormat(int width, int height, int fps)
  {
    return
        _setSendFormat(width, height, fps);
  }

  /***
   * remove remote stream
   * param1: user
   * param2: channel id
   *
   */
  public void removeStream(String user, int remote_id)
  {
    _removeStream(user, remote_id);
  }

  /***
   * enable remote stream display
   * param1: remote id
   */
  public void enableDisplay(String remote_id, boolean enable)
  {
    _enableDisplay(remote_id, enable);
  }



  /**
   * Returned by NetworkReceiver when there is no connected network or the network type is not
   * recognized.
   */
  public static final int NETWORK_NONE = -1;
  public static final int SUPPORTED_FORMAT_YV12 = 0;
  public static final int SUPPORTED_FORMAT_I420 = 1;
  /**
   * set ringtone play mode
   */
  public void setPlayRingtoneMode(int mode)
  {
    // Like every audio helper below, this does nothing before init or after unInit, and the
    // getters then return false.
    if (sidAMDelegate != null)
    {
      sidAMDelegate.setPlayRingtoneMode(mode);
    }
  }

  /**
   * enable speaker or not
   */
  public void setSpeakerOn(boolean on)
  {
    if (sidAMDelegate != null)
    {
      sidAMDelegate.setSpeakerOn(on);
    }
  }

  /**
   * is speaker on or not
   */
  public boolean isSpeakerOn()
  {
    boolean isOn = false;
    if (sidAMDelegate != null)
    {
      isOn = sidAMDelegate.isSpeakerOn();
    }
    return isOn;
  }

  /**
   * enable headset or not
   */
  public void setHeadsetOn(boolean on)
  {
    if (sidAMDelegate != null)
    {
      sidAMDelegate.setHeadsetOn(on);
    }
  }

  public void setMicrophoneMute(boolean on)
  {
    if (sidAMDelegate != null)
    {
      sidAMDelegate.setMicrophoneMute(on);
    }
  }

  public boolean isMicrophoneMute()
  {
    boolean isOn = false;
    if (sidAMDelegate != null)
    {
      isOn = sidAMDelegate.isMicrophoneMute();
    }
    return isOn;
  }

  @SuppressLint("Wakelock")
  private void stayAwake(boolean awake)
  {
    // Checking isHeld avoids acquiring the lock twice or releasing a lock that is not held, which
    // would throw. Before init the lock is null and only the flag changes.
    if (wakeLock != null)
    {
      if (awake && !wakeLock.isHeld()) {
        wakeLock.acquire();
      } else if (!awake && wakeLock.isHeld()) {
        wakeLock.release();
      }
    }
    stayAwake = awake;
  }

  /**
   * event
   */

  private EventHandler eventHandler = null;

  /**
   * Called on a native thread; turning the event into a Message moves listener work onto the
   * handler's Looper thread.
   */
  @CalledByNative
  private static void postEventFromNative(Object sidsdk_ref,
                                          int what, int arg1, int arg2, Object msg) {

    SidSDKWrapper s_sdk = (SidSDKWrapper) (( WeakReference) sidsdk_ref).get();
    // Events are dropped once the wrapper has been collected or when no Looper was available at
    // construction.
    if (s_sdk == null || s_sdk.eventHandler == null) {
      return;
    }

    Message m = s_sdk.eventHandler.obtainMessage(what, arg1, arg2, msg);
    s_sdk.eventHandler.sendMessage(m);
  }

  /**
   * Called directly rather than through eventHandler, so the display listener runs on whichever
   * thread native code calls from.
   */
  @CalledByNative
  private void onFrame(byte[] y, int strideY,
                       byte[] u, int strideU,
                       byte[] v, int strideV,
                       int rotation, int channelId)
  {
    if (onExternalDisplayListener != null)
    {
      onExternalDisplayListener.onFrame(y, strideY, u, strideU, v, strideV, rotation, channelId);
    }
    else
    {
      Logging.w(TAG, "external display is null");
    }
  }

  /**
   * This and the three callbacks below forward native capturer control to the app listener and
   * only log when none is set.
   */
  @CalledByNative
  private void onValidChange(boolean isValid)
  {
    if (onExternalCapturerListener != null) {

      onExternalCapturerListener.onValidChange(isValid);

    }
    else
    {
      Logging.w(TAG, "external capturer is null");
    }
  }

  @CalledByNative
  private void setObserver(ExternalCapturerObserver observer)
  {
    if (onExternalCapturerListener != null) {

      onExternalCapturerListener.setObserver(observer);

    }
    else
    {
      Logging.w(TAG, "external capturer is null");
    }

  }

  @CalledByNative
  private void setPreferFormat(int width, int height, int fps)
  {
    if (onExternalCapturerListener != null) {

      onExternalCapturerListener.setPreferFormat(width, height, fps);

    }
    else
    {
      Logging.w(TAG, "external capturer is null");
    }

  }

  @CalledByNative
  private void returnFrame(long timestamp)
  {
    if (onExternalCapturerListener != null) {

      onExternalCapturerListener.returnFrame(timestamp);

    }
    else
    {
      Logging.w(TAG, "external capturer is null");
    }

  }


  /**
   * Inner class, so it reads the wrapper's listener fields at the moment each message is handled
   * rather than when it was posted.
   */
  private class EventHandler extends Handler {

    public EventHandler(Looper looper) {
      super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
      Logging.d(TAG, "handle message " + msg.what);
      switch (msg.what) {
        /**
         * SIDSDK_STATUS_REGISTED
         * SIDSDK_STATUS_REGISTER_FAIL
         * SIDSDK_STATUS_UNREGISTED
         * SIDSDK_STATUS_UNREGISTER_FAIL
         */
        case SIDSDK_STATUS_REGISTED:
        case SIDSDK_STATUS_REGISTER_FAIL:
        case SIDSDK_STATUS_UNREGISTED:

        case SIDSDK_STATUS_UNREGISTER_FAIL:
          Logging.d(TAG, "notify register status: " + msg.what);
          if (rListener != null) {
            String retReason = "";
            // Reason text is looked up only for failures; with arg1 6 a register failure gets "not
            // get proxy from gslb server".
            if ((msg.what == SIDSDK_STATUS_REGISTER_FAIL) || (msg.what == SIDSDK_STATUS_UNREGISTER_FAIL)) {
              if (msg.arg1 < failedReason.length) {
                retReason = failedReason[msg.arg1];
              } else {
                Logging.w(TAG, "unsupport reason code: " + msg.arg1);
              }
            }

            rListener.onRegister(msg.what, msg.arg1, msg.arg2, retReason);
          } else {
            Logging.w(TAG, "not exist register listener");
          }
          break;

        /**
         * SIDSDK_STATUS_CALL_IN
         * SIDSDK_STATUS_CALL_OUT
         * SIDSDK_STATUS_CALL_ACCEPT
         * SIDSDK_STATUS_LIVE_MESSAGE
         * SIDSDK_STATUS_LIVE_SWITCH_MESSAGE
         * SIDSDK_STATUS_SWITCH_MEDIA_MESSAGE
         * SIDSDK_STATUS_SWITCH_MEDIA_RET_MESSAGE
         * SIDSDK_STATUS_CALL_END
         * SIDSDK_STATUS_CALL_MEDIA_TIMEOUT
         */
        case SIDSDK_STATUS_CALL_IN:
        case SIDSDK_STATUS_CALL_OUT:
        case SIDSDK_STATUS_CALL_ACCEPT:
        case SIDSDK_STATUS_LIVE_MESSAGE:
        case SIDSDK_STATUS_LIVE_SWITCH_MESSAGE:
        case SIDSDK_STATUS_SWITCH_MEDIA_MESSAGE:
        case SIDSDK_STATUS_SWITCH_MEDIA_RET_MESSAGE:
        case SIDSDK_STATUS_CALL_END:
        case SIDSDK_STATUS_CALL_MEDIA_TIMEOUT:
          Logging.d(TAG, "notify call status: " + msg.what);

          // Ringtone and audio handling happen before the listener runs, so the ringtone is
          // already stopped when onCall sees SIDSDK_STATUS_CALL_ACCEPT or SIDSDK_STATUS_CALL_END.
          doPlayRingtone(msg.what, msg.obj);
          if (cListener != null) {
            cListener.onCall(msg.what, msg.arg1, msg.arg2, msg.obj);
          } else {
            Logging.w(TAG, "not exist call listener");
            // With no call listener, an incoming call is declined automatically by answering with
            // accept false and the offered media flags.
            if (msg.what == SIDSDK_STATUS_CALL_IN) {
              SidCallMessage callMessage = (SidCallMessage) msg.obj;
              Logging.d(TAG, "from user : " + callMessage._from_user + " ( " + callMessage._from_username + " ) "
                  + ", to user : " + callMessage._to_user + " ( " + callMessage._to_username + " ) ");
              _answerCall(callMessage._from_user, false, callMessage._hasaudio,
                  callMessage._hasvideo, callMessage._hasdata, callMessage._hasapp);
            }
          }

          // After a call ends, its other queued events are dropped, but SIDSDK_STATUS_CALL_IN and
          // SIDSDK_STATUS_CALL_OUT stay so a new request queued behind it is still delivered.
          if (msg.what == SIDSDK_STATUS_CALL_END) {
            removeCallMessagesExcludeCallInOut();
          }
          break;
        default:
          Logging.e(TAG, "Unknown message type " + msg.what);
      }

    }
  }
  // headset
  private static final class HeadsetPlugReceiver extends BroadcastReceiver {
    // headset state change.
    public static final String TAG = "HeadsetPlugReceiver";
    /**
     * Weak, so the registered receiver does not keep the wrapper alive.
     */
    private WeakReference<SidSDKWrapper> mWeakSdk;

    public HeadsetPlugReceiver(SidSDKWrapper sdk)
    {
      mWeakSdk = new WeakReference<SidSDKWrapper>(sdk);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
        // The state extra is 1 when a headset is plugged in and 0 when unplugged; a missing extra
        // gives -1, which changes nothing.
        int state = intent.getIntExtra("state", -1);
        SidSDKWrapper sdk = mWeakSdk.get();
        if (sdk != null)
        {
          Logging.d(TAG, "getIntExtra state= " + state);
          if (state == 1){
            // on headset.
            sdk.setHeadsetOn(true);
          } else if(state == 0){
            // off headset
            sdk.setHeadsetOn(false);
          }
        }
        else
        {
          Logging.d(TAG, "SidSDKWrapper not create");
        }
      }
      else
      {
        Logging.d(TAG, "broadcast action: " + action);
      }
    }
  }

  // network
  private static final class NetworkReceiver extends BroadcastReceiver {
    // network state change.
    public static final String TAG = "NetworkReceiver";
    /**
     * Weak for the same reason as in HeadsetPlugReceiver.
     */
    private WeakReference<SidSDKWrapper> mWeakSdk;

    public NetworkReceiver(SidSDKWrapper sdk)
    {
      mWeakSdk = new WeakReference<SidSDKWrapper>(sdk);
    }
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
        int state = getNetworkState(context);
        SidSDKWrapper sdk = mWeakSdk.get();
        if (sdk != null)
        {
          sdk.notifyNetworkChange(state);
        }
        else
        {
          Logging.d(TAG, "SidSDKWrapper not create");
        }
      }
    }

    /**
     * 获取当前的网络类型：没有网络 -1，WIFI 1，移动网络 0，以太网 9
     */
    private int getNetworkState(Context context) {
      // Returns the platform's ConnectivityManager constants for Wi-Fi, mobile and Ethernet; any
      // other connected type, as well as no connection, maps to NETWORK_NONE.
      ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
      // 未连接网络
      if (activeNetInfo == null || !activeNetInfo.isConnected()) {
        return NETWORK_NONE;
      }
      int netType = activeNetInfo.getType();
      Logging.d(TAG, "network type: " + netType);

      if (netType == ConnectivityManager.TYPE_WIFI) {
        return ConnectivityManager.TYPE_WIFI;
      } else if (netType == ConnectivityManager.TYPE_MOBILE) {
        return ConnectivityManager.TYPE_MOBILE;
      } else if (netType == ConnectivityManager.TYPE_ETHERNET) {
        return ConnectivityManager.TYPE_ETHERNET;
      }
      return NETWORK_NONE;
    }
  }

  private void registerHeadsetPlugReceiver(Context context) {
    // The receiver is kept in a field so unInit can unregister this same instance.
    headsetPlugReceiver = new HeadsetPlugReceiver(this);
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
    context.registerReceiver(headsetPlugReceiver, intentFilter);
  }

  private void registerNetworkReceiver(Context context) {
    // Also kept in a field so unInit can unregister it.
    networkReceiver = new NetworkReceiver(this);
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    context.registerReceiver(networkReceiver, intentFilter);
  }

  private void notifyNetworkChange(final int state)
  {
    Logging.d(TAG, "notifyNetworkChange(" + state + ")");
    // The app listener hears every change, including the first one.
    if (onNetworkStateChangeListener != null)
    {
      onNetworkStateChangeListener.onNotifyStateChange(state);
    }

    // first notification only records the state
    if (networkState == -2)
    {
      networkState = state;
    }
    else
    {
      Logging.d(TAG, "this.networkState: " + networkState);
      // After the first notification, a reconnect is attempted only when the new state is a
      // connected type that differs from the last one. Wi-Fi to mobile reconnects, Wi-Fi to none
      // only records -1, and none back to Wi-Fi reconnects.
      if (state != NETWORK_NONE)
      {
        if (networkState != state)
        {
          _tryConnect();
        }
      }
      this.networkState = state;
    }
  }

  private void doPlayRingtone(int what, Object msg)
  {
    // isPlayRingtone keeps a ringtone from being started twice or stopped when nothing is playing.
    switch(what)
    {
      case SIDSDK_STATUS_CALL_IN:
        SidCallMessage callMsg = (SidCallMessage)msg;
        if (callMsg != null)
        {
          // A null message on an incoming call is treated as audio-only, so the speaker is turned
          // off.
          configDefaultAudio(callMsg._hasvideo);
        }
        else
        {
          configDefaultAudio(false);
        }

        Logging.d(TAG, "playRingtone start: " + isPlayRingtone);
        if (sidAMDelegate != null && !isPlayRingtone)
        {
          isPlayRingtone = true;
          // ringResId is whatever the last outgoing call method stored, or 0 if none has run.
          sidAMDelegate.playRingtone(SidAudioManager.RingtoneType.INCOMING, ringResId);
        }
        break;
      case SIDSDK_STATUS_CALL_OUT:
        Logging.d(TAG, "playRingtone start: " + isPlayRingtone);
        if (sidAMDelegate != null && !isPlayRingtone)
        {
          isPlayRingtone = true;
          sidAMDelegate.playRingtone(SidAudioManager.RingtoneType.OUTGOING, ringResId);
        }
        break;
      case SIDSDK_STATUS_CALL_ACCEPT:
        Logging.d(TAG, "playRingtone stop: " + isPlayRingtone);
        if (sidAMDelegate != null && isPlayRingtone)
        {
          isPlayRingtone = false;
          sidAMDelegate.stopRingtone();
        }
        break;
      case SIDSDK_STATUS_CALL_END:
        Logging.d(TAG, "playRingtone stop: " + isPlayRingtone);
        if (sidAMDelegate != null && isPlayRingtone)
        {
          isPlayRingtone = false;
          sidAMDelegate.stopRingtone();
        }
        // Restores the audio snapshot once the call is over, even when no ringtone was playing.
        resumeAudioSettings();
        break;
      case SIDSDK_STATUS_REGISTED:
      case SIDSDK_STATUS_REGISTER_FAIL:
      case SIDSDK_STATUS_UNREGISTED:
      case SIDSDK_STATUS_UNREGISTER_FAIL:
      case SIDSDK_STATUS_LIVE_MESSAGE:
      case SIDSDK_STATUS_LIVE_SWITCH_MESSAGE:
      case SIDSDK_STATUS_SWITCH_MEDIA_RET_MESSAGE:
      case SIDSDK_STATUS_SWITCH_MEDIA_MESSAGE:
      case SIDSDK_STATUS_CALL_MEDIA_TIMEOUT:
        break;
      default:
        break;
    }

  }

  private void resumeAudioSettings()
  {
    Logging.d(TAG, "resumeAudioSettings");
    if (sidAMDelegate != null)
    {
      // Each setting is written back only if it differs from the snapshot taken in init or in the
      // last configDefaultAudio.
      if (isMicMute != sidAMDelegate.isMicrophoneMute())
      {
        sidAMDelegate.setMicrophoneMute(isMicMute);
      }

      int mode = sidAMDelegate.getAudioMode();
      boolean isOn = sidAMDelegate.isSpeakerOn();
      Logging.d(TAG, "audio mode: " + mode + ",speaker on: " + isOn);
      if (isSpeaker != isOn)
      {
        sidAMDelegate.setSpeakerOn(isSpeaker);
      }

      if (audioMode != mode)	{
        sidAMDelegate.setAudioMode(audioMode);
      }
    }
  }

  private void configDefaultAudio(boolean hasvideo)
  {
    if (sidAMDelegate != null)
    {
      // The snapshot is retaken on every call setup, so resumeAudioSettings restores the state
      // from just before the latest call.
      isMicMute = sidAMDelegate.isMicrophoneMute();
      audioMode = sidAMDelegate.getAudioMode();
      isSpeaker = sidAMDelegate.isSpeakerOn();
      Logging.d(TAG, "microphone mute: " + isMicMute + ",audio mode: " + audioMode + ",speaker on: " + isSpeaker);


      // Video calls use the speaker and audio-only calls use the earpiece; the microphone is
      // always unmuted.
      if (hasvideo)
      {
        sidAMDelegate.setSpeakerOn(true);
      }
      else
      {
        sidAMDelegate.setSpeakerOn(false);
      }
      sidAMDelegate.setMicrophoneMute(false);
    }
  }

  private String getDefaultDumpDirPath()
  {

    String path = "";
    // Falls back to "/sdcard/SIDSDK_DUMP" when external storage reported an empty path.
    if (DUMP_DIR_PATH != null && !DUMP_DIR_PATH.isEmpty())
    {
      path = DUMP_DIR_PATH + File.separator + DUMP_DIR_NAME;
    }
    else
    {
      path = (File.separator + "sdcard" + File.separator + DUMP_DIR_NAME);
    }
    return path;
  }

  /**
   * check and make directory for fileName
   * @param fileName filePathName or dirPath
   */
  private boolean checkAndMakeDir(String fileName)
  {
    File file = new File(fileName);
    boolean retValue = true;
    // A trailing separator marks a directory, which is made with mkdir, a single level, so it
    // fails when its parent is missing. Otherwise the path is a file and its missing parents are
    // made with mkdirs. An existing path returns true without its type being checked.
    if (fileName.endsWith(File.separator))
    {
      Logging.d(TAG, fileName + " is directory");
      if (!file.exists())
      {
        Logging.d(TAG, fileName + " is not exist");
        if (!file.mkdir())
        {
          Logging.d(TAG, "create " + file.getName() + " dir failed");
          retValue = false;
        }
      }
    }
    else
    {
      Logging.d(TAG, fileName + " is not directory");
      if (!file.exists())
      {
        Logging.d(TAG, fileName + " is not exist");
        // a bare file name has no parent; it goes to the current directory
        if (file.getParentFile() != null && !file.getParentFile().exists())
        {
          Logging.d(TAG, file.getParentFile().getName() + " is not exist");
          if (!file.getParentFile().mkdirs())
          {
            Logging.d(TAG, "create " + file.getParentFile().getName() + " dir failed");
            retValue = false;
          }
        }
      }

    }
    return retValue;
  }

  private void removeCallMessagesExcludeCallInOut()
  {
    // Clears the queued events of the current call but keeps pending SIDSDK_STATUS_CALL_IN and
    // SIDSDK_STATUS_CALL_OUT.
    Logging.d(TAG, "removeCallMessagesExcludeCallInOut");
    if (eventHandler != null)
    {
      eventHandler.removeMessages(SIDSDK_STATUS_CALL_END);
      eventHandler.removeMessages(SIDSDK_STATUS_CALL_ACCEPT);
      eventHandler.removeMessages(SIDSDK_STATUS_LIVE_MESSAGE);
      eventHandler.removeMessages(SIDSDK_STATUS_LIVE_SWITCH_MESSAGE);
      eventHandler.removeMessages(SIDSDK_STATUS_SWITCH_MEDIA_MESSAGE);
      eventHandler.removeMessages(SIDSDK_STATUS_SWITCH_MEDIA_RET_MESSAGE);
      eventHandler.removeMessages(SIDSDK_STATUS_CALL_MEDIA_TIMEOUT);
    }
  }

  private void removeCallMessages()
  {
    // Used before a new outgoing call, so stale incoming and outgoing requests are dropped as
    // well.
    Logging.d(TAG, "removeCallMessages");
    if (eventHandler != null)
    {
      eventHandler.removeMessages(SIDSDK_STATUS_CALL_IN);
      eventHandler.removeMessages(SIDSDK_STATUS_CALL_OUT);
    }

    removeCallMessagesExcludeCallInOut();
  }

  private void removeAllMessages()
  {
    Logging.d(TAG, "removeAllMessages");
    if (eventHandler != null)
    {
      // A null token removes every queued message and callback.
      eventHandler.removeCallbacksAndMessages(null);
    }
  }

  private void removeDumpLog()
  {
    // Zero means no sink was added, or it was already removed.
    if (nativeLogSink != 0)
    {
      Logging.removeLogSink(nativeLogSink);
      nativeLogSink = 0;
    }
  }

  /***
   * property
   */

  @AccessedByNative
  private long mNativeSidSDK;

  private OnNetworkStateChangeListener onNetworkStateChangeListener;

  private OnRegisterListener rListener;
  private OnCallListener cListener;

  private OnExternalDisplayListener onExternalDisplayListener;
  private OnExternalCapturerListener onExternalCapturerListener;
  private HeadsetPlugReceiver headsetPlugReceiver = null;
  /**
   * -2 until init or configDefaultAudio takes the first snapshot.
   */
  private int audioMode = -2;
  private NetworkReceiver networkReceiver = null;
  private PowerManager.WakeLock wakeLock = null;

  private boolean cameraSwitching;

  /**
   * 铃声
   * */
  private boolean isPlayRingtone;

  // for external capturer
  private boolean isExtCapturer;
  private boolean isDumpTracing;
  private boolean stayAwake = true;

  private boolean isSpeaker;
  private boolean isMicMute;

  /**
   * -2 means no network notification has arrived yet; notifyNetworkChange then stores the first
   * state without reconnecting.
   */
  private int networkState = -2;

  @AccessedByNative
  private long nativeLogSink;
  private String register_id = "";
  /**
   * Set by init and cleared by unInit; its being non-null tells unInit that receivers are
   * registered.
   */
  private Context context;

  // 配置铃声文件
  private int ringResId;

  /**
   * native
   * */

  private native void native_setup(Object sidsdk_this);

  /**
   * Receives the Context as a plain Object.
   */
  private native int _init(Object context);

  private native void _unInit();

  private native boolean _register(String user);

  private native void _setnickname(String user_name);

  private native boolean _forceRegister();

  private native boolean _unRegister();

  private native boolean _answerCall(String user, boolean accept, boolean audio, boolean video, boolean data, boolean app);

  private native void _setSurface(Surface surface, String user, int remote_id, boolean is_local);

  private native boolean _p2pCall(String user, boolean audio, boolean video, boolean data, boolean app);

  private native boolean _switch2AudioCall();
  private native boolean _switch2VideoCall();

  private native boolean _liveMasterCall(boolean audio, boolean video, boolean data, boolean app);

  private native boolean _liveSlaverCall(String room, boolean audio, boolean video, boolean data, boolean app);

  private native boolean _liveAudienceCall(String room, boolean audio, boolean video, boolean data, boolean app);

  private native boolean _switchAudience2Slaver();

  private native boolean _switchSlaver2Audience();

  private native boolean _conferenceMasterCall(boolean audio, boolean video, boolean data, boolean app);

  private native boolean _conferenceSlaverCall(String room, boolean audio, boolean video, boolean data, boolean app);

  private native void _dumpEsStreams(String dirPath);

  private native void _dumpYuvPictures(String filePathName);

  private native void _dumpRtcp();

  private native void _initDisplayVFrame(int display);

  private native void _setSurfaceForDisplayVFrame(int display, Surface surface);

  private native boolean _displayVFrame(int display, byte[] data, int format, int width, int height, int rotation, boolean mirror, boolean flip, boolean with_egl);

  private native void _unitDisplayVFrame(int display);

  /**
   * Called from notifyNetworkChange when a connected network type replaces a different earlier
   * one.
   */
  private native void _tryConnect();

  private native boolean _endCall();

  private native void _enableExternalDisplay(boolean enable);
  private native int _sendExtCapturerFrameData(byte[] frame, int format,
                                               int width, int height,
                                               int rotation, long timestamp);
  private native void _enableExternalCapturer(boolean enable);

  /**
   * The signature argument is the JNI method descriptor, always "([BII)V" from this class.
   */
  private native void _setPreProcess(boolean enable,
                                     String classPath, String funcName, String signature);

  private native void _setPostProcess(boolean enable,
                                      String classPath, String funcName, String signature);

  private native int _setMute(boolean status);

  private native boolean _setSendFormat(int width, int height, int fps);

  private native void _removeStream(String remote_id, int channel_id);

  private native void _enableDisplay(String remote_id, boolean enable);
  /**
   * WebRTC field trials
   */
  private static native void initializeFieldTrials(String fieldTrialsInitString);
  /**
   * Reached only through fieldTrialsFindFullName, which checks first that the libraries loaded.
   */
  private static native String nativeFieldTrialsFindFullName(String name);
  /**
   * dumpEventing calls this before startInternalTracingCapture; unInit stops the capture and then
   * shuts the tracer down.
   */
  private static native void initializeInternalTracer();
  private static native void shutdownInternalTracer();
  private static native boolean startInternalTracingCapture(String filePathName);
  private static native void stopInternalTracingCapture();

  /**
   * GaussBlur
   */
  private native boolean _startGaussBlur(int duration,int level);
}
