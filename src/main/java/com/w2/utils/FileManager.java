/*
 * Reads, writes, lists and deletes files in one folder fixed at construction, given either as an
 * absolute path or as a path under external storage. Each call resolves a name and an optional
 * extension against that folder; reads report failure as null, lookups and JSON loads throw, and
 * the whole tree can be removed.
 */
package com.w2.utils;

import android.os.Environment;

import com.w2.logging.LoggingHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Files of one folder on the device's storage: a relative path is taken under the external
 * storage directory, which is also the folder of the no-argument constructor.
 */
public class FileManager implements FileManagerInterface {

    private static final String TAG = "FileManager";
    private final File directory;

    public FileManager() {
        this("", false);
    }

    public FileManager(String path, boolean absolute) {
        this.directory = absolute ? new File(path) : new File(Environment.getExternalStorageDirectory(), path);
        // The result of mkdirs is ignored; a folder that cannot be made shows up only when a later
        // read or write fails.
        directory.mkdirs();
    }

    /** Makes the sub-folder of that relative path. */
    public boolean createDirectoryIfNotExist(String path) {
        File dir = new File(directory, path);
        return dir.isDirectory() || dir.mkdirs();
    }

    public String fileFullLocation(String fileName, String extension) {
        // A null or empty extension leaves the name bare; ("map", "json") gives map.json.
        String name = extension == null || extension.isEmpty() ? fileName : fileName + "." + extension;
        return new File(directory, name).getPath();
    }

    @Override
    public File getFileWithName(String fileName, String extension) throws IOException {
        File file = new File(fileFullLocation(fileName, extension));
        if (!file.exists()) {
            throw new IOException("no file " + file.getPath());
        }
        return file;
    }

    @Override
    public String[] getAllFileNames() {
        String[] names = directory.list();
        // File.list gives null for a missing or unreadable folder; callers get an empty array
        // instead.
        return names == null ? new String[0] : names;
    }

    @Override
    public byte[] loadFileAsByteArray(String fileName, String extension) {
        try {
            return Files.readAllBytes(new File(fileFullLocation(fileName, extension)).toPath());
        } catch (IOException e) {
            LoggingHelper.w(TAG, "cannot read %s: %s", fileName, e);
            // loadFileAsString passes this null on, and loadFileAsJson turns it into a
            // JSONException.
            return null;
        }
    }

    @Override
    public String loadFileAsString(String fileName, String extension) {
        byte[] bytes = loadFileAsByteArray(fileName, extension);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    @Override
    public JSONObject loadFileAsJson(String fileName, String extension) throws JSONException {
        String text = loadFileAsString(fileName, extension);
        if (text == null) {
            throw new JSONException("no file " + fileName);
        }
        return new JSONObject(text);
    }

    @Override
    public boolean isFileExist(String fileName, String extension) {
        return new File(fileFullLocation(fileName, extension)).exists();
    }

    @Override
    public void saveContentToFile(String fileName, String extension, String content) throws IOException {
        // Encoded as UTF-8, matching what loadFileAsString decodes.
        saveContentToFile(fileName, extension, content.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void saveContentToFile(String fileName, String extension, byte[] content) throws IOException {
        File file = new File(fileFullLocation(fileName, extension));
        // Makes any folders that a name with slashes implies, such as "a" for "a/b".
        file.getParentFile().mkdirs();
        // An existing file is truncated, so the new content replaces it.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
    }

    @Override
    public boolean deleteFile(String fileName, String extension) {
        return new File(fileFullLocation(fileName, extension)).delete();
    }

    @Override
    public void deleteEntireFolder() {
        delete(directory);
    }

    private static void delete(File file) {
        // listFiles is null for a plain file, which ends the recursion; children go first because
        // File.delete removes only empty folders.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // The root folder itself is removed as well, not just emptied.
        file.delete();
    }

    @Override
    public String getPath() {
        return directory.getPath();
    }
}
