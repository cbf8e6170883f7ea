/*
 * Parses an update manifest into a resource bundle version string and an ordered list of update
 * operations. It also totals the file count and byte size across the file-transfer operations, for
 * example to size overall progress. parseJsonData is the only place the list is filled.
 */
package com.w2.libraries.chrome.update;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourceUpdateOperationList {

    private final static String kUpdateOperations = "updateOperations";
    private final static String kResourceBundleVersion = "resourceBundleVersion";

    private String resourceBundleVersion;
    /**
     * Kept in JSON array order. An operation of unknown type is added as null, because the base
     * parser returns null for it.
     */
    private ArrayList<ResourceUpdateOperation> updateOperations;

    public String getResourceBundleVersion() {
        return resourceBundleVersion;
    }
    public ArrayList<ResourceUpdateOperation> getUpdateOperations() {
        return updateOperations;
    }

    /**
     * @return The total file count of all files to be transferred.
     */
    public int getFileCountForOperations() {
        int fileCount = 0;
        for (int i = 0; i < this.updateOperations.size(); i++) {
            // The type check comes before the cast, since only TRANSFER_FILES operations are
            // FilesUpdateOperation instances. Two such operations with 3 and 2 paths give 5.
            if (this.updateOperations.get(i).getOperationType() == ResourceUpdateOperation.ResourceOperationType.TRANSFER_FILES) {
                FilesUpdateOperation operation = (FilesUpdateOperation)this.updateOperations.get(i);
                fileCount = fileCount + operation.getFilePaths().size();
            }
        }
        return fileCount;
    }

    /**
     * @return The total file size of all files to be transferred.
     */
    public Integer getTotalFileSizeForOperations() {
        // Adds each file operation's total. Sizes [100, 200] and [50] give 350.
        Integer totalFileSize = 0;
        for (int i = 0; i < updateOperations.size(); i++) {
            if (updateOperations.get(i).getOperationType() == ResourceUpdateOperation.ResourceOperationType.TRANSFER_FILES) {
                FilesUpdateOperation operation = (FilesUpdateOperation)this.updateOperations.get(i);
                totalFileSize = totalFileSize + operation.getTotalFileSize();
            }
        }
        return totalFileSize;
    }

    public ResourceUpdateOperationList() {
        this.updateOperations = new ArrayList<>();
    }

    public static ResourceUpdateOperationList parseJsonData(String jsonData, File rootOperationDir) throws JSONException  {
        ResourceUpdateOperationList updateOperationList = new ResourceUpdateOperationList();
        JSONObject json = new JSONObject(jsonData);
        // Kept as the raw string from the manifest, with no numeric parsing.
        updateOperationList.resourceBundleVersion = json.getString(kResourceBundleVersion);
        JSONArray operations = json.getJSONArray(kUpdateOperations);
        for (int  i = 0; i < operations.length(); i++) {
            JSONObject operation = operations.getJSONObject(i);
            // The directory is passed down so file operations build their full paths under it.
            ResourceUpdateOperation updateOperation = ResourceUpdateOperation.parseJsonObject(operation, rootOperationDir);
            updateOperationList.updateOperations.add(updateOperation);
        }
        return updateOperationList;
    }
}
