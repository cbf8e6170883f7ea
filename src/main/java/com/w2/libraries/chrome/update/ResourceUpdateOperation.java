/*
 * Base type for one step of a resource update run against a robot. parseJsonObject picks the
 * concrete subclass from the "operation" field, and a caller sets a result handler before calling
 * runOperation. The subclass reports its outcome through that handler.
 */
package com.w2.libraries.chrome.update;

import android.content.Context;

import com.w2.api.engine.robots.Robot;
import com.w2.logging.LoggingHelper;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

abstract public class ResourceUpdateOperation {

    private final static String TAG = "UpdateOperation";

    private final static String kOperation = "operation";
    private final static String kCmdResourceOperation = "cmd";
    private final static String kFilesResourceOperation = "files";

    public enum ResourceOperationType {
        CMD,
        TRANSFER_FILES
    }

    /**
     * Callbacks the caller supplies. FilesUpdateOperation calls exactly one of the first two when
     * it finishes, and the third for each progress event.
     */
    public interface UpdateOperationResultHandler {
        void updateOperationSucceeded(ResourceUpdateOperation operation);
        void updateOperationFailed(ResourceUpdateOperation operation);
        void updateOperationProgress(ResourceUpdateOperation operation, String filePath, int percentCompleted);
    }

    private ResourceOperationType operationType;
    private UpdateOperationResultHandler operationResultHandler;
    /**
     * Left unset by this class; subclasses assign it in runOperation.
     */
    protected Robot robot;

    // Abstract Methods
    abstract public void runOperation(Robot robot, Context context);

    // Properties
    public ResourceOperationType getOperationType() {
        return operationType;
    }

    public UpdateOperationResultHandler getOperationResultHandler() {
        return operationResultHandler;
    }
    public void setOperationResultHandler(UpdateOperationResultHandler operationResultHandler) {
        this.operationResultHandler = operationResultHandler;
    }

    public ResourceUpdateOperation(ResourceOperationType _operationType) {
        this.operationType = _operationType;
    }

    /**
     * "cmd" goes to ShellCommandUpdateOperation, and "files" goes to FilesUpdateOperation, which
     * resolves its file names under rootOperationDir. Any other type is logged and returns null
     * rather than throwing.
     */
    public static ResourceUpdateOperation parseJsonObject(JSONObject operation, File rootOperationDir) throws JSONException {
        String operationType = operation.getString(kOperation);
        switch (operationType) {
            case kCmdResourceOperation:
                return ShellCommandUpdateOperation.parseJsonObject(operation);
            case kFilesResourceOperation:
                    return FilesUpdateOperation.parseJsonObject(operation, rootOperationDir);
            default:

                LoggingHelper.e(TAG, "Unknown operation type");
                return null;
        }
    }
}
