/*
 * Runs PISDTARMANAGER through three cases in one activity, sharing its static status and
 * data_path. The cases are version 7 with neither a resource nor a URL, version 2 whose raw
 * resource is copied and extracted, and version 2 again once its data folder exists. They must run
 * in this order, because the last relies on the folder the second leaves.
 */
package uk.co.welbenor.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TarResourceTest
{
  @Test
  public void tar_data_is_found_or_copied_and_extracted() throws Exception
  {
    System.loadLibrary("pisdlib");
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    File files = activity.getExternalFilesDir(null);

    // (d) no resource and no URL
    PISDTARMANAGER manager = new PISDTARMANAGER(activity, 7, null);
    Engine.tar_frames(manager);
    assertEquals(PISDTARMANAGER.STATUS_finished, PISDTARMANAGER.status);
    // A finished run with a null data_path means there is no tar data at all.
    assertNull(PISDTARMANAGER.data_path);
    // This is still null because nothing earlier in this test built a dialog.
    assertNull(ShadowAlertDialog.getLatestAlertDialog());

    // (b) the raw resource uk_co_welbenor_java_v2_pgf
    manager = new PISDTARMANAGER(activity, 2, null);
    manager.Process();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // A tar this small may be copied before the dialog is built, which then names the extraction
    assertTrue(shadowOf(dialog).getTitle().toString().matches("Copying Data|Extracting Data"));
    Engine.tar_frames(manager);
    assertEquals(PISDTARMANAGER.STATUS_finished, PISDTARMANAGER.status);
    File data = new File(files, "TarData_v2");
    assertEquals(data.getPath(), PISDTARMANAGER.data_path);
    assertEquals("TAR test data\n", new String(Files.readAllBytes(new File(data, "readme.txt").toPath())));
    assertEquals("level one\n", new String(Files.readAllBytes(new File(data, "levels/1.dat").toPath())));
    assertFalse(new File(files, "uk_co_welbenor_java_v2_pgf").exists());
    // Extraction stages into TarData_v2.tmp; both that folder and the copied archive are gone once
    // the run finishes.
    assertFalse(new File(files, "TarData_v2.tmp").exists());
    assertFalse(dialog.isShowing());

    // (a) the folder present: no dialog
    ShadowAlertDialog.reset();
    PISDTARMANAGER.data_path = null;
    manager = new PISDTARMANAGER(activity, 2, null);
    Engine.tar_frames(manager);
    assertEquals(data.getPath(), PISDTARMANAGER.data_path);
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }
}
