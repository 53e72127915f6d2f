/*
 * Boots the activity under Robolectric and checks, by the order of its logged lines, start-up from
 * mounting the native library through display setup and the OBB, TAR and rating checks to the
 * engine's main loop. It then checks that a new layout size repeats display setup and
 * initialisation. The second test checks the failure dialog shown when the library cannot be
 * bound.
 */
package uk.co.welbenor.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Ascending name order runs start_runs before start_without, the order that the second test's
 * comment relies on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
  @Test
  public void start_runs_to_the_main_loop_and_a_size_change_reinitialises() throws Exception
  {
    PISDACTIVITY activity = Robolectric.buildActivity(PISDACTIVITY.class).setup().get();
    PISDVIEW view = Engine.view(activity);
    String app_data = activity.getExternalFilesDir(null) + "/AppData";
    Engine.frames_until(view, "PISDRunMainLoop");
    // Display info gets the last pixel index on each axis, width and height less one; a 200 by 300
    // layout gives 199, 299, as the resize check below expects.
    Engine.assert_in_order(
      "PISDLtd: *** NDK lib mounted",
      "pisdlib: PISDSetDisplayInfo(" + (view.getWidth() - 1) + ", " + (view.getHeight() - 1) + ", 0, 0)",
      "pisdlib: PISDDrawDownloadSplash()",
      "OBB: ERROR: The OBB could not be mounted by the system.",
      "TAR: No TAR as resource",
      "TAR: No valid url, skipping download",
      "Rating: Skipped as not installed from Google or Amazon",
      "pisdlib: PISDInitialise(" + app_data + ", null, null, null)",
      "pisdlib: PISDRunMainLoop(0)");
    // The sound thread only has to follow initialisation, so it is checked apart from the main
    // sequence.
    Engine.assert_in_order("pisdlib: PISDInitialise(", "pisdlib: PISDRunSoundThread(");

    view.layout(0, 0, 200, 300);
    Engine.frames_until(view, "PISDRunMainLoop");
    Engine.assert_in_order("PISDRunSoundThread(", "PISDSetDisplayInfo(199, 299, 0, 0)", "PISDInitialise(" + app_data, "PISDRunMainLoop(0)");
  }

  // Another sandbox, whose classes cannot bind the library that the test before bound
  @Test
  @LooperMode(LooperMode.Mode.LEGACY)
  public void start_without_the_engine_library_shows_why()
  {
    PISDACTIVITY activity = Robolectric.buildActivity(PISDACTIVITY.class).setup().get();
    Engine.frames_until(Engine.view(activity), "NDK lib alt path failed");
    assertEquals("App Corrupt!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    // The finished flag is set even though the library could not be bound.
    assertTrue(PISDVIEW.ndk_finished);
  }
}
