/*
 * Plays the app's short sounds through a SoundPool and its looping ring tones through a
 * MediaPlayer, and drives ringer vibration. It is a process-wide singleton that init(context) must
 * create before getInstance() returns anything but null. A short sound is played at once if its
 * sample is already loaded; otherwise play() starts a load and queues a SoundEvent, and the pool's
 * load callback records the sample id and plays and removes every queued event for it. soundIdMap
 * and soundEvents are shared by play() and that callback, and both hold the manager's monitor
 * while touching them. Ring methods stop the current media before preparing the next tone, and
 * stopMediaAndVibrate() ends both sound and vibration.
 */
package com.belrino.moplusapp.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.SparseIntArray;

import com.tormerio.sync.Logger;
import com.belrino.moplusapp.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class MediaSoundManager {
    /**
     * Vibration timings in milliseconds: no delay, 1000 on, 1000 off. With repeat index 1 the
     * pattern loops from the first "on" entry, so the device pulses one second on and one second
     * off until cancelled.
     */
    private static final long[] VIBRATE_PATTERN = {0, 1000, 1000};
    private static MediaSoundManager instance;
    /**
     * SoundType ordinal to raw resource id, filled once in the constructor and only read
     * afterwards; every SoundType needs an entry here.
     */
    private SparseIntArray soundResMap = new SparseIntArray();
    /**
     * SoundType ordinal to the SoundPool sample id, written only once a load completes; a missing
     * key (read as -1) means the sound is not loaded yet.
     */
    SparseIntArray soundIdMap = new SparseIntArray();
    /**
     * Play requests (SoundEvent objects) that are waiting for their sample to finish loading; read
     * and changed only while holding the manager's monitor.
     */
    List soundEvents = new ArrayList();
    private SoundPool soundPool;
    private MediaPlayer mediaPlayer;
    private final MediaPlayer.OnErrorListener playerErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer player, int what, int extra) {
            // Returning false marks the error as unhandled, so the player's default error handling
            // goes on.
            return false;
        }
    };
    Context context;

    /**
     * Returns null until init() has run at least once.
     */
    public static MediaSoundManager getInstance() {
        return instance;
    }

    /**
     * Each call builds a new manager, so samples loaded and requests queued by the previous
     * instance are no longer reachable through getInstance().
     */
    public static void init(Context context) {
        instance = new MediaSoundManager(context);
    }

    private MediaSoundManager(Context context) {
        this.context = context;
        mediaPlayer = new MediaPlayer();
        this.soundResMap.put(SoundType.DTMF_1.ordinal(), R.raw.dtmf_1);
        this.soundResMap.put(SoundType.DTMF_2.ordinal(), R.raw.dtmf_2);
        this.soundResMap.put(SoundType.DTMF_3.ordinal(), R.raw.dtmf_3);
        this.soundResMap.put(SoundType.DTMF_4.ordinal(), R.raw.dtmf_4);
        this.soundResMap.put(SoundType.DTMF_5.ordinal(), R.raw.dtmf_5);
        this.soundResMap.put(SoundType.DTMF_6.ordinal(), R.raw.dtmf_6);
        this.soundResMap.put(SoundType.DTMF_7.ordinal(), R.raw.dtmf_7);
        this.soundResMap.put(SoundType.DTMF_8.ordinal(), R.raw.dtmf_8);
        this.soundResMap.put(SoundType.DTMF_9.ordinal(), R.raw.dtmf_9);
        this.soundResMap.put(SoundType.DTMF_0.ordinal(), R.raw.dtmf_0);
        this.soundResMap.put(SoundType.DTMF_STAR.ordinal(), R.raw.dtmf_star);
        this.soundResMap.put(SoundType.DTMF_POUND.ordinal(), R.raw.dtmf_pound);
        this.soundResMap.put(SoundType.MESSAGE_RECEIVED_FORE.ordinal(), R.raw.message_received_foreground);
        this.soundResMap.put(SoundType.MESSAGE_RECEIVED_BACK.ordinal(), R.raw.message_received_background);
        this.soundResMap.put(SoundType.MESSAGE_SENT_IN_CHAT.ordinal(), R.raw.message_sent_in_chat);
        this.soundResMap.put(SoundType.CALL_END_NORMAL.ordinal(), R.raw.call_end_normal);
        this.soundResMap.put(SoundType.CALL_END_NETWORK_PROBLEM.ordinal(), R.raw.call_end_network_problem);
        this.soundResMap.put(SoundType.CALL_END_BUSY.ordinal(), R.raw.call_end_busy);

        // At most two sounds play at the same time, all on the music stream; the streamType given
        // to play() only selects whose volume level is used in doPlay().
        this.soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        this.soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                // Uses the same monitor as the synchronized play(), so no request can be queued
                // while the pending list is being scanned.
                synchronized (MediaSoundManager.this) {
                    Logger.debug("onLoadComplete(), sound pool = " + pool + ", sound id = " + sampleId + ", status = " + status + ", sound events = " + Arrays.toString(MediaSoundManager.this.soundEvents.toArray()));

                    Iterator iterator = MediaSoundManager.this.soundEvents.iterator();
                    boolean isSoundLoaded = false;
                    List soundEventList = new ArrayList();
                    // First pass only collects matching events; removing them inside this loop
                    // would break the iterator, so removal happens in the second pass.
                    while (iterator.hasNext()) {
                        SoundEvent localSoundEvent = (MediaSoundManager.SoundEvent) iterator.next();
                        if (sampleId == localSoundEvent.soundId) {
                            // Every event in the match shares one sample id, so the mapping is
                            // stored only once.
                            if (!isSoundLoaded) {
                                isSoundLoaded = true;
                                MediaSoundManager.this.soundIdMap.put(localSoundEvent.soundType.ordinal(), sampleId);
                            }
                            soundEventList.add(localSoundEvent);
                        }
                    }
                    Iterator soundEventIterator = soundEventList.iterator();
                    while (soundEventIterator.hasNext()) {
                        SoundEvent localSoundEvent = (SoundEvent) soundEventIterator.next();
                        // Each queued request keeps its own loop count and stream type; three taps
                        // on one key before its load finishes give three plays here.
                        int result = MediaSoundManager.doPlay(MediaSoundManager.this.context, pool, localSoundEvent.soundId, localSoundEvent.loopCount, localSoundEvent.streamType);
                        Logger.debug("SoundManager replay when loaded, play result = " + result);
                        // SoundEvent does not override equals, so this removes exactly the queued
                        // object just played.
                        MediaSoundManager.this.soundEvents.remove(localSoundEvent);
                    }
                    return;
                }

            }
        });
    }

    /**
     * Volume is the stream's current level over its maximum, applied to both channels: level 5 of
     * max 15 gives about 0.33. With no AudioManager the volume stays 0. Plays at priority 1 and
     * normal rate, and returns the pool's stream id, which is 0 on failure.
     */
    static int doPlay(Context context, SoundPool soundPool, int soundId, int loopCount, int streamType) {
        Logger.debug("play(), sound id = " + soundId + ", loop count = " + loopCount + ", stream type = " + streamType);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        float volume = 0;
        if (audioManager != null) {
            volume = (float) audioManager.getStreamVolume(streamType) / audioManager.getStreamMaxVolume(streamType);
        }
        int playResult = soundPool.play(soundId, volume, volume, 1, loopCount, 1.0F);
        Logger.debug("play(), play result = " + playResult);
        return playResult;
    }

    /**
     * Returns 0 when the request is queued rather than played, so callers cannot tell a queued
     * sound from a failed play by the result.
     */
    private synchronized int play(int loopCount, MediaSoundManager.SoundType soundType, int streamType) {
        Logger.debug("play(), loop count = " + loopCount + ", sound type = " + soundType + ", stream type = " + streamType);

        int playResult = 0;
        int soundId = this.soundIdMap.get(soundType.ordinal(), -1);
        Logger.debug("play(), sound id from map = " + soundId);
        if (-1 == soundId) {
            // Not loaded yet: queue the request, it is played from onLoadComplete
            SoundEvent addSoundEvent = null;
            // Finds a queued event of the same type, meaning a load for it is already running, so
            // its sample id is reused instead of loading the resource a second time.
            Iterator iterator = this.soundEvents.iterator();
            while (iterator.hasNext()) {
                SoundEvent localSoundEvent = (SoundEvent) iterator.next();
                if (localSoundEvent.soundType == soundType) {
                    addSoundEvent = localSoundEvent;
                }
            }
            if (addSoundEvent != null) {
                // Two presses of the same key before loading ends give one load and two queued
                // events that share one sample id.
                this.soundEvents.add(new SoundEvent(addSoundEvent.soundId, loopCount, streamType, soundType));
            } else {
                Logger.debug("play(), before call soundPool.load()");
                // load() returns the sample id at once while decoding goes on in the background;
                // onLoadComplete plays the queued event later.
                soundId = this.soundPool.load(this.context, this.soundResMap.get(soundType.ordinal()), 1);
                Logger.debug("play(), after call soundPool.load(), sound id = " + soundId);
                this.soundEvents.add(new SoundEvent(soundId, loopCount, streamType, soundType));

            }
        } else {
            playResult = doPlay(this.context, this.soundPool, soundId, loopCount, streamType);
        }
        return playResult;
    }

    /**
     * Plays one raw resource through the shared MediaPlayer, looping if asked; playback begins
     * only once asynchronous preparation finishes. Any setup exception is printed and the call
     * returns with nothing playing.
     */
    private void playMedia(int audioResource, boolean isLoop, int streamType) {
        if (this.mediaPlayer == null) {
            this.mediaPlayer = new MediaPlayer();
        }
        // reset() returns the player to its idle state, which setDataSource requires after any
        // earlier use.
        this.mediaPlayer.reset();
        this.mediaPlayer.setOnErrorListener(this.playerErrorListener);
        AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        // Same level-over-maximum volume as doPlay(), taken from the requested stream.
        float volume = (float) audioManager.getStreamVolume(streamType) / audioManager.getStreamMaxVolume(streamType);
        this.mediaPlayer.setVolume(volume, volume);
        this.mediaPlayer.setLooping(isLoop);
        this.mediaPlayer.setAudioStreamType(streamType);
        AssetFileDescriptor afd = this.context.getResources().openRawResourceFd(audioResource);
        try {
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
            // The player keeps its own reference to the descriptor, so it can be closed as soon as
            // setDataSource returns.
            afd.close();
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    player.start();
                }
            });
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * From API 16, the vibrate_when_ringing setting (missing reads as 0) decides: when on, vibrate
     * in every ringer mode but silent; when off, only in vibrate mode. With normal ringer mode, a
     * setting of 1 gives true and 0 gives false. Older versions ask AudioManager directly.
     */
    private boolean shouldVibrate() {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)  {
            int vibWhenRinging = Settings.System.getInt(context.getContentResolver(), "vibrate_when_ringing", 0);
            int ringerMode = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
            if (vibWhenRinging != 0) {
                result = ringerMode != AudioManager.RINGER_MODE_SILENT;
            } else {
                result = ringerMode == AudioManager.RINGER_MODE_VIBRATE;
            }
        } else {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            result = audioManager.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER);
        }
        return result;
    }

    /**
     * Stops without releasing, so the same player is reused by the next playMedia(); the
     * IllegalStateException that stop() raises in some player states is caught.
     */
    private void stopMedia() {
        Logger.debug("stopMedia() start");
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        Logger.debug("stopMedia() end");
    }

    /**
     * Starts a looping ring on the ring stream and, when shouldVibrate() allows, the repeating
     * vibration; both run until stopMediaAndVibrate().
     */
    public void playIncomingRing() {
        Logger.debug("playIncomingRing() start");
        stopMedia();
        playMedia(R.raw.ring_message, true, AudioManager.STREAM_RING);
        if (shouldVibrate()) {
            Vibrator vibrator = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null)
                vibrator.vibrate(VIBRATE_PATTERN, 1);
        }
        Logger.debug("playIncomingRing() end");
    }

    /**
     * Loops on the ring stream like the incoming ring, but without vibration.
     */
    public void playRingBackTone() {
        Logger.debug("playRingBackTone() start");
        this.stopMedia();
        this.playMedia(R.raw.ring_backtone, true, AudioManager.STREAM_RING);
        Logger.debug("playRingBackTone() end");
    }

    /**
     * Loop count 0 means the sound plays once, at the music stream's volume level.
     */
    public int playSound(MediaSoundManager.SoundType soundType) {
        Logger.debug("playSound(), sound type = " + soundType);
        return this.play(0, soundType, AudioManager.STREAM_MUSIC);
    }

    public int playSound(MediaSoundManager.SoundType soundType, int streamType) {
        Logger.debug("playSound(), sound type = " + soundType + ", stream type = " + streamType);
        return this.play(0, soundType, streamType);
    }

    public void stopMediaAndVibrate() {
        Logger.debug("stopMediaAndVibrate() start");
        // Cancels the vibration started in playIncomingRing() before stopping the player.
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null)
            vibrator.cancel();
        stopMedia();
        Logger.debug("stopMediaAndVibrate() end");
    }

    /**
     * Ordinals are the keys of both sparse maps, so a new constant also needs a resource entry in
     * the constructor.
     */
    public static enum SoundType {
        DTMF_1, DTMF_2, DTMF_3, DTMF_4, DTMF_5, DTMF_6, DTMF_7, DTMF_8, DTMF_9, DTMF_0, DTMF_STAR, DTMF_POUND, MESSAGE_RECEIVED_FORE, MESSAGE_RECEIVED_BACK, MESSAGE_SENT_IN_CHAT, CALL_END_NORMAL, CALL_END_NETWORK_PROBLEM, CALL_END_BUSY;

    }

    /**
     * One play request waiting in soundEvents for its sample to load; soundId is the id returned
     * by SoundPool.load().
     */
    class SoundEvent {
        public int loopCount;

        public SoundType soundType;

        public int soundId;

        public int streamType;

        public SoundEvent(int soundId, int loopCount, int streamType, SoundType soundType) {
            this.soundId = soundId;
            this.loopCount = loopCount;
            this.streamType = streamType;
            this.soundType = soundType;
        }

        public String toString() {
            return "sound id = " + this.soundId + ", loop count = " + this.loopCount + ", stream type = " + this.streamType + ", sound type = " + this.soundType;
        }
    }
}
