// Stand-in for part of Google's APK-expansion downloader library, which no registry serves:
// only the members that PISDOBBMANAGER and PISDDownloaderService use (see README).
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/**
 * Messages to the service: the proxy sends each call as one.
 */
public class DownloaderServiceMarshaller
{
  static final int MSG_SET_DOWNLOAD_FLAGS = 1;
  static final int MSG_REQUEST_CONTINUE_DOWNLOAD = 2;
  static final int MSG_CLIENT_UPDATED = 3;

  public static IDownloaderService CreateProxy(final Messenger service)
  {
    return new IDownloaderService()
    {
      private void send(int what, int arg, Messenger reply_to)
      {
        Message msg = Message.obtain(null, what, arg, 0);
        msg.replyTo = reply_to;
        try
        {
          service.send(msg);
        }
        catch (RemoteException e)
        {
          Log.i("Downloader", "Service gone: " + e);
        }
      }

      public void setDownloadFlags(int flags)
      {
        send(MSG_SET_DOWNLOAD_FLAGS, flags, null);
      }

      public void requestContinueDownload()
      {
        send(MSG_REQUEST_CONTINUE_DOWNLOAD, 0, null);
      }

      public void onClientUpdated(Messenger client)
      {
        send(MSG_CLIENT_UPDATED, 0, client);
      }
    };
  }
}
