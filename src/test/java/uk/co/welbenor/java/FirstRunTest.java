/*
 * Checks what building a PISDVIEW does to a plain Activity. Files and folders at the top of the
 * external files folder are moved into AppData. The installer package sets from_amazon or
 * from_google_play, and the Google Play key reaches PISDOBBMANAGER only for a Google Play install.
 * The decor view is put into sticky immersive mode and put back there when its visibility is
 * cleared.
 */
package uk.co.welbenor.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest
{
  /**
   * The six system UI flags the view sets together on the decor view.
   */
  private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

  @Test
  public void first_run_moves_old_data_tells_installers_apart_and_hides_the_bars() throws Exception
  {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    File files = activity.getExternalFilesDir(null);
    // One file and one folder, so the move into AppData is seen for both kinds.
    new File(files, "save.dat").createNewFile();
    new File(files, "levels").mkdir();
    activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.amazon.venezia");
    new PISDVIEW(activity, 1, "PUBLIC_KEY", null);
    assertTrue(new File(files, "AppData/save.dat").exists());
    assertTrue(new File(files, "AppData/levels").isDirectory());
    assertFalse(new File(files, "save.dat").exists());
    assertTrue(PISDVIEW.from_amazon);
    assertFalse(PISDVIEW.from_google_play);
    // From the Amazon installer the key given to the view is not passed on, and stays null.
    assertNull(PISDOBBMANAGER.google_play_key);

    View decor = activity.getWindow().getDecorView();
    assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
    // Clearing the flags and dispatching the change makes the view's listener set all six again.
    decor.setSystemUiVisibility(0);
    decor.dispatchSystemUiVisibilityChanged(0);
    assertEquals(IMMERSIVE, decor.getSystemUiVisibility());

    activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.android.vending");
    // A second view on the same activity re-reads the installer, now Google Play, so the flags
    // switch and the key is handed on.
    new PISDVIEW(activity, 1, "PUBLIC_KEY", null);
    assertTrue(PISDVIEW.from_google_play);
    assertEquals("PUBLIC_KEY", PISDOBBMANAGER.google_play_key);
  }
}
