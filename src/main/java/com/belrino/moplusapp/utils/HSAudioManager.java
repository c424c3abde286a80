package com.belrino.moplusapp.utils;

/**
 * The one AudioContext the chat screens share, so that recording and playing voice messages never
 * run twice at once. Created on first use, which must be on a thread with a Looper (the main
 * thread), as AudioContext posts its callbacks there.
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
        audioContext.startRecord(filePath, callback);
    }

    public void stopRecord() {
        audioContext.stopRecord();
    }

    public void playRecord(String filePath, long chatMessageId, AudioContext.AudioRecordCallback callback) {
        audioContext.playRecord(filePath, chatMessageId, callback);
    }

    public void stopPlay() {
        audioContext.stopPlay();
    }
}
