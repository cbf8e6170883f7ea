/*
 * Records microphone audio as raw PCM into a per-slot file and plays that file back.
 * prepareForRecordingInSlot must run first: it fixes the slot, the output path and a fresh
 * AudioRecordingRunnable. startRecording runs that task on its own thread until stopRecording sets
 * its stop flag. findAudioRecord probes sample rates, encodings and channel layouts and stores the
 * first working combination in the public static fields. playRecord then uses those fields to size
 * and configure an AudioTrack, so playback assumes the format of the last successful probe.
 */
package com.w2.libraries.chrome.voicerecorder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Process;

import com.w2.libraries.chrome.utils.SoundFileHelper;
import com.w2.libraries.chrome.utils.WWConfiguration;
import com.w2.logging.LoggingHelper;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class AudioRecorder implements RecordingFrameLayout.IRecorder
{
	public static final int AUDIO_SOURCE = MediaRecorder.AudioSource.MIC;
	/**
	 * Target rate handed to the resampler, together with the recorded sampleRate, before audio is
	 * sent to a robot.
	 */
	public static final int ROBOT_SAMPLING_RATE = 13500;

	/**
	 * Shared, mutable recording format: set to defaults by the static block, overwritten by
	 * findAudioRecord, and read by playback and by the transfer resampler.
	 */
	public static int bufferSize;
	public static int sampleRate;
	public static int audioFormat;
	public static int channelInConfig;

	public static final String TAG = "AudioRecorder";

	/**
	 * Probe order matters: each rate is tried from highest to lowest, and for each rate 16-bit
	 * before 8-bit and mono before stereo, keeping the first that initializes.
	 */
	private static int[] mSampleRates = new int[] { 44100, 22050, 11025, 8000 };
	private static short[] mAudioFormats = new short[] { AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_8BIT };
    private static short[] mChannelConfigs = new short[] { AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO };

	static {
		// Defaults of 44100 Hz, 16-bit, mono give playRecord a format before any recording has
		// been probed.
		sampleRate = mSampleRates[0];
		audioFormat = mAudioFormats[0];
		channelInConfig = mChannelConfigs[0];
		bufferSize = AudioRecord.getMinBufferSize(	sampleRate,
													channelInConfig,
													audioFormat);
	}

    private AudioRecordingRunnable recordingTask;
    private String outputFile;
    private int slotIndex;
    private AudioTrack audioTrack;


    /**
     * Must be called before startRecording; without it outputFile stays null and startRecording
     * does nothing.
     */
    public void prepareForRecordingInSlot(int slotIndex){
        this.slotIndex = slotIndex;
        String applicationName = WWConfiguration.getApplicationName();
        outputFile = SoundFileHelper.getFullPathToAudioFile(applicationName, slotIndex);
        recordingTask = new AudioRecordingRunnable(outputFile);
    }

    @Override
    public void startRecording() {
        if (outputFile != null) {
            // Each call starts a new thread on the same task object. A task that is already
            // stopped writes no audio, so recording again needs a fresh task from
            // resetCurrentRecordingSession or prepareForRecordingInSlot.
            new Thread(recordingTask).start();
        }
    }

    @Override
    public void stopRecording() {
        // Only sets the stop flag; the recording thread sees it after its current read, then
        // closes the file and releases the recorder itself.
        if (recordingTask != null && recordingTask.isRecording()) {
            recordingTask.stop();
        }
    }

    @Override
    public boolean isRecording(){
        return recordingTask.isRecording();
    }

    public void resetCurrentRecordingSession(){
        stopRecording();
        // Deletes the slot's file, then replaces the task with a new, not-yet-stopped one for the
        // same output path.
        SoundFileHelper.removeUserRecordForSlot(WWConfiguration.getApplicationName(), slotIndex);

        // Create a new task object for retyring
        recordingTask = new AudioRecordingRunnable(outputFile);
        audioTrack = null;
    }

    public void playRecord(){
        // A previous track is stopped and released before a new one is created, so repeated
        // playback does not keep several tracks open.
        if (audioTrack != null){
            audioTrack.stop();
            audioTrack.release();
        }
        // Sized and configured from the static format of the last successful probe; the output
        // channel is fixed to mono.
        int bufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, audioFormat);

        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO, audioFormat, bufferSize, AudioTrack.MODE_STREAM);

        // The file is played asynchronously.
        new PlayAudioAsyncTask(audioTrack).execute(slotIndex);
    }

    private class AudioRecordingRunnable implements Runnable
	{
		private String outputFilePath;
		/**
		 * Starts false, so isRecording reports true from construction until stop or a failure sets
		 * it.
		 */
		private boolean mStop;

		public AudioRecordingRunnable(String outputFile) {
			this.outputFilePath = outputFile;
		}

		public void stop() {
			mStop = true;
		}

        public boolean isRecording(){
            return !mStop;
        }

		/**
		 * Sets the stop flag so callers see recording as ended, closes the stream if one was
		 * opened, then stops and releases the recorder.
		 */
		private void releaseAfterFailure(BufferedOutputStream bos, AudioRecord recorder) {
			mStop = true;
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					LoggingHelper.e(TAG, "Error when releasing", e);
				}
			}
			recorder.stop();
			recorder.release();
		}

		@Override
		public void run()
		{
			if (outputFilePath.isEmpty()){
				mStop = true;
				return;
			}

			Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

			LoggingHelper.v(TAG, "Starting recording…");

			// Probing rewrites the static bufferSize, so the buffer is allocated after this call
			// to match the chosen configuration's minimum size.
			AudioRecord recorder = findAudioRecord();
			byte[] buffer = new byte[bufferSize];

			BufferedOutputStream bos = null;

			if (recorder == null) {
				LoggingHelper.e(TAG, "Recorder is null");
                mStop = true;
				return;
			}

			// Recording starts before the file is opened, so a failure to open it must still stop
			// and release the recorder.
			recorder.startRecording();

			try {
				bos = new BufferedOutputStream(	new FileOutputStream(outputFilePath));
			} catch (FileNotFoundException e) {
				LoggingHelper.e(TAG, "File not found for recording ", e);
				releaseAfterFailure(null, recorder);
				return;
			}

			while (!mStop) {
				// Only the two checked error codes end the recording; any other negative result
				// writes zero bytes and the loop continues.
				int status = recorder.read(buffer, 0, buffer.length);

				if (status == AudioRecord.ERROR_INVALID_OPERATION || status == AudioRecord.ERROR_BAD_VALUE) {
					LoggingHelper.e(TAG, "Error reading audio data!");
					releaseAfterFailure(bos, recorder);
					return;
				}

				try {
					// Only the bytes this read delivered; a short read leaves stale bytes after them.
					bos.write(buffer, 0, Math.max(status, 0));
				} catch (IOException e) {
					LoggingHelper.e(TAG, "Error saving recording ", e);
					releaseAfterFailure(bos, recorder);
					return;
				}
			}

			// Normal end after stop: closing the stream flushes buffered audio to the file before
			// the recorder is released.
			try {
				bos.close();
				recorder.stop();
				recorder.release();
				LoggingHelper.v(TAG, "Recording done…");
			} catch (IOException e) {
				LoggingHelper.e(TAG, "Error when releasing", e);
			}
		}
	}

	private class PlayAudioAsyncTask extends AsyncTask<Integer, Void, Void> {

        AudioTrack audioTrack;

        public PlayAudioAsyncTask(AudioTrack audioTrack){
            this.audioTrack = audioTrack;
        }

        @Override
        protected Void doInBackground(Integer... params) {
            // The slot index arrives as the task parameter; null content means there is no
            // readable recording for the slot, so nothing is played.
            int slot = params[0];
            byte[] content = SoundFileHelper.getContentForRecordWithIndex(WWConfiguration.getApplicationName(), slot);
            if (content == null){
                return null;
            }

            // The whole file is written to the streaming track on this background thread, then the
            // track is stopped.
            if (audioTrack != null && audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
                audioTrack.play();
                audioTrack.write(content, 0, content.length);
                audioTrack.stop();
            } else {
                LoggingHelper.e(TAG, "audio track is not initialised ");
            }

            return null;
        }
    }

	/**
	 * Returns a new, initialized AudioRecord for the first combination that works, or null if none
	 * does; a probe that throws is logged and skipped. For example, if 44100 Hz fails but 22050 Hz
	 * 16-bit mono initializes, sampleRate becomes 22050 and later playback uses it. Each attempt
	 * overwrites bufferSize, even when the attempt fails.
	 */
	public AudioRecord findAudioRecord()
	{
		for (int rate : mSampleRates) {
			for (short audioFormat : mAudioFormats) {
				for (short channelConfig : mChannelConfigs) {
					try {
						LoggingHelper.d(TAG, "Attempting rate " + rate + "Hz, bits: " + audioFormat + ", channel: " + channelConfig);

						bufferSize = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);

						if (bufferSize != AudioRecord.ERROR_BAD_VALUE && bufferSize != AudioRecord.ERROR) {
							// check if we can instantiate and have a success
							AudioRecord recorder = new AudioRecord(AUDIO_SOURCE, rate, channelConfig, audioFormat, bufferSize);

							if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
								sampleRate = rate;
								// Qualified because the loop variable of the same name shadows the
								// static field.
								AudioRecorder.audioFormat = audioFormat;
								AudioRecorder.channelInConfig = channelConfig;
								return recorder;
							}
						}
					} catch (Exception e) {
						LoggingHelper.e(TAG, rate + "Exception, keep trying.", e);
					}
				}
			}
		}

		return null;
	}
}
