// Stand-in for part of Google's APK-expansion downloader library, which no registry serves:
// only the members that PISDOBBMANAGER and PISDDownloaderService use (see README).
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.io.File;

/**
 * Messages to the client, which the stub hands to its callbacks, and the start of the download
 * service.
 */
public class DownloaderClientMarshaller
{
  public static final int NO_DOWNLOAD_REQUIRED = 0;
  public static final int DOWNLOAD_REQUIRED = 1;
  static final int MSG_DOWNLOAD_STATE_CHANGED = 1;
  static final String EXTRA_PENDING_INTENT = "pending_intent";

  /**
   * Starts the service, handing it the PendingIntent that brings the app back, unless the main
   * expansion file for the package's version is already in the OBB folder.
   */
  public static int startDownloadServiceIfRequired(Context context, PendingIntent notification_client, Class<?> service_class) throws PackageManager.NameNotFoundException
  {
    int version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    File main_file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/obb/" + context.getPackageName(), Helpers.getExpansionAPKFileName(context, true, version));
    if (main_file.exists())
      return NO_DOWNLOAD_REQUIRED;

    context.startService(new Intent(context, service_class).putExtra(EXTRA_PENDING_INTENT, notification_client));
    return DOWNLOAD_REQUIRED;
  }

  /**
   * A stub whose Messenger hands the service's messages to the client. connect binds the service
   * and gives the client the service's Messenger.
   */
  public static IStub CreateStub(final IDownloaderClient client, final Class<?> service_class)
  {
    final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper())
    {
      @Override
      public void handleMessage(Message msg)
      {
        if (msg.what == MSG_DOWNLOAD_STATE_CHANGED)
          client.onDownloadStateChanged(msg.arg1);
      }
    });
    final ServiceConnection connection = new ServiceConnection()
    {
      public void onServiceConnected(ComponentName name, IBinder service)
      {
        client.onServiceConnected(new Messenger(service));
      }

      public void onServiceDisconnected(ComponentName name)
      {
      }
    };

    return new IStub()
    {
      public void connect(Context c)
      {
        c.bindService(new Intent(c, service_class), connection, Context.BIND_AUTO_CREATE);
      }

      public void disconnect(Context c)
      {
        c.unbindService(connection);
      }

      public Messenger getMessenger()
      {
        return messenger;
      }
    };
  }
}
