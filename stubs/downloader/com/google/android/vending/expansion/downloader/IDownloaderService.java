// Stand-in for part of Google's APK-expansion downloader library, which no registry serves:
// only the members that PISDOBBMANAGER and PISDDownloaderService use (see README).
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * What a client asks of the download service.
 */
public interface IDownloaderService
{
  int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

  void setDownloadFlags(int flags);
  void requestContinueDownload();
  void onClientUpdated(Messenger client);
}
