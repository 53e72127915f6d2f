/*
 * Checks that a tar download from a locally served URL runs only after the user confirms, is then
 * extracted into the version's data folder, and has its archive deleted. Names follow the version
 * argument, not the URL: version 4 gives uk_co_welbenor_java_v4_pgf and TarData_v4, although the
 * served file names v2.
 */
package uk.co.welbenor.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TarDownloadTest
{
  @Test
  public void confirmed_download_is_fetched_and_extracted() throws Exception
  {
    // pisdlib is loaded up front because the closing assertion expects its PISDDownloadTar and
    // PISDExtractTar log lines.
    System.loadLibrary("pisdlib");
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    File files = activity.getExternalFilesDir(null);
    String url = Engine.serve_raw_resources() + "uk_co_welbenor_java_v2_pgf.tar";
    // A confirmation pending when its activity is recreated is asked again
    new PISDTARMANAGER(Robolectric.buildActivity(Activity.class).setup().get(), 4, url).Process();
    AlertDialog pending = ShadowAlertDialog.getLatestAlertDialog();
    PISDTARMANAGER manager = new PISDTARMANAGER(activity, 4, url);
    manager.Process();
    AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
    assertNotSame(pending, confirm);
    assertEquals("Confirm Data Download", shadowOf(confirm).getTitle());
    confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Idling the main looper runs the work the click posted before the frames are driven.
    shadowOf(Looper.getMainLooper()).idle();
    Engine.tar_frames(manager);

    // status and data_path are static, so they hold the result of the last manager run, here the
    // confirmed one.
    assertEquals(PISDTARMANAGER.STATUS_finished, PISDTARMANAGER.status);
    File data = new File(files, "TarData_v4");
    assertEquals(data.getPath(), PISDTARMANAGER.data_path);
    assertEquals("level one\n", new String(Files.readAllBytes(new File(data, "levels/1.dat").toPath())));
    assertFalse(new File(files, "uk_co_welbenor_java_v4_pgf").exists());
    assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    // The download is logged before extraction, which writes into a .tmp sibling of TarData_v4.
    Engine.assert_in_order("pisdlib: PISDDownloadTar(" + files + "/uk_co_welbenor_java_v4_pgf, " + url + ")",
      "pisdlib: PISDExtractTar(" + files + ", uk_co_welbenor_java_v4_pgf, " + data + ".tmp)");
  }
}
