package com.obtania.sidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaRecorder;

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

  @Override
  protected Map<String, String> gslbModes()
  {
    // 0x800: only in call; 0x8000: source mic; no 0x1: not a voice call
    return Map.of("Obtania_SID_1", String.valueOf(0x800 | 0x8000), "Obtania_SID_2", "null");
  }

  @Test
  public void theFetchedConfigurationApplies()
  {
    App app = new App(context, null, null);
    idle();
    app.sdk.setSpeakerOn(true);
    assertEquals(AudioManager.MODE_IN_CALL, audio().getMode());
    SidAudioManager manager = SidAudioManager.getInstance(context);
    manager.CheckMode();
    assertEquals(MediaRecorder.AudioSource.MIC, manager.mAudioRecMode);
    assertEquals(AudioManager.STREAM_MUSIC, manager.mAudioTrackMode);
  }

  @Test
  public void anUnknownPhoneOrNoServerGetsTheDefault()
  {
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
    gslb.close();
    audio().setMode(AudioManager.MODE_NORMAL);
    App withoutServer = new App(context, null, null);
    idle();
    withoutServer.sdk.setSpeakerOn(true);
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio().getMode());
  }

  @Test
  public void routing()
  {
    App app = new App(context, null, null);
    app.sdk.setSpeakerOn(true);
    assertTrue(app.sdk.isSpeakerOn());
    app.sdk.setMicrophoneMute(true);
    assertTrue(app.sdk.isMicrophoneMute());
    context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
    idle();
    assertFalse(app.sdk.isSpeakerOn());
    assertEquals(AudioManager.MODE_NORMAL, audio().getMode());
  }
}
