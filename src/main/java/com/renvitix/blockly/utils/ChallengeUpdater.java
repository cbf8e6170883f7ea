/*
 * Fetches a remote JSON status document for this device and compares its mission-map and
 * per-puzzle versions with the local copies. It then downloads the zip archives of whichever
 * entries are newer. onHandleIntent calls the nested task's doInBackground directly, so the work
 * runs on the service's worker thread. The task uses a SyncHttpClient, so the status request and
 * then each archive request run one after another inside the status handler. Each archive is
 * unzipped into a cleared downloads folder. When the shared counter of outstanding archives
 * reaches zero, every file there is copied into the puzzles directory and the puzzle indexes are
 * rebuilt.
 */
package com.renvitix.blockly.utils;

import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;
import com.renvitix.blockly.models.PuzzleMap;
import com.renvitix.blockly.models.PuzzleStatus;
import com.renvitix.blockly.models.PuzzleStatusList;
import com.renvitix.blockly.models.RemotePuzzleStatus;
import com.w2.utils.FileManager;
import com.w2.utils.FileManagerInterface;
import com.w2.logging.LoggingHelper;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * ChallengeUpdater pulls down the latest JSON status document via HTTPS
 * and parses it, comparing its versions to the local mission map index and puzzle statuses.
 *
 * The document contains links to the .zip files which contain the challenges and
 * the mission map index; outdated ones are downloaded, unzipped and copied into the puzzles directory.
 *
 */
public class ChallengeUpdater extends IntentService {
    private static final String TAG = "ChallengeUpdater";
    /**
     * Relative folder that holds unzipped archive contents until they are copied to the puzzles
     * directory; it is wiped before each batch of downloads.
     */
    private static final String _kBlocklyDownloadsFolder = ".blockly/.downloads";

    public ChallengeUpdater() {
        super("ChallengeUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The preferences singleton is dereferenced when the download URL is built, so it must
        // exist before the task runs; initialising only when it is absent keeps an existing
        // instance.
        if(BlocklyUserPreferences.getInstance() == null) {
            BlocklyUserPreferences.initWithContext(this);
        }

        LoggingHelper.i(TAG, "About to start downloading latest puzzles/challenges");
        (new DownloadChallengeMetaData()).doInBackground();
    }

    private class DownloadChallengeMetaData extends AsyncTask<String, Void, Boolean> {
        private static final String TAG = "DownloadChallengeMetaData";
        private static final String kChallengesUpdateUrl = "https://content.kidsrobots.example/blockly/puzzles/";
        // The setting that points the updates at another content server; unset, the address above.
        private static final String kChallengesUpdateUrlSetting = "ChallengesUpdateUrl";
        private static final String kMissionMapFileName = "mission_map_index.json";

        /**
         * Count of archives in the current batch still to be unzipped: set to the number of queued
         * URLs, decremented after each successful unzip; only the response that brings it to zero
         * does the copy and the index refresh.
         */
        private int _numFilesDownloading = 0;

        @Override
        protected Boolean doInBackground(String... strings) {
            LoggingHelper.d(TAG, "Download Challenges in background");
            SyncHttpClient client = new SyncHttpClient();
            String deviceId = BlocklyUserPreferences.getDeviceId(ChallengeUpdater.this);
            // The stored setting, or the default base when the setting is unset, with the device
            // id appended and no separator added; a base ending in "/" plus id "abc123" gives base
            // + "abc123", so a custom base must end in its own slash.
            String challengeDownloadUrl = BlocklyUserPreferences.getInstance()
                    .getStringValue(kChallengesUpdateUrlSetting, kChallengesUpdateUrl) + deviceId;
            client.get(challengeDownloadUrl, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    try {
                        // The remote document supplies both the mission-map entry and the status
                        // list compared below; a JSONException here or in the local parsing goes
                        // to the catch at the end, and nothing is downloaded.
                        RemotePuzzleStatus remoteStatus = RemotePuzzleStatus.parseJsonObject(response);
                        PuzzleMap remotePuzzleMap = remoteStatus.getPuzzleMap();
                        // Load the local mission map index
                        String localPuzzleMapData = BlocklyFileManager
                                .getInstance(null, null)
                                .loadFileWithType(kMissionMapFileName, BlocklyFileManager.BlocklyFileType.PUZZLE);
                        PuzzleMap localPuzzleMap = PuzzleMap.parseJsonString(localPuzzleMapData);

                        // Determine which of the incoming json files match local challenge files.
                        // Compare the version numbers and collect the urls of the files to download.

                        final ArrayList<String> urlsToBeDownloaded = new ArrayList<String>();

                        // The mission map is queued only when isGreaterThan reports the remote
                        // version newer; when it does not, the local index is left as it is.
                        if(remotePuzzleMap.getVersion().isGreaterThan(localPuzzleMap.getVersion())) {
                            urlsToBeDownloaded.add(remotePuzzleMap.getUrl());
                        }

                        PuzzleStatusList remotePuzzleStatus = remoteStatus.getStatusList();
                        String puzzleFileDataOnDisk = BlocklyFileManager.getInstance(null, null).loadAllPuzzleStatus();
                        PuzzleStatusList localPuzzleStatus = PuzzleStatusList.parseJsonData(puzzleFileDataOnDisk);

                        // A remote puzzle is queued when it has no local entry, or when its major
                        // version is higher than the local one, or, with local status 0, when its
                        // full version is higher.
                        for (PuzzleStatus remotePS : remotePuzzleStatus.getPuzzleStatuses().values()) {
                            remotePS.getVersion();

                            PuzzleStatus localPS = localPuzzleStatus.puzzleStatusById(remotePS.getId());
                            if (localPS == null) {
                                urlsToBeDownloaded.add(remotePS.getUrl());
                            } else {
                                // A missing major version counts as 0, so a remote major of "2"
                                // against a local entry with no major compares 2 > 0, and the
                                // puzzle is queued.
                                int remoteMajorVersion = remotePS.getVersion().getMajorVersion() != null ? Integer.parseInt(remotePS.getVersion().getMajorVersion()) : 0;
                                int localMajorVersion = localPS.getVersion().getMajorVersion() != null ? Integer.parseInt(localPS.getVersion().getMajorVersion()) : 0;
                                if (remoteMajorVersion > localMajorVersion) {
                                    urlsToBeDownloaded.add(remotePS.getUrl());
                                } else if (localPS.getStatus() == 0) {
                                    if (remotePS.getVersion().isGreaterThan(localPS.getVersion())) {
                                        urlsToBeDownloaded.add(remotePS.getUrl());
                                    }
                                }
                            }
                        }

                        // An empty list means everything is current, so the downloads folder and
                        // the counter are left untouched.
                        if (urlsToBeDownloaded.size() > 0) {
                            _numFilesDownloading = urlsToBeDownloaded.size();

                            final FileManager downloadableDirectory = new FileManager(_kBlocklyDownloadsFolder, false);
                            final FileManagerInterface puzzlesDirecotry = BlocklyFileManager.getInstance(null, null).getManagerForType(BlocklyFileManager.BlocklyFileType.PUZZLE);
                            // Clearing leftovers first matters because the copy step takes every
                            // file in this folder; without it, files from an earlier batch would
                            // be copied as well.
                            downloadableDirectory.deleteEntireFolder();

                            for (String urlToDownload : urlsToBeDownloaded) {
                                AsyncHttpClient fileDownloadClient = new AsyncHttpClient();
                                String[] allowedContentTypes = new String[]{"application/zip"};

                                // Each archive is requested through the synchronous client, with a
                                // binary handler that accepts only the application/zip content
                                // type.
                                client.get(urlToDownload, new BinaryHttpResponseHandler(allowedContentTypes) {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                                        // The whole archive is already in memory, so the zip is
                                        // read from a byte-array stream rather than from a file.
                                        ZipInputStream zipStream = new ZipInputStream(new ByteArrayInputStream(binaryData));
                                        String outputPath = downloadableDirectory.getPath();
                                        try {
                                            unzipBytesToDirectory(zipStream, outputPath);

                                            // Reached only when the unzip finishes without an
                                            // IOException.
                                            _numFilesDownloading--;
                                            if (_numFilesDownloading == 0) {
                                                // Copies every file listed in the downloads folder
                                                // into the puzzles directory under the same name,
                                                // then has the index refresher rebuild the indexes
                                                // from the updated files.
                                                for (String fileName : downloadableDirectory.getAllFileNames()) {
                                                    byte[] data = downloadableDirectory.loadFileAsByteArray(fileName, "");
                                                    puzzlesDirecotry.saveContentToFile(fileName, "", data);
                                                }
                                                PuzzleIndexRefresher.updatePuzzleIndexes(ChallengeUpdater.this, BlocklyFileManager.getInstance(null, null));
                                            }
                                        } catch (IOException e) {
                                            LoggingHelper.i(TAG, "Encountered error unzipping the file from the server. Will try again in 24 hours.");
                                        }
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                                        LoggingHelper.i(TAG, "Failure downloading file, Dont do anything. This will be corrected in 24 hours");
                                    }

                                    /**
                                     * Unzip all entries of the stream into the target directory.
                                     */
                                    public void unzipBytesToDirectory(ZipInputStream zis, String targetDirectory) throws IOException {
                                        // Creates the target folder, and any missing parent
                                        // folders, so that FileOutputStream can open files inside
                                        // it.
                                        File folder = new File(targetDirectory);
                                        if (!folder.exists()) {
                                            folder.mkdirs();
                                        }
                                        byte[] buffer = new byte[1024];

                                        ZipEntry ze;
                                        // getNextEntry positions the stream at the next entry's
                                        // data, so the inner read loop copies exactly one entry;
                                        // it returns null after the last entry.
                                        while ((ze = zis.getNextEntry()) != null) {
                                            String filename = ze.getName();
                                            String outputFilePath = targetDirectory + File.separator + filename;
                                            // Skip entries that would land outside the target directory.
                                            if (!new File(outputFilePath).getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                                                zis.closeEntry();
                                                continue;
                                            }
                                            FileOutputStream fout = new FileOutputStream(outputFilePath);

                                            int count;
                                            // Copies the entry in chunks of up to 1024 bytes until
                                            // read returns -1 at the end of the entry.
                                            while ((count = zis.read(buffer)) != -1) {
                                                fout.write(buffer, 0, count);
                                            }

                                            fout.close();
                                            zis.closeEntry();
                                        }

                                        // Closing the zip stream also closes the byte-array stream
                                        // beneath it; each response builds its own stream, so none
                                        // is reused.
                                        zis.close();
                                    }
                                });

                            }
                        }
                    } catch (JSONException e) {
                        // Logs the received document, or "Null" when no object arrived, for any
                        // JSONException raised while parsing the remote or local data.
                        LoggingHelper.w(TAG, "Error parsing update metadata json %s", (response == null ? "Null" : response.toString()));
                    }
                }
            });
            return false;
        }
    }
}
