/*
 * Keeps one shared controller per process that routes call audio between earpiece, loudspeaker and
 * headset, plays looping ringtones and applies a per-device mode bitmask fetched from a remote
 * service. The constructor and CheckMode start an HttpTask that uses NetworkTool to download JSON
 * keyed by brand and model. The JSON "mode" value becomes mSaveMode, which updateMode decodes
 * through setAudioConfigure into the ModeConfigure flags. setSpeakerOn and setHeadsetOn record a
 * connection flag; updateRxMediaRouting then picks a PlaybackMode and operateSystemAudio applies
 * it through updateSpeakerStatus or updateHeadsetStatus, where updateEarpieceMode chooses the
 * system audio mode. playRingtone saves the speaker state and audio mode, and stopRingtone
 * restores them, so the two calls are meant to be paired.
 */
package com.obtania.sidsdk;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import org.json.JSONObject;
import org.webrtc.Logging;

/**
 * SidAudioManager manages audio modes, speaker/headset routing and ringtone playback.
 */

public class SidAudioManager {

    private static final String TAG = SidAudioManager.class.getName();

    /**
     * Created lazily by getInstance; the Context from that first call is the one every later call
     * works with.
     */
    private static SidAudioManager gInstance = null;
    /**
     * Resolved from gContext on demand by most methods whenever it is still null.
     */
    private AudioManager mAudioManager = null;
    private Uri mDefaultRingtoneUri = null;
    private Context gContext = null;
    /**
     * Routing precedence in updateRxMediaRouting is bluetooth, then headset, then loudspeaker,
     * then earpiece.
     */
    private boolean mIsBluetoothConnected = false;
    private boolean mIsHeadsetConnected = false;
    private boolean mIsSpeakerConnected = false;
    private int mPlaybackMode = PlaybackMode.EAR_SPEAKER;
    /**
     * Audio mode used by the two-argument playRingtone; only setPlayRingtoneMode changes it.
     */
    private int mPlayRingMode = AudioManager.MODE_NORMAL;
    /**
     * mAudioMode and mSpeakerOn are a snapshot taken by playRingtone before it changes the mode,
     * and stopRingtone puts them back.
     */
    private int mAudioMode = AudioManager.MODE_NORMAL;
    private boolean mSpeakerOn = false;
    /**
     * One player is reused for every ringtone; stopRingtone resets it to idle so the next
     * setDataSource is accepted.
     */
    private MediaPlayer mPlayer = new MediaPlayer();

    /**
     * Last mSaveMode seen by updateMode; starting at -100 makes it differ from mSaveMode's initial
     * -1, so the first updateMode call logs the mode.
     */
    private int mPreMode = -100;
    /**
     * fetchStatus turns true only once a "mode" value is accepted; fetchRunning is true while a
     * request is in flight. Together they stop a second request from starting and let a failed one
     * be retried by the next CheckMode.
     */
    private boolean fetchStatus = false;
    private boolean fetchRunning = false;

    /**
     * Records the last mode the routing helpers passed to AudioManager.setMode.
     */
    private int mUserSetMode = -1;
    /**
     * Bitmask most recently passed to setAudioConfigure.
     */
    private int mConfigureMode = -1;
    /**
     * Mode value from the server, or -1 when none has arrived or the server answered "null".
     */
    private int mSaveMode = -1;

    /**
     * Holds one boolean per bit of the configuration mask; setAudioConfigure rewrites all of them
     * together.
     */
    private class ModeConfigure {
        public boolean misVoiceCall = false;
        public boolean mdisableMode = false;
        public boolean misReverseOrder = false;
        public boolean misCommunication = false;
        public boolean misEarphoneEnhance = false;
        public boolean misEarphoneEnhanceEX = false;
        public boolean misSpeakerEnhance = false;
        public boolean misSpeakerEnhanceEX = false;
        public boolean misSpeakerSuppression = false;
        public boolean misSpeakerSuppressionBig = false;
        public boolean misSpeakerSuppressionEX = false;
        public boolean misOnlyInCall = false;
        public boolean misOnlyNormal = false;
        public boolean misOnlyCommunication = false;
        public boolean misUsingCommunicationInput = false;
        public boolean misSourceMic = false;
        public boolean misDisableAGCPostProcessing = false;
        public boolean misDisableAECPostProcessing = false;
        public boolean misDisableNSPostProcessing = false;
        public boolean misRingtoneUsingRingtoneMode = false;
    }

    private ModeConfigure mAudioModeConfigure = new ModeConfigure();

    public static int preferredAudioMode = 0;
    public static int preferredHeadsetMode = 0;
    public static int preferredBluetoothMode = 0;
    public static int alternativeAudioMode = 2;
    /**
     * fetchAudioConfig appends BRAND_MODEL to this prefix, with spaces and apostrophes turned into
     * underscores.
     */
    public static String audioConfigQueryUrl = "http://203.0.113.10:8080/gslb_web/audiocfg_query?phone=";

    /**
     * These are the modes updateEarpieceMode passes to setMode when switching to the earpiece; the
     * brand check picks the first one.
     */
    public static int xiaomiEarpieceAudioMode = 3;
    public static int earpieceAudioMode = 2;

    /**
     * Copied from preferredAudioMode once, at class load; later changes to preferredAudioMode do
     * not reach it.
     */
    public static int currentAudioMode = preferredAudioMode;
    /**
     * CheckMode and updateEarpieceMode switch these to MIC and STREAM_MUSIC according to the
     * flags. Nothing in this class sets them back, so a switch lasts for the life of the instance.
     */
    public int mAudioRecMode = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
    public int mAudioTrackMode = AudioManager.STREAM_VOICE_CALL;

    /**
     * onPostExecute calls exactly one of these on the main thread for each HttpTask.
     */
    public interface HttpTaskHandler {
        void taskSuccessful(String content);
        void taskFailed();
    }

    public static final class PlaybackMode {
        public static final int EAR_SPEAKER = 0;
        public static final int BACK_SPEAKER = 1;
        public static final int HEADSET = 2;
        public static final int BLUETOOTH = 3;
    }

    /**
     * INCOMING plays the system default ringtone; any other value plays the raw resource id passed
     * to playRingtone.
     */
    public static final class RingtoneType {
        public static final int INCOMING = 0;
        public static final int OUTGOING = 1;
    }

    /**
     * Recomputes the route from the connection flags, then applies it. For example, with the
     * headset and loudspeaker flags both true and bluetooth false, HEADSET is chosen and the
     * loudspeaker flag is ignored until the headset flag clears.
     */
    private synchronized void updateRxMediaRouting() {
        Logging.d(TAG, "mPlaybackMode: " + mPlaybackMode);
        if (mIsBluetoothConnected) {
            mPlaybackMode = PlaybackMode.BLUETOOTH;
        } else if (mIsHeadsetConnected) {
            mPlaybackMode = PlaybackMode.HEADSET;
        } else if (mIsSpeakerConnected) {
            mPlaybackMode = PlaybackMode.BACK_SPEAKER;
        } else {
            mPlaybackMode = PlaybackMode.EAR_SPEAKER;
        }
        Logging.d(TAG, "mPlaybackMode: " + mPlaybackMode);
        operateSystemAudio();
    }

    private SidAudioManager(Context context) {
        // Resolved once; every INCOMING ringtone plays this Uri.
        mDefaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        gContext = context;
        // Both flags are still false here, so the first configuration request starts as soon as
        // the singleton is built.
        if (!fetchStatus && !fetchRunning) {
            fetchRunning = true;
            fetchAudioConfig();
        }
    }

    /**
     * The synchronized block ensures only one instance is built; the context argument matters only
     * on the first call.
     */
    public static synchronized SidAudioManager getInstance(@NonNull Context context) {
        if (gInstance == null) {
            gInstance = new SidAudioManager(context);
        }
        return gInstance;
    }

    /**
     * Returns null if no AudioManager was obtained and gContext is null.
     */
    AudioManager getAudioManager() {
        if (gContext != null) {
            if (mAudioManager == null) {
                mAudioManager = (AudioManager)gContext.getSystemService(Context.AUDIO_SERVICE);
            }
        }
        return mAudioManager;
    }

    /**
     * The fetch runs asynchronously, so the updateMode call here decodes whatever mSaveMode
     * already holds, which is the default mask until a response arrives. A later call retries the
     * fetch if no value was accepted and no request is pending.
     */
    public void CheckMode() {
        if (!fetchStatus && !fetchRunning) {
            fetchRunning = true;
            fetchAudioConfig();
        }

        updateMode();

        // Bit 0x8000 of the mask selects the plain microphone as the recording source.
        if (mAudioModeConfigure.misSourceMic) {
            Logging.d(TAG, "mAudioRecMode: " + mUserSetMode);
            mAudioRecMode = MediaRecorder.AudioSource.MIC;
        }

        // When bit 0x01 is clear, playback moves from the voice-call stream to the music stream.
        if (!mAudioModeConfigure.misVoiceCall) {
            mAudioTrackMode = AudioManager.STREAM_MUSIC;
        }
    }

    /**
     * Decodes the saved server mode into the ModeConfigure flags. Routing calls this before every
     * speaker or headset change, so a freshly fetched mode takes effect at the next route switch.
     */
    private void updateMode() {
        if (gContext == null && mAudioManager == null) {
            Logging.e(TAG, "audio manager is invalid");
            return;
        }
        if (mAudioManager == null) {
            mAudioManager = (AudioManager)gContext.getSystemService(Context.AUDIO_SERVICE);
        }

        // Only the log depends on this comparison; the mask is re-decoded on every call.
        if (mPreMode != mSaveMode) {
            mPreMode = mSaveMode;
            Logging.d(TAG, "update mode: "+ mPreMode);
        }

        // Without a fetched configuration fall back to voice call + communication only
        int set = (mPreMode > -1) ? mPreMode : 0x2001;
        // For example, mSaveMode 8 gives set = 8, so only misCommunication is true. mSaveMode -1
        // gives 0x2001, which sets misVoiceCall and misOnlyCommunication, and updateEarpieceMode
        // then forces MODE_IN_COMMUNICATION for both speaker and earpiece.
        setAudioConfigure(set);
    }

    /**
     * Each flag is cleared and then set from its bit, so a new mask fully replaces the old flags.
     * For example, 0x8001 leaves only misVoiceCall and misSourceMic true. A negative value records
     * mConfigureMode but returns early, leaving the previous flags in place.
     */
    private void setAudioConfigure(int config) {
        mConfigureMode = config;
        Logging.d(TAG, "setAudioConfigure: "+ mConfigureMode);
        if (mConfigureMode < 0) {
            return;
        }

        mAudioModeConfigure.misVoiceCall = false;
        if ((mConfigureMode & 0x01) == 0x01) {
            mAudioModeConfigure.misVoiceCall = true;
        }

        mAudioModeConfigure.mdisableMode = false;
        // Bit 0x02 makes updateEarpieceMode return before any setMode call.
        if ((mConfigureMode & 0x02) == 0x02) {
            mAudioModeConfigure.mdisableMode = true;
        }

        mAudioModeConfigure.misReverseOrder = false;
        // Bit 0x04 inverts the mode choice in updateEarpieceMode: in-call or communication on the
        // speaker, normal on the earpiece.
        if ((mConfigureMode & 0x04) == 0x04) {
            mAudioModeConfigure.misReverseOrder = true;
        }

        mAudioModeConfigure.misCommunication = false;
        if ((mConfigureMode & 0x08) == 0x08) {
            mAudioModeConfigure.misCommunication = true;
        }

        mAudioModeConfigure.misEarphoneEnhance = false;
        if ((mConfigureMode & 0x10) == 0x10) {
            mAudioModeConfigure.misEarphoneEnhance = true;
        }

        mAudioModeConfigure.misEarphoneEnhanceEX = false;
        if ((mConfigureMode & 0x20) == 0x20) {
            mAudioModeConfigure.misEarphoneEnhanceEX = true;
        }

        mAudioModeConfigure.misSpeakerEnhance = false;
        if ((mConfigureMode & 0x40) == 0x40) {
            mAudioModeConfigure.misSpeakerEnhance = true;
        }

        mAudioModeConfigure.misSpeakerEnhanceEX = false;
        if ((mConfigureMode & 0x80) == 0x80) {
            mAudioModeConfigure.misSpeakerEnhanceEX = true;
        }

        mAudioModeConfigure.misSpeakerSuppression = false;
        if ((mConfigureMode & 0x100) == 0x100) {
            mAudioModeConfigure.misSpeakerSuppression = true;
        }

        mAudioModeConfigure.misSpeakerSuppressionBig = false;
        if ((mConfigureMode & 0x200) == 0x200) {
            mAudioModeConfigure.misSpeakerSuppressionBig = true;
        }

        mAudioModeConfigure.misSpeakerSuppressionEX = false;
        if ((mConfigureMode & 0x400) == 0x400) {
            mAudioModeConfigure.misSpeakerSuppressionEX = true;
        }

        mAudioModeConfigure.misOnlyInCall = false;
        // Bits 0x800, 0x1000 and 0x2000 each force one mode. updateEarpieceMode tests them in that
        // order, so with several set, 0x800 wins.
        if ((mConfigureMode & 0x800) == 0x800) {
            mAudioModeConfigure.misOnlyInCall = true;
        }

        mAudioModeConfigure.misOnlyNormal = false;
        if ((mConfigureMode & 0x1000) == 0x1000) {
            mAudioModeConfigure.misOnlyNormal = true;
        }

        mAudioModeConfigure.misOnlyCommunication = false;
        if ((mConfigureMode & 0x2000) == 0x2000) {
            mAudioModeConfigure.misOnlyCommunication = true;
        }

        mAudioModeConfigure.misUsingCommunicationInput = false;
        if ((mConfigureMode & 0x4000) == 0x4000) {
            mAudioModeConfigure.misUsingCommunicationInput = true;
        }

        mAudioModeConfigure.misSourceMic = false;
        if ((mConfigureMode & 0x8000) == 0x8000) {
            mAudioModeConfigure.misSourceMic = true;
        }

        mAudioModeConfigure.misDisableAGCPostProcessing = false;
        if ((mConfigureMode & 0x10000) == 0x10000) {
            mAudioModeConfigure.misDisableAGCPostProcessing = true;
        }

        mAudioModeConfigure.misDisableAECPostProcessing = false;
        if ((mConfigureMode & 0x20000) == 0x20000) {
            mAudioModeConfigure.misDisableAECPostProcessing = true;
        }

        mAudioModeConfigure.misDisableNSPostProcessing = false;
        if ((mConfigureMode & 0x40000) == 0x40000) {
            mAudioModeConfigure.misDisableNSPostProcessing = true;
        }

        mAudioModeConfigure.misRingtoneUsingRingtoneMode = false;
        if ((mConfigureMode & 0x80000) == 0x80000) {
            mAudioModeConfigure.misRingtoneUsingRingtoneMode = true;
        }
    }

    /**
     * AsyncTask subclass: doInBackground runs on a worker thread with params[0] as the URL, and
     * onPostExecute runs on the main thread. Being an inner class, each task holds a reference to
     * this manager, and each instance can be executed once.
     */
    public class HttpTask extends AsyncTask<String, Integer, String> {

        private static final String TAG = "HTTP_TASK";
        HttpTaskHandler taskHandler;

        @Override
        protected String doInBackground(String... params) {
            String url = params[0];

            // NetworkTool returns null on IOException, and any other exception is caught below;
            // both cases end in taskFailed.
            NetworkTool tool = new NetworkTool();
            try {
                String json = tool.getContentFromUrl(url);
                Logging.d(TAG, "Get content : " + json);
                return json;
            } catch (Exception e) {
                Logging.d(TAG, e.toString());
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Drops any text before the first '[' or '{'. For example, "ok{\"a\":1}" gives i = -1 and
         * j = 2, so "{\"a\":1}" is passed on. A body containing '[' but no '{' leaves j at -1 and
         * is reported as a failure.
         */
        @Override
        protected void onPostExecute(String json) {
            if (null != json && !json.isEmpty()) {
                Logging.d(TAG, "taskSuccessful");
                int i = json.indexOf("[");
                int j = json.indexOf("{");
                if (i > -1) {
                    if (i < j) j = i;
                }

                if (j > -1) {
                    json = json.substring(j);
                    // taskHandler must be set before execute, because both branches call it.
                    taskHandler.taskSuccessful(json);
                } else {
                    Logging.d(TAG, "taskFailed");
                    taskHandler.taskFailed();
                }
            } else {
                Logging.d(TAG, "taskFailed");
                taskHandler.taskFailed();
            }
        }

        public void setTaskHandler(HttpTaskHandler handler) {
            taskHandler = handler;
        }
    }

    /**
     * Reads the whole response as UTF-8 and joins the lines without their terminators.
     */
    public class NetworkTool {

        public String getContentFromUrl(String url)
        {
            StringBuilder sb = new StringBuilder();

            // Try-with-resources closes the URL stream on success or on an IOException.
            try (InputStream stream = new URL(url).openStream()) {
                InputStreamReader reader = new InputStreamReader(stream, "utf-8");
                BufferedReader bufferedReader = new BufferedReader(reader);

                String line = null;
                while ((line = bufferedReader.readLine()) != null)
                {
                    sb.append(line);
                }
            } catch (IOException e) {
                Logging.d(TAG, "Get content from url error : " + e.toString());
                return null;
            }

            return sb.toString();
        }
    }

    /**
     * Builds the query URL and starts an HttpTask. The handler runs on the main thread and expects
     * {"audio-configure":[{"phone":...,"mode":...}]}, of which only the first array element is
     * read.
     */
    private void fetchAudioConfig() {
        HttpTask task = new HttpTask();
        task.setTaskHandler(new HttpTaskHandler() {
            @Override
            public void taskSuccessful(String audio_configure) {

                Logging.d(TAG, "fetchAudioConfig: " + audio_configure);

                try {
                    JSONObject jsonObj = new JSONObject(audio_configure);
                    String phone = jsonObj.getJSONArray("audio-configure").getJSONObject(0).getString("phone");
                    audio_configure = jsonObj.getJSONArray("audio-configure").getJSONObject(0).getString("mode");

                    Logging.d(TAG, "fetchAudioConfig mode: " + audio_configure
                            + " phone: " + phone);
                    // A "null" mode in any letter case still counts as a completed fetch:
                    // mSaveMode becomes -1, so updateMode falls back to the default mask.
                    if (0 == audio_configure.compareToIgnoreCase("null")) {
                        fetchStatus =true;
                        mSaveMode = -1;

                        updateMode();
                    } else {
                        try {
                            // For example, "8" becomes 8. A value that does not parse leaves
                            // fetchStatus false, and so does a missing key caught by the outer
                            // catch, so the next CheckMode asks again.
                            mSaveMode = Integer.parseInt(audio_configure);
                            fetchStatus =true;

                            updateMode();
                        } catch (Exception e){
                            Logging.d(TAG, "fetchAudioConfig mode parse failed: "+ audio_configure);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Cleared on every path out of the try, so a retry can start.
                fetchRunning = false;
            }

            @Override
            public void taskFailed() {
                fetchRunning = false;
            }
        });

        // For example, brand "Ab" and model "Cd Ef" give "Ab_Cd Ef". The first regex folds runs of
        // spaces and apostrophes into one space, and the second turns spaces into underscores,
        // giving "Ab_Cd_Ef".
        String userAgent = Build.BRAND + "_" + Build.MODEL;
        userAgent = userAgent.replaceAll("[' ']+", " ");
        userAgent = userAgent.replaceAll(" ", "_");
        String strUrl = audioConfigQueryUrl + userAgent;
        Logging.d(TAG, "fetchAudioConfig url: " + strUrl);
        task.execute(strUrl);
    }

    /**
     * Plays with the mode stored by setPlayRingtoneMode, which defaults to MODE_NORMAL.
     */
    synchronized void playRingtone(int type, int rawResId) {
        playRingtone(type, mPlayRingMode, rawResId);
    }

    private synchronized void playRingtone(int type, int mode, int rawResId) {
        if (null == gContext) {
            Logging.w(TAG, "gContext is null, playRingtone failed");
            return;
        }

        Logging.d(TAG, "playRingtone("+type+","+mode+","+rawResId+")");
        // getInstance returns this same singleton, so this is this manager's own AudioManager.
        AudioManager mgr = SidAudioManager.getInstance(gContext).getAudioManager();
        if (null == mgr) {
            Logging.w(TAG, "AudioManager instance is null");
            return;
        }

        // Snapshot taken before any change so stopRingtone can restore it; an early return above
        // leaves the previous snapshot untouched.
        mSpeakerOn = mgr.isSpeakerphoneOn();
        mAudioMode = mgr.getMode();
        Logging.d(TAG, "speaker on: " + mSpeakerOn + ", audio mode: " + mAudioMode);

        try {
            // -2 and anything above MODE_IN_COMMUNICATION become MODE_NORMAL; other values,
            // including -1, go through unchanged.
            if (mode == -2 || mode > AudioManager.MODE_IN_COMMUNICATION) {
                Logging.w(TAG, "invalid mode "+mode+" using "+AudioManager.MODE_NORMAL+" mode");
                mode = AudioManager.MODE_NORMAL;
            }

            if (mode != mAudioMode) {
                mgr.setMode(mode);
            }
            Logging.d(TAG, "audio mode: " + mgr.getMode());

            // setDataSource needs an idle player, so playRingtone must follow a stopRingtone (or
            // be the first call). Otherwise MediaPlayer throws IllegalStateException, the catch
            // below swallows it and nothing new plays.
            if (type == RingtoneType.INCOMING) {
                Logging.d(TAG, "playRingtone incoming");
                mPlayer.setDataSource(gContext, mDefaultRingtoneUri);
            } else {
                AssetFileDescriptor fd = gContext.getResources().openRawResourceFd(rawResId);
                if (fd == null) {
                    Logging.w(TAG, "openRawResourceFd " + rawResId + " failed");
                    return;
                }
                Logging.d(TAG, "openRawResourceFd " + fd.toString() + " success");
                mPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            }

            // The ringtone plays on the music stream whatever audio mode was set, and loops until
            // stopRingtone.
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mPlayer.setLooping(true);
            mPlayer.prepare();
            mPlayer.start();
            Logging.d(TAG, "player status: " + mPlayer.isPlaying());
        } catch (Exception e) {
            Logging.d(TAG, "playRingtone failed");
        }
        Logging.d(TAG, "playRingtone end");
    }

    /**
     * Restores speakerphone and mode from playRingtone's snapshot, changing each only if it
     * differs, then stops the player and resets it to idle for the next playRingtone.
     */
    synchronized void stopRingtone() {
        Logging.d(TAG, "stopRingtone start");
        AudioManager mgr = SidAudioManager.getInstance(gContext).getAudioManager();
        if (mSpeakerOn != mgr.isSpeakerphoneOn()) {
            Logging.d(TAG, "speakerphone on: " + mSpeakerOn);
            mgr.setSpeakerphoneOn(mSpeakerOn);
        }

        if (mAudioMode != mgr.getMode()) {
            Logging.d(TAG, "audio mode: " + mAudioMode);
            mgr.setMode(mAudioMode);
        }

        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                Logging.d(TAG, "ring is playing");
                mPlayer.stop();
            }
            mPlayer.reset();
        }
        Logging.d(TAG, "stopRingtone end");
    }

    /**
     * Returns MODE_NORMAL when no AudioManager can be obtained, otherwise the live system mode.
     */
    int getAudioMode() {
        if (gContext == null && mAudioManager == null) {
            return AudioManager.MODE_NORMAL;
        }

        if (mAudioManager == null) {
            mAudioManager = (AudioManager)gContext.getSystemService(Context.AUDIO_SERVICE);
        }
        return mAudioManager.getMode();
    }

    /**
     * Sets the system mode directly, bypassing the configuration flags and mUserSetMode.
     */
    void setAudioMode(int mode) {
        Logging.d(TAG, "setAudioMode: " + mode);

        if (gContext != null) {
            if (mAudioManager == null) {
                mAudioManager = (AudioManager)gContext.getSystemService(Context.AUDIO_SERVICE);
            }
        }
        if (mAudioManager == null) {
            Logging.w(TAG, "audio manager is invalid");
            return;
        }
        mAudioManager.setMode(mode);
        Logging.d(TAG, "audio mode: " + mAudioManager.getMode());
    }

    /**
     * Only values below MODE_IN_COMMUNICATION other than -2 are stored; MODE_IN_COMMUNICATION and
     * higher leave mPlayRingMode unchanged.
     */
    void setPlayRingtoneMode(int ringtoneMode) {
        if (ringtoneMode == -2 || ringtoneMode >= AudioManager.MODE_IN_COMMUNICATION) {
            return;
        }
        mPlayRingMode = ringtoneMode;
    }

    /**
     * The loudspeaker is chosen only while no headset or bluetooth flag is set; turning it off
     * falls back to the earpiece.
     */
    void setSpeakerOn(boolean enable) {
        Logging.d(TAG, "setSpeakerOn: "+enable);
        mIsSpeakerConnected = enable;
        updateRxMediaRouting();
    }

    boolean isSpeakerOn() {
        if (gContext != null) {
            if (mAudioManager == null) {
                mAudioManager = (AudioManager)gContext.getSystemService(Context.AUDIO_SERVICE);
            }
        }
        if (mAudioManager != null) {
            return mAudioManager.isSpeakerphoneOn();
        }
        return false;
    }

    /**
     * Clearing the headset flag routes to the loudspeaker if its flag is set, otherwise to the
     * earpiece.
     */
    void setHeadsetOn(boolean enable) {
        Logging.d(TAG, "setHeadsetOn: "+enable);
        mIsHeadsetConnected = enable;
        updateRxMediaRouting();
    }

    void setMicrophoneMute(boolean on) {
        if (gContext != null) {
            if (mAudioManager == null) {
                mAudioManager = (AudioManager)gContext.getSystemService(Context.AUDIO_SERVICE);
            }
        }
        if (mAudioManager != null) {
            mAudioManager.setMicrophoneMute(on);
        } else {
            Logging.w(TAG, "audio manager is invalid");
        }
        Logging.d(TAG, "setMicrophoneMute: "+on);
    }

    boolean isMicrophoneMute() {
        if (gContext != null) {
            if (mAudioManager == null) {
                mAudioManager = (AudioManager)gContext.getSystemService(Context.AUDIO_SERVICE);
            }
        }
        if (mAudioManager != null) {
            return mAudioManager.isMicrophoneMute();
        } else {
            Logging.w(TAG, "audio manager is invalid");
        }
        return false;
    }

    /**
     * EAR_SPEAKER and BACK_SPEAKER go through updateSpeakerStatus with false or true. HEADSET
     * calls updateHeadsetStatus(true), which forces MODE_NORMAL. BLUETOOTH calls
     * updateHeadsetStatus(false), which only turns the speakerphone off.
     */
    private void operateSystemAudio() {
        SidAudioManager audioMgr = SidAudioManager.getInstance(gContext);
        if (audioMgr == null) {
            Logging.d(TAG, "failed, SidAudioManager instance is null");
        }

        switch (mPlaybackMode) {
            case PlaybackMode.EAR_SPEAKER: {
                audioMgr.updateSpeakerStatus(false);
            } break;
            case PlaybackMode.BACK_SPEAKER: {
                audioMgr.updateSpeakerStatus(true);
            } break;
            case PlaybackMode.HEADSET: {
                audioMgr.updateHeadsetStatus(true);
            } break;
            case PlaybackMode.BLUETOOTH: {
                audioMgr.updateHeadsetStatus(false);
            } break;
            default: {
                Logging.w(TAG, "PlaybackMode "+mPlaybackMode+" unsupport");
            } break;
        }
    }

    /**
     * Re-decodes the mask, sets the audio mode, and only then toggles speakerphone, skipping the
     * toggle when it is already in the wanted state.
     */
    private boolean updateSpeakerStatus(boolean on) {
        if (gContext == null && mAudioManager == null) {
            Logging.e(TAG, "audio manager is invalid");
            return false;
        }

        if (mAudioManager == null) {
            mAudioManager = (AudioManager)gContext.getSystemService(Context.AUDIO_SERVICE);
        }
        updateMode();

        if (on) {
            updateEarpieceMode(true);

            if(!mAudioManager.isSpeakerphoneOn()) {
                mAudioManager.setSpeakerphoneOn(true);
            }
        } else {
            updateEarpieceMode(false);

            if(mAudioManager.isSpeakerphoneOn()) {
                mAudioManager.setSpeakerphoneOn(false);
            }
        }

        return true;
    }

    /**
     * With on true, the earpiece mode logic runs first for its side effects on the recording
     * source and stream, and then the mode is overwritten with MODE_NORMAL. In every case the
     * speakerphone ends up off.
     */
    private boolean updateHeadsetStatus(boolean on) {
        if (gContext == null && mAudioManager == null) {
            Logging.e(TAG, "audio manager is invalid");
            return false;
        }
        if (mAudioManager == null) {
            mAudioManager = (AudioManager)gContext.getSystemService(Context.AUDIO_SERVICE);
        }
        updateMode();
        if (on) {
            updateEarpieceMode(false);
            mUserSetMode = AudioManager.MODE_NORMAL;
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
        }

        if(!mAudioManager.isSpeakerphoneOn()) {
            Logging.d(TAG, "no need to do anything");
        } else {
            mAudioManager.setSpeakerphoneOn(false);
        }
        return true;
    }

    /**
     * on true means switching to the loudspeaker, false means the earpiece. Checks run in order:
     * the disable flag, the forced-mode bits, the microphone-source bit, then model and brand
     * rules.
     */
    private void updateEarpieceMode(boolean on) {
        if (mAudioModeConfigure.mdisableMode) {
            Logging.d(TAG, "disable Set Mode");
            return;
        }

        if (gContext == null && mAudioManager == null) {
            Logging.e(TAG, "audio manager is invalid");
            return;
        }
        if (mAudioManager == null) {
            mAudioManager = (AudioManager)gContext.getSystemService(Context.AUDIO_SERVICE);
        }

        if (mAudioModeConfigure.misOnlyInCall) {
            mUserSetMode = AudioManager.MODE_IN_CALL;
            mAudioManager.setMode(AudioManager.MODE_IN_CALL);
            Logging.d(TAG, "setMode: " + mUserSetMode);
            Logging.d(TAG, "only in call");
            return;
        } else if (mAudioModeConfigure.misOnlyNormal) {
            mUserSetMode = AudioManager.MODE_NORMAL;
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
            Logging.d(TAG, "setMode: " + mUserSetMode);
            Logging.d(TAG, "only in noraml");
            return;
        } else if (mAudioModeConfigure.misOnlyCommunication) {
            mUserSetMode = AudioManager.MODE_IN_COMMUNICATION;
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            Logging.d(TAG, "setMode: " + mUserSetMode);
            Logging.d(TAG, "only in communicatiion");
            return;
        }

        // With bit 0x8000 set and no forced-mode bit, this method returns without calling setMode.
        if (mAudioModeConfigure.misSourceMic) {
            mAudioRecMode = MediaRecorder.AudioSource.MIC;
            return;
        }

        if (!mAudioModeConfigure.misVoiceCall) {
            mAudioTrackMode = AudioManager.STREAM_MUSIC;
        }

        Logging.d(TAG, "setEarpieceMode, isRecover:" + on);
        if (on) {
            Logging.d(TAG, "before set mode to: 0 when switch to speakerphone");
            String model = Build.MODEL;
            if (model != null) {
                model = model.toLowerCase();
                // On the loudspeaker, the listed model substrings or bit 0x04 choose MODE_IN_CALL,
                // upgraded to MODE_IN_COMMUNICATION by those models or bit 0x08; every other
                // device gets MODE_NORMAL. For example, mask 0x04 gives MODE_IN_CALL and 0x0C
                // gives MODE_IN_COMMUNICATION. A null Build.MODEL skips setMode.
                if (model.contains("sm-n9008v") ||
                        model.contains("sm-n9009") ||
                        model.contains("sch-i939") || mAudioModeConfigure.misReverseOrder) {

                    int deviceMode = AudioManager.MODE_IN_CALL;
                    if (model.contains("sm-n9008v") ||
                            model.contains("sm-n9009") ||
                            model.contains("sch-i939") || mAudioModeConfigure.misCommunication) {
                        deviceMode = AudioManager.MODE_IN_COMMUNICATION;
                    }
                    mUserSetMode = deviceMode;
                    mAudioManager.setMode(deviceMode);
                    Logging.d(TAG, "setMode: " + deviceMode);
                } else {
                    mUserSetMode = AudioManager.MODE_NORMAL;
                    mAudioManager.setMode(AudioManager.MODE_NORMAL);
                    Logging.d(TAG, "setMode: " + mUserSetMode);
                }
            }
            Logging.d(TAG, "after set mode to: 0 when switch to speakerphone");
        } else {
            // When Compatibility.getBrand() matches the listed brand, that brand's static earpiece
            // mode is used and the model rules are skipped.
            if (Compatibility.getBrand() == Compatibility.BRAND.XIAOMI) {
                mUserSetMode = SidAudioManager.xiaomiEarpieceAudioMode;
                mAudioManager.setMode(SidAudioManager.xiaomiEarpieceAudioMode);
                Logging.d(TAG, "setMode: " + mUserSetMode);
            } else {
                Logging.d(TAG, "before set mode to: " + SidAudioManager.earpieceAudioMode + " when switch to earpiece");
                String model = Build.MODEL;
                if (model != null) {
                    model = model.toLowerCase();
                    // On the earpiece the order is inverted: two listed models or bit 0x04 get
                    // MODE_NORMAL. Others get earpieceAudioMode, or MODE_IN_COMMUNICATION when bit
                    // 0x08 is set; for example, mask 0 gives earpieceAudioMode.
                    if (model.contains("sm-n9008v") ||
                            model.contains("sm-n9009") ||
                            mAudioModeConfigure.misReverseOrder) {
                        mUserSetMode = AudioManager.MODE_NORMAL;
                        mAudioManager.setMode(AudioManager.MODE_NORMAL);
                        Logging.d(TAG, "setMode: " + mUserSetMode);
                    } else {
                        int devMode = SidAudioManager.earpieceAudioMode;
                        if (mAudioModeConfigure.misCommunication) {
                            devMode = AudioManager.MODE_IN_COMMUNICATION;
                        }
                        mUserSetMode = devMode;
                        mAudioManager.setMode(devMode);
                        Logging.d(TAG, "setMode: " + devMode);
                    }
                }

                Logging.d(TAG, "after set mode to: 2 when switch to earpiece");
            }
        }
    }
}
