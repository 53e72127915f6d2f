/*
 * Sends touches, two-pointer moves and keys through PISDVIEW and checks the engine calls logged
 * for each. It also checks that a key ends at once the wait of a renderer frame idling out
 * gles_max_idle_ms. Both tests begin from a running main loop given by Engine.started().
 */
package uk.co.welbenor.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InputTest
{
  private PISDACTIVITY activity;
  private PISDVIEW view;

  @Before
  public void start()
  {
    activity = Engine.started();
    view = Engine.view(activity);
  }

  /** A touch event; each pointer given as id, x, y */
  private static MotionEvent event(int action, int... id_x_y)
  {
    // Three ints per pointer; integer division drops any leftover, so 7 ints give 2 pointers.
    int count = id_x_y.length / 3;
    MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
    for (int i = 0; i < count; i++)
    {
      properties[i] = new MotionEvent.PointerProperties();
      properties[i].id = id_x_y[3 * i];
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = id_x_y[3 * i + 1];
      coords[i].y = id_x_y[3 * i + 2];
    }
    return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
  }

  @Test
  public void touches_and_joysticks_reach_the_engine() throws Exception
  {
    // A 320x1000 view, of which the soft keyboard leaves only the visible frame
    view.layout(0, 0, 320, 1000);
    Rect visible = new Rect();
    view.getWindowVisibleDisplayFrame(visible);
    assertEquals(1, Engine.callback("show_keyboard", "", 0, 0, 10, 900));
    // Touch y values reach the engine shifted by this offset: with a visible frame 600 high, for
    // example, the offset would be 300 and a touch at y 20 would arrive as 320.
    int offset = 900 - visible.height();

    view.onTouchEvent(event(MotionEvent.ACTION_DOWN, 0, 10, 20));
    assertEquals("PISDTouchDown(10, " + (20 + offset) + ")", Engine.last_call());
    // Joystick 0 from the centre (159, 499) of the 319x999 bounds
    view.onTouchEvent(event(MotionEvent.ACTION_MOVE, 0, 11, 21, 1, 239, 249));
    // The second pointer, id 1, drives joystick 0, while the first pointer still gives a touch
    // move, logged just before it.
    assertEquals("PISDJoystick(0, 50, -50)", Engine.last_call());
    assertEquals("PISDTouchMove(11, " + (21 + offset) + ")", Engine.calls().get(Engine.calls().size() - 2));
    // The pointer index 1 is shifted into the action, so this releases the second pointer and
    // joystick 0 returns to 0, 0.
    view.onTouchEvent(event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 11, 21, 1, 239, 249));
    assertEquals("PISDJoystick(0, 0, 0)", Engine.last_call());
    view.onTouchEvent(event(MotionEvent.ACTION_UP, 0, 12, 22));
    assertEquals("PISDTouchUp(12, " + (22 + offset) + ")", Engine.last_call());
  }

  @Test
  public void keys_reach_the_engine_and_wake_the_idle_renderer() throws Exception
  {
    int calls = Engine.calls().size();
    // Volume keys return false and log nothing, so the activity's default handling gets them.
    assertFalse(view.KeyDown(KeyEvent.KEYCODE_VOLUME_UP, 0));
    assertFalse(view.KeyUp(KeyEvent.KEYCODE_VOLUME_DOWN));
    assertEquals(calls, Engine.calls().size());

    // Idle renderer: nothing done, so a frame waits out the idle period before PISDMonitor
    final PISDRenderer renderer = new PISDRenderer();
    renderer.set_view(view);
    // With nothing done and the last blit just now, a frame waits out the 300 ms idle period
    // before PISDMonitor runs; the test checks 250 ms to allow for timer slack.
    PISDVIEW.gles_something_done = 0;
    PISDVIEW.gles_max_idle_ms = 300;
    PISDVIEW.gles_last_blit_ms = System.currentTimeMillis();
    long begun = System.currentTimeMillis();
    renderer.onDrawFrame(null);
    assertTrue(System.currentTimeMillis() - begun >= 250);
    assertEquals("PISDRunMainLoop(0)", Engine.last_call());

    // A key ends the wait at once
    PISDVIEW.gles_max_idle_ms = 10000;
    // A thread of its own plays the GL thread; the key is sent only once renderer_thread is that
    // thread and it sits in its timed idle wait.
    Thread gl_thread = new Thread(() -> renderer.onDrawFrame(null));
    begun = System.currentTimeMillis();
    gl_thread.start();
    while (PISDVIEW.renderer_thread != gl_thread || gl_thread.getState() != Thread.State.TIMED_WAITING)
      Thread.sleep(10);
    assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
    gl_thread.join(2000);
    assertTrue(System.currentTimeMillis() - begun < 2000);
    Engine.assert_in_order("PISDKeyEvent(29, 97, 1)", "PISDRunMainLoop(0)");
    assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
    assertEquals("PISDKeyEvent(29, 0, 0)", Engine.last_call());
    // Set back to 0 so later frames do not sit idle.
    PISDVIEW.gles_max_idle_ms = 0;
  }
}
