/*
 * Checks how SidAudioManager chooses the audio mode, record source and playback stream from a
 * per-phone configuration fetched over HTTP, and how the wrapper routes speaker, microphone and
 * headset. Each test inherits SidSDKTestBase's setup, which serves the map from gslbModes() and
 * points audioConfigQueryUrl at it. A test that needs a second fetch clears the static gInstance
 * first, so the next getInstance call builds a new manager.
 */
package com.obtania.sidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaRecorder;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SidAudioManagerTest extends SidSDKTestBase
{
  private AudioManager audio()
  {
    return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
  }

  /**
   * The keys match the brand Obtania and the models SID 1, SID 2 and SID 3 that the tests set;
   * 0x800 | 0x8000 is sent as the decimal string 34816.
   */
  @Override
  protected Map<String, String> gslbModes()
  {
    // 0x800: only in call; 0x8000: source mic; no 0x1: not a voice call
    return Map.of("Obtania_SID_1", String.valueOf(0x800 | 0x8000), "Obtania_SID_2", "null", "Obtania_SID_3", "1");
  }

  @Test
  public void theFetchedConfigurationApplies()
  {
    // With no id the App only initialises, and idle() lets the SID 1 configuration fetch finish
    // before the speaker is switched.
    App app = new App(context, null, null);
    idle();
    app.sdk.setSpeakerOn(true);
    // With 0x800 set, even the speaker stays in MODE_IN_CALL, where the default case in the next
    // test gives MODE_IN_COMMUNICATION.
    assertEquals(AudioManager.MODE_IN_CALL, audio().getMode());
    SidAudioManager manager = SidAudioManager.getInstance(context);
    // CheckMode is expected to fill mAudioRecMode and mAudioTrackMode from the fetched flags,
    // giving MIC and STREAM_MUSIC here instead of the defaults.
    manager.CheckMode();
    assertEquals(MediaRecorder.AudioSource.MIC, manager.mAudioRecMode);
    assertEquals(AudioManager.STREAM_MUSIC, manager.mAudioTrackMode);

    // a voice call without the communication flag puts the earpiece in call mode
    ReflectionHelpers.setStaticField(SidAudioManager.class, "gInstance", null);
    // SID 3 maps to "1", the voice-call flag with no other bits.
    ShadowBuild.setModel("SID 3");
    App voiceCall = new App(context, null, null);
    idle();
    voiceCall.sdk.setSpeakerOn(false);
    assertEquals(AudioManager.MODE_IN_CALL, audio().getMode());
  }

  @Test
  public void anUnknownPhoneOrNoServerGetsTheDefault()
  {
    // SID 2's entry is the text "null", which must give the same defaults as a phone with no
    // entry.
    ShadowBuild.setModel("SID 2");
    App app = new App(context, null, null);
    idle();
    app.sdk.setSpeakerOn(false);
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio().getMode());
    SidAudioManager manager = SidAudioManager.getInstance(context);
    manager.CheckMode();
    assertEquals(MediaRecorder.AudioSource.VOICE_COMMUNICATION, manager.mAudioRecMode);
    assertEquals(AudioManager.STREAM_VOICE_CALL, manager.mAudioTrackMode);

    ReflectionHelpers.setStaticField(SidAudioManager.class, "gInstance", null);
    // Closing the server makes the next fetch fail. The mode is reset to NORMAL first, so the
    // assertion below passes only if the new manager sets IN_COMMUNICATION itself.
    gslb.close();
    audio().setMode(AudioManager.MODE_NORMAL);
    App withoutServer = new App(context, null, null);
    idle();
    withoutServer.sdk.setSpeakerOn(true);
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio().getMode());
  }

  @Test
  public void aBrokenAnswerClosesTheConnection() throws Exception
  {
    // Port 0 lets the system choose a free loopback port. The singleton is then cleared, so
    // getInstance sends its request to this socket.
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
    {
      SidAudioManager.audioConfigQueryUrl = "http://127.0.0.1:" + server.getLocalPort() + "/?phone=";
      ReflectionHelpers.setStaticField(SidAudioManager.class, "gInstance", null);
      SidAudioManager.getInstance(context);
      try (Socket client = server.accept())
      {
        // The chunk-size line is not a hex number, so the body cannot be parsed. The loop below
        // ends only when SidAudioManager closes the connection.
        client.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\nnot a size\r\n"
            .getBytes(StandardCharsets.US_ASCII));
        // If the connection is never closed, read throws SocketTimeoutException after five seconds
        // and the test fails instead of hanging.
        client.setSoTimeout(5000);
        InputStream in = client.getInputStream();
        while (in.read() != -1)
        {
          // the request, then the end of the stream once SidAudioManager closes it
        }
      }
    }
  }

  @Test
  public void routing()
  {
    App app = new App(context, null, null);
    app.sdk.setSpeakerOn(true);
    assertTrue(app.sdk.isSpeakerOn());
    app.sdk.setMicrophoneMute(true);
    assertTrue(app.sdk.isMicrophoneMute());
    // A headset plug with state 1 is expected to turn the speaker off and set MODE_NORMAL once
    // idle() runs the queued receiver.
    context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
    idle();
    assertFalse(app.sdk.isSpeakerOn());
    assertEquals(AudioManager.MODE_NORMAL, audio().getMode());
  }
}
