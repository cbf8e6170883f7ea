package com.renvitix.sharedService;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.IOException;

/**
 * A helper class that handles the actual download on a downloaded file. Mainly handles
 * errors, unzipping, and moving the file to a specified location.
 */
public class FileSaveAsyncHttpHandler extends FileAsyncHttpResponseHandler {
  private static final String TAG = "FileSaveAsyncHandler";
  /**
   * Reported to the listener as the status code when the HTTP download worked but the copy or
   * unzip failed, so it is separate from the HTTP codes.
   */
  private static final int FILE_SAVE_ERR_CODE = -1;

  private Context context;
  private wwDownloadListener mHandler;
  private boolean mUnzip;
  private String mSavePath;

  /**
   *
   * @param context Application context
   * @param handler to report the download status.
   * @param unzip should we unzip this file
   * @param savePath where to save
   */
  public FileSaveAsyncHttpHandler(Context context, wwDownloadListener handler, boolean unzip,
                                  String savePath) {
    super(context);
    this.context = context;
    this.mHandler = handler;
    this.mUnzip = unzip;
    this.mSavePath = savePath;
  }

  @Override
  public void onFailure(int statusCode, Header[] headers, Throwable e, File response) {
    // called when the download fails
    mHandler.onFailure(statusCode, headers);
  }

  @Override
  public void onSuccess(int statusCode, Header[] headers, File file) {
    Log.i(TAG, "Successfully downloaded file");
    // Save file
    boolean saveSuccess = false;
    try {
      if (mUnzip) {
        saveSuccess = wwSaveLoadManager.unzipFileAndSave(file, mSavePath);
      } else {
        saveSuccess = wwSaveLoadManager.copyFile(file, mSavePath);
      }
    } catch (IOException e) {
      e.printStackTrace();
    }

    if (saveSuccess) {
      Log.i(TAG, "Successfully saved file");
      // Passes the temporary downloaded file, not the saved copy at mSavePath.
      mHandler.onSuccess(file, headers);
    } else {
      Log.i(TAG, "Failed saving file");
      mHandler.onFailure(FILE_SAVE_ERR_CODE, headers);
    }


  }
}
