/*
 * Checks, under Robolectric, the calls that cross between the activity and the engine: purchase
 * and scan results going in, and the engine's own callbacks into PISDVIEW acting on the activity.
 * Every test begins from Engine.started(), so start-up is finished and the main loop is running.
 * Engine calls are read from the pisdlib log lines, and private static callbacks are invoked by
 * name through Engine.callback.
 */
package uk.co.welbenor.java;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class EngineCallbacksTest
{
  private PISDACTIVITY activity;
  private PISDVIEW view;

  @Before
  public void start()
  {
    activity = Engine.started();
    view = Engine.view(activity);
  }

  @Test
  public void purchases_reach_the_engine_and_unpaid_results_only_once_allowed()
  {
    // Both extras that PISDIAP reads are set, so the engine receives the purchase JSON and the
    // signature as they are.
    Intent paid = new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"level_pack\"}").putExtra("INAPP_DATA_SIGNATURE", "c2lnbmVk");
    activity.onActivityResult(1001, Activity.RESULT_OK, paid);
    assertEquals("PISDIAPCallback({\"productId\":\"level_pack\"}, c2lnbmVk)", Engine.last_call());

    // A cancel and an OK without INAPP_PURCHASE_DATA both leave the purchase null, so while null
    // callbacks are not yet allowed, the count taken here must not change.
    int calls = Engine.calls().size();
    activity.onActivityResult(1001, Activity.RESULT_CANCELED, null);
    activity.onActivityResult(1001, Activity.RESULT_OK, new Intent());
    assertEquals(calls, Engine.calls().size());

    // Once this is allowed, even a cancelled result reaches the engine, with null for both
    // strings.
    view.allow_iap_null_callback();
    activity.onActivityResult(1001, Activity.RESULT_CANCELED, null);
    assertEquals("PISDIAPCallback(null, null)", Engine.last_call());
  }

  @Test
  public void scanner_is_started_offered_and_its_result_handed_to_the_engine()
  {
    ShadowActivity shadow = shadowOf(activity);
    // scan(true) should ask for QR_CODE_MODE and scan(false) for PRODUCT_MODE; both start the
    // ZXing scan intent for a result with request code 1002.
    for (String mode : new String[] { "QR_CODE_MODE", "PRODUCT_MODE" })
    {
      PISDSCAN.scan(mode.startsWith("QR"));
      ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
      assertEquals("com.google.zxing.client.android.SCAN", started.intent.getAction());
      assertEquals(mode, started.intent.getStringExtra("SCAN_MODE"));
      assertEquals(1002, started.requestCode);
    }

    // No scanner installed
    shadowOf(activity.getApplication()).checkActivities(true);
    PISDSCAN.scan(true);
    AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("No Scanner Found", shadowOf(offer).getTitle());
    // Switched off again so that the market intent started by the positive button is recorded
    // instead of refused.
    shadowOf(activity.getApplication()).checkActivities(false);
    offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("market://search?q=pname:com.google.zxing.client.android", shadow.getNextStartedActivity().getDataString());

    activity.onActivityResult(1002, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT_FORMAT", "QR_CODE").putExtra("SCAN_RESULT", "hello"));
    assertEquals("PISDSCANCallback(QR_CODE, hello)", Engine.last_call());
    // An OK result with no extras still reaches the engine, with "normal" and "blank" in place of
    // the missing format and content.
    activity.onActivityResult(1002, Activity.RESULT_OK, new Intent());
    assertEquals("PISDSCANCallback(normal, blank)", Engine.last_call());
    int calls = Engine.calls().size();
    // A cancelled scan reaches nothing, even when it carries a SCAN_RESULT.
    activity.onActivityResult(1002, Activity.RESULT_CANCELED, new Intent().putExtra("SCAN_RESULT", "hello"));
    assertEquals(calls, Engine.calls().size());
  }

  @Test
  public void engine_callbacks_act_on_the_activity() throws Exception
  {
    // show_dialog stops PISDMonitor, keys and touches until its Close or Back
    PISDVIEW.show_dialog("Title", "Message");
    // While the dialog is showing, a PISDMonitor pass, a key and a touch all leave the call count
    // unchanged, and onKeyDown reports the key as unhandled.
    int calls = Engine.calls().size();
    view.PISDMonitor();
    assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
    view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
    assertEquals(calls, Engine.calls().size());
    assertEquals(1, Engine.callback("is_dialog_showing"));
    // The positive button is Close; once the looper has run its work, the next PISDMonitor pass
    // calls the main loop again with 0.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    view.PISDMonitor();
    assertEquals("PISDRunMainLoop(0)", Engine.last_call());
    PISDVIEW.show_dialog("Title", "Message");
    // Back closes the dialog as well, and is_dialog_showing goes back to 0.
    ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, Engine.callback("is_dialog_showing"));

    // open_url: text/html for .htm and .html only
    for (String url : new String[] { "http://a.b/c.htm", "http://a.b/c.html", "http://a.b/c.xhtml" })
    {
      // c.xhtml ends in "html" but not in ".htm" or ".html", so it is opened with no type; the
      // other two get text/html.
      Engine.callback("open_url", url);
      Intent opened = shadowOf(activity).getNextStartedActivity();
      assertEquals(url, opened.getDataString());
      assertEquals(url.endsWith("xhtml") ? null : "text/html", opened.getType());
    }

    // state_passback changes FLAG_KEEP_SCREEN_ON only on a change
    WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
    // A first argument of 1 sets FLAG_KEEP_SCREEN_ON; after the flag is cleared by hand, the same
    // call again leaves it cleared, because the view changes the flag only when the value differs
    // from the one before.
    Engine.callback("state_passback", 1, 0, 1);
    assertTrue((attributes.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    Engine.callback("state_passback", 1, 0, 1);
    assertEquals(0, attributes.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // Likewise 0 clears the flag once, and the identical call after the flag is set again by hand
    // leaves it alone.
    Engine.callback("state_passback", 0, 0, 0);
    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    Engine.callback("state_passback", 0, 0, 0);
    assertTrue((attributes.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

    // sound_play_buffer hands its bytes to the AudioTrack
    Engine.assert_in_order("PISDRunSoundThread(");
    // The wait for PISDRunSoundThread above comes first because that line can come from another
    // thread; Robolectric's listener records every buffer written to an AudioTrack.
    final List<byte[]> written = new ArrayList<byte[]>();
    ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.add(data));
    Engine.callback("sound_play_buffer", new byte[] { 1, 2, 3, 4 });
    assertArrayEquals(new byte[] { 1, 2, 3, 4 }, written.get(0));

    // After show_keyboard's timeout, it and hide_keyboard do nothing
    InputMethodManager input = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    // Returns 0 here while the soft keyboard still shows; after hide_keyboard it remains visible,
    // and a second show_keyboard returns 0 again.
    assertEquals(0, Engine.callback("show_keyboard", "", 0, 0, 10, 0));
    assertTrue(shadowOf(input).isSoftInputVisible());
    Engine.callback("hide_keyboard");
    assertEquals(0, Engine.callback("show_keyboard", "", 0, 0, 10, 0));
    assertTrue(shadowOf(input).isSoftInputVisible());

    // call_finish_req only records the request
    Engine.callback("call_finish_req");
    assertTrue(PISDVIEW.ndk_finished);
    // ndk_finished is static, so it is reset here and not left set for the tests that follow.
    PISDVIEW.ndk_finished = false;
  }
}
