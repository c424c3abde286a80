/*
 * Records 16-bit mono microphone audio at 8000 Hz and plays it back. The recorder thread reads
 * sample chunks from an AudioRecord into the shared AudioCommonBuffer queue. The writer thread
 * drains that queue, Speex-encodes each chunk and writes it to the file as a 4-byte little-endian
 * length followed by the encoded bytes; playback reads the same layout, decodes it and streams it
 * to an AudioTrack. The mRecordStatus field drives every worker loop. Callbacks reach the caller
 * through a Handler created on the constructing thread, and a recording must be started with
 * startRecord and ended with stopRecord.
 */
package com.belrino.moplusapp.utils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;

import com.tormerio.sync.Logger;
import com.purplefrog.speexjni.FrequencyBand;
import com.purplefrog.speexjni.SpeexDecoder;
import com.purplefrog.speexjni.SpeexEncoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AudioContext {
	private int mAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
	RecordStatus mRecordStatus = RecordStatus.STOPPED;
	private int mSampleRate = 8000;
	private ThreadStatus mThreadStatus = ThreadStatus.INITED;

	String mAudioFilePath = null;
	AudioRecordCallback mAudioRecordCallback = null;
	/**
	 * Counts samples recorded or played since the last start, so dividing by mSampleRate gives
	 * seconds, e.g. 4000 samples / 8000 = 0.5 s.
	 */
	private float mTotalPacket = 0;
	boolean isShouldSendRecordFile = true;
	AudioRecord mAudioRecord;
	AudioTrack mAudioTrack;
	Lock mAudioTrackLock = null;
	Handler mHandler;
	long mChatMessageID = -1;
	/**
	 * Queue of recorded chunks shared by the recorder and writer threads; it is only touched
	 * between its lock() and unlock().
	 */
	AudioCommonBuffer mAudioCommonBuffer = new AudioCommonBuffer();
	
	public AudioContext() {
		mAudioTrackLock = new ReentrantLock();
		mHandler = new Handler();
	}

	/**
	 * Adds the decoded samples and posts the elapsed seconds for mChatMessageID to the handler
	 * thread; the callback is re-checked there because stopPlay may have cleared it meanwhile.
	 */
	final void computePlayTime(long playLength) {
		mTotalPacket += playLength;
		final float currentTime = mTotalPacket / mSampleRate;
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (mAudioRecordCallback != null) {
					mAudioRecordCallback
							.updateView(mChatMessageID, currentTime);
				}
			}

		});
	}

	/**
	 * Example: with 7900 samples counted and 160 more read, lastTime is 79000/8000 = 9 and
	 * currentTime is 80600/8000 = 10, so 1.0 s is posted.
	 */
	final void computeRecordTime(long recordLength) {
		int lastTime = (int) (mTotalPacket * 10 / mSampleRate);
		mTotalPacket += recordLength;
		final int currentTime = (int) (mTotalPacket * 10 / mSampleRate);
		// only notify when the time in tenths of a second changes
		if (currentTime != lastTime) {
			if (mAudioRecordCallback != null) {
				Logger.log("audiotime", "post: " + (float) currentTime / 10);
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						mAudioRecordCallback.recordTime((float) currentTime / 10);
					}
				});
			}
		}
	}

	/**
	 * Clears the path afterwards, so a second call does nothing.
	 */
	private void deleteFile() {
		if (mAudioFilePath != null && mAudioFilePath.length() > 0) {
			File file = new File(mAudioFilePath);
			if (file != null) {
				file.delete();
				Logger.log("ihsaudio", "delete audio file");
			}
			mAudioFilePath = null;
		}
	}

	/**
	 * Runs the writer on its own thread, replacing any file already at mAudioFilePath, and reports
	 * completion once writeDataToFile has drained the queue.
	 */
	private void encodeRecordData(final SpeexEncoder encoder) {
		Thread recordRun = new Thread() {
			@Override
			public void run() {
				File audioFile = new File(mAudioFilePath);

				if (audioFile.exists()) {
					audioFile.delete();
				}
				try {
					audioFile.createNewFile();
					FileOutputStream fos = new FileOutputStream(audioFile);
					writeDataToFile(fos, encoder);

					processFinishedWork();
					return;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}

		};

		recordRun.start();
	}

	private void initAudioTrack() {
		// A track is built only for playback, so playStream finds mAudioTrack null otherwise and
		// returns at once.
		if (mRecordStatus == RecordStatus.PLAYING) {
			int minBufferSize = AudioTrack.getMinBufferSize(mSampleRate,
					AudioFormat.CHANNEL_OUT_MONO, mAudioFormat);
			// The stream buffer is never smaller than 1024 bytes, even when the reported minimum
			// is lower.
			int bufferSize = Math.max(1024, minBufferSize);
			mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
					mSampleRate, AudioFormat.CHANNEL_OUT_MONO,
					mAudioFormat, bufferSize, AudioTrack.MODE_STREAM);
		}
	}

	private void playStream(final InputStream inpRawStream) {
		// Remembers this session's track so the delayed stop below can tell whether a later
		// playRecord replaced it.
		final AudioTrack sessionTrack = mAudioTrack;
		Thread playThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					if (mAudioTrack == null) {
						return;
					}
					synchronized (this) {
						// Polls every 100 ms until the track has initialised; an interrupt ends
						// playback.
						while (mAudioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
							try {
								Logger.log("ihsaudio", "waiting the track inited");
								wait(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
								return;
							}

						}
					}
					SpeexDecoder decoder = new SpeexDecoder(FrequencyBand.NARROW_BAND);
					mAudioTrack.play();
					// each frame is stored as a little-endian length followed by the encoded bytes
					byte[] buffer = new byte[4];
					while (inpRawStream.read(buffer) >= 0
							&& mRecordStatus == RecordStatus.PLAYING) {
						int size = ByteBuffer.wrap(buffer)
								.order(ByteOrder.LITTLE_ENDIAN).getInt();
						// A negative length or one longer than the bytes left ends playback, e.g.
						// a length of 50 with only 20 bytes remaining.
						if (size < 0 || size > inpRawStream.available()) {
							break;
						}
						byte[] writeBuf = new byte[size];
						int readSize = inpRawStream.read(writeBuf, 0,
								writeBuf.length);
						assert readSize >= 0;
						short[] tmp = decoder.decode(writeBuf);
						// The lock keeps releaseAudioTrack from releasing the track in the middle
						// of this write, and the null check covers a track released before the
						// lock was taken.
						mAudioTrackLock.lock();
						if (mAudioTrack != null) {
							mAudioTrack.write(tmp, 0, tmp.length);
						}
						mAudioTrackLock.unlock();
						computePlayTime(tmp.length);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						inpRawStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// This runs on every exit, including the early returns, and stops this playback
					// on the handler's thread 100 ms later unless a newer session has started.
					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							if (mAudioTrack == sessionTrack) {
								stopPlay();
							}
						}
					}, 100);
				}

			}

		});
		playThread.start();
	}

	/**
	 * Marks the writer finished under the same monitor as deleteRecord, so a discard request is
	 * handled whether it comes before or after this point. The posted callback re-checks the flag,
	 * so a deleteRecord that arrives before it runs still suppresses completed.
	 */
	final void processFinishedWork() {
		synchronized (this) {
			Logger.log("ihsaudio", "processFinishedWork entrance..");
			mThreadStatus = ThreadStatus.FINISHED;
			if (isShouldSendRecordFile == false) {
				deleteFile();
			} else {
				if (mAudioRecordCallback != null) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (isShouldSendRecordFile) {
								mAudioRecordCallback.completed(mAudioFilePath);
							}
						}
					});
				}
			}
		}
	}

	private void readRecordData(final int recordLength,
			AudioRecordCallback audioRecordCallback) {
		Thread recordRun = new Thread() {
			@Override
			public void run() {
				final AudioRecord audioRecord = mAudioRecord;
				if (audioRecord == null) {
					return;
				}
				synchronized (this) {
					// The state is polled every 100 ms, and an interrupt or a stop ends the thread
					// without recording.
					while (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
						if (mRecordStatus != RecordStatus.RECORDING) {
							return;
						}
						try {
							Logger.log("ihsaudio", "waiting the record inited");
							wait(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
							return;
						}
					}
				}
				try {

					mAudioRecord.startRecording();

					// Each read fills at most recordLength samples, and that chunk later goes to
					// the encoder as one unit.
					short[] buffer = new short[recordLength];
					while (mRecordStatus == RecordStatus.RECORDING) {
						mAudioCommonBuffer.lock();
						long recordSize = mAudioRecord.read(buffer, 0,
								buffer.length);
						// The chunk is copied because buffer is reused by the next read.
						short[] backShort = buffer.clone();
						mAudioCommonBuffer.getCommonBuffer().add(backShort);
						mAudioCommonBuffer.signal();
						mAudioCommonBuffer.unlock();

						// The count returned by read is used, which may be less than the buffer
						// length.
						computeRecordTime(recordSize);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}
		};
		recordRun.start();
	}

	private void releaseAudioTrack() {
		if (mAudioTrack != null
				&& mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
			try {
				// Pause and flush drop any queued audio before the track is stopped and released.
				mAudioTrackLock.lock();
				mAudioTrack.pause();
				mAudioTrack.flush();
				mAudioTrack.stop();
				mAudioTrack.release();
				mAudioTrack = null;
				mAudioTrackLock.unlock();
				Logger.log("ihsaudio1", "unlock audio track");
			} catch (Exception ex) {

			}
		}
	}

	/**
	 * Consumes the queue until recording has stopped and it is empty, closing the stream on every
	 * exit.
	 */
	final void writeDataToFile(FileOutputStream fileOutputStream,
			SpeexEncoder encoder) {
		try {

			int readLength = 0;

			while (true) {
				mAudioCommonBuffer.lock();
				LinkedList<short[]> tmp = new LinkedList<short[]>();
				LinkedList<short[]> dBuffer = mAudioCommonBuffer
						.getCommonBuffer();
				int bufferLength = dBuffer.size();
				if (bufferLength == 0
						&& mRecordStatus == RecordStatus.STOPPED) {
					Logger.log("ihsaudio", "write data is finished");
					mAudioCommonBuffer.unlock();
					break;
				}
				Logger.log("ihsaudio", "get data from commonBuffer "
						+ bufferLength);
				// take whole groups of 16 buffers while recording is still running
				readLength = bufferLength;
				// Example: 37 queued chunks while recording gives 37 % 16 = 5, so 32 are taken and
				// 5 wait for more.
				int fillFrameLengh = bufferLength % 16;
				readLength -= fillFrameLengh;

				// Fewer than 16 chunks while recording: wait for the recorder's or stopRecord's
				// signal rather than spin.
				if (readLength == 0 && mRecordStatus == RecordStatus.RECORDING) {
					mAudioCommonBuffer.await();
					mAudioCommonBuffer.unlock();
					continue;
				}

				// After the stop the remainder is flushed whole, e.g. 10 leftover chunks are all
				// taken at once.
				if (readLength == 0 && mRecordStatus == RecordStatus.STOPPED) {
					readLength = dBuffer.size();
				}

				for (int i = 0; i < readLength; i++) {
					tmp.add(dBuffer.removeFirst());
				}
				// Encoding and file writes happen after unlocking so the recorder is not blocked
				// by them.
				mAudioCommonBuffer.unlock();
				while (tmp.size() > 0) {
					byte[] bBuffer = encoder.encode(tmp.removeFirst());
					fileOutputStream.write(ByteBuffer.allocate(4)
							.order(ByteOrder.LITTLE_ENDIAN)
							.putInt(bBuffer.length).array());
					fileOutputStream.write(bBuffer);
					fileOutputStream.flush();
				}

			}

		} catch (Exception ex) {
			ex.printStackTrace();

		} finally {
			try {
				fileOutputStream.flush();
				fileOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * If the writer is still running only the flag is cleared, and processFinishedWork deletes the
	 * file when it finishes.
	 */
	public void deleteRecord() {
		synchronized (this) {
			Logger.log("ihsaudio", "before delete audio file");
			isShouldSendRecordFile = false;
			if (mThreadStatus == ThreadStatus.FINISHED) {
				deleteFile();
			}
		}
	}

	public String getCurrentFilePath() {
		return mAudioFilePath;
	}

	public float getCurrentPlayTime() {
		return mTotalPacket / mSampleRate;
	}

	public float getCurrentRecordTime() {
		return mTotalPacket / mSampleRate;
	}

	public RecordStatus getCurrentStatus() {
		return mRecordStatus;
	}

	public float getTotalRecordTime() {
		Logger.log("ihsaudio", "mTotalPacket=" + mTotalPacket);
		return mTotalPacket / mSampleRate;
	}

	/**
	 * Ignored unless idle; a missing file returns without calling any callback. The start callback
	 * runs on the caller's thread before playback begins.
	 */
	public void playRecord(final String filePath, long chatID,
			AudioRecordCallback audioRecordCallback) {
		if (mRecordStatus == RecordStatus.STOPPED) {
			File file = new File(filePath);
			if (!file.exists()) {
				return;
			}
			try {
				mAudioFilePath = filePath;
				mAudioRecordCallback = audioRecordCallback;
				mChatMessageID = chatID;
				if (mAudioRecordCallback != null) {
					mAudioRecordCallback.start(mChatMessageID);
				}
				mRecordStatus = RecordStatus.PLAYING;
				mTotalPacket = 0;
				mThreadStatus = ThreadStatus.RUNNING;
				initAudioTrack();
				playStream(new FileInputStream(file));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Records with the completed callback enabled.
	 */
	public void startRecord(String filePath, AudioRecordCallback callback) {
		startRecord(filePath, callback, true);
	}
	
	public void startRecord(final String filePath,
			AudioRecordCallback callback, boolean isSend) {
		if (mRecordStatus == RecordStatus.STOPPED) {
			
			mAudioFilePath = filePath;
			mAudioRecordCallback = callback;
			isShouldSendRecordFile = isSend;
			mTotalPacket = 0;
			mThreadStatus = ThreadStatus.RUNNING;
			mRecordStatus = RecordStatus.RECORDING;
			// The rate here is 8000, matching mSampleRate, which the timing maths depends on.
			int minBufferSize = AudioRecord.getMinBufferSize(8000,
					AudioFormat.CHANNEL_IN_MONO, mAudioFormat);
			mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,
					AudioFormat.CHANNEL_IN_MONO, mAudioFormat, minBufferSize);
			SpeexEncoder encoder = new SpeexEncoder(FrequencyBand.NARROW_BAND, 8);
			int frameBufferSize = encoder.getFrameSize();

			// The smaller of the recorder's minimum size and the encoder's frame size sets how
			// many samples each read takes.
			int calcMinBufferSize = Math.min(minBufferSize, frameBufferSize);

			// Both worker threads start here; the writer blocks on the shared queue until the
			// recorder supplies chunks.
			this.readRecordData(calcMinBufferSize, callback);
			encodeRecordData(encoder);
			Logger.log("ihsaudio", "min buffer size=" + calcMinBufferSize);
		}
	}

	public void stopPlay() {
		// The stop callback is sent and cleared even when nothing is playing.
		if (mAudioRecordCallback != null) {
			mAudioRecordCallback.stop(mChatMessageID);
			mAudioRecordCallback = null;
		}
		if (mRecordStatus == RecordStatus.PLAYING) {
			synchronized (mRecordStatus) {
				// Setting STOPPED ends the playback loop in playStream.
				mRecordStatus = RecordStatus.STOPPED;
			}

			releaseAudioTrack();
		}
	}

	public void stopRecord() {
		if (mRecordStatus == RecordStatus.RECORDING) {
			synchronized (mRecordStatus) {
				mRecordStatus = RecordStatus.STOPPED;
			}
			Logger.log("audiotime", mRecordStatus + "");
			Logger.log("ihsaudio", "status back to init");
			// Wakes a writer waiting in await so it sees STOPPED and flushes the remaining chunks.
			mAudioCommonBuffer.lock();
			mAudioCommonBuffer.signal();
			mAudioCommonBuffer.unlock();
			if (mAudioRecord != null) {
				try {
					mAudioRecord.stop();
					mAudioRecord.release();
				} catch (Exception ex) {

				}
				mAudioRecord = null;
			}

		}
	}

	/**
	 * Callbacks are invoked on the handler's thread, except start, which runs inside playRecord.
	 */
	public interface AudioRecordCallback {
		public void completed(String recordFilePath);
		public void start(long chatMessageID);
		public void stop(long chatMessageID);
		public void recordTime(float time);
		public void updateView(long chatMessageID, float time);
	}

	/**
	 * A single status covers both directions, so recording and playback cannot run at the same
	 * time.
	 */
	public enum RecordStatus {
		STOPPED, RECORDING, PLAYING
	}

	/**
	 * FINISHED is set once the writer has closed the file.
	 */
	enum ThreadStatus {
		INITED, RUNNING, FINISHED
	}

}
