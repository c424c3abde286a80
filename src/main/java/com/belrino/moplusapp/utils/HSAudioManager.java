package com.belrino.moplusapp.utils;

/**
 * The AudioContext the chat screens share. Each recording and each playback gets one of its own,
 * as an AudioContext counts the samples of one run only; a new one is made only once the current
 * one is STOPPED, so that recording and playing voice messages never run twice at once. Each is
 * made on a thread with a Looper (the main thread), as AudioContext posts its callbacks there.
 */
public class HSAudioManager {

    private static HSAudioManager instance;

    private AudioContext audioContext;

    private HSAudioManager() {
        audioContext = new AudioContext();
    }

    public static synchronized HSAudioManager getInstance() {
        if (instance == null) {
            instance = new HSAudioManager();
        }
        return instance;
    }

    public AudioContext.RecordStatus getCurrentStatus() {
        return audioContext.getCurrentStatus();
    }

    public String getCurrentFilePath() {
        return audioContext.getCurrentFilePath();
    }

    public void startRecord(String filePath, AudioContext.AudioRecordCallback callback) {
        if (audioContext.getCurrentStatus() == AudioContext.RecordStatus.STOPPED) {
            audioContext = new AudioContext();
        }
        audioContext.startRecord(filePath, callback);
    }

    public void stopRecord() {
        audioContext.stopRecord();
    }

    public void playRecord(String filePath, long chatMessageId, AudioContext.AudioRecordCallback callback) {
        if (audioContext.getCurrentStatus() == AudioContext.RecordStatus.STOPPED) {
            audioContext = new AudioContext();
        }
        audioContext.playRecord(filePath, chatMessageId, callback);
    }

    public void stopPlay() {
        audioContext.stopPlay();
    }
}
