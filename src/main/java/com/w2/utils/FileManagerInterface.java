package com.w2.utils;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Files of one folder, each named by a file name and an optional extension.
 */
public interface FileManagerInterface {

    /**
     * Throws IOException when no file of that name exists.
     */
    File getFileWithName(String fileName, String extension) throws IOException;

    String[] getAllFileNames();

    /**
     * Returns null, not an exception, when the file cannot be read.
     */
    byte[] loadFileAsByteArray(String fileName, String extension);

    String loadFileAsString(String fileName, String extension);

    /**
     * Throws JSONException both for a missing file and for text that is not a JSON object.
     */
    JSONObject loadFileAsJson(String fileName, String extension) throws JSONException;

    /** True for a file or a folder of that name. */
    boolean isFileExist(String fileName, String extension);

    void saveContentToFile(String fileName, String extension, String content) throws IOException;

    void saveContentToFile(String fileName, String extension, byte[] content) throws IOException;

    boolean deleteFile(String fileName, String extension);

    void deleteEntireFolder();

    String getPath();
}
