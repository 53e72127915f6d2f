/*
 * Hosts a single PISDVIEW, built and started in onCreate, and forwards each lifecycle step,
 * activity result and key press to it. Going up (create, restart, resume) the superclass runs
 * first and then the view; going down (pause, stop, destroy) the view runs first and then the
 * superclass.
 */
package uk.co.welbenor.java;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

// ------------------------------------------------------------------ //

public class PISDACTIVITY extends Activity
{
  private PISDVIEW view;

  @Override
  protected void onCreate(Bundle saved_state)
  {
    super.onCreate(saved_state);
    view = new PISDVIEW(this, 1, null, null);
    view.Start();
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    view.Restart();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    view.Resume();
  }

  @Override
  protected void onPause()
  {
    view.Pause();
    super.onPause();
  }

  @Override
  protected void onStop()
  {
    view.Stop();
    super.onStop();
  }

  @Override
  protected void onDestroy()
  {
    view.Destroy();
    super.onDestroy();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    view.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Only the key's Unicode character reaches the view; when the view returns false, Activity's
    // default key handling runs instead.
    return view.KeyDown(keyCode, event.getUnicodeChar()) || super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event)
  {
    return view.KeyUp(keyCode) || super.onKeyUp(keyCode, event);
  }
}
