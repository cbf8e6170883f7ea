package com.renvitix.sharedService;

import java.io.File;

import cz.msebera.android.httpclient.Header;

/**
 * Told how a download through DownloadManager ended.
 */
public interface wwDownloadListener {

  /**
   * Both calls carry the response headers; a failure gives an error code instead of a file.
   */
  void onSuccess(File resource, Header[] headers);

  void onFailure(int error, Header[] headers);
}
