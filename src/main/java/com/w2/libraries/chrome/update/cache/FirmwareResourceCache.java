/*
 * Keeps robot firmware images, resource files and their build-info metadata under the app's cache
 * directory, seeded from the app assets and replaceable by newer downloads. init starts a
 * background thread that, holding the write lock, reads the bundled and cached build info, unzips
 * the bundled update into the cache when the two differ, and then prunes the resource extraction
 * area. Instance methods that read or replace the cache first join that thread; firmware and
 * version reads then take the read lock, while resource extraction and setCache take the write
 * lock. setCache builds new files in a temporary directory and swaps it in for the firmware
 * directory by renames, keeping the old directory as a backup until the swap succeeds. Resources
 * are served from a copy kept per bundle version, hash and audio language, made on first request.
 */
package com.w2.libraries.chrome.update.cache;

import android.content.Context;
import android.support.annotation.Nullable;

import com.renvitix.sharedService.wwSaveLoadManager;
import com.w2.api.engine.constants.RobotType;
import com.w2.impl.engine.constants.RobotTypeInternal;
import com.w2.libraries.chrome.update.FirmwareResourceVersionInfo;
import com.w2.logging.LoggingHelper;
import com.w2.utils.LocaleUtility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.UUID;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;

/**
 * Stores and retrieves firmware locally from the file system
 */
public class FirmwareResourceCache {

    private static final String TAG = "FirmwareResourceCache";

    /**
     * Relative prefix, with trailing slash, used both inside the app assets and under the cache
     * directory.
     */
    private static final String kFirmwareSubDirectory = "firmware/";
    private static final String kFirmwareZipFile = "firmware.zip";

    private static final String FIRMWARE_DOT = "DFU_Dot.wwfw";
    private static final String FIRMWARE_DASH = "DFU_Dash.wwfw";
    private static final String FIRMWARE_CUE = "DFU_Cue.zip";

    private static final String RESOURCES_DOT = "DotUpdate.json";
    private static final String RESOURCES_DASH = "DashUpdate.json";
    private static final String RESOURCES_CUE = "CueUpdate.json";

    private static final String BUILD_INFO_FILE = "buildInfo.json";

    /**
     * Top-level names under the cache directory: the live firmware directory, the resources entry
     * inside it, and the area holding per-version resource copies.
     */
    private static final String FILE_FIRMWARE = "firmware";
    private static final String FILE_RESOURCES = "resources";
    private static final String FILE_UPDATING_RESOURCES = "updating_resources";

    /**
     * All cached items sit inside the firmware directory, so replacing that directory by rename
     * replaces them together.
     */
    private static final String FILE_NAME_CACHED_DOT = kFirmwareSubDirectory + FIRMWARE_DOT;
    private static final String FILE_NAME_CACHED_DASH = kFirmwareSubDirectory + FIRMWARE_DASH;
    private static final String FILE_NAME_CACHED_CUE = kFirmwareSubDirectory + FIRMWARE_CUE;
    private static final String FILE_NAME_CACHED_BUILD_INFO = kFirmwareSubDirectory + BUILD_INFO_FILE;
    private static final String FILE_NAME_CACHED_RESOURCES = kFirmwareSubDirectory + "resources";

    /**
     * Guards cachedVersionInfo and the files under the cache directory; the init thread holds the
     * write lock for all of its disk work.
     */
    ReadWriteLock rwLock = new ReentrantReadWriteLock();
    /**
     * Set by init and joined in initThreadLock, so init must run before any instance method that
     * waits on it, or the join hits a null reference.
     */
    Thread initThread = null;

    private Context context = null;
    /**
     * Metadata for what is currently in the cache directory; null when no build info file exists
     * or when a failed swap left the cache contents unknown.
     */
    private FirmwareResourceVersionInfo cachedVersionInfo = null;
    /**
     * Parsed from the assets; stays null if the asset cannot be read or parsed.
     */
    private FirmwareResourceVersionInfo bundledVersionInfo = null;

    /**
     * Initialize the cache with the given context
     *
     * @param context context used to reach the assets and the cache directory
     */
    public void init(Context context) {
        this.context = context;
        // Set up a thread to do disk initialization
        initThread = new Thread() {
            @Override
            public void run() {
                rwLock.writeLock().lock();
                try {
                    loadBuildInfoMetadata();
                    copyBundledUpdateToCacheIfNeeded();
                    cleanUpdatingResources();
                } finally {
                    rwLock.writeLock().unlock();
                }
            }
        };
        // init returns at once; callers block later in initThreadLock until the thread finishes.
        initThread.start();
    }

    /**
     * Waits for the init thread to finish, unless called from the init thread itself.
     */
    private void initThreadLock() throws InterruptedException {
        // Joining the current thread would wait forever, so the init thread skips the join.
        if (!Thread.currentThread().equals(initThread)) {
            initThread.join();
        }
    }

    /**
     * Load the files describing the bundled and the cached firmware versions.
     */
    private void loadBuildInfoMetadata() {
        // Load the bundled build info file
        loadBuildInfoFromBundle();
        // Load the cached build info file
        loadBuildInfoFromCache();
    }

    /**
     * Load the file describing the bundled robot update metadata
     */
    private void loadBuildInfoFromBundle() {
        try {
            // Reads the asset as UTF-8 and joins the lines with no separator before parsing.
            InputStream is = context.getAssets().open(kFirmwareSubDirectory + BUILD_INFO_FILE);
            StringBuilder buf = new StringBuilder();
            BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String str;
            while ((str = in.readLine()) != null) {
                buf.append(str);
            }
            String data = buf.toString();
            in.close();
            bundledVersionInfo = FirmwareResourceVersionInfo.parseJsonData(data);
        } catch (IOException e) {
            LoggingHelper.e(TAG, "Error reading file " + BUILD_INFO_FILE + " from bundle");
        } catch (JSONException e) {
            LoggingHelper.e(TAG, "Error parsing file " + BUILD_INFO_FILE + " from bundle");
        }
    }

    /**
     * Load the file describing the locally cached robot update metadata
     */
    private void loadBuildInfoFromCache() {
        try {
            File buildInfo = getCachedFile(FILE_NAME_CACHED_BUILD_INFO);
            // A missing file means nothing has been cached yet; a read or parse failure only logs
            // and leaves cachedVersionInfo unchanged.
            if(buildInfo.exists()){
                cachedVersionInfo = FirmwareResourceVersionInfo.parseJsonData(_getStringFromFile(buildInfo));
            } else {
                cachedVersionInfo = null;
            }
        } catch (IOException e) {
            LoggingHelper.e(TAG, "Error reading file "+ BUILD_INFO_FILE + " from cache");
        } catch (JSONException e) {
            LoggingHelper.e(TAG, "Error parsing file "+ BUILD_INFO_FILE +" from cache");
        }
    }

    /**
     * Copy the bundled update to the cache if it is different from what's already there
     */
    private void copyBundledUpdateToCacheIfNeeded(){

        // Check to see if the version info from the bundled file is different from the cached version
        // that was found earlier in the initialization process.
        try {
            // The comparison is on serialized JSON text, so any textual difference, not just the
            // build version, triggers a fresh copy of the bundled update; a JSONException from
            // either side skips the copy silently.
            if( cachedVersionInfo == null ||
                    !cachedVersionInfo.getJson().toString().equals(bundledVersionInfo.getJson().toString()))
            {
                LoggingHelper.i(TAG, "Saving bundled version of robot update %s to cache",
                        bundledVersionInfo.getBuildVersion());
                saveUpdateToCache();
            }
        } catch (JSONException e) {}
    }

    /**
     * Get metadata describing the backup firmware and resources that are installed locally
     * @return the cached version info, or null if nothing is cached
     * @throws InterruptedException thrown when interrupted while waiting for initialization
     */
    public FirmwareResourceVersionInfo getVersionInfo() throws InterruptedException {
        // Waits for init before taking the lock; lockInterruptibly lets an interrupt abort the
        // wait with InterruptedException.
        initThreadLock();
        rwLock.readLock().lockInterruptibly();
        try {
            return cachedVersionInfo;
        } finally {
            rwLock.readLock().unlock();
        }
    }

    /**
     * Retrieve firmware for the given robot type
     * @param internalRobotType the DFU robot type
     * @return A {@link CachedFirmware} object
     * @throws IOException thrown when reading firmware from disk fails
     * @throws InterruptedException thrown when initThreadLock fails
     */
    public CachedFirmware getDfuFirmware(RobotTypeInternal internalRobotType) throws IOException, InterruptedException {
        // Robot types other than the three DFU ones fall through the switch and yield null instead
        // of an exception.
        CachedFirmware firmware  = null;
        switch(internalRobotType) {
            case DOT_DFU:
                firmware = getFirmware(FILE_NAME_CACHED_DOT);
                break;
            case DASH_DFU:
                firmware = getFirmware(FILE_NAME_CACHED_DASH);
                break;
            case CUE_DFU:
                firmware = getFirmware(FILE_NAME_CACHED_CUE);
                break;
        }
        return firmware;
    }

    /**
     * Retrieve a filename for the specified firmware
     * @param internalRobotType the DFU robot type
     * @return the filename
     */
    public static String getFirmwareFileName(RobotTypeInternal internalRobotType){
        // Unmatched types return the literal UNKNOWN instead of a path; this static helper needs
        // no init.
        String fileName = "UNKNOWN";
        switch(internalRobotType) {
            case DOT_DFU:
                fileName = FILE_NAME_CACHED_DOT;
                break;
            case DASH_DFU:
                fileName = FILE_NAME_CACHED_DASH;
                break;
            case CUE_DFU:
                fileName = FILE_NAME_CACHED_CUE;
                break;
        }
        return fileName;
    }

    private CachedFirmware getFirmware(String fileName) throws IOException, InterruptedException {
        // The whole image is read into memory under the read lock, so setCache cannot swap the
        // directory mid-read, and the returned version info matches the bytes. A missing file
        // surfaces as FileNotFoundException.
        initThreadLock();
        rwLock.readLock().lockInterruptibly();
        try {
            File firmware = getCachedFile(fileName);
            byte[] firmwareBytes = getByteArrayFromFile(firmware);
            return new CachedFirmware(cachedVersionInfo, firmwareBytes, firmware.getPath());
        } finally {
            rwLock.readLock().unlock();
        }
    }

    /**
     * Retrieve resources for the given robot type
     * @param robotType the robot type
     * @return A CachedResource object
     * @throws IOException thrown when reading or copying the resources fails
     * @throws InterruptedException thrown when interrupted while waiting for initialization or the lock
     */
    public CachedResource getResource(RobotType robotType) throws IOException, InterruptedException {
        // Unmatched robot types yield null.
        CachedResource resources = null;
        switch(robotType) {
            case DOT:
                resources = getResource(RESOURCES_DOT);
                break;
            case DASH:
                resources = getResource(RESOURCES_DASH);
                break;
            case CUE:
                resources = getResource(RESOURCES_CUE);
                break;
        }
        return resources;
    }

    private CachedResource getResource(String fileName) throws IOException, InterruptedException {
        // If the extracted copy for this version and the current audio language already exists, it
        // is read directly; otherwise writeResource creates it first.
        initThreadLock();
        File updateResourcesDir = getUpdateResourcesDir();
        if (updateResourcesDir.exists()) {
            return readResource(updateResourcesDir, fileName);
        } else {
            return readResource(writeResource(), fileName);
        }
    }

    private File getUpdateResourcesDir() {
        // Builds updating_resources/<bundleVersion>_<bundleHash>/resources_<language> under the
        // cache directory. For example, version 3 with hash ab12 and language en gives
        // updating_resources/3_ab12/resources_en. Needs cachedVersionInfo to be set.
        return getCachedFile(FILE_UPDATING_RESOURCES + "/" + cachedVersionInfo.getResourceBundleVersion()
                + "_" + cachedVersionInfo.getResourceBundleHash() + "/"
                + FILE_RESOURCES + "_" + LocaleUtility.getCanonicalAudioLanguage());
    }

    private CachedResource readResource(File updateResourcesDir, String fileName) throws IOException {
        // Reads the named JSON file from the language folder and passes that folder along with the
        // text.
        File file = new File(updateResourcesDir.getPath() + "/" + fileName);
        String resourceData = _getStringFromFile(file);
        return new CachedResource(cachedVersionInfo, resourceData, updateResourcesDir);

    }

    private File writeResource() throws IOException, InterruptedException {
        // The temp directory is created before the write lock is taken; its random name keeps
        // concurrent callers apart.
        File decompressedUpdateDir = getNewTempDir();
        File currentUpdatingDir;
        rwLock.writeLock().lockInterruptibly();
        try {
            // Checked again under the write lock, because another thread may have extracted the
            // same version after getResource's unlocked check.
            currentUpdatingDir = getUpdateResourcesDir();
            if (!currentUpdatingDir.exists()) {
                // Creates the <version>_<hash> directory, which is the rename target below.
                currentUpdatingDir.getParentFile().mkdirs();
                // Copies the whole cached resources tree into the temp directory, then renames
                // that directory to <version>_<hash>. The language folders inside it, such as
                // resources_en, then become the paths getUpdateResourcesDir points at.
                copyFile(getCachedFile(FILE_NAME_CACHED_RESOURCES), decompressedUpdateDir);
                decompressedUpdateDir.renameTo(
                        getCachedFile(
                                FILE_UPDATING_RESOURCES + "/" + cachedVersionInfo.getResourceBundleVersion()
                                        + "_" + cachedVersionInfo.getResourceBundleHash()
                        )
                );
            }
        } finally {
            // After a successful rename the temp directory no longer exists; otherwise, including
            // after a failed copy, its leftover copy is removed here.
            if (decompressedUpdateDir.exists()) {
                deleteFile(decompressedUpdateDir);
            }
            rwLock.writeLock().unlock();
        }
        // Returns the language folder path whether it was just created or already existed;
        // readResource then throws an IOException if the bundle has no folder for this language.
        return currentUpdatingDir;
    }

    private void cleanUpdatingResources() {
        // Compares each direct child of updating_resources with the full language-folder path from
        // getUpdateResourcesDir, and deletes every child whose path differs.
        File updatingDir = getCachedFile(FILE_UPDATING_RESOURCES);
        String currentUpdatingDirPath = getUpdateResourcesDir().getPath();
        if (updatingDir.exists()) {
            for (File file : updatingDir.listFiles()) {
                if (!file.getPath().equals(currentUpdatingDirPath)) {
                    deleteFile(file);
                }
            }
        }

    }

    /**
     * Replace the cached firmware and resources with the given files. A null file keeps the
     * currently cached one. The given files are deleted afterwards.
     */
    public void setCache(FirmwareResourceVersionInfo versionInfo
            , @Nullable File dashFirmwareFile
            , @Nullable File dotFirmwareFile
            , @Nullable File cueFirmwareFile
            , @Nullable File resourcesZipFile
    ) throws InterruptedException {
        // Builds a complete firmware directory in tmp, then under the write lock moves the live
        // one to backupDir, moves tmp into place and drops the backup, so readers never see a
        // partly written directory.
        initThreadLock();
        File tmp = getNewTempDir();
        File dashFirmware = new File(tmp.getPath() + "/" + FIRMWARE_DASH);
        File dotFirmware = new File(tmp.getPath() + "/" + FIRMWARE_DOT);
        File cueFirmware = new File(tmp.getPath() + "/" + FIRMWARE_CUE);
        File resources = new File(tmp.getPath() + "/" + FILE_RESOURCES);
        File buildInfo = new File(tmp.getPath() + "/" + BUILD_INFO_FILE);
        File cacheDir = getCachedFile(FILE_FIRMWARE);
        File backupDir = getNewTempDir();
        // getNewTempDir creates both directories, so they are deleted here. mkdir then recreates
        // tmp empty, while backupDir must not exist for the later rename of the cache directory
        // onto it.
        if ((!tmp.exists() || deleteFile(tmp)) && (!backupDir.exists() || deleteFile(backupDir))) {
            if (tmp.mkdir()) {
                rwLock.writeLock().lockInterruptibly();
                try {
                    // The build info file is opened in tmp first but written only after every copy
                    // has succeeded.
                    try (FileWriter buildInfoWriter = new FileWriter(buildInfo, false)) {
                        // Copied resources into tmp dir or unzip
                        if (resourcesZipFile == null) {
                            // Without a new zip, the current resources are carried over unchanged.
                            copyFile(getCachedFile(FILE_NAME_CACHED_RESOURCES), resources);
                        } else {
                            // The zip is unpacked only if its MD5 hex string equals the hash in
                            // versionInfo, and a failed hash computation returns null, which
                            // counts as a mismatch. On a mismatch the method returns, and the
                            // finally block still deletes the working directories and every given
                            // input file.
                            String md5 = getMD5(resourcesZipFile);
                            if (versionInfo.getResourceBundleHash().equals(md5)) {
                                unzipFile(resourcesZipFile, tmp);
                            } else {
                                LoggingHelper.e(TAG, "resources MD5 found in the new versionInfo does not match the calculated MD5. versionInfoMD5: %s fileMD5: %s"
                                        , versionInfo.getResourceBundleHash(), md5);
                                return;
                            }

                        }
                        // Copied firmwares into tmp dir
                        if (dashFirmwareFile == null) {
                            // Each null argument keeps the currently cached image; if that cached
                            // image is missing, copyFile throws and the catch below aborts the
                            // whole update.
                            copyFile(getCachedFile(FILE_NAME_CACHED_DASH), dashFirmware);
                        } else {
                            copyFile(dashFirmwareFile, dashFirmware);
                        }
                        if (dotFirmwareFile == null) {
                            copyFile(getCachedFile(FILE_NAME_CACHED_DOT), dotFirmware);
                        } else {
                            copyFile(dotFirmwareFile, dotFirmware);
                        }
                        if (cueFirmwareFile == null) {
                            copyFile(getCachedFile(FILE_NAME_CACHED_CUE), cueFirmware);
                        } else {
                            copyFile(cueFirmwareFile, cueFirmware);
                        }
                        buildInfoWriter.write(versionInfo.getJson().toString());
                        buildInfoWriter.flush();

                        // Updated firmware files all copied into tmp at this point

                        if (!cacheDir.exists() || cacheDir.renameTo(backupDir)) {
                            if (tmp.renameTo(cacheDir)) {
                                // cachedVersionInfo changes only once the new directory is in
                                // place.
                                this.cachedVersionInfo = versionInfo;
                            } else {
                                LoggingHelper.e(TAG, "Error moving the tmp firmware cache file into place.");
                                // Restores the backup; if even that fails, nothing valid is known
                                // to be cached, so the metadata is cleared.
                                if (!backupDir.renameTo(cacheDir))
                                    this.cachedVersionInfo = null;
                            }
                        } else {
                            LoggingHelper.e(TAG, "Error moving the existing firmware cache file.");
                        }
                    }

                } catch (Exception e) {
                    // Any failure before the renames leaves the live cache untouched.
                    LoggingHelper.e(e, TAG, "Error committing the updated firmware cache files.");
                } finally {
                    // Cleanup runs after the lock is released, whatever the outcome, so the given
                    // input files are consumed even when the update is rejected.
                    rwLock.writeLock().unlock();

                    if (tmp.exists()) {
                        deleteFile(tmp);
                    }
                    if (backupDir.exists()) {
                        deleteFile(backupDir);
                    }
                    if (dashFirmwareFile != null) {
                        deleteFile(dashFirmwareFile);
                    }
                    if (dotFirmwareFile != null) {
                        deleteFile(dotFirmwareFile);
                    }
                    if (cueFirmwareFile != null) {
                        deleteFile(cueFirmwareFile);
                    }
                    if (resourcesZipFile != null) {
                        deleteFile(resourcesZipFile);
                    }
                }
            }
        }
    }

    private File getNewTempDir() {
        // A random UUID name directly under the cache directory, created at once.
        File tmp = getCachedFile(UUID.randomUUID().toString());
        tmp.mkdirs();
        return tmp;
    }

    private byte[] getByteArrayFromFile(File file) throws IOException {

        InputStream inputStream = new FileInputStream(file);
        // Starts with a 2 MiB buffer that grows as needed, and reads in 4 KiB chunks until end of
        // file.
        ByteArrayOutputStream output = new ByteArrayOutputStream( 2048 * 1024);
        byte[] buffer = new byte[4096];
        int n = 0;
        while (-1 != (n = inputStream.read(buffer, 0, buffer.length))) {
            output.write(buffer, 0, n);
        }
        return output.toByteArray();

    }

    private String _getStringFromFile (File file) throws FileNotFoundException, IOException {
        FileInputStream fl = new FileInputStream(file);
        String ret = _convertStreamToString(fl);
        //Make sure you close all streams.
        fl.close();
        return ret;
    }

    private String _convertStreamToString(InputStream is) throws IOException {
        // Decodes with the platform default charset and ends every line, the last included, with a
        // newline; for example a\r\nb yields a\nb\n.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Save the bundled robot update to disk
     */
    private void saveUpdateToCache() {
        // The zip is first copied out of the assets because unzipping works on a File; any
        // IOException is only logged.
        try {
            _copyFirmwareZip();
            _unzipCopiedFirmwareFile();
        } catch (IOException e) {
            LoggingHelper.e(TAG, "Writing the robot update to the cache failed");
        }
    }

    /**
     * Copy the firmware zip file from assets to the cache directory
     * @throws IOException thrown when reading the asset or writing the copy fails
     */
    private void _copyFirmwareZip() throws IOException {

        // Copies the asset in 1 KiB chunks to firmware.zip in the cache directory, overwriting any
        // earlier copy.
        InputStream in = context.getAssets().open(kFirmwareSubDirectory + kFirmwareZipFile);
        File outFile = getCachedFile(kFirmwareZipFile);
        OutputStream out = new FileOutputStream(outFile);
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) != -1){
            out.write(buf, 0, len);
        }
        in.close();
        out.flush();
        out.close();
    }

    /**
     * Unzip the robot update zip file to the firmware directory. This is called immediately after the .zip
     *  file is copied from assets to disk, so we can assume that this method is the only one that is
     *  writing to the temp directory.
     * @throws IOException thrown when unzipping fails
     */
    private void _unzipCopiedFirmwareFile() throws IOException {
        File zipFile = getCachedFile(kFirmwareZipFile);
        File tmp = getNewTempDir();
        File backupDir = getNewTempDir();
        File cacheDir = getCachedFile(FILE_FIRMWARE);
        try {
            // The zip must hold a top-level firmware folder: only tmp/firmware is moved into
            // place, and any other entries are deleted along with tmp.
            unzipFile(zipFile, tmp);
            // If the existing directory cannot be moved aside, the new contents are discarded and
            // the old cache stays in use.
            if (cacheDir.exists() && !cacheDir.renameTo(backupDir)) {
                LoggingHelper.e(TAG, "Error moving the existing firmware cache file.");
            } else {
                File contentsFile = new File(tmp.getPath() + "/firmware");
                if (contentsFile.renameTo(cacheDir)) {
                    // The cache now holds the bundled update, so the bundled metadata becomes the
                    // cached metadata.
                    this.cachedVersionInfo = bundledVersionInfo;
                } else {
                    LoggingHelper.e(TAG, "Error moving the tmp firmware cache file into place.");
                    if (!backupDir.renameTo(cacheDir))
                        this.cachedVersionInfo = null;
                }
            }
        }
        finally {
            // Runs even when unzipping throws, so no temp directory is left behind, while the
            // exception still reaches saveUpdateToCache.
            if (tmp.exists()) {
                deleteFile(tmp);
            }
            if (backupDir.exists()) {
                deleteFile(backupDir);
            }
        }
    }

    /**
     * Unzip a zip file to the given target directory.
     * @param zipFile zip file to unzip.
     * @param tmpDir target directory
     * @throws IOException thrown when reading the zip or writing an entry fails
     */
    private void unzipFile(File zipFile, File tmpDir) throws IOException {
        InputStream fileInputStream = null; ZipInputStream zipInputStream = null;
        try {
            fileInputStream = new FileInputStream(zipFile);
            zipInputStream = new ZipInputStream(fileInputStream);
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                LoggingHelper.v("Decompress", "Unzipping " + entry.getName());

                // Every entry path is checked before anything is written, so a name such as ../x
                // aborts the whole unzip with an IOException.
                File entryFile = resolveZipEntry(tmpDir, entry.getName());
                if (entry.isDirectory()) {
                    File directory = entryFile;
                    if (!directory.exists()) {
                        directory.mkdirs();
                    }
                } else {

                    FileOutputStream fout = null;
                    BufferedOutputStream dest = null;

                    try {
                        fout = new FileOutputStream(entryFile);
                        dest = new BufferedOutputStream(fout);
                        int count;
                        byte data[] = new byte[1024];
                        // The read returns -1 at the end of the current entry, which ends the copy
                        // for that file.
                        BufferedInputStream is = new BufferedInputStream(zipInputStream);
                        while ((count = is.read(data, 0, 1024)) >= 0) {
                            dest.write(data, 0, count);
                        }
                        dest.flush();
                    } finally {
                        if (fout != null) {
                            fout.close();
                        }
                        if (dest != null) {
                            dest.close();
                        }

                        // Close the ZipEntry to handle the case where there is a ZipEntry with 0 length content
                        zipInputStream.closeEntry();
                    }
                }
            }
        } finally {
            if (fileInputStream != null) {
                fileInputStream.close();
            }
            if (zipInputStream != null) {
                zipInputStream.close();
            }
        }
    }

    private static File resolveZipEntry(File targetDir, String entryName) throws IOException {
        // Both paths are made canonical, which removes .. segments and resolves symbolic links
        // before the comparison.
        File target = new File(targetDir, entryName);
        String targetDirPath = targetDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // Accepts the directory itself or anything beneath it. Adding the separator stops a
        // sibling with a shared prefix: with target /c/t, the entry ../t2/f resolves to /c/t2/f,
        // which starts with /c/t but not with /c/t/, so it is rejected, as is ../f resolving to
        // /c/f.
        if (!targetPath.equals(targetDirPath) && !targetPath.startsWith(targetDirPath + File.separator)) {
            throw new IOException("Zip entry is outside of the target directory: " + entryName);
        }
        return target;
    }

    /**
     * Streams the file through MD5 in 1 KiB reads and turns the 128-bit digest into unsigned
     * lowercase hexadecimal via BigInteger; any exception is logged and null is returned.
     */
    private String getMD5(File file) {
        try {
            InputStream inputStream = new FileInputStream(file);
            MessageDigest complete = MessageDigest.getInstance("MD5");
            int numRead;
            byte[] buffer = new byte[1024];

            do {
                numRead = inputStream.read(buffer, 0, buffer.length);
                if (numRead < 0) {
                    break;
                }
                complete.update(buffer, 0, numRead);
            } while (true);

            byte[] digestBytes = complete.digest();
            BigInteger bigInt = new BigInteger(1, digestBytes);
            return bigInt.toString(16);
        } catch (Exception e) {
            LoggingHelper.e(e, TAG,  "Error calculating md5 for file %s", file.getPath());
        }
        return null;

    }

    private File getCachedFile(String fileName) {
        // All paths are relative to the app's cache directory, so context must already have been
        // set by init.
        File cacheDir = context.getCacheDir();
        return new File(cacheDir, fileName);
    }

    public static void copyFile(File sourceFile, File destFile) throws IOException {
        // Directories are copied recursively; mkdir creates only the last level, so the
        // destination's parent must already exist.
        if(sourceFile.isDirectory()) {
            if (!destFile.exists()) {
                destFile.mkdir();
            }
            for (String childName : sourceFile.list()) {
                copyFile(new File(sourceFile, childName),
                        new File(destFile, childName));
            }
        } else {
            // A missing source is not a directory, so it also lands here; the empty destination is
            // created before opening the source throws FileNotFoundException.
            if(!destFile.exists()) {
                destFile.createNewFile();
            }

            FileChannel source = null;
            FileChannel destination = null;

            try {
                source = new FileInputStream(sourceFile).getChannel();
                destination = new FileOutputStream(destFile).getChannel();
                // The destination is opened for writing from the start, so any earlier content is
                // replaced.
                wwSaveLoadManager.copyChannel(source, destination, sourceFile);
            }
            finally {
                if(source != null) {
                    source.close();
                }
                if(destination != null) {
                    destination.close();
                }
            }
        }
    }

    private static boolean deleteFile(File file) {
        // Deletes depth first. Once one child fails, the && short-circuits: the remaining children
        // are not attempted, the directory itself is kept, and false is returned.
        boolean success = true;
        if (file.isDirectory()) {
            for (File f : file.listFiles()) {
                success = success && deleteFile(f);
            }
        }
        if (success) {
            success = success && file.delete();
        }
        return success;
    }
}
