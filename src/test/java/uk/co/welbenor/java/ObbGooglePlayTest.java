/*
 * With the app installed from Google Play and no main OBB, checks the path the download takes.
 * PISDVIEW's OBB manager starts and binds PISDDownloaderService, and the refused licence check
 * ends in an error dialog offering only Close. Download state and progress reports feed the
 * dialog's text. Once the download completes with the main file present, PISDInitialise runs and
 * the dialog closes.
 */
package uk.co.welbenor.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ObbGooglePlayTest
{
  private final File main_obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/uk.co.welbenor.java/main.1.uk.co.welbenor.java.obb");

  private static AlertDialog dialog()
  {
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  private static String message()
  {
    return shadowOf(dialog()).getMessage().toString();
  }

  /** Two PISDMonitor passes: the first drops a dialog that no longer fits, the second shows one anew. */
  private static void passes(PISDVIEW view)
  {
    // The looper runs first on each pass so that dialog changes posted to the main thread have
    // taken effect before PISDMonitor looks at them.
    for (int i = 0; i < 2; i++)
    {
      shadowOf(Looper.getMainLooper()).idle();
      view.PISDMonitor();
    }
  }

  @Test
  public void google_play_download_is_refused_unlicensed_and_the_dialog_follows_the_service() throws Exception
  {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.android.vending");
    // The host's part: the service that PISDOBBMANAGER starts and binds
    ServiceController<PISDDownloaderService> service = Robolectric.buildService(PISDDownloaderService.class).create();
    shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
      new ComponentName(activity, PISDDownloaderService.class), service.get().onBind(null));
    // The key reaches PISDOBBMANAGER because the installer is Google Play.
    PISDVIEW view = new PISDVIEW(activity, 1, "PUBLIC_KEY", null);
    view.Start();
    Engine.frames_until(view, "OBB: GooglePlay requires download..");
    Intent started = shadowOf(activity).getNextStartedService();
    assertEquals(PISDDownloaderService.class.getName(), started.getComponent().getClassName());
    // Running the start command that the manager asked for is what makes the service do its
    // licence check.
    service.withIntent(started).startCommand(0, 1);

    Thread.sleep(1001); // the dialog's text changes at most once a second
    passes(view);
    assertEquals("Downloading Data...", shadowOf(dialog()).getTitle());
    assertEquals("Unable to retreive data as this app is not licensed.", message());
    // The refusal leaves the manager in STATUS_error_exit_app, with Close as the only visible
    // button.
    assertEquals(PISDOBBMANAGER.STATUS_error_exit_app, PISDOBBMANAGER.status);
    assertEquals("Close", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText());
    assertEquals(View.GONE, dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

    // (c) what the service reports reaches the dialog
    Field field = PISDVIEW.class.getDeclaredField("obb_manager");
    field.setAccessible(true);
    PISDOBBMANAGER manager = (PISDOBBMANAGER)field.get(null);
    DownloadProgressInfo progress = new DownloadProgressInfo();
    // The message shows 100 of 400 as 25%, 2048 as 2.0 KB/s, and 65000 ms as 1:05.
    progress.mOverallTotal = 400;
    progress.mOverallProgress = 100;
    progress.mCurrentSpeed = 2048;
    progress.mTimeRemaining = 65000;
    // A cellular-permission pause gives the "No Wifi" text and a visible negative button; clicking
    // it logs the cellular download flag, and the licence is refused again.
    manager.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
    manager.onDownloadProgress(progress);
    passes(view);
    assertTrue(message().startsWith("No Wifi connection found!"));
    assertTrue(message().endsWith("Speed:     2.0 KB/s\nProgress:  25%\n\nTime Left: 1:05"));
    dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    passes(view);
    assertEquals(View.GONE, dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    assertTrue(message().startsWith("Unable to retreive data as this app is not licensed."));
    Engine.assert_in_order("Licence check with key PUBLIC_KEY: refused", "Download flags: " + IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR, "Licence check with key PUBLIC_KEY: refused");

    main_obb.getParentFile().mkdirs();
    main_obb.createNewFile();
    // With the main file now present, a completed download leads to PISDInitialise with the
    // AppData path, null, the main OBB and null.
    manager.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
    Engine.frames_until(view, "PISDInitialise");
    assertTrue(!dialog().isShowing());
    Engine.assert_in_order("PISDInitialise(" + activity.getExternalFilesDir(null) + "/AppData, null, " + main_obb + ", null)");

    // With the main file present, no download is asked for
    new PISDOBBMANAGER(activity, 1, "PUBLIC_KEY").Process();
    shadowOf(Looper.getMainLooper()).idle();
    Engine.assert_in_order("PISDInitialise(", "OBB: GooglePlay says OBB is present and ready for use..");
    assertEquals(main_obb.getPath(), PISDOBBMANAGER.main_obb_path);
  }
}
