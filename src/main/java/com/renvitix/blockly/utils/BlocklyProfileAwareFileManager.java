/*
 * Implements FileManagerInterface by forwarding every call to a FileManager for whichever profile
 * BlocklyProfileManager reports as current at the moment of the call. The target folder is
 * root/profile, or root/profile/sub when a non-empty subfolder was given. For example,
 * ".blockly/.profiles" with profile "p1" and ".my_programs" gives
 * ".blockly/.profiles/p1/.my_programs". A profile switch therefore takes effect on the next call,
 * with no rebinding needed.
 */
package com.renvitix.blockly.utils;

import com.w2.utils.FileManager;
import com.w2.utils.FileManagerInterface;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BlocklyProfileAwareFileManager implements FileManagerInterface {
    private final String rootFolder;
    private final String subFolder;
    /**
     * One delegate per profile name, created on first use and kept afterwards; entries are never
     * removed, even when a profile folder is deleted.
     */
    private final HashMap<String, FileManagerInterface> fileManagers;

    public BlocklyProfileAwareFileManager(String root) {
        this.fileManagers = new HashMap<String, FileManagerInterface>();
        this.rootFolder = root;
        this.subFolder = null;
    }

    public BlocklyProfileAwareFileManager(String root, String sub) {
        this.fileManagers = new HashMap<String, FileManagerInterface>();
        this.rootFolder = root;
        this.subFolder = sub;
    }

    private FileManagerInterface fileManagerForCurrentProfile() {
        // The current profile is read again on every call, so two consecutive operations can reach
        // different folders if the profile changes between them.
        String profile = BlocklyProfileManager.getInstance().currentProfile();
        FileManagerInterface fm = fileManagers.get(profile);
        if (fm == null) {
            // Both a null and an empty subfolder give the two-level path root/profile.
            if (subFolder != null && subFolder.length() > 0) {
                fm = new FileManager(String.format("%s/%s/%s", rootFolder, profile, subFolder), false);
            } else {
                fm = new FileManager(String.format("%s/%s", rootFolder, profile), false);
            }
            fileManagers.put(profile, fm);
        }
        return fm;
    }

    @Override
    public File getFileWithName(String fileName, String fileDirPath) throws IOException {
        return fileManagerForCurrentProfile().getFileWithName(fileName, fileDirPath);
    }

    @Override
    public String[] getAllFileNames() {
        return fileManagerForCurrentProfile().getAllFileNames();
    }

    @Override
    public byte[] loadFileAsByteArray(String fileName, String fileDirPath) {
        return fileManagerForCurrentProfile().loadFileAsByteArray(fileName, fileDirPath);
    }

    @Override
    public String loadFileAsString(String fileName, String fileDirPath) {
        return fileManagerForCurrentProfile().loadFileAsString(fileName, fileDirPath);
    }

    @Override
    public JSONObject loadFileAsJson(String fileName, String fileDirPath) throws JSONException {
        return fileManagerForCurrentProfile().loadFileAsJson(fileName, fileDirPath);
    }

    @Override
    public boolean isFileExist(String fileName, String fileDirPath) {
        return fileManagerForCurrentProfile().isFileExist(fileName, fileDirPath);
    }

    @Override
    public void saveContentToFile(String fileName, String fileDirPath, String content) throws IOException {
        fileManagerForCurrentProfile().saveContentToFile(fileName, fileDirPath, content);
    }

    @Override
    public void saveContentToFile(String fileName, String fileDirPath, byte[] byteContent) throws IOException {
        fileManagerForCurrentProfile().saveContentToFile(fileName, fileDirPath, byteContent);
    }

    @Override
    public boolean deleteFile(String fileName, String fileDirPath) {
        return fileManagerForCurrentProfile().deleteFile(fileName, fileDirPath);
    }

    @Override
    public void deleteEntireFolder() {
        fileManagerForCurrentProfile().deleteEntireFolder();
    }

    @Override
    public String getPath() {
        // Reports the current profile's folder, so path checks made against it follow the active
        // profile.
        return fileManagerForCurrentProfile().getPath();
    }
}
