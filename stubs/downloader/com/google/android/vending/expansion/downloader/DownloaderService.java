// Stand-in for part of Google's APK-expansion downloader library, which no registry serves:
// only the members that PISDOBBMANAGER and PISDDownloaderService use (see README).
package com.google.android.vending.expansion.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * The download service that an app extends with its Google Play key. Google Play's licence
 * server is not rebuilt: its stand-in refuses every check, so every client that registers hears
 * STATE_FAILED_UNLICENSED and nothing is downloaded.
 */
public abstract class DownloaderService extends Service
{
  private final Set<Messenger> clients = new HashSet<Messenger>();
  private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper())
  {
    @Override
    public void handleMessage(Message msg)
    {
      switch (msg.what)
      {
        case DownloaderServiceMarshaller.MSG_CLIENT_UPDATED:
          clients.add(msg.replyTo);
          check_licence();
          break;
        case DownloaderServiceMarshaller.MSG_SET_DOWNLOAD_FLAGS:
          Log.i("Downloader", "Download flags: " + msg.arg1);
          break;
        case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
          check_licence();
          break;
      }
    }
  });

  /**
   * The app's Google Play public key, sent with each licence check.
   */
  public abstract String getPublicKey();

  private void check_licence()
  {
    Log.i("Downloader", "Licence check with key " + getPublicKey() + ": refused");
    for (Messenger client : clients)
    {
      try
      {
        client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_DOWNLOAD_STATE_CHANGED, IDownloaderClient.STATE_FAILED_UNLICENSED, 0));
      }
      catch (RemoteException e)
      {
        Log.i("Downloader", "Client gone: " + e);
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int start_id)
  {
    check_licence();
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    return messenger.getBinder();
  }
}
