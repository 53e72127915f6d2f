package uk.co.welbenor.java;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
    Engine.assert_in_order("pisdlib: PISDInitialise(", "pisdlib: PISDRunSoundThread(");

    view.layout(0, 0, 200, 300);
    Engine.frames_until(view, "PISDRunMainLoop");
    Engine.assert_in_order("PISDRunSoundThread(", "PISDSetDisplayInfo(199, 299, 0, 0)", "PISDInitialise(" + app_data, "PISDRunMainLoop(0)");
  }
}
