/*
 * Shared base for the SDK tests: several App objects, each with its own SidSDKWrapper, run in one
 * Robolectric process and record what their listeners receive. setUpHost resets
 * ShadowSidSDKWrapper, sets the brand and model, drops the cached SidAudioManager and starts a
 * GslbServer with the subclass's gslbModes, so every test fetches its audio configuration afresh.
 * Tests call idle() to wait for the background fetch and the main-looper callbacks together.
 */
package com.obtania.sidsdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.obtania.sidsdk.stubs.GslbServer;
import com.obtania.sidsdk.stubs.ShadowSidSDKWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** Two or more apps' SidSDKWrapper instances in one process, on the engine's and the GSLB server's stand-ins. */
public abstract class SidSDKTestBase
{
  protected final Context context = RuntimeEnvironment.getApplication();
  protected GslbServer gslb;

  /** One app: its SidSDKWrapper, and each event its listeners got as "what/arg1/arg2 reason-or-object". */
  protected static class App implements SidSDKWrapper.OnRegisterListener, SidSDKWrapper.OnCallListener
  {
    final SidSDKWrapper sdk = new SidSDKWrapper();
    final List<String> events = new ArrayList<>();
    /**
     * The last SidCallMessage seen in onCall; each new one replaces it.
     */
    SidCallMessage message;

    App(Context context, SidSDKWrapper.SidSDKConfigParameters params, String id)
    {
      sdk.init(context, params);
      sdk.setRegisterListener(this);
      sdk.setCallListener(this);
      // With an id the App registers, then discards the registration events, so take() starts from
      // an empty list.
      if (id != null)
      {
        sdk.register(id);
        idle();
        events.clear();
      }
    }

    @Override
    public void onRegister(int what, int arg1, int arg2, String reason)
    {
      events.add(what + "/" + arg1 + "/" + arg2 + " " + reason);
    }

    @Override
    public void onCall(int what, int arg1, int arg2, Object obj)
    {
      if (obj instanceof SidCallMessage)
      {
        message = (SidCallMessage) obj;
      }
      // Only a String object is appended, so a SidCallMessage leaves just what/arg1/arg2.
      events.add(what + "/" + arg1 + "/" + arg2 + (obj instanceof String ? " " + obj : ""));
    }

    List<String> take()
    {
      // idle() runs first so that events still queued on the main looper are in the list.
      idle();
      List<String> taken = new ArrayList<>(events);
      events.clear();
      return taken;
    }
  }

  /**
   * The default has no entry for any model.
   */
  protected Map<String, String> gslbModes()
  {
    return Collections.emptyMap();
  }

  @Before
  public void setUpHost() throws Exception
  {
    ShadowSidSDKWrapper.reset();
    ShadowBuild.setBrand("Obtania");
    ShadowBuild.setModel("SID 1");
    // Cleared so the next getInstance builds a manager that fetches from this test's server.
    ReflectionHelpers.setStaticField(SidAudioManager.class, "gInstance", null);
    gslb = new GslbServer(gslbModes());
    SidAudioManager.audioConfigQueryUrl = gslb.audioConfigQueryUrl();
    // Every media source gets a 1000 ms duration and no preparation delay, so the ringtone players
    // can prepare.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
  }

  @After
  public void tearDownHost()
  {
    // Pending fetches and callbacks run before the server closes.
    idle();
    gslb.close();
  }

  /** Lets the audio-configuration fetch finish, then runs what the main looper holds. */
  protected static void idle()
  {
    CountDownLatch done = new CountDownLatch(1);
    // SERIAL_EXECUTOR runs tasks one at a time in order, so the latch is counted down only after
    // every task queued before it has finished.
    AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
    try
    {
      done.await();
    }
    catch (InterruptedException e)
    {
      // An interrupted wait fails the test instead of going on before the fetch has finished.
      throw new AssertionError(e);
    }
    // The main looper then runs whatever those tasks posted.
    shadowOf(Looper.getMainLooper()).idle();
  }
}
