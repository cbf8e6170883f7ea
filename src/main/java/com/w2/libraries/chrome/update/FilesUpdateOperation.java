/*
 * Sends an ordered list of files to one robot destination, one file at a time, and reports
 * progress, success or failure to the result handler. runOperation registers on the robot's
 * internal event bus and starts the first file through runNextOperation. Each FileTransferComplete
 * event advances to the next file until the list is used up. A Timer for each attempt watches for
 * stalls: if a whole check period passes with no progress or completion event, the transfer is
 * cancelled and started again, up to kMaxRetries times, and then the operation fails. The bus
 * handlers on the main thread and the timer task on the Timer thread share _retries, the response
 * flag and the current index.
 */
package com.w2.libraries.chrome.update;

import android.content.Context;

import com.w2.api.engine.robots.Robot;
import com.w2.impl.engine.events.EventBusFactoryInternal;
import com.w2.impl.engine.events.filetransfer.FileTransferComplete;
import com.w2.impl.engine.events.filetransfer.FileTransferFailed;
import com.w2.impl.engine.events.filetransfer.FileTransferProgress;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.impl.engine.robots.filetransfer.FileTransfer;
import com.w2.impl.engine.robots.filetransfer.TransferDestination;
import com.w2.logging.LoggingHelper;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilesUpdateOperation extends ResourceUpdateOperation {

    private final static String TAG = "FilesUpdateOperation";

    private final static String kFiles = "files";
    private final static String kDest = "dest";

    /**
     * Codes read from the "dest" field; parseJsonObject maps them to NRF and NVT1.
     */
    private final static String kNRF = "f";
    private final static String kNVT = "v";

    private TransferDestination destination;
    private ArrayList<String> filePaths;
    private ArrayList<Integer> fileSizes;
    /**
     * Starts at -1 because runNextOperation increments it before use, so the first transfer is
     * index 0 and reaching filePaths.size() means every file is done.
     */
    private int currentIndexOfFileBeingTransferred;

    // number of retry attempts if the file transfer stalls.
    private final int kMaxRetries = 5;

    // if this amount of time has elapsed with no nrf responses, consider the operation stalled!
    private final long kProgressCheckStartTime = 5 * 1000;
    /**
     * With both values at 5000 ms, the first check runs 5 s after an attempt starts, then again
     * every 5 s.
     */
    private final long kProgressTimeout = 5 * 1000;

    private Context mContext = null;
    private Timer _timer = null;
    /**
     * Set by any progress or completion event and cleared by a timer tick that finds it set. A
     * tick that finds it false means a full period passed with no response. A completion leaves it
     * true, so the next file's first tick always passes: that file gets about 10 s before its
     * first retry, while a retried attempt gets 5 s.
     */
    private boolean _responseSinceSinceLastOperation = false;
    /**
     * Counts restarts of the current file and is reset per file in runNextOperation. With
     * kMaxRetries 5, stalls one to five each restart the file, and the sixth stall fails the
     * operation.
     */
    private int _retries = 0;
    /**
     * Last percentage from a FileTransferProgress event; it is not reset when the next file
     * starts.
     */
    private int _currentFileProgress = 0;
    private FileTransfer _fileTransfer;

    public TransferDestination getDestination() {
        return destination;
    }

    public ArrayList<String> getFilePaths() {
        return filePaths;
    }

    /**
     * @return The total file size of all files being transferred.
     */
    public Integer getTotalFileSize() {
        // Adds up the sizes parsed from the JSON; an empty list gives 0.
        Integer sum = 0;
        for (int i = 0; i < fileSizes.size(); i++ ) {
            sum += fileSizes.get(i);
        }
        return sum;
    }

    public FilesUpdateOperation(TransferDestination destination, ArrayList<String> filePaths, ArrayList<Integer> fileSizes) {
        super(ResourceOperationType.TRANSFER_FILES);
        this.currentIndexOfFileBeingTransferred = -1;
        this.destination = destination;
        this.filePaths = filePaths;
        this.fileSizes = fileSizes;
    }

    @Override
    public void runOperation(Robot robot, Context context) {
        this.mContext = context;
        this.robot = robot;
        RobotImpl robotImpl = (RobotImpl) robot;
        // The bus is looked up per robot id. Registration is guarded so that running the same
        // operation again does not register it twice.
        EventBus _eventBus = EventBusFactoryInternal.getRobotInternalEventBus(robotImpl.getRobotId());
        if (!_eventBus.isRegistered(this)) {
            _eventBus.register(this);
        }
        // Reset so a repeated run starts again from the first file.
        this.currentIndexOfFileBeingTransferred = -1;
        this.runNextOperation();
    }

    private void operationSuccess() {
        this._cancelTimer();
        this.unregisterFromEventBus();
        if (this.getOperationResultHandler() != null) {
            this.getOperationResultHandler().updateOperationSucceeded(this);
        }
    }

    private void operationFailure() {
        this._cancelTimer();
        this.unregisterFromEventBus();
        if (this.getOperationResultHandler() != null) {
            this.getOperationResultHandler().updateOperationFailed(this);
        }
    }

    private void operationProgress() {
        if (this.getOperationResultHandler() != null) {
            // Reports against the file at the current index, so this is only meaningful while a
            // transfer is running.
            String fileName = this.filePaths.get(currentIndexOfFileBeingTransferred);
            this.getOperationResultHandler().updateOperationProgress(this, fileName, this._currentFileProgress);
        }
    }

    private void _cancelTimer() {
        if (this._timer != null) {
            this._timer.cancel();
            // cancel stops further ticks and purge drops the cancelled task. Setting the field to
            // null makes later calls no-ops and lets the next attempt create a new Timer.
            this._timer.purge();
            this._timer = null;
        }
    }

    private void runNextOperation() {
        this._cancelTimer();
        this._retries = 0;
        this.currentIndexOfFileBeingTransferred++;
        // With an empty list, the index goes from -1 to 0, which equals the size, so success is
        // reported without any transfer.
        if (this.currentIndexOfFileBeingTransferred == this.filePaths.size()) {
            // we're done
            this.operationSuccess();
        } else {
            this._runFileTransferAtIndex(this.currentIndexOfFileBeingTransferred);
        }
    }

    private void _resetFileTransfer() {
        // Stops the attempt in flight before the retry path starts a new sendFile for the same
        // index.
        this._fileTransfer.cancelTransfer();
        this._fileTransfer = null;
    }

    private void _runFileTransferAtIndex(final int index) {

        final String filePath = this.filePaths.get(index);

        LoggingHelper.i(TAG, "File being transferred is" + filePath);
        File file = new File(filePath);
        try {

            // A new Timer is made for every attempt. The previous one has already been cancelled
            // by runNextOperation or by the retry branch.
            _timer = new Timer();

            // run a timer thread....
            // once time has elapsed, check to see if a file completed or progress event was received
            // if so, continue. if not, cancel the file transfer and retry.
            // if we have retried enough times, give up completely.
            _timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // if we completed, do nothing
                    if (!_responseSinceSinceLastOperation) {
                        if (_retries == kMaxRetries){
                            // we are stopped!! if it has not been some time since a response, fail!
                            operationFailure();
                        } else {
                            _retries +=1;
                            // Cancelling from inside its own task ends this timer's schedule, so
                            // the restarted attempt runs under a timer of its own.
                            _cancelTimer();
                            _resetFileTransfer();
                            _runFileTransferAtIndex(index);
                        }
                    } else {
                        //we do have a working connection, so continue in time loop.
                        _responseSinceSinceLastOperation = false;
                    }
                }
            }, kProgressCheckStartTime, kProgressTimeout);
            // sendFile only starts the transfer; its outcome arrives later as bus events. On
            // IOException, operationFailure also cancels the timer created just above.
            _fileTransfer = ((RobotImpl)this.robot).sendFile(file, file.getName(), this.destination);
        } catch (IOException e) {
            LoggingHelper.e(TAG, "Error transferring file: " + filePath);
            operationFailure();
        }
    }

    /**
     * An unknown dest value is logged and leaves the destination NONE. Each "files" entry must be
     * a two-element array of relative name and size; other lengths are skipped. For example,
     * ["a.bin", 1024] with operationsDir /ops gives path "/ops/a.bin" and size 1024.
     */
    public static FilesUpdateOperation parseJsonObject(JSONObject object, File operationsDir) throws JSONException {
        String destString = object.getString(kDest);
        TransferDestination _destination = TransferDestination.NONE;
        // Determine the specific destination
        switch (destString) {
            case kNRF:
                _destination = TransferDestination.NRF;
                break;
            case kNVT:
                _destination = TransferDestination.NVT1;
                break;
            default:
                LoggingHelper.e(TAG, "Destination for file unknown");
        }

        JSONArray fileJSON = object.getJSONArray(kFiles);
        ArrayList<String> filePaths = new ArrayList<>();
        ArrayList<Integer> fileSizes = new ArrayList<>();
        for (int i = 0; i < fileJSON.length(); i++) {
            JSONArray files = fileJSON.getJSONArray(i);
            if (files.length() == 2) {
                filePaths.add(operationsDir.getPath() + "/" + files.getString(0));
                fileSizes.add(files.getInt(1));
            }
        }
        return new FilesUpdateOperation(_destination, filePaths, fileSizes);
    }

    /* Event Bus */
    public void onEventMainThread(FileTransferComplete event) {
        // Marks a response, then moves to the next file; runNextOperation cancels this file's
        // timer and resets the retries.
        this._responseSinceSinceLastOperation = true;
        this.runNextOperation();
    }

    public void onEventMainThread(FileTransferProgress event) {
        this._responseSinceSinceLastOperation = true;
        this._currentFileProgress = event.getPercentComplete();
        this.operationProgress();
    }

    /**
     * A reported failure ends the whole operation at once, with no retry.
     */
    public void onEventMainThread(FileTransferFailed event) {
        LoggingHelper.e(TAG, "Failure transferring file: " + event.getMessage());
        this.operationFailure();
    }

    private void unregisterFromEventBus() {
        // Uses the robot stored by runOperation, so this is only valid after runOperation has run.
        EventBus _eventBus = EventBusFactoryInternal.getRobotInternalEventBus(this.robot.getRobotId());
        _eventBus.unregister(this);
    }
}
