/*
 * Exercises SidSDKWrapper's public calls across several Apps in one process. It covers the field
 * trials built by init, the audio state and receivers that unInit puts back, registration and its
 * errors, and reconnection on a network change. It also covers peer-to-peer calls with ringtone,
 * ringback and wake lock, switching between audio and video, and live and conference rooms. Each
 * check on take() compares the ordered what/arg1/arg2 strings the listeners got once the main
 * looper has run.
 */
package com.obtania.sidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SidSDKWrapperTest extends SidSDKTestBase
{
  @Test
  public void initBuildsFieldTrialsAndUnInitPutsAudioBack()
  {
    AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    // The microphone is muted before init so that the test can show unInit restores it after the
    // SDK unmuted it.
    audio.setMicrophoneMute(true);
    SidSDKWrapper.SidSDKConfigParameters params = new SidSDKWrapper.SidSDKConfigParameters();
    params.setServer_ip("127.0.0.1");
    params.setServer_port(8080);
    params.setVideo_width(320);
    params.setVideo_height(240);
    params.setVideo_pltype(96);
    params.setExternal_capturer(true);
    SidSDKWrapper sdk = new SidSDKWrapper();
    sdk.init(context, params);
    // Each lookup returns the value init stored under that key; the audio payload type was never
    // set, so its lookup gives an empty string.
    assertEquals("127.0.0.1", SidSDKWrapper.fieldTrialsFindFullName("SIDSDK-GLSB-ADDRESS"));
    assertEquals("8080", SidSDKWrapper.fieldTrialsFindFullName("SIDSDK-GLSB-PORT"));
    assertEquals("240", SidSDKWrapper.fieldTrialsFindFullName("SIDSDK-RES-HEIGHT"));
    assertEquals("96", SidSDKWrapper.fieldTrialsFindFullName("SIDSDK-V-PLTYPE"));
    assertEquals("", SidSDKWrapper.fieldTrialsFindFullName("SIDSDK-A-PLTYPE"));
    assertEquals("Enabled", SidSDKWrapper.fieldTrialsFindFullName("SIDSDK-EXTERNAL-CAPTURER"));
    // init registers two broadcast receivers, and unInit must unregister both.
    assertEquals(2, shadowOf((Application) context).getRegisteredReceivers().size());

    sdk.setMicrophoneMute(false);
    sdk.setSpeakerOn(true);
    sdk.unInit();
    assertTrue(audio.isMicrophoneMute());
    assertFalse(audio.isSpeakerphoneOn());
    assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    assertEquals(0, shadowOf((Application) context).getRegisteredReceivers().size());

    // an empty server address made at run time adds no entry
    params = new SidSDKWrapper.SidSDKConfigParameters();
    params.setServer_ip(new String(""));
    new SidSDKWrapper().init(context, params);
    List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(SidSDKWrapper.class.getName());
    // The last logged field-trial string then holds only the capturer entry, written as key, value
    // and a trailing slash.
    assertTrue(logs.get(logs.size() - 1).msg.endsWith("Field trials: SIDSDK-EXTERNAL-CAPTURER/Disabled/"));
  }

  @Test
  public void registration()
  {
    App a = new App(context, null, null);
    App b = new App(context, null, null);
    a.sdk.register("1001");
    // A second register of the same id gives the error event. On b, "bob" is rejected as an
    // invalid identifier and 1001 as already registered.
    a.sdk.register("1001");
    assertEquals("[0/0/0 , 1/1/0 multiple times register error]", a.take().toString());
    b.sdk.register("bob");
    b.sdk.register("1001");
    assertEquals("[1/5/0 invalid user identifier, 1/3/0 user registered]", b.take().toString());

    // forceRegister takes 1001 over for b, and a then gets a 2/0/0 event.
    assertTrue(b.sdk.forceRegister());
    assertEquals("[0/0/0 ]", b.take().toString());
    assertEquals("[2/0/0 ]", a.take().toString());

    // a no longer holds 1001, so its unRegister gets the user-registered error, while b's gives
    // 2/0/0.
    a.sdk.unRegister();
    assertEquals("[3/3/0 user registered]", a.take().toString());
    b.sdk.unRegister();
    assertEquals("[2/0/0 ]", b.take().toString());
    // A wrapper that was never initialised refuses forceRegister.
    assertFalse(new SidSDKWrapper().forceRegister());
  }

  @Test
  public void aNetworkChangeReconnects()
  {
    App a = new App(context, null, "1001");
    List<Integer> states = new ArrayList<>();
    a.sdk.setOnNetworkStateChangeListener(states::add);
    ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    assertEquals("[]", a.take().toString());
    // The listener is expected to get the mobile type from the first broadcast and the wifi type
    // from the second, and only the second leads to a 0/0/0 register event.
    shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    assertEquals("[0/0/0 ]", a.take().toString());
    assertEquals(List.of(ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI), states);
  }

  @Test
  public void p2pCall()
  {
    App b = new App(context, null, "1002");
    App a = new App(context, null, "1001");
    a.sdk.setnickname("Alice");
    b.sdk.setnickname("Bob");
    // The most recent wake lock is taken to be the SDK's. It must be held during the call and
    // released by endCall.
    PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
    // The singleton SidAudioManager's MediaPlayer, which both apps use.
    MediaPlayer player = ReflectionHelpers.getField(SidAudioManager.getInstance(context), "mPlayer");
    // ring is the resource id of the system's fallbackring, played to the caller while the call
    // rings.
    int ring = Resources.getSystem().getIdentifier("fallbackring", "raw", "android");

    // Cleared so that only CloseGuard errors from this call are checked below.
    ShadowCloseGuard.reset();
    assertTrue(a.sdk.p2pCall("1002", true, false, false, false, ring));
    assertTrue(wakeLock.isHeld());
    // Only one main-looper task runs, after which a has event 5 and the player is already playing.
    shadowOf(Looper.getMainLooper()).runOneTask();
    assertEquals("[5/0/0]", a.events.toString());
    assertTrue(player.isPlaying());
    // the ringback's file descriptor is closed once the player has it
    assertEquals("[]", ShadowCloseGuard.getErrors().toString());
    // both apps share the process's player: the ringback ends before the callee's ringtone starts
    SidAudioManager.getInstance(context).stopRingtone();
    assertEquals("[4/0/0]", b.take().toString());
    assertTrue(player.isPlaying());
    // Once b's ringtone starts, the player's source is the default ringtone URI.
    assertEquals(DataSource.toDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
        shadowOf(player).getDataSource());
    SidCallMessage m = b.message;
    // The message carries both ids, both nicknames and the audio-only flags passed to p2pCall.
    assertEquals("1001 Alice 1002 Bob true false", m._from_user + " " + m._from_username + " " + m._to_user + " "
        + m._to_username + " " + m._hasaudio + " " + m._hasvideo);

    // Answering stops the ringtone, and both sides get 6/0/0.
    assertTrue(b.sdk.answerCall("1001", true, true, false, false, false));
    assertEquals("[5/0/0, 6/0/0]", a.take().toString());
    assertEquals("[6/0/0]", b.take().toString());
    assertFalse(player.isPlaying());

    assertTrue(a.sdk.endCall());
    // The side that ends the call gets 11/1/0 and the other 11/0/0; the wake lock is released and
    // the mode goes back to NORMAL.
    assertEquals("[11/1/0]", a.take().toString());
    assertEquals("[11/0/0]", b.take().toString());
    assertFalse(wakeLock.isHeld());
    AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    // A second endCall with no call returns false.
    assertFalse(a.sdk.endCall());
  }

  @Test
  public void callsThatCannotConnect()
  {
    App a = new App(context, null, "1001");
    PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
    App b = new App(context, null, "1002");
    // With b's call listener cleared, a's call is expected to end right away with 11/0/0.
    b.sdk.setCallListener(null);
    a.sdk.p2pCall("1002", true, true, false, false, 0);
    assertEquals("[5/0/0, 11/0/0]", a.take().toString());
    // An invalid id gives 11/20/0 and the unregistered 1003 gives 11/4/0, while a caller that
    // never registered gets false from p2pCall.
    a.sdk.p2pCall("bob", true, true, false, false, 0);
    assertEquals("[11/20/0]", a.take().toString());
    a.sdk.p2pCall("1003", true, true, false, false, 0);
    assertEquals("[11/4/0]", a.take().toString());
    assertFalse(new App(context, null, null).sdk.p2pCall("1001", true, true, false, false, 0));
    // the calls ended at the far end: the wake lock goes with unInit
    a.sdk.unInit();
    assertFalse(wakeLock.isHeld());
  }

  @Test
  public void switchMediaInACall()
  {
    App a = new App(context, null, "1001");
    App b = new App(context, null, "1002");
    // Switching with no call returns false.
    assertFalse(a.sdk.switch2AudioCall());
    a.sdk.p2pCall("1002", true, true, false, false, 0);
    b.sdk.answerCall("1001", true, true, true, false, false);
    a.take();
    b.take();
    assertTrue(a.sdk.switch2AudioCall());
    assertTrue(b.sdk.switch2VideoCall());
    // Each side first gets its own switch with arg1 0, then the peer's with arg1 1.
    assertEquals("[10/0/0, 9/1/0]", a.take().toString());
    assertEquals("[9/0/0, 10/1/0]", b.take().toString());
  }

  @Test
  public void liveRoom()
  {
    App master = new App(context, null, "1001");
    App slaver = new App(context, null, "1002");
    App audience = new App(context, null, "1003");
    assertTrue(master.sdk.liveMasterCall(true, true, false, false, 0));
    List<String> events = master.take();
    // The master gets 6/0/0, then an event carrying the room id 1000, which is read from the text
    // after the space.
    assertEquals("[6/0/0, 7/2/1 1000]", events.toString());
    String room = events.get(1).split(" ")[1];

    // Each join is reported to the members already present, so every list holds the later joins in
    // order.
    assertTrue(slaver.sdk.liveSlaverCall(room, true, true, false, false, 0));
    assertTrue(audience.sdk.liveAudienceCall(room, true, false, false, false, 0));
    assertEquals("[6/0/0, 7/2/2 1000, 7/2/3 1000]", slaver.take().toString());
    assertEquals("[7/2/2 1000, 7/2/3 1000]", master.take().toString());
    assertEquals("[6/0/0, 7/2/3 1000]", audience.take().toString());

    // A member who joined as audience cannot switch to audience, but can become a slaver and
    // switch back, and all three members see both changes.
    assertFalse(audience.sdk.switchSlaver2Audience());
    assertTrue(audience.sdk.switchAudience2Slaver());
    assertTrue(audience.sdk.switchSlaver2Audience());
    for (App member : List.of(master, slaver, audience))
    {
      assertEquals("[8/2/0 1003, 8/1/0 1003]", member.take().toString());
    }

    // When the audience member leaves, the slaver gets one more member event; when the master ends
    // the room, the slaver's call ends too.
    audience.sdk.endCall();
    assertEquals("[11/1/0]", audience.take().toString());
    assertEquals("[7/2/2 1000]", slaver.take().toString());
    master.sdk.endCall();
    assertEquals("[11/0/0]", slaver.take().toString());
    // Joining the room "room", which was never created, gives 11/21/0, and joining the ended room
    // as audience gives 11/23/0.
    audience.sdk.liveSlaverCall("room", true, true, false, false, 0);
    assertEquals("[11/21/0]", audience.take().toString());
    audience.sdk.liveAudienceCall(room, true, true, false, false, 0);
    assertEquals("[11/23/0]", audience.take().toString());
  }

  @Test
  public void conferenceRoom()
  {
    App master = new App(context, null, "1001");
    App member = new App(context, null, "1002");
    assertTrue(master.sdk.conferenceMasterCall(true, true, false, false, 0));
    String room = master.take().get(1).split(" ")[1];
    // The conference room refuses a live slaver with 11/23/0 but accepts conferenceSlaverCall,
    // after which the member's event carries the room id.
    member.sdk.liveSlaverCall(room, true, true, false, false, 0);
    assertEquals("[11/23/0]", member.take().toString());
    member.sdk.conferenceSlaverCall(room, true, true, false, false, 0);
    assertEquals("[6/0/0, 7/1/2 " + room + "]", member.take().toString());
  }
}
