// Stand-in for part of Google's APK-expansion downloader library, which no registry serves:
// only the members that PISDOBBMANAGER and PISDDownloaderService use (see README).
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

/**
 * The client's end of the connection to the download service.
 */
public interface IStub
{
  void connect(Context c);
  void disconnect(Context c);
  Messenger getMessenger();
}
