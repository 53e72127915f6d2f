// Stand-in: OBB mounting for the Robolectric host, which cannot mount OBB files itself
// (StorageManager.mountObb on SDK 35 throws for a missing file and otherwise never reports).
// A missing file throws here too; a file that exists counts as mounted in place; reports go to the
// main looper, as the platform posts them. Registered in src/test/resources/robolectric.properties.
package uk.co.welbenor.stubs;

import android.os.Handler;
import android.os.Looper;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageManager;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

@Implements(StorageManager.class)
public class ShadowObbStorageManager extends ShadowStorageManager
{
  private final Set<String> mounted = new HashSet<String>();

  private static void report(final OnObbStateChangeListener listener, final String path, final int state)
  {
    new Handler(Looper.getMainLooper()).post(new Runnable()
    {
      public void run()
      {
        listener.onObbStateChange(path, state);
      }
    });
  }

  @Implementation
  protected boolean mountObb(String rawPath, String key, OnObbStateChangeListener listener)
  {
    if (!new File(rawPath).isFile())
      throw new IllegalArgumentException("OBB file does not exist: " + rawPath);
    mounted.add(rawPath);
    report(listener, rawPath, OnObbStateChangeListener.MOUNTED);
    return true;
  }

  @Implementation
  protected boolean unmountObb(String rawPath, boolean force, OnObbStateChangeListener listener)
  {
    mounted.remove(rawPath);
    report(listener, rawPath, OnObbStateChangeListener.UNMOUNTED);
    return true;
  }

  @Implementation
  protected boolean isObbMounted(String rawPath)
  {
    return mounted.contains(rawPath);
  }

  @Implementation
  protected String getMountedObbPath(String rawPath)
  {
    return mounted.contains(rawPath) ? rawPath : null;
  }
}
