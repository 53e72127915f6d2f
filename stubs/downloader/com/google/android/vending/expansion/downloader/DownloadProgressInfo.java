// Stand-in for part of Google's APK-expansion downloader library, which no registry serves:
// only the members that PISDOBBMANAGER and PISDDownloaderService use (see README).
package com.google.android.vending.expansion.downloader;

/**
 * A download's progress, as the service reports it to its clients.
 */
public class DownloadProgressInfo
{
  public long mOverallTotal;
  public long mOverallProgress;
  /** Milliseconds */
  public long mTimeRemaining;
  /** Bytes per second */
  public float mCurrentSpeed;
}
