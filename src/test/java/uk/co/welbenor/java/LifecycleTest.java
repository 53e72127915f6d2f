/*
 * Takes PISDACTIVITY through pause, stop, restart, recreate and destroy with a main OBB file
 * present. Before start-up finishes, only the data managers log these steps; after it, the engine
 * gets PISDPause and PISDResume. The next running pass starts a new sound thread, and destroy is
 * followed by the OBB unmount.
 */
package uk.co.welbenor.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest
{
  @Test
  public void lifecycle_reaches_the_managers_before_start_up_and_the_engine_after() throws Exception
  {
    // An empty main OBB, named with version 1 and the package name, in shared storage's
    // Android/obb folder, where the mount log line expects it.
    File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/uk.co.welbenor.java/main.1.uk.co.welbenor.java.obb");
    obb.getParentFile().mkdirs();
    obb.createNewFile();
    ActivityController<PISDACTIVITY> controller = Robolectric.buildActivity(PISDACTIVITY.class).setup();
    PISDVIEW view = Engine.view(controller.get());

    // Before start-up completes: the data managers only, nothing reaches the engine
    controller.pause().stop().restart().start().resume();
    // No frames have run yet, so nothing has reached the engine; the managers log the state as
    // 1-false.
    assertEquals(0, Engine.calls().size());
    Engine.assert_in_order("App stopped in state: 1-false", "App restarted...", "App resumed in state: 1-false");
    // Recreated, as on rotation: start-up goes on from the step that it had reached
    view = Engine.view(controller.recreate().get());

    // Frames are run on the recreated view, which continues start-up, mounting the OBB and then
    // calling PISDInitialise.
    Engine.frames_until(view, "PISDRunMainLoop");
    Engine.assert_in_order("OBB: Main mounted at " + obb, "PISDInitialise(", "PISDRunSoundThread(");
    controller.pause().stop();
    assertEquals("PISDPause()", Engine.last_call());
    controller.restart();
    // Restart keeps the same PISDVIEW in the content view and does not build a new one.
    assertSame(view, Engine.view(controller.get()));
    controller.start().resume();
    assertEquals("PISDResume()", Engine.last_call());
    // A fresh sound thread on the next running pass
    Engine.frames_until(view, "PISDRunMainLoop");
    Engine.assert_in_order("PISDPause()", "PISDResume()", "PISDRunSoundThread(");

    controller.pause().stop().destroy();
    // The unmount line is only waited for through the frames run after destroy.
    Engine.frames_until(view, "OBB: The OBB container is now unmounted");
    Engine.assert_in_order("PISDResume()", "OBB: The OBB container is now unmounted and not usable. - path=" + obb);
  }
}
