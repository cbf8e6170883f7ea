/*
 * Downloads firmware and resource update files on a dedicated background thread and hands a
 * finished set to the FirmwareResourceCache. startDownload and cancelDownload only post messages
 * to a Handler on this thread, so all download state is read and written there. A start message
 * fires asynchronous HTTP GETs for the Dash and Dot firmware files, which are needed as a pair,
 * and for the resources file. Each success posts the downloaded File back as a message, and any
 * failure posts a cancel. After every message the handler checks whether all requested files have
 * arrived; if so it stores them in the cache and cleans up. A 60 second deadline or a cancel
 * discards the whole batch. init must run before any other call.
 */
package com.w2.libraries.chrome.update;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.w2.libraries.chrome.update.cache.FirmwareResourceCache;
import com.w2.logging.LoggingHelper;

import cz.msebera.android.httpclient.Header;

import java.io.File;

/**
 * {@link HandlerThread} that downloads firmware and resource updates and places them in the
 * {@link FirmwareResourceCache}.
 */

public class UpdateDownloadWorker extends HandlerThread {
    private static final String TAG = "UpdateDownloadWorker";
    /**
     * Deadline for the whole batch, counted from the start message; it is longer than the
     * per-request client timeout below.
     */
    private static final int UPDATE_HANDLER_TIMEOUT_MILLIS = 60 * 1000;
    private static final int UPDATE_CLIENT_TIMEOUT_MILLIS = 50 * 1000;

    private static final int UPDATE_HANDLER_START_MSG = 0;
    private static final int UPDATE_HANDLER_TIMEOUT_MSG = 1;
    /**
     * Codes 2 to 4 carry the downloaded File in msg.obj.
     */
    private static final int UPDATE_HANDLER_DASH_MSG = 2;
    private static final int UPDATE_HANDLER_DOT_MSG = 3;
    private static final int UPDATE_HANDLER_RESOURCES_MSG = 4;
    private static final int UPDATE_HANDLER_CANCEL_MSG = 5;

    private final Context context;
    private final FirmwareResourceCache firmwareResourceCache;

    /**
     * Stays null until init runs, so startDownload and cancelDownload must not be called before
     * init.
     */
    private Handler handler;


    public UpdateDownloadWorker(Context context, FirmwareResourceCache firmwareResourceCache) {
        super("UpdateDownloadWorker");

        this.context = context;
        this.firmwareResourceCache = firmwareResourceCache;
    }

    /**
     * Initialize the handler thread. Can't be called from the constructor, since the
     * handler must be created after the worker has started
     */
    public void init() {
        start();
        // getLooper waits until the started thread has prepared its looper, which is why the
        // handler can only be built after start.
        handler = new UpdateDownloadHandler(getLooper());
    }

    /**
     * Start the firmware download.
     *
     * @param versionInfo the firmware version to download
     * @param dashUrl     the URL for the DFU Dash file. Can be null
     * @param dotUrl      the URL for the DFU Dot file. Can be null
     * @param resourcesUrl the URL for the resources file. Can be null
     */
    public void startDownload(FirmwareResourceVersionInfo versionInfo, String dashUrl, String dotUrl, String resourcesUrl) {
        StartUpdateRequest request = new StartUpdateRequest(versionInfo, dashUrl,
                dotUrl, resourcesUrl);
        // Posted rather than handled directly, so the request is processed on the worker thread
        // together with all other download state.
        Message startMsg = Message.obtain(handler, UPDATE_HANDLER_START_MSG, request);
        handler.sendMessage(startMsg);
    }

    /**
     * Cancel any in-progress downloads and cleanup
     */
    public void cancelDownload() {
        Message cancelMsg = Message.obtain(handler, UPDATE_HANDLER_CANCEL_MSG);
        handler.sendMessage(cancelMsg);
    }

    /**
     * The message handler for dealing with updates
     */
    private class UpdateDownloadHandler extends Handler {
        /**
         * running is true from an accepted start until cleanupDownload. While it is true, further
         * start messages are ignored.
         */
        private boolean updateFirmware = false;
        private boolean updateResources = false;
        private boolean running = false;

        public UpdateDownloadHandler(Looper looper) {
            super(looper);

            // The client field initializer has already run before this constructor body, even
            // though the field is declared further down.
            client.setTimeout(UPDATE_CLIENT_TIMEOUT_MILLIS);
        }

        private File dfuDash = null;
        private File dfuDot = null;
        private File resources = null;
        private FirmwareResourceVersionInfo versionInfo = null;

        private RequestHandle dashReqHandle = null;
        private RequestHandle dotReqHandle = null;
        private RequestHandle resourcesReqHandle = null;

        private final AsyncHttpClient client = new AsyncHttpClient();

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_HANDLER_START_MSG:
                    if (!running) {
                        StartUpdateRequest request = (StartUpdateRequest) msg.obj;
                        // Firmware is fetched only when both URLs are present; a Dash URL without
                        // a Dot URL downloads no firmware.
                        updateFirmware = request.getDashUrl() != null && request.getDotUrl() != null;
                        updateResources = request.getResourcesUrl() != null;
                        if (updateFirmware) {
                            //fire off asynchronous requests. when done they will send a message to the handler so
                            //we can wait until they are complete to proceed
                            dashReqHandle = downloadUpdate(request.getDashUrl(), UPDATE_HANDLER_DASH_MSG, this);
                            dotReqHandle = downloadUpdate(request.getDotUrl(), UPDATE_HANDLER_DOT_MSG, this);
                        }
                        if (updateResources) {
                            resourcesReqHandle = downloadUpdate(request.getResourcesUrl(), UPDATE_HANDLER_RESOURCES_MSG, this);
                        }
                        // If no URL was usable, nothing is started and running stays false, so the
                        // message has no effect.
                        if (updateFirmware || updateResources) {
                            versionInfo = request.getVersionInfo();
                            Message timeoutMsg = Message.obtain(this, UPDATE_HANDLER_TIMEOUT_MSG);
                            // A pending timeout is removed by cleanupDownload, so a finished batch
                            // cannot be cancelled by its own stale deadline.
                            sendMessageDelayed(timeoutMsg, UPDATE_HANDLER_TIMEOUT_MILLIS);
                            running = true;
                        }
                    }
                    break;
                // Logs the deadline and discards any partial downloads by cleaning up.
                case UPDATE_HANDLER_TIMEOUT_MSG:
                    LoggingHelper.e(TAG,
                            "Update download handler timed out after %d millis", UPDATE_HANDLER_TIMEOUT_MILLIS);
                    cleanupDownload();
                    break;
                case UPDATE_HANDLER_DASH_MSG:
                    // Result messages only record the file; the completion check after the switch
                    // decides when the batch is done.
                    dfuDash = (File) msg.obj;
                    break;
                case UPDATE_HANDLER_DOT_MSG:
                    dfuDot = (File) msg.obj;
                    break;
                case UPDATE_HANDLER_RESOURCES_MSG:
                    resources = (File) msg.obj;
                    break;
                case UPDATE_HANDLER_CANCEL_MSG:
                    LoggingHelper.d(TAG, "Canceling update downloads");
                    cleanupDownload();
                    break;
            }

            // Runs after every message. Example: with firmware only, the Dash file arrives first
            // and Dot is still null, so it waits; when Dot arrives, both are set and the files are
            // cached. Because cleanup clears running, the check stays false afterwards.
            if (running && (!updateFirmware || (dfuDash != null && dfuDot != null)) &&
                    (!updateResources || resources != null)) {
                try {
                    firmwareResourceCache.setCache(versionInfo, dfuDash, dfuDot, null, resources);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the thread's interrupted status is not lost.
                    Thread.currentThread().interrupt();
                    LoggingHelper.e(e, TAG, "UpdateDownloadWorker handler thread has been " +
                            "unexpectedly interrupted.");
                }
                // Runs whether or not setCache completed. It deletes the downloaded files and
                // resets state for the next start.
                cleanupDownload();
            }
        }

        /**
         * Cancels pending requests, deletes downloaded files and resets the handler state.
         */
        private void cleanupDownload() {
            // Flags are cleared first, so the completion check that follows the switch cannot fire
            // for a cancelled or timed-out batch.
            running = false;
            updateResources = false;
            updateFirmware = false;

            if(dashReqHandle != null) {
                dashReqHandle.cancel(true);
            }
            if (dotReqHandle != null) {
                dotReqHandle.cancel(true);
            }
            if (resourcesReqHandle != null) {
                resourcesReqHandle.cancel(true);
            }

            // Handles are dropped once cancelled, so a later cleanup does not cancel them again.
            resourcesReqHandle = null;
            dotReqHandle = null;
            dashReqHandle = null;

            //remove temporary files
            if (dfuDash != null && dfuDash.exists()) {
                dfuDash.delete();
            }
            if (dfuDot != null && dfuDot.exists()) {
                dfuDot.delete();
            }
            if (resources != null && resources.exists()) {
                resources.delete();
            }

            // The downloaded files are deleted above, so the references are cleared here.
            dfuDash = dfuDot = resources = null;
            versionInfo = null;

            // Queued timeout and file messages from this batch are dropped, so they cannot leak
            // into the state of a later batch.
            removeMessages(UpdateDownloadWorker.UPDATE_HANDLER_TIMEOUT_MSG);
            removeMessages(UpdateDownloadWorker.UPDATE_HANDLER_DASH_MSG);
            removeMessages(UpdateDownloadWorker.UPDATE_HANDLER_DOT_MSG);
            removeMessages(UpdateDownloadWorker.UPDATE_HANDLER_RESOURCES_MSG);
        }

        /**
         * Asynchronously downloads the file.
         * @param downloadHandler The handler to deliver the download to.
         * @return A handle to the download
         */
        private RequestHandle downloadUpdate(String url, int successMessage, Handler downloadHandler) {
            LoggingHelper.d(TAG, "Downloading update from %s", url);
            // The response handler writes the body to a file via the given Context and passes that
            // File to onSuccess.
            return client.get(url, new FileAsyncHttpResponseHandler(context) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, File response) {
                    LoggingHelper.d(TAG, "Successfully downloaded update from %s", url);
                    // Posts the file to the handler instead of touching handler state from the
                    // HTTP callback.
                    downloadHandler.sendMessage(
                            Message.obtain(downloadHandler, successMessage, (File) response));
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e, File response) {
                    LoggingHelper.w(TAG, "Failed to download update from %s with errorCode %d",
                            url, statusCode);
                    // One failed file cancels the whole batch immediately rather than waiting for
                    // the timeout, because the completion check needs every requested file.
                    UpdateDownloadWorker.this.cancelDownload();
                }
            });
        }
    }

    /**
     * A private class for start update requests
     */
    private class StartUpdateRequest {
        /**
         * Immutable carrier for a start request; any of the three URLs may be null.
         */
        private final String dashUrl;
        private final String dotUrl;
        private final String resourcesUrl;
        private final FirmwareResourceVersionInfo versionInfo;

        public StartUpdateRequest(FirmwareResourceVersionInfo versionInfo, @Nullable String dashUrl,
                                   @Nullable String dotUrl, @Nullable String resourcesUrl) {
            this.versionInfo = versionInfo;
            this.dashUrl = dashUrl;
            this.dotUrl = dotUrl;
            this.resourcesUrl = resourcesUrl;
        }

        public FirmwareResourceVersionInfo getVersionInfo() {
            return versionInfo;
        }

        public String getDashUrl() {
            return dashUrl;
        }

        public String getDotUrl() {
            return dotUrl;
        }

        public String getResourcesUrl() {
            return resourcesUrl;
        }
    }
}
