package com.renvitix.sharedService;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

/**
 * A download manager singleton
 * A download handler is a unique set of download handlers
 * that attach to a specific download task.
 */
public class DownloadManager extends HandlerThread {
  private static final String TAG = "DownloadWorker";
  /**
   * The message codes only need to be distinct inside DownloadSaveHandler.handleMessage.
   */
  private static final int START_MSG = 0;
  private static final int CANCEL_MSG = START_MSG + 1;
  private static final int UPDATE_CLIENT_TIMEOUT_MILLIS = 10000;  // milliseconds

  private static DownloadManager instance = null;
  /**
   * One shared client serves every download; each request's own headers go with that request
   * alone.
   */
  private static AsyncHttpClient client = new AsyncHttpClient();

  /**
   * Returns a singleton of the download manager.
   * @return the download manager
   */
  public static DownloadManager getInstance() {
    if (instance == null) {
      instance = new DownloadManager();
    }
    return instance;
  }

  /**
   * The constructor.
   */
  public DownloadManager() {
    // The thread name is the log tag.
    super(TAG);

    //Setup the http client
    init();
  }

  /**
   * Initializes the download manager.
   */
  public void init() {
    // Starts the thread running the message loop.
    start();
    // Sets a 10000 ms response timeout on the shared static client, so every download uses it,
    // including the main-thread ones.
    client.setResponseTimeout(UPDATE_CLIENT_TIMEOUT_MILLIS);
  }

  /**
   * Downloads a file and saves it to the save path. The download request and the handler, wwDownloadListener,
   * is handled by the downloadmanager thread.
   *
   * @param url url link to a file to be downloaded
   * @param handler an async handler to specify how to handle the events on the downloaded file
   * @param params parameters of the request
   * @return an instance of a download save handler
   */
  public DownloadSaveHandler downloadAndSave(String url, FileSaveAsyncHttpHandler handler, RequestParams params) {
    // The handler is bound to this thread's looper, so the request is started from this thread
    // rather than the caller's. getLooper blocks until the thread has started, which the
    // constructor guarantees.
    DownloadSaveHandler mHandler = new DownloadSaveHandler(getLooper(), handler, url, params);

    // The request is only queued here; requestHandle stays null until START_MSG is processed.
    mHandler.sendMessage(Message.obtain(mHandler, START_MSG));

    return mHandler;
  }

  /**
   * Downloads and saves the specified url link.
   * @param url url link to a file to be downloaded
   * @param handler an async handler to specify how to handle the events on the downloaded file
   * @param headers a collection of header (collecitng meta data) parameters for the downloaded file
   * @return an instance of a download save handler
   */
  public DownloadSaveHandler downloadAndSave(String url, FileSaveAsyncHttpHandler handler, Header[] headers) {
      DownloadSaveHandler mHandler = new DownloadSaveHandler(getLooper(), handler, url, headers);

      mHandler.sendMessage(Message.obtain(mHandler, START_MSG));

      return mHandler;
    }

  /**
   * Download and save a file.
   * @param url url link to the file to be downloaded
   * @param handler an async handler to specify how to handle the events on the downloaded file
   * @return an instance of a download save handler
   */
  public DownloadSaveHandler downloadAndSave(String url, FileSaveAsyncHttpHandler handler) {
    DownloadSaveHandler mHandler = new DownloadSaveHandler(getLooper(), handler, url);

    mHandler.sendMessage(Message.obtain(mHandler, START_MSG));

    return mHandler;
  }

  /**
   * A wrapper to downloadAndSave(String url, FileSaveAsyncHttpHandler handler);
   * @param url URL link to the file to be downloaded
   * @param context the context of the downloader
   * @param unzip true - unzip the download file while saving it to the save location;
   *              false otherwise.
   * @param savePath the location on the device where the file is going to be saved
   * @param listener the listener that handles download events (e.g., download failure, in progress,
   *                 and completion
   * @return an instance of a download save handler
   */
  public DownloadSaveHandler downloadAndSave(String url, Context context, boolean unzip, String savePath,
                                      wwDownloadListener listener) {

    return downloadAndSave(url, new FileSaveAsyncHttpHandler(context, listener, unzip, savePath));
  }
  /**
   * A wrapper to downloadAndSave(String url, FileSaveAsyncHttpHandler handler, RequestParams params);
   * @param url URL link to the file to be downloaded
   * @param context the context of the downloader
   * @param unzip true - unzip the download file while saving it to the save location;
   *              false otherwise.
   * @param savePath the location on the device where the file is going to be saved
   * @param listener the listener that handles download events (e.g., download failure, in progress,
   *                 and completio
   * @return an instance of a download save handler
   */
  public DownloadSaveHandler downloadAndSave(String url, Context context, boolean unzip, String savePath,
                                      wwDownloadListener listener, RequestParams params) {

    return downloadAndSave(url, new FileSaveAsyncHttpHandler(context, listener, unzip, savePath), params);
  }

  /**
   * A wrapper to downloadAndSave(String url, FileSaveAsyncHttpHandler handler, Header[] headers);
   * @param url URL link to the file to be downloaded
   * @param context the context of the downloader
   * @param unzip true - unzip the download file while saving it to the save location;
   *              false otherwise.
   * @param savePath the location on the device where the file is going to be saved
   * @param listener the listener that handles download events (e.g., download failure, in progress,
   *                 and completio
   * @return an instance of a download save handler
   */
  public DownloadSaveHandler downloadAndSave(String url, Context context, boolean unzip, String savePath,
                                      wwDownloadListener listener, Header[] headers) {

    return downloadAndSave(url, new FileSaveAsyncHttpHandler(context, listener, unzip, savePath), headers);
  }

  /**
   * Download and save a file.
   * Note: you may want to use downloadAndSave(String, FileSaveAsyncHttpHandler) instead when the intention is to
   * processed in a non-UI thread.
   * @param url the URL link to the file to be downloaded
   * @param handler the http handler for responding to the download events.
   * @return an http handler
   */
  public static RequestHandle downloadAndSaveFromMainThread(String url, FileSaveAsyncHttpHandler handler) {
    // Starts immediately on the calling thread without using the worker looper, and returns the
    // library handle instead of a DownloadSaveHandler.
    return client.get(url, handler);
  }

  /**
   * Download and save a file.
   * Note: you may want to use downloadAndSave(String url, Context context, boolean unzip,
   *                                      String savePath, wwDownloadListener handler) instead when
   *                                      the intention is to processed in a non-UI thread.
   * @param url the URL link to the file to be downloaded
   * @param context the context of the downloader
   * @param unzip true - unzip the download file while saving it to the save location;
   *              false otherwise.
   * @param savePath the location on the device where the file is going to be saved
   * @param listener the listener that handles download events (e.g., download failure, in progress,
   *                 and completio
   * @return an http handler
   */
  public static RequestHandle downloadAndSaveFromMainThread(String url, Context context, boolean unzip,
                                                            String savePath, wwDownloadListener listener) {

    return downloadAndSaveFromMainThread(url, new FileSaveAsyncHttpHandler(context, listener, unzip, savePath));
  }

  /**
   * Cancels a download event if the download handler is still valid.
   * @param handler the download save handler corresponding to a specific download event.
   */
   public void cancelDownload(DownloadSaveHandler handler) {
    // cancel the task
    handler.sendMessage(Message.obtain(handler, CANCEL_MSG));
  }

  /**
   * Handler for a specific download task.
   * Used by the download manager to download and save a file. It manages
   * and executes a specific download task for the Download manager singleton
   * that it is associated with when a task is created.
   */
  public class DownloadSaveHandler extends Handler {
    private FileSaveAsyncHttpHandler handler;
    private String url;
    private RequestParams params;
    private RequestHandle requestHandle;
    private Header[] headers;  // handles header optional parameters

    /**
     * Creates a new download handler given looper, file handler, url of the
     * request and a collection of request parameters.
     * @param looper the looper to associate with this handler.
     * @param handler the http handler that handles the downloaded file.
     * @param url the url link to the file to be downloaded.
     * @param params the parameter for the request
     */
    public DownloadSaveHandler(Looper looper, FileSaveAsyncHttpHandler handler, String url,
                               RequestParams params) {
      super(looper);
      this.handler = handler;
      this.url = url;
      this.params = params;
    }

      public DownloadSaveHandler(Looper looper, FileSaveAsyncHttpHandler handler, String url,
                                 Header[] headers) {
          super(looper);
          this.handler = handler;
          this.url = url;
          // Params stay null: START_MSG sends the headers on their own.
          this.params = null;
          this.headers = headers;
      }

    public DownloadSaveHandler(Looper looper, FileSaveAsyncHttpHandler handler, String url) {
      super(looper);
      this.handler = handler;
      this.url = url;
      this.params = null;
    }

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        // Runs on the manager thread; the client dispatches the work asynchronously, and
        // requestHandle is stored so CANCEL_MSG can reach it.
        case START_MSG:
          if (headers != null) {
              // Sent with this request alone; headers added to the shared client would go with
              // every later request from any handler.
              requestHandle = client.get(null, url, headers, null, handler);
          } else if (params != null) {
            requestHandle = client.get(url, params, handler);
          }else {
            requestHandle = client.get(url, handler);
          }
          break;
        case CANCEL_MSG:
          // This is null if the cancel arrives before the start was processed, in which case
          // nothing is cancelled.
          if (requestHandle != null) {
            // true allows the request to be interrupted while it is running.
            requestHandle.cancel(true);
          }
          break;
        default:
          Log.e(TAG, "received unknown message: " + msg.what);
          break;
      }
    }
  }

}
