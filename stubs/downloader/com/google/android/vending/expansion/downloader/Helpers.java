// Stand-in for part of Google's APK-expansion downloader library, which no registry serves:
// only the members that PISDOBBMANAGER and PISDDownloaderService use (see README).
package com.google.android.vending.expansion.downloader;

import android.content.Context;

public class Helpers
{
  /**
   * Google Play's naming: "main" or "patch", then .<version>.<package>.obb
   */
  public static String getExpansionAPKFileName(Context c, boolean main_file, int version_code)
  {
    return (main_file ? "main." : "patch.") + version_code + "." + c.getPackageName() + ".obb";
  }

  /**
   * Bytes per second as kilobytes per second.
   */
  public static String getSpeedString(float bytes_per_second)
  {
    return String.format("%.1f", bytes_per_second / 1024);
  }

  /**
   * Milliseconds as minutes:seconds.
   */
  public static String getTimeRemaining(long ms)
  {
    return String.format("%d:%02d", ms / 60000, ms / 1000 % 60);
  }
}
