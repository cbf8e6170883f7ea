package com.w2.libraries.chrome.voicerecorder;

import android.os.AsyncTask;

import com.w2.api.engine.robots.Robot;
import com.w2.impl.engine.events.EventBusFactoryInternal;
import com.w2.impl.engine.events.filetransfer.FileTransferComplete;
import com.w2.impl.engine.events.filetransfer.FileTransferFailed;
import com.w2.impl.engine.events.filetransfer.FileTransferProgress;
import com.w2.impl.engine.robots.RobotControl;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.impl.engine.robots.filetransfer.TransferFileType;
import com.w2.logging.LoggingHelper;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Allows a client class to transmit audio data from the Android device to the currently connected robot.
 */
public class AudioTransmitter {

    private static final String TAG = "AudioTransmitterConsole";
    /**
     * Only one callback is kept, so a second transfer replaces the callback of the first.
     */
    private FileUploadCallback fileUploadCallback;

    public interface FileUploadCallback {
        /**
         * Called with the upload progress of an audio sample from the Android device to the robot
         * @param percentFinished
         */
        void OnProgressUpdated(int percentFinished);

        /**
         * Called once the upload has finished
         * @param completedSuccessfully true if the upload successfully made it to the robot, else false
         */
        void OnFinished(boolean completedSuccessfully);
    }

    /**
     * Asynchronously Resamples the given audio data, and transfers it to a specific robot.
     * result will be handed back to the fileUploadCallback passed as an argument to this method
     *
     * @param robot the robot to transfer the audio to. <b>Must be a robot currently connected  to the Android device<b/>
     * @param audioData the audio data to resample and transfer
     * @param fileName the name that should be recorded in the robot
     * @param fileUploadCallback the callback which will be invoked with any progress that may occur and the final
     *                           result of the actual upload (@see {@link FileUploadCallback})
     */
    public void startTransferAudioFile(final Robot robot, byte[] audioData, final String fileName, FileUploadCallback fileUploadCallback) {
        // A null robot reports failure at once; no resampling runs and no bus is joined.
        if (robot == null) {
            if (fileUploadCallback != null) {
                fileUploadCallback.OnFinished(false);
            }
            return;
        }

        this.fileUploadCallback = fileUploadCallback;

        ResampleAudioDataAsyncTask task = new ResampleAudioDataAsyncTask();
        task.callback = new ResampleAudioDataAsyncTask.ResampleTaskCallback() {
            @Override
            public void onAudioResampled(byte[] resampledData) {
                // A null result (for example, no native library) means nothing is sent.
                if (resampledData == null) {
                    reportNotSent(robot);
                } else {
                    // Progress, completion and failure of the transfer arrive as events on the
                    // robot's internal bus.
                    try {
                        ((RobotImpl) robot).sendFile(resampledData, fileName,
                                TransferFileType.FILE_TYPE_AUDIO.getTransFerDestination());
                    } catch (IOException e) {
                        // Sending the file to the robot failed.
                        LoggingHelper.logException(e);
                        reportNotSent(robot);
                    }
                }
            }
        };

        // Registered before the task runs, so events from sendFile in onPostExecute find this
        // subscriber.
        EventBus internalRobotEventBus = EventBusFactoryInternal.getRobotInternalEventBus(robot.getRobotId());
        if (!internalRobotEventBus.isRegistered(this)) {
            internalRobotEventBus.register(this);
        }

        task.execute(audioData);
    }

    /**
     * A file that never reached the robot gets no transfer events, so this unregisters here and
     * reports the failure.
     */
    private void reportNotSent(Robot robot) {
        EventBus internalRobotEventBus = EventBusFactoryInternal.getRobotInternalEventBus(robot.getRobotId());
        if (internalRobotEventBus.isRegistered(this)) {
            internalRobotEventBus.unregister(this);
        }

        if (fileUploadCallback != null) {
            fileUploadCallback.OnFinished(false);
        }
    }

    public void onEventMainThread(FileTransferProgress completed) {
        LoggingHelper.v(TAG, "Audio upload: %d%%", completed.getPercentComplete());
        if (fileUploadCallback != null) {
            fileUploadCallback.OnProgressUpdated(completed.getPercentComplete());
        }
    }

    public void onEventMainThread(FileTransferComplete completed) {
        EventBus internalRobotEventBus = EventBusFactoryInternal.getRobotInternalEventBus(completed.getRobot().getRobotId());
        internalRobotEventBus.unregister(this);

        // Conversion truncates, e.g. 2500 ms logs as 2.
        long seconds = TimeUnit.SECONDS.convert(completed.getTransferTimeMillis(), TimeUnit.MILLISECONDS);
        LoggingHelper.v(TAG, "Audio upload complete: %d", seconds);

        fileUploadCallback.OnFinished(true);
    }

    public void onEventMainThread(FileTransferFailed failed) {
        EventBus internalRobotEventBus = EventBusFactoryInternal.getRobotInternalEventBus(failed.getRobot().getRobotId());
        internalRobotEventBus.unregister(this);
        fileUploadCallback.OnFinished(false);
        LoggingHelper.e(TAG,"Audio upload failed: %s", failed.getMessage());
    }

    /**
     * Static, so the task holds no reference to the transmitter. callback must be set before
     * execute.
     */
    private static class ResampleAudioDataAsyncTask extends AsyncTask<byte[], Void, byte[]> {
        public interface ResampleTaskCallback {
            public void onAudioResampled(byte[] data);
        }
        public ResampleTaskCallback callback;

        @Override
        protected byte[] doInBackground(byte[]... params) {
            byte[] rawVoiceData = params[0];
            byte[] trasferedDataNative = null;

            try {
                // Resamples from the recording rate to 13500 Hz. From 44100 Hz, that keeps about
                // 30.6% as many samples.
                trasferedDataNative = RobotControl.soundProcess(rawVoiceData, AudioRecorder.sampleRate, AudioRecorder.ROBOT_SAMPLING_RATE);
            } catch (UnsatisfiedLinkError error){
                LoggingHelper.logException(error);
            }

            return trasferedDataNative;
        }

        @Override
        protected void onPostExecute(byte[] bytes) {
            // onPostExecute runs on the main thread, so the callback does too.
            if (callback != null) {
                callback.onAudioResampled(bytes);
            }
        }
    }
}
