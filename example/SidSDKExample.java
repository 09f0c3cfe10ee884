/*
 * Two SDK instances act as two apps in one Robolectric process, each built by app() with listeners
 * that print events, and Bob's call listener answers an incoming call by itself. The test points
 * audio config at a local stub, registers both users, calls Bob with video, then hangs up and
 * shuts down. Events are delivered on the main looper, so the test drains it after each step
 * before the next step depends on the result.
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import com.obtania.sidsdk.SidAudioManager;
import com.obtania.sidsdk.SidCallMessage;
import com.obtania.sidsdk.SidSDKWrapper;
import com.obtania.sidsdk.stubs.GslbServer;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Two apps' SidSDKWrapper instances: Alice makes a video call to Bob, whose call listener answers it,
 * then Alice ends it. Robolectric is the host: its main looper runs the events, its MediaPlayer the ringtones.
 */
@RunWith(RobolectricTestRunner.class)
public class SidSDKExample
{
  /**
   * Printable names indexed by the listeners' what code, so a code outside 0 to 12 would throw.
   */
  private static final String[] EVENTS = {"REGISTED", "REGISTER_FAIL", "UNREGISTED", "UNREGISTER_FAIL", "CALL_IN",
      "CALL_OUT", "CALL_ACCEPT", "LIVE_MESSAGE", "LIVE_SWITCH_MESSAGE", "SWITCH_MEDIA_MESSAGE",
      "SWITCH_MEDIA_RET_MESSAGE", "CALL_END", "CALL_MEDIA_TIMEOUT"};

  private static SidSDKWrapper app(Context context, String name)
  {
    SidSDKWrapper sdk = new SidSDKWrapper();
    sdk.init(context);
    sdk.setRegisterListener((what, arg1, arg2, reason) ->
        System.out.println(name + ": " + EVENTS[what] + " " + reason));
    sdk.setCallListener((what, arg1, arg2, obj) -> {
      String detail = "";
      // Only call events carrying a SidCallMessage get the caller and callee detail; the others
      // print with an empty detail.
      if (obj instanceof SidCallMessage)
      {
        SidCallMessage call = (SidCallMessage) obj;
        detail = " from " + call._from_user + " to " + call._to_user + (call._hasvideo ? " with video" : "");
      }
      System.out.println(name + ": " + EVENTS[what] + " " + arg1 + detail);
      if (what == SidSDKWrapper.SIDSDK_STATUS_CALL_IN)
      {
        // Answers from inside the callback, addressing the caller by the _from_user of the
        // incoming message.
        sdk.answerCall(((SidCallMessage) obj)._from_user, true, true, true, false, false);
      }
    });
    return sdk;
  }

  private static void idle()
  {
    // Runs every task queued on the main looper, which is where listener callbacks are dispatched.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void videoCall() throws Exception
  {
    Context context = RuntimeEnvironment.getApplication();
    // Gives every media source a 30000 ms duration with no preparation delay, so ringtone players
    // can prepare under Robolectric.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
    // Resolves the system raw resource used as the ringback tone; getIdentifier yields 0 if it is
    // absent.
    int ringback = Resources.getSystem().getIdentifier("fallbackring", "raw", "android");
    try (GslbServer gslb = new GslbServer(Collections.emptyMap()))
    {
      // Set before either SDK is created, so both instances query the stub.
      SidAudioManager.audioConfigQueryUrl = gslb.audioConfigQueryUrl();
      SidSDKWrapper alice = app(context, "alice");
      SidSDKWrapper bob = app(context, "bob");
      alice.register("1001");
      bob.register("1002");
      idle();
      alice.p2pCall("1002", true, true, false, false, ringback);
      idle();
      alice.endCall();
      idle();
      // Shut down inside the try block, while the stub server is still open.
      alice.unInit();
      bob.unInit();
    }
  }
}
