/*
 * Checks two failure paths of PISDTARMANAGER in one activity: a confirmed download from a URL that
 * answers an error, and a corrupt raw resource for version 3. Each leaves the shared static status
 * at STATUS_error_exit_app and shows a dialog whose message names the failing step. Because status
 * is static, the second check reads only the second manager's outcome.
 */
package uk.co.welbenor.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TarErrorsTest
{
  @Test
  public void failed_download_and_corrupt_archive_show_their_errors_with_close() throws Exception
  {
    System.loadLibrary("pisdlib");
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    File files = activity.getExternalFilesDir(null);

    // A URL that answers an error
    PISDTARMANAGER manager = new PISDTARMANAGER(activity, 5, Engine.serve_raw_resources() + "missing.tar");
    manager.Process();
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Engine.tar_frames(manager);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(PISDTARMANAGER.STATUS_error_exit_app, PISDTARMANAGER.status);
    assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Downloading error, "));
    assertTrue(dialog.isShowing());
    assertEquals("Close", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
    // The error dialog offers only Close, since its negative button is hidden.
    assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

    // A corrupt archive: the raw resource uk_co_welbenor_java_v3_pgf
    manager = new PISDTARMANAGER(activity, 3, null);
    // Only frames are driven in the resource case, with no Process call or click.
    Engine.tar_frames(manager);
    assertEquals(PISDTARMANAGER.STATUS_error_exit_app, PISDTARMANAGER.status);
    assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Extracting error, "));
    // A failed extraction leaves neither the copied archive nor the data folder behind.
    assertFalse(new File(files, "uk_co_welbenor_java_v3_pgf").exists());
    assertFalse(new File(files, "TarData_v3").exists());
  }
}
