package uk.co.welbenor.java;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ObbResourceTest
{
  // The "data" resource is given for landscape only, so that the start does not find it.
  @Test
  @Config(qualifiers = "land")
  public void data_resource_is_copied_then_mounted() throws Exception
  {
    // An older file of another size, in the Android/obb folder that a device's shared storage holds
    File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/uk.co.welbenor.java/main.1.uk.co.welbenor.java.obb");
    obb.getParentFile().mkdirs();
    Files.write(obb.toPath(), "older data".getBytes());
    PISDACTIVITY activity = Robolectric.buildActivity(PISDACTIVITY.class).setup().get();
    Engine.frames_until(Engine.view(activity), "PISDRunMainLoop");

    assertEquals("Copying Data...", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    assertEquals("Expansion data that the OBB test copies.\n", new String(Files.readAllBytes(obb.toPath())));
    Engine.assert_in_order("OBB: Patch mounted at null", "OBB: Main mounted at " + obb,
      "pisdlib: PISDInitialise(" + activity.getExternalFilesDir(null) + "/AppData, null, " + obb + ", null)");

    // A file of the resource's size is mounted as it is
    byte[] same_size = new byte[(int)obb.length()];
    Files.write(obb.toPath(), same_size);
    new PISDOBBMANAGER(activity, 1, null).Process();
    assertEquals(PISDOBBMANAGER.STATUS_mounting, PISDOBBMANAGER.status);
    assertArrayEquals(same_size, Files.readAllBytes(obb.toPath()));
  }
}
