/*
 * Maps the integer file-type codes used by the Blockly JavaScript page onto folders, and exposes
 * reading, writing, listing and deleting of those files to the page through a WebView JavaScript
 * bridge. A single shared instance is created by getInstance, which also refreshes the weakly held
 * Context and WebView on every call. On the first call it migrates old program and puzzle data
 * into the current profile, then copies bundled challenge assets when the APK is newer. Each type
 * code is normalised to a manager key, and one FileManagerInterface per key is built lazily and
 * cached. Results for the page are returned either directly or by posting a javascript: URL that
 * calls a named window function on the main thread.
 */
package com.renvitix.blockly.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.w2.libraries.chrome.localization.LocaDownloader;
import com.w2.libraries.chrome.utils.AssetsFileManager;
import com.w2.logging.LoggingHelper;
import com.w2.utils.FileManager;
import com.w2.utils.FileManagerInterface;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class BlocklyFileManager {
    private static final String TAG = BlocklyFileManager.class.getSimpleName();
    private static final boolean isDebug = false;

    // the root of all folders
    private static final String _BLOCKLY_ROOT = ".blockly";

    // the root of the bundled Blockly assets
    private static final String _BASE_PATH = "js";

    /**
     * Preference key holding the APK versionCode whose bundled challenge files were last copied; a
     * missing value reads as 0.
     */
    private static final String _Blockly_APP_VERSION_KEY = "BlocklyAppKey";

    // Blockly asset folders
    private static final String _ANIMATIONS_RELATIVE_PATH = "js/assets/animations";
    private static final String _CHALLENGES_RELATIVE_PATH = "js/assets/challenges";
    private static final String _DEFAULT_PROGRAMS = "js/assets/blockly_programs";

    // Blockly downloaded localization files (po)
    private static final String _LOCALIZATION_DIRECTORY_NAME = _BLOCKLY_ROOT + "/.po";

    // Blockly folder for challenge files
    private static final String _MY_CHALLENGES_DIRECTORY_NAME = _BLOCKLY_ROOT + "/.challenges";

    // Blockly logs
    private static final String _HOPPER_DIRECTORY_NAME = _BLOCKLY_ROOT + "/.hopper_logs";

    /**
     * Not prefixed with _BLOCKLY_ROOT: it names both the legacy programs folder under the ROOT
     * manager and the per-profile programs subfolder used by the PROGRAM manager.
     */
    private static final String _MY_PROGRAMS_DIRECTORY_NAME = ".my_programs";
    private static final String _PROFILES_DIRECTORY_NAME = _BLOCKLY_ROOT + "/.profiles";

    private static final String _PUZZLE_FILENAME_PREFIX = "puzzle";
    private static final String _PUZZLE_FILENAME_SUFFIX = ".json";
    private static final String _PROGRAM_FILENAME_SUFFIX = ".xml";

    private static final String _ALL_PROGRAMS_FILENAME = "ALL_PROGRAMS_INDEX.json";
    /**
     * Package-private so other classes in this package can refer to the puzzle index name; the
     * same name is used in the challenges folder (legacy) and in each profile folder.
     */
    static final String _ALL_PUZZLES_FILENAME = "ALL_PUZZLES_INDEX.json";

    /**
     * Different supported file types.
     */
    public enum BlocklyFileType {
        CHALLENGE(0),
        SOLUTION(1),
        PUZZLE(2),
        PRESET(3),
        PROGRAM(4),
        PRESET_PROGRAM(5),
        CHALLENGE_SEED(6),
        ANIMATION(7),
        LOCALIZATION(8),
        BUNDLED_ROOT(100),
        CHALLENGE_BUNDLE(101),
        HOPPER_LOGS(200),
        PROFILES(9996),
        PROFILE(9997),
        ROOT(9998),  // Root folder of Blockly
        UNKNOWN_TYPE(9999);

        private final int id;

        private BlocklyFileType(int value) {
            id = value;
        }

        public int getValue() {
            return id;
        }

        /**
         * Linear scan over the constants by id. When no id matches, the loop finishes on the last
         * constant, UNKNOWN_TYPE, rather than null, so an unknown code such as 42 later makes
         * getManagerForType throw a RuntimeException.
         */
        public static BlocklyFileType typeFromInt(int type) {
            BlocklyFileType fileType = null;
            for (int i = 0; i < values().length; i++) {
                fileType = values()[i];
                if (fileType.getValue() == type) {
                    break;
                }
            }
            return fileType;
        }
    }

    // Main variables that are stored.
    private String _appName;
    private String _appVersion;

    // This is used to run JavaScript from Java.
    private WeakReference<WebView> _holderWebView;
    /**
     * Both references are weak, so this long-lived singleton does not keep an Activity or WebView
     * alive; getInstance replaces them on each call with non-null arguments, and readers must cope
     * with get() returning null.
     */
    private WeakReference<Context> _executionContext;

    // This is used to make sure that the UI thread is always used in Blockly.
    private Handler _mainThreadHandler;

    /**
     * Cache of managers keyed by the normalised type from
     * _convertBlocklyFileTypeToSupportedFileManagerKey, so aliases such as PUZZLE and CHALLENGE
     * share one manager for the life of the instance.
     */
    private HashMap<BlocklyFileType, FileManagerInterface> _managers;

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed object
     * to other threads.
     */
    private static volatile BlocklyFileManager instance;

    /**
     * Only the thread that actually constructs the instance sees firstRun as true, so the
     * migration and asset copy run once per process; every call still updates the context, app
     * name/version and WebView.
     */
    public static BlocklyFileManager getInstance(Context context, WebView webView) {
        boolean firstRun = false;
        if (instance == null) {
            synchronized (BlocklyFileManager.class) {
                if (instance == null) {
                    firstRun = true;
                    instance = new BlocklyFileManager();
                }
            }
        }

        // The app version is the versionName string used by the localization download; if the
        // package lookup fails, _appVersion keeps its previous value (null on the first call).
        if (context != null && instance != null) {
            instance._executionContext = new WeakReference<Context>(context);

            // retrieve the app version from package manager
            try {
                instance._appName = "blockly";
                instance._appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            }
            catch (PackageManager.NameNotFoundException nameNotFoundException) {
                LoggingHelper.e(TAG, "unable to find version for blockly, abandoning file fetch from server!!!");
            }
        }

        // A null WebView keeps the previously stored one, so callers without a WebView can still
        // reach the instance without losing the JavaScript target.
        if (webView != null) {
            instance._holderWebView = new WeakReference<WebView>(webView);
        }

        if (firstRun == true) {
            BlocklyProfileManager.getInstance().setFileManager(instance);
            instance.migrateInitialProfileData();

            instance._copyFilesIfRequired();
        }

        return instance;
    }

    private BlocklyFileManager() {
        _managers = new HashMap<BlocklyFileType, FileManagerInterface>();
    }

    /**
     * Copies every bundled challenge asset into the writable challenges folder when the APK
     * versionCode is greater than the stored one. For example, a fresh install stores 0 and an APK
     * at versionCode 42 triggers a copy that records 42, so the next start compares 42 > 42 and
     * skips. If the package lookup fails, apkAppVersion stays 0 and nothing is copied.
     */
    private void _copyFilesIfRequired()
    {
        Context execContext = _executionContext.get();

        // check the cached app version for the asset files that are already in place
        BlocklyUserPreferences preferences = BlocklyUserPreferences.getInstance();
        int currentAppVersion = preferences.getIntValue(_Blockly_APP_VERSION_KEY, 0);

        // get the version for the current Blockly files that are inside the APK
        int apkAppVersion = 0;

        try
        {
            PackageInfo packageInfo = execContext.getPackageManager().getPackageInfo(execContext.getPackageName(), 0);
            apkAppVersion = packageInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException nameNotFoundException) {}

        // if the bundled Blockly files are a higher version than the local copy, copy them from the asset folder
        if (apkAppVersion > currentAppVersion)
        {
            // The source is the read-only APK assets folder and the target is the on-device
            // challenges folder; both PUZZLE and CHALLENGE resolve to that target.
            FileManagerInterface challengeBundleMngr = getManagerForType(BlocklyFileType.CHALLENGE_BUNDLE);
            FileManagerInterface challengeMngr = getManagerForType(BlocklyFileType.CHALLENGE);
            String[] challengeFiles = challengeBundleMngr.getAllFileNames();

            for (String filePath : challengeFiles)
            {
                byte[] fileBytes = challengeBundleMngr.loadFileAsByteArray(filePath, "");
                try {
                    challengeMngr.saveContentToFile(filePath, "", fileBytes);
                } catch (IOException e) {
                    LoggingHelper.e(e, TAG, "Unable to copy file: " + filePath);
                    // Leaving before the preference update means the stored version stays old, so
                    // the whole copy is tried again on the next start.
                    return;
                }
            }

            // update the shared prefs now that the copy is successful
            preferences.setIntValue(_Blockly_APP_VERSION_KEY, apkAppVersion);

            // Puzzle indexes are refreshed only after a complete copy and after the new version
            // has been stored.
            PuzzleIndexRefresher.updatePuzzleIndexes(_executionContext.get(), this);
        }
    }

    // checks whether program data exists in the old, pre-profile folder structure
    public boolean dataExistedPreProfile()
    {
        // True only when ROOT/.my_programs is a directory that still contains
        // ALL_PROGRAMS_INDEX.json; a folder with only .xml files reports false.
        FileManagerInterface blocklyRootMngr = getManagerForType(BlocklyFileType.ROOT);

        File programsDir = new File(blocklyRootMngr.getPath(), _MY_PROGRAMS_DIRECTORY_NAME);
        if (programsDir.isDirectory()) {
            FileManagerInterface fileMngr = new FileManager(programsDir.getAbsolutePath(), true);

            if (fileMngr.isFileExist(_ALL_PROGRAMS_FILENAME, "") == true) {
                return true;
            }
        }

        return false;
    }

    // used to migrate data between old and new Blockly paths
    private void migrateInitialProfileData() {
        FileManagerInterface blocklyRootMngr = getManagerForType(BlocklyFileType.ROOT);

        // if the profile backing data is faked make sure to remove all of the fake profiles.
        if (BlocklyProfileManager.getInstance().isCurrentProfileAutogenerated()) {
            FileManagerInterface profileDirectoryMngr = getManagerForType(BlocklyFileType.PROFILES);

            String[] allAutoGeneratedProfiles = profileDirectoryMngr.getAllFileNames();
            for (String autoProfile : allAutoGeneratedProfiles) {
                deleteProfile(autoProfile);
            }
        }

        // get the current profile manager and put all of the old program files into the current profile
        FileManagerInterface profileMngr = getManagerForType(BlocklyFileType.PROGRAM);

        // if there are files that came from the old folder structure, move them into the new profile system
        File programsDir = new File(blocklyRootMngr.getPath(), _MY_PROGRAMS_DIRECTORY_NAME);
        // The legacy folder is opened with its own FileManager built from its absolute path,
        // because it lies outside every cached manager's folder.
        if (programsDir.isDirectory()) {
            FileManagerInterface fileMngr = new FileManager(programsDir.getAbsolutePath(), true);
            boolean migrated = true;

            // The legacy program index is written to the profile root (PROFILE manager) and
            // deleted straight away, so a retry after a failed .xml save only moves the remaining
            // program files.
            if (fileMngr.isFileExist(_ALL_PROGRAMS_FILENAME, "") == true) {
                String indexJson = fileMngr.loadFileAsString(_ALL_PROGRAMS_FILENAME, "");
                updateAllSavedPrograms(indexJson);
                fileMngr.deleteFile(_ALL_PROGRAMS_FILENAME, "");
            }

            // a folder kept after a failed save is tried again on the next start
            for (String filePath : fileMngr.getAllFileNames()) {
                // Only .xml program files are moved, into <profile>/.my_programs through the
                // PROGRAM manager; other files stay behind and are removed with the folder.
                if (filePath.endsWith(_PROGRAM_FILENAME_SUFFIX)) {
                    String contents = fileMngr.loadFileAsString(filePath, "");

                    try {
                        profileMngr.saveContentToFile(filePath, "", contents);
                    } catch (IOException e) {
                        LoggingHelper.e(e, TAG, "Can't save to file: " + filePath);
                        // One failed save keeps the whole legacy folder, and the loop continues
                        // with the remaining files.
                        migrated = false;
                    }
                }
            }

            // nuke the old folder from existence
            if (migrated) {
                // Deletion happens only when every .xml save succeeded.
                fileMngr.deleteEntireFolder();
            }
        }

        // move all of the old puzzle index items
        FileManagerInterface puzzleMngr = getManagerForType(BlocklyFileType.PUZZLE);
        // PUZZLE resolves to the challenges folder, so this finds an index left there by older
        // versions and moves it into the current profile through updateAllSavedPuzzles.
        if (puzzleMngr.isFileExist(_ALL_PUZZLES_FILENAME, "") == true) {
            String indexJson = puzzleMngr.loadFileAsString(_ALL_PUZZLES_FILENAME, "");
            updateAllSavedPuzzles(indexJson);
            puzzleMngr.deleteFile(_ALL_PUZZLES_FILENAME, "");
        }
    }

    /**
     * The profile name is checked for existence in the profiles folder, then that subfolder is
     * removed recursively; returns false when it is not found or when the top-level delete fails.
     */
    public boolean deleteProfile(String profileFilename) {
        FileManagerInterface profileDirectoryMngr = getManagerForType(BlocklyFileType.PROFILES);
        LoggingHelper.e(TAG, "deleteProfile: " + profileFilename);
        if (profileDirectoryMngr.isFileExist(profileFilename, "")) {
            File profilePath = new File(profileDirectoryMngr.getPath(), profileFilename);
            return deleteDirectory(profilePath);
        } else {
            LoggingHelper.e(TAG, "Profile not found.");
            return false;
        }
    }

    /**
     * Depth-first delete: listFiles returns null for a plain file (or on an I/O error), so files
     * are deleted directly and directories are emptied first. Only the top-level delete result is
     * returned, so a child that could not be removed makes the parent delete, and the return
     * value, false.
     */
    public boolean deleteDirectory(File profilePath) {
        File[] allContents = profilePath.listFiles();
        if (allContents != null) {
            for (File file : allContents) {
                deleteDirectory(file);
            }
        }
        return profilePath.delete();
    }

    /**
     * Only LOCALIZATION is fetched; any other type is just logged. Nothing happens when the
     * Context has been collected.
     */
    public void fetchFilesFromServer(final BlocklyFileType type) {
        final Context execContext = _executionContext.get();

        if (execContext != null) {
            if (type == BlocklyFileType.LOCALIZATION)
            {
                String rawDirectoryPath = getRawDirectoryPathForFileType(type.getValue());
                LoggingHelper.i(TAG, "appName: " + _appName + ", version: " + _appVersion + ", path: " + rawDirectoryPath);
                // The downloader is given the app name and version read in getInstance and the
                // absolute localization folder path; success and failure are only logged, and
                // nothing is reported back to JavaScript.
                new LocaDownloader(execContext,
                        _appName,
                        _appVersion,
                        true,
                        null,
                        rawDirectoryPath) {
                    @Override
                    public void onSuccess() {
                        LoggingHelper.i(TAG, "downloaded file from server successfully");
                    }
                    @Override
                    public void onFailure(int errorCode) {
                        LoggingHelper.e(TAG, "unable to fetch file from server");
                    }
                };
            }
            else
            {
                LoggingHelper.e(TAG, "fetching unknown file type: " + type + " from server");
            }
        }
    }

    /**
     * An unknown code resolves to UNKNOWN_TYPE, which makes getManagerForType throw.
     */
    private String getRawDirectoryPathForFileType(int type) {
        BlocklyFileType fileType = BlocklyFileType.typeFromInt(type);
        return getManagerForType(fileType).getPath();
    }

    /*
    ::==================================== START OF WRAPPER METHODS FOR JAVASCRIPTINTERFACE =======

    The following methods are wrappers for the real file manager methods below, and are exposed to
    JavaScript. File types are passed in as raw ints and converted to BlocklyFileType.
    ::==========================================================================================
     */

    /*
        Checks whether the cached localization files match the current app version.
    */
    @JavascriptInterface
    public boolean hasFilesFromServer(int type) {
        // The type argument is not used; the answer depends only on whether the downloader's
        // cached version matches the current app name and version.
        boolean versionFound = LocaDownloader.isCachedVersionMatched(_appName, _appVersion);
        return versionFound;
    }

    /*
        Gets the directory path, as a file URL, that files of the given type load from
     */
    @JavascriptInterface
    public String getDirectoryPathForFileType(int type) {
        return "file://" + getRawDirectoryPathForFileType(type);
    }

    /*
        Loads a file from the bundled root synchronously.
     */
    @JavascriptInterface
    public String loadFileSync(String fileName) {
        // BUNDLED_ROOT reads from the APK assets under "js".
        return loadFileWithType(fileName, BlocklyFileType.BUNDLED_ROOT);
    }

    @JavascriptInterface
    public String loadFileByTypeSync(int type, String fileName) {
        // The raw code goes through typeFromInt, so an unmatched code throws from
        // getManagerForType instead of returning null.
        return loadFileWithType(fileName, BlocklyFileType.typeFromInt(type));
    }

    @JavascriptInterface
    public void loadFileWithCallback(String fileName, String callback) {
        loadFileWithTypeAndCallback(fileName, BlocklyFileType.BUNDLED_ROOT, callback);
    }

    @JavascriptInterface
    public void loadFileWithTypeAndCallback(String fileName, int type, String callback) {
        loadFileWithTypeAndCallback(fileName, BlocklyFileType.typeFromInt(type), callback);
    }

    @JavascriptInterface
    public void listFilesWithTypeAndCallback(int type, String callback) {
        // A Throwable catch covers the RuntimeException raised for an unknown type; in that case
        // the callback is never called. On success the callback receives the names as a JSON array
        // string, for example ["a.xml","b.xml"].
        final BlocklyFileType fType = BlocklyFileType.typeFromInt(type);
        try {
            String[] files = getManagerForType(fType).getAllFileNames();
            _executeJsFunction(callback, new JSONArray(files).toString());
        }
        catch (Throwable e) {
            LoggingHelper.e(e, TAG, "Can't list files for type: " + fType);
        }
    }

    @JavascriptInterface
    public void loadAllSavedProgramsWithCallback(String callback) {
        // Reads the programs index from the current profile's root folder. When it is missing,
        // "[]" is written so that the file exists afterwards, and the callback receives "[]".
        FileManagerInterface fileMngr = getManagerForType(BlocklyFileType.PROFILE);

        String indexJson = "[]";
        if (fileMngr.isFileExist(_ALL_PROGRAMS_FILENAME, "") == true) {
            indexJson = fileMngr.loadFileAsString(_ALL_PROGRAMS_FILENAME, "");
        } else {
            updateAllSavedPrograms(indexJson);
        }

        _executeJsFunction(callback, indexJson);
    }

    @JavascriptInterface
    public boolean updateAllSavedPrograms(String indexJson) {
        FileManagerInterface fileMngr = getManagerForType(BlocklyFileType.PROFILE);
        // An existing index is always overwritten, even with an empty string. A missing index is
        // created only for non-empty content. Returns true also when nothing was written.
        boolean fileExists = fileMngr.isFileExist(_ALL_PROGRAMS_FILENAME, "");

        // nothing to write when there is neither an index file nor new content
        if (fileExists || !TextUtils.isEmpty(indexJson)) {
            try {
                // Writes go to the current profile's folder, so switching profiles switches which
                // index is read and written.
                fileMngr.saveContentToFile(_ALL_PROGRAMS_FILENAME, "", indexJson);
            }
            catch (IOException e) {
                LoggingHelper.e(e, TAG, "Could not save the programs file");
                return false;
            }
        }

        return true;
    }

    /**
     * Keeps names ending in ".json", drops the extension and keeps those starting with "puzzle",
     * case-sensitive. For example "puzzle12.json" gives "puzzle12", while "ALL_PUZZLES_INDEX.json"
     * becomes "ALL_PUZZLES_INDEX" and is dropped.
     */
    public List<String> loadAllPuzzleIds() {

        // PUZZLE resolves to the shared challenges folder, not to the profile folder.
        FileManagerInterface fileMngr = getManagerForType(BlocklyFileType.PUZZLE);
        String[] fileNames = fileMngr.getAllFileNames();

        List<String> puzzleIds = new ArrayList<String>();
        for (String fileName : fileNames) {
            if (fileName.endsWith(_PUZZLE_FILENAME_SUFFIX)) {
                int extensionIndex = fileName.lastIndexOf(".");
                if (extensionIndex >= 0) {
                    fileName = fileName.substring(0, extensionIndex);
                }

                if (fileName.startsWith(_PUZZLE_FILENAME_PREFIX)) {
                    puzzleIds.add(fileName);
                }
            }
        }
        return puzzleIds;
    }

    @JavascriptInterface
    public void loadAllPuzzleIdsWithCallback(String callback) {
        // Without a callback name there is nothing to call, so the folder is not even listed.
        if (TextUtils.isEmpty(callback)) {
            return;
        }

        List<String> puzzleIds = loadAllPuzzleIds();

        _executeJsFunction(callback, new JSONArray(puzzleIds).toString());
    }

    public String loadAllPuzzleStatus() {
        // The puzzle status index is per profile; the first read in a profile builds the default
        // index and stores it, so later reads find the file.
        FileManagerInterface fileMngr = getManagerForType(BlocklyFileType.PROFILE);
        String indexJson;
        if (fileMngr.isFileExist(_ALL_PUZZLES_FILENAME, "") == true) {
            indexJson = fileMngr.loadFileAsString(_ALL_PUZZLES_FILENAME, "");
        }
        else {
            // no index yet, so create and store the default one
            indexJson = PuzzleIndexRefresher.createDefaultPuzzleIndexes(this);
            updateAllSavedPuzzles(indexJson);
        }

        return indexJson;
    }

    @JavascriptInterface
    public void loadAllPuzzleStatusWithCallback(final String callback) {
        _executeJsFunction(callback, loadAllPuzzleStatus());
    }

    @JavascriptInterface
    public boolean updateAllSavedPuzzles(String indexJson) {
        FileManagerInterface fileMngr = getManagerForType(BlocklyFileType.PROFILE);
        // Same write rule as updateAllSavedPrograms: an existing file is overwritten even with
        // empty content, and a missing file is created only for non-empty content.
        boolean fileExists = fileMngr.isFileExist(_ALL_PUZZLES_FILENAME, "");

        // nothing to write when there is neither an index file nor new content
        if (fileExists || !TextUtils.isEmpty(indexJson)) {
            try {
                fileMngr.saveContentToFile(_ALL_PUZZLES_FILENAME, "", indexJson);
            }
            catch (IOException e) {
                LoggingHelper.e(e, TAG, "Could not save the puzzles file");
                return false;
            }
        }

        return true;
    }

    @JavascriptInterface
    public boolean saveFileWithTypeAndContent(String fileName, int type, String content) {
        // An empty file name throws a RuntimeException here as well, and an unknown type code
        // throws from getManagerForType; neither is caught on the way back to JavaScript.
        return saveFileWithTypeAndContent(fileName, BlocklyFileType.typeFromInt(type), content);
    }

    @JavascriptInterface
    public boolean deleteFileWithType(String fileName, int type) {
        return deleteFileWithType(fileName, BlocklyFileType.typeFromInt(type));
    }

    /* ::==================================== END OF WRAPPER METHODS FOR JAVASCRIPTINTERFACE ============= */

    // ::=================== Load methods =================================
    /**
     * Loads a file of the given type and passes its content to the JavaScript callback.
     *
     * @param fileName File path relative to the given type path
     * @param type     File type as enum. See BlocklyFileType for more info.
     * @param callback Callback method the file gets passed to when operation is finished
     */
    public void loadFileWithTypeAndCallback(String fileName, BlocklyFileType type, String callback) {
        String responseJson = loadFileWithType(fileName, type);
        // A missing, empty or rejected file name reaches the callback as an empty string, never as
        // null.
        _executeJsFunction(callback, responseJson == null ? "" : responseJson);
    }

    /**
     * Loads the specified file synchronously and returns it as a string
     */
    public String loadFileWithType(String fileName, int type) {
        return loadFileWithType(fileName, BlocklyFileType.typeFromInt(type));
    }

    public String loadFileWithType(String fileName, BlocklyFileType type) {
        // Returns null for an empty name and for a name that resolves outside the type's folder.
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }

        FileManagerInterface fileMngr = getManagerForType(type);
        // Blocks names such as "../x" from reaching files outside the folder for this type.
        if (!_isInsideManagerFolder(fileMngr, fileName)) {
            LoggingHelper.e(TAG, "File is outside of its folder: " + fileName);
            return null;
        }
        return fileMngr.loadFileAsString(fileName, "");
    }

    /**
     * Saves a file synchronously to the storage space
     */
    public boolean saveFileWithTypeAndContent(String fileName, BlocklyFileType type, String contents) {
        // Unlike load and delete, an empty name is treated as a programming error and throws
        // rather than returning false.
        if (TextUtils.isEmpty(fileName)) {
            throw new RuntimeException("Trying to save file with no name!");
        }

        boolean success = true;
        try {
            FileManagerInterface fileMngr = getManagerForType(type);
            // A path outside the folder returns false before anything is written. Only an
            // IOException from the save becomes false; other runtime errors propagate.
            if (!_isInsideManagerFolder(fileMngr, fileName)) {
                LoggingHelper.e(TAG, "File is outside of its folder: " + fileName);
                return false;
            }
            fileMngr.saveContentToFile(fileName, "", contents);
        }
        catch (IOException e) {
            success = false;
            LoggingHelper.logException(e);
        }

        return success;
    }

    /*
     Deletes the specified file of specified type
     */
    public boolean deleteFileWithType(String filename, BlocklyFileType type) {
        // False for an empty name, a path outside the folder, or whatever the manager's deleteFile
        // reports.
        boolean deleted = false;
        if (!TextUtils.isEmpty(filename)) {
            FileManagerInterface fileMngr = getManagerForType(type);
            if (_isInsideManagerFolder(fileMngr, filename)) {
                deleted = fileMngr.deleteFile(filename, "");
            } else {
                LoggingHelper.e(TAG, "File is outside of its folder: " + filename);
            }
        }

        return deleted;
    }

    /**
     * Returns the file manager for the given BlocklyFileType
     *
     * @param fileType The given file type
     * @return The file manager for the given type
     */
    public FileManagerInterface getManagerForType(BlocklyFileType fileType) {
        FileManagerInterface fileMngr = null;

        // The type must be normalised before the lookup so that aliases share one cached manager;
        // UNKNOWN_TYPE throws here.
        fileType = _convertBlocklyFileTypeToSupportedFileManagerKey(fileType);

        // The check and the insert are not atomic: two first calls for the same key can each build
        // a manager, and the last put wins.
        fileMngr = _managers.get(fileType);
        if (fileMngr == null) {
            fileMngr = _createFileManagerForType(fileType);
            _managers.put(fileType, fileMngr);
        }
        return fileMngr;
    }

    private BlocklyFileType _convertBlocklyFileTypeToSupportedFileManagerKey(BlocklyFileType fileType) {
        // Every constant except PRESET_PROGRAM and the challenge family maps to itself:
        // PRESET_PROGRAM goes to PRESET, and PUZZLE, SOLUTION and CHALLENGE_SEED go to CHALLENGE.
        switch (fileType) {
            case PRESET_PROGRAM:
                fileType = BlocklyFileType.PRESET;
                break;
            case PROGRAM:
                fileType = BlocklyFileType.PROGRAM;
                break;
            case CHALLENGE:
            case PUZZLE:
            case SOLUTION:
            case CHALLENGE_SEED:
                fileType = BlocklyFileType.CHALLENGE;
                break;
            case CHALLENGE_BUNDLE:
                fileType = BlocklyFileType.CHALLENGE_BUNDLE;
                break;
            case ANIMATION:
                fileType = BlocklyFileType.ANIMATION;
                break;
            case PRESET:
                fileType = BlocklyFileType.PRESET;
                break;
            case BUNDLED_ROOT:
                fileType = BlocklyFileType.BUNDLED_ROOT;
                break;
            case LOCALIZATION:
                fileType = BlocklyFileType.LOCALIZATION;
                break;
            case HOPPER_LOGS:
                fileType = BlocklyFileType.HOPPER_LOGS;
                break;
            case PROFILES:
                fileType = BlocklyFileType.PROFILES;
                break;
            case PROFILE:
                fileType = BlocklyFileType.PROFILE;
                break;
            case ROOT:
                fileType = BlocklyFileType.ROOT;
                break;
            // Reached only by UNKNOWN_TYPE, which is also what typeFromInt returns for an
            // unmatched code.
            default:
                throw new RuntimeException("BlocklyFileType.UNKNOWN_TYPE is not supported");
        }

        return fileType;
    }

    /**
     * This is a factory method, that creates a file manager for a given type.
     *
     * @param fileType The type of file manager we want, based on BlocklyFileType
     * @return A file manager
     */
    public FileManagerInterface _createFileManagerForType(BlocklyFileType fileType) {
        // Asset-backed types (CHALLENGE_BUNDLE, PRESET, BUNDLED_ROOT, ANIMATION) read the APK
        // assets and need a live Context. PROGRAM and PROFILE use profile-aware managers. The rest
        // use FileManager on paths under .blockly. A type with no case returns null.
        FileManagerInterface fileMngr = null;

        switch (fileType) {
            case CHALLENGE:
            case PUZZLE:
                // The challenges folder is writable storage; _copyFilesIfRequired fills it from
                // the bundled challenge assets.
                fileMngr = new FileManager(_MY_CHALLENGES_DIRECTORY_NAME, false);
                break;
            case CHALLENGE_BUNDLE:
                Context execContext = _executionContext.get();
                fileMngr = new AssetsFileManager(execContext, _CHALLENGES_RELATIVE_PATH);
                break;
            case PRESET:
                Context executionContext = _executionContext.get();
                fileMngr = new AssetsFileManager(executionContext, _DEFAULT_PROGRAMS);
                break;
            case PROGRAM:
                // Resolves on each call to .blockly/.profiles/<current profile>/.my_programs.
                fileMngr = new BlocklyProfileAwareFileManager(_PROFILES_DIRECTORY_NAME, _MY_PROGRAMS_DIRECTORY_NAME);
                break;
            case HOPPER_LOGS:
                fileMngr = new FileManager(_HOPPER_DIRECTORY_NAME, false);
                break;
            case BUNDLED_ROOT:
                Context exeContext = _executionContext.get();
                fileMngr = new AssetsFileManager(exeContext, _BASE_PATH);
                break;
            case ANIMATION:
                Context execContext1 = _executionContext.get();
                fileMngr = new AssetsFileManager(execContext1, _ANIMATIONS_RELATIVE_PATH);
                break;
            case LOCALIZATION:
                fileMngr = new FileManager(_LOCALIZATION_DIRECTORY_NAME, false);
                break;
            case PROFILES:
                fileMngr = new FileManager(_PROFILES_DIRECTORY_NAME, false);
                break;
            case PROFILE:
                // Resolves on each call to .blockly/.profiles/<current profile>, which holds the
                // program and puzzle index files.
                fileMngr = new BlocklyProfileAwareFileManager(_PROFILES_DIRECTORY_NAME);
                break;
            case ROOT:
                fileMngr = new FileManager(_BLOCKLY_ROOT, false);
                break;
        }

        return fileMngr;
    }

    //::==================================== Private helper methods ================================

    private String _getApplicationRootFolder() {
        // Absolute path of the app's internal files directory; it needs the Context to still be
        // alive.
        Context context = _executionContext.get();
        return context.getFilesDir().getAbsolutePath();
    }

    private boolean _isInsideManagerFolder(FileManagerInterface fileMngr, String fileName) {
        try {
            String basePath = fileMngr.getPath();
            // Canonical paths resolve "." and ".." and symbolic links, so the comparison is made
            // on the real location; a null manager path is treated as the empty path.
            File base = new File(basePath == null ? "" : basePath).getCanonicalFile();
            File target = new File(base, fileName).getCanonicalFile();
            // The trailing separator stops a sibling such as ".challenges2" from passing as inside
            // ".challenges", and it also rejects an empty name that resolves to the folder itself.
            // For example, "../x" against .blockly/.challenges resolves to .blockly/x and fails.
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private Handler getMainThreadHandler() {
        // Created lazily on the main looper; WebView calls must run on the UI thread, while
        // JavascriptInterface methods are called on a background thread.
        if (_mainThreadHandler == null) {
            // mainThreadHandler is need for running JavaScript in WebView.
            _mainThreadHandler = new Handler(Looper.getMainLooper());
        }

        return _mainThreadHandler;
    }

    private String _escapeString(String str) {
        // Inserts a backslash before each character matched by the lookahead class, then turns
        // newlines and carriage returns into \n and \r escapes. The argument can then sit inside
        // the double-quoted JavaScript string literal built in _executeJsFunction.
        return str.replaceAll("(?=[]\\[`~!@#$%^&*()_+[\\\\]\\\\\\\\;\\',./{}|:\\\"<>?])", "\\\\")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    private void _executeJsFunction(String javaScriptFunctionName, String functionParameter) {
        // The callback is looked up as a property of window by name and called with a single
        // string argument; for example, callback "onLoad" and parameter "abc" give
        // javascript:window["onLoad"]("abc").
        final String jsCodeToExecute = String.format("javascript:window[\"%s\"](\"%s\")",
                                                     javaScriptFunctionName, _escapeString(functionParameter));

        Runnable mainThreadRunnable = new Runnable() {
            @Override
            public void run() {
                // The WebView is read when the runnable runs on the main thread, not when it is
                // posted, so it picks up any WebView set by a later getInstance call.
                WebView holderWebView = _holderWebView.get();
                holderWebView.loadUrl(jsCodeToExecute);
            }
        };

        // Posting returns at once, so callers get no confirmation that the JavaScript ran.
        getMainThreadHandler().post(mainThreadRunnable);
    }
}
