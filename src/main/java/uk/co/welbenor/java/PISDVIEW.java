/*
 * Hosts a native library in an OpenGL view and walks it through start-up as a state machine.
 * PISDMonitor is called repeatedly: it loads the library, draws a splash frame, gets the data
 * mounted through the OBB and TAR managers, checks for a rating prompt, and calls native
 * initialisation. After that, each call runs one pass of the native main loop. All state is
 * static, so a view rebuilt in the same process carries on from where start-up had reached. Static
 * helpers act on the shared activity to show dialogs or the soft keyboard, play sound and keep the
 * screen awake. Lifecycle and input methods pass events to native code, or to the download
 * managers while start-up is incomplete.
 */
package uk.co.welbenor.java;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FilenameFilter;

// ------------------------------------------------------------------ //

public class PISDVIEW extends GLSurfaceView
{
  /**
   * Key and touch handlers interrupt this thread after each event they forward, if it is set and
   * not already interrupted.
   */
  public static Thread renderer_thread = null;
  /**
   * Set by call_finish_req or by a failed library load; the next PISDMonitor pass that finds no
   * dialog open finishes the activity and exits the process.
   */
  public static boolean ndk_finished = false;
  /**
   * Records whether FLAG_KEEP_SCREEN_ON was last added, so state_passback touches the window only
   * when the requested value changes.
   */
  public static boolean keep_display_awake = false;
  /**
   * Set at construction from the installer package name; a store install also decides whether the
   * OBB manager gets the public key and whether a rating prompt can appear.
   */
  public static boolean from_google_play = false;
  public static boolean from_amazon = false;
  /**
   * Passed to native code with the view size by both PISDSetDisplayInfo calls in PISDMonitor.
   */
  public static int gles_pixel_depth = 0;
  public static int gles_alpha_depth = 0;
  public static int gles_dpi = 0;
  public static long gles_last_blit_ms = 0;
  /**
   * Both written by state_passback with the values it is given.
   */
  public static int gles_max_idle_ms = 0;
  public static int gles_something_done = 0;
  /**
   * Assigned by the constructor; every static helper dereferences it, so a view must be
   * constructed before any of them runs.
   */
  public static Activity my_activity;

  /**
   * PISDMonitor moves on with state++, so these values must stay consecutive and in this order.
   */
  private static final int STATE_idle = 0;
  private static final int STATE_load_lib = 1;
  private static final int STATE_wait_for_spash = 2;
  private static final int STATE_mounting_data = 3;
  private static final int STATE_rating_prompt = 4;
  private static final int STATE_initialise_lib = 5;
  private static final int STATE_running = 6;
  /**
   * Static, so a recreated view neither restarts nor repeats start-up steps that have already run.
   */
  private static int state = STATE_idle;
  /**
   * Becomes true after the first native main loop pass; from then on Stop and Resume pause and
   * resume native code instead of the download managers.
   */
  private static boolean startup_completed = false;
  private static PISDRenderer my_renderer;
  /**
   * Built only while start-up is incomplete, and run on sound_thread in the running state.
   */
  private static Runnable sound_func;
  /**
   * Set before the dialog is posted and cleared by its Close button or by cancelling it with Back
   * or a tap outside. While set, PISDMonitor, key and touch handling all do nothing.
   */
  static boolean alert_dialog_showing = false;
  /**
   * Created by the constructor while start-up is incomplete and sized by onSizeChanged to w-1 by
   * h-1, so a 1080x1920 view gives width() 1079 and height() 1919.
   */
  private static Rect dst_bounds;
  private static String app_data_path = null;
  private static String ext_sd_path = null;
  private static PISDOBBMANAGER obb_manager;
  private static PISDTARMANAGER tar_manager;
  private static PISDIAP pisd_iap = null;
  private static PISDSCAN pisd_scan = null;
  private static Thread sound_thread = null;
  /**
   * Added to every touch y coordinate sent to native code; set by show_keyboard and cleared by
   * hide_keyboard or when the visible frame is back to full height.
   */
  private static int keyboard_offset = 0;
  /**
   * Once 1, show_keyboard and hide_keyboard return at once; it is set by a show timeout or by
   * disable_hardware_keyboard.
   */
  private static int keyboard_failed = 0;
  private static InputMethodManager input_method_manager;
  /**
   * Created on the sound thread, so sound_play_buffer must allow for it still being null.
   */
  private static AudioTrack sound_device;

// ================================================================== //
// ===                      Native Functions                      === //
// ================================================================== //

  private native void PISDInitialise(String app_data, String ext_sd, String obb_main, String obb_patch);
  private native void PISDSetDisplayInfo(int width, int height, int pixel_depth, int dpi);
  private native void PISDRunMainLoop(int keyboard_offset);
  private native void PISDRunSoundThread(int buffer_size);
  private native void PISDDrawDownloadSplash();
  private native void PISDTouchDown(int x, int y);
  private native void PISDTouchUp(int x, int y);
  private native void PISDTouchMove(int x, int y);
  private native void PISDJoystick(int n, int x, int y);
  private native void PISDKeyEvent(int key_code, int uni_code, int down);
  private native void PISDPause();
  private native void PISDResume();

// ================================================================== //
// ===                    Callback Functions                      === //
// ================================================================== //
  
  private static void call_finish_req()
  {
    // Only raises the flag; the finish and exit happen on the next PISDMonitor pass.
    ndk_finished = true;
  }

// ------------------------------------------------------------------ //

  private static void hide_keyboard()
  {
    if (keyboard_failed == 1)
      return;

    // Cleared before hiding, so touches stop being shifted even if the keyboard stays up.
    keyboard_offset = 0;

    // TODO: Handle failure
    input_method_manager.hideSoftInputFromWindow(my_activity.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
  }

// ------------------------------------------------------------------ //

  private static int is_dialog_showing()
  {
    // Reports the flag as 1 or 0.
    return alert_dialog_showing ? 1 : 0;
  }

// ------------------------------------------------------------------ //

  private static void open_url(String url)
  {
    // Takes the text after the last dot, or the whole string if there is none (lastIndexOf gives
    // -1, so the start is 0); for example "a/page.htm" gives "htm".
    String ext = url.substring(url.lastIndexOf(".") + 1, url.length());
    Intent intent = new Intent(Intent.ACTION_VIEW);
    
    // Only these two extensions get an explicit text/html type; any other URI is left for the
    // system to resolve from its data alone.
    if (ext.equals("html") || ext.equals("htm"))
      intent.setDataAndType(Uri.parse(url), "text/html");
    else
      intent.setData(Uri.parse(url));

    my_activity.startActivity(intent);
  }

// ------------------------------------------------------------------ //

  public static void show_dialog(final String title, final String msg)
  {
    // Set before the post rather than inside it, so input and PISDMonitor stop at once, before the
    // dialog is built on the UI thread.
    alert_dialog_showing = true;
    
    my_activity.runOnUiThread(new Runnable()
    {
      public void run()
      {
        AlertDialog alert_dialog;
        // The constructor that takes a theme needs API 11, so older devices get the default theme.
        if (Build.VERSION.SDK_INT > 10)
          alert_dialog = new AlertDialog.Builder(my_activity, AlertDialog.THEME_HOLO_LIGHT).create();
        else
          alert_dialog = new AlertDialog.Builder(my_activity).create();
        alert_dialog.setTitle(title);
        alert_dialog.setMessage(msg);
        
        // The Close button and cancellation both clear the flag, so input and PISDMonitor start
        // again however the dialog goes away.
        alert_dialog.setButton("Close", new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog, int which)
          {
            dialog.dismiss();
            alert_dialog_showing = false;
          }
        });
        alert_dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          public void onCancel(DialogInterface dialog)
          {
            alert_dialog_showing = false;
          }
        });
        
        alert_dialog.show();
      }
    });
  }

// ------------------------------------------------------------------ //

  private static int show_keyboard(String text, int id, int min, int max, int cur)
  {
    // Returns 0 (not shown) without trying once the keyboard has been disabled.
    if (keyboard_failed == 1)
      return 0;

    long t0, t1;

    // Wait up to 3 seconds for the visible frame to shrink

    Rect r = new Rect();

    // Asks for the keyboard, then checks the visible frame in a tight loop with no sleep, blocking
    // the caller for up to 3000 ms.
    input_method_manager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    t0 = t1 = System.currentTimeMillis();
    while (t1 < t0 + 3000)
    {
      my_activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
      // The keyboard counts as shown once the visible frame is shorter than the view bounds.
      if (r.height() < dst_bounds.height())
      {
        keyboard_offset = 0;
        // The offset is how far cur sits below the visible area: a visible height of 1000 with cur
        // 1300 gives 300, while cur 800 gives 0.
        if (r.height() < cur)
          keyboard_offset = cur - r.height();
        return 1;
      }
      t1 = System.currentTimeMillis();
    }

    // TODO: Handle failure
    keyboard_failed = 1;

    // After one timeout the keyboard stays disabled for the rest of the process.
    return 0;
  }

// ------------------------------------------------------------------ //

  private static void sound_play_buffer(byte[] data)
  {
    // Buffers that arrive before the sound thread has created the track are dropped.
    if (sound_device != null)
    {
      // Playback is restarted if it is not playing before the write, which in stream mode blocks
      // until the data is queued.
      if (sound_device.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
        sound_device.play();
      sound_device.write(data, 0, data.length);
    }
  }

// ------------------------------------------------------------------ //

  private static void state_passback(int something_done, int max_idle_ms, int keep_display_awake)
  {
    gles_something_done = something_done;
    gles_max_idle_ms = max_idle_ms;

    // The window flag can only be changed on the UI thread, and it is posted only when the
    // requested value differs from the recorded one.
    if (keep_display_awake != 0 && PISDVIEW.keep_display_awake == false)
    {
      PISDVIEW.keep_display_awake = true;
      my_activity.runOnUiThread(new Runnable()
      {
        public void run()
        {
          my_activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
      });
    }
    else if (keep_display_awake == 0 && PISDVIEW.keep_display_awake == true)
    {
      PISDVIEW.keep_display_awake = false;
      my_activity.runOnUiThread(new Runnable()
      {
        public void run()
        {
          my_activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
      });
    }
  }

// ================================================================== //
// ===                 Constructor/Destructor                     === //
// ================================================================== //

  public PISDVIEW(Activity act, int expected_obb_version, String google_play_pubkey, String http_tar_key)
  {
    // Some setup runs on every construction (paths, renderer, managers), and some only until
    // start-up completes (the sound runnable, the bounds and the first state step).
    super(act);

    my_activity = act;

    Log.i("PISDLtd", "  ");
    Log.i("PISDLtd", "*******************************************");
    Log.i("PISDLtd", "- PISD Ltd Android framework initialising -");
    Log.i("PISDLtd", "*******************************************");
    Log.i("PISDLtd", "  ");
    
    // Disable title and action bar
    disable_action_bar();

    // Storage paths
    {
      // If the AppData folder is missing, it is created and everything else in the external files
      // folder is moved into it.
      File app_data = new File(act.getExternalFilesDir(null).getAbsolutePath(), "AppData");
      if (!app_data.exists())
      {
        // Move old data
        Log.i("PISDLtd", "Creating new data path...");
        app_data.mkdir();
        FilenameFilter fl = new FilenameFilter()
        {
          @Override public boolean accept(File dir, String name)
          {
            // Leaves AppData out, so the new folder is not moved into itself.
            return !name.equals("AppData");
          }
        };
        File old_data_path = new File(act.getExternalFilesDir(null).getAbsolutePath());
        File[] old_data = old_data_path.listFiles(fl);
        for (File f : old_data)
        {
          Log.i("PISDLtd", "Moving old data " + f.getAbsolutePath());
          f.renameTo(new File(act.getExternalFilesDir(null).getAbsolutePath(), "AppData/" + f.getName()));
        }
      }
      app_data_path = app_data.getAbsolutePath();
      Log.i("PISDLtd", "Found App Data Path: " + app_data_path);

      // Tries the two fixed mount points in order; if neither is a directory, native code gets
      // null for the external card path.
      File f = new File("/mnt/extsd");
      if (f.exists() == true && f.isDirectory() == true)
      {
        ext_sd_path = f.getAbsolutePath();
      }
      else
      {
        f = new File("/mnt/external_sd");
        if (f.exists() == true && f.isDirectory() == true)
          ext_sd_path = f.getAbsolutePath();
        else
          ext_sd_path = null;
      }
    }

    // Check installation source
	String my_package_name = act.getPackageName();
    String installer = act.getPackageManager().getInstallerPackageName(my_package_name);
    // The installer name is null for side-loaded installs, which fall through to the
    // unknown-source branch.
    if (installer != null && installer.equals("com.android.vending"))
    {
      Log.i("PISDLtd", "Installed from GooglePlay...");
      from_google_play = true;
    }
    else if (installer != null && installer.equals("com.amazon.venezia"))
    {
      Log.i("PISDLtd", "Installed from Amazon...");
      from_amazon = true;
    }
    else
    {
      Log.i("PISDLtd", "Installed from unknown source (" + installer + ")...");
    }

    // Setup the renderer
    {
      setZOrderOnTop(true);
      // 8 bits per colour and alpha, a 16-bit depth buffer and no stencil; the surface format is
      // set to RGBA_8888 to match.
      setEGLConfigChooser(8, 8, 8, 8, 16, 0);
      getHolder().setFormat(PixelFormat.RGBA_8888);

      my_renderer = new PISDRenderer();
      my_renderer.set_view(this);

      setRenderer(my_renderer);
    }

    // Misc initialisation
    pisd_iap = new PISDIAP(my_activity);
    pisd_scan = new PISDSCAN(my_activity);
    input_method_manager = (InputMethodManager)my_activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    // The public key goes to the OBB manager only for a Google Play install; any other install
    // passes null.
    obb_manager = new PISDOBBMANAGER(act, expected_obb_version, from_google_play ? google_play_pubkey : null);
    tar_manager = new PISDTARMANAGER(act, expected_obb_version, http_tar_key);

    // Start up
    if (startup_completed == false)
    {
      // Sound
      sound_func = new Runnable()
      {
        @Override
        public void run()
        {
          // 11025 Hz stereo 16-bit PCM; native code gets twice the track's minimum buffer size, so
          // a 4096-byte minimum means 8192 bytes.
          int buffer_size = android.media.AudioTrack.getMinBufferSize(11025, android.media.AudioFormat.CHANNEL_CONFIGURATION_STEREO, android.media.AudioFormat.ENCODING_PCM_16BIT);
          sound_device = new AudioTrack(AudioManager.STREAM_MUSIC, 11025, android.media.AudioFormat.CHANNEL_CONFIGURATION_STEREO, android.media.AudioFormat.ENCODING_PCM_16BIT, buffer_size, AudioTrack.MODE_STREAM);
          sound_device.play();
          PISDRunSoundThread(buffer_size * 2);
        }
      };

      dst_bounds = new Rect();

      // Next state, unless a recreated view finds start-up already under way
      if (state == STATE_idle)
        state++;
    }

  }

// ------------------------------------------------------------------ //

  // Destructor
  public void Destroy()
  {
    // Unmounts any mounted data and releases the purchase and scan helpers.
    obb_manager.unmount();
    tar_manager.unmount();

    pisd_iap.Destroy();
    pisd_scan.Destroy();
  }

// ================================================================== //
// ===                 Main Persistence Functions                 === //
// ================================================================== //

  // Check for required OBBs, unpacks and loads lib etc
  public void PISDMonitor()
  {
    // Returns at once while a dialog is open, even if ndk_finished is set, so a load-failure
    // message stays up until it is closed.
    if (alert_dialog_showing)
      return;

    if (ndk_finished)
    {
      my_activity.finish();
      System.exit(0);
    }

    // Load native lib
    if (state == STATE_load_lib)
    {
      try
      {
        // Loads from the app's normal library folder first, then falls back to
        // natives/libpisdlib.so under the data folder.
        System.loadLibrary("pisdlib");
        Log.i("PISDLtd", "*** NDK lib mounted");
      }
      catch(UnsatisfiedLinkError e)
      {
        // Second chance: try <datadir>/natives/libpisdlib.so
        try
        {
          String appdatadir = my_activity.getPackageManager().getApplicationInfo(my_activity.getPackageName(), 0).dataDir;
          File data_lib = new File(appdatadir + "/natives/libpisdlib.so");
          Log.i("PISDLtd", "*** NDK lib failed to mount, trying alternative path " + data_lib.getAbsolutePath());
          try
          {
            System.load(data_lib.getAbsolutePath());
            Log.i("PISDLtd", "*** NDK lib mounted from alt path");
          }
          catch (UnsatisfiedLinkError e2)
          {
            show_dialog("App Corrupt!", "An essensial part of this application is missing, please try re-installing.");
            Log.i("PISDLtd", "*** NDK lib alt path failed with Link Error.");
            ndk_finished = true;
          }
        }
        catch(PackageManager.NameNotFoundException e1)
        {
          show_dialog("App Corrupt!", "An essensial part of this application is not found, please try re-installing.");
          Log.i("PISDLtd", "*** NDK lib alt path failed with Not Found Error.");
          ndk_finished = true;
        }
      }

      // Without the library nothing native can be called; the dialog shows, then the exit follows
      if (ndk_finished)
        return;

      // Send some important info to NDK
      PISDSetDisplayInfo(dst_bounds.width(), dst_bounds.height(), gles_pixel_depth, gles_dpi);

      // Next state
      state++;
    }

    // Handle OBB and TAR stuff
    if (state == STATE_mounting_data)
    {
      // Skips the mounting work when both managers are idle and the TAR data is already there.
      if (PISDOBBMANAGER.status == PISDOBBMANAGER.STATUS_idle && PISDTARMANAGER.status == PISDTARMANAGER.STATUS_idle && tar_manager.is_tar_data_present())
      {
        // Next state
        state++;
      }
      else if (PISDOBBMANAGER.status != PISDOBBMANAGER.STATUS_finished)
      {
        // Until OBB handling has finished, Process is posted to the UI thread on every pass.
        my_activity.runOnUiThread(new Runnable()
        {
          public void run()
          {
            obb_manager.Process();
          }
        });
      }
      else if (PISDOBBMANAGER.main_obb_path == null && PISDTARMANAGER.status != PISDTARMANAGER.STATUS_finished)
      {
        // The TAR path is used only after OBB has finished without a mounted main OBB, and it keeps
        // being posted until TAR has finished.
        my_activity.runOnUiThread(new Runnable()
        {
          public void run()
          {
            tar_manager.Process();
          }
        });
      }
      else
      {
        // Next state
        state++;
      }
    }

    // Rating prompt?
    if (state == STATE_rating_prompt)
    {
      // The check may build a dialog, so it runs on the UI thread, and state moves on without
      // waiting for it.
      my_activity.runOnUiThread(new Runnable()
      {
        public void run()
        {
          RATING.check_for_prompt(my_activity, from_google_play, from_amazon);
        }
      });

      // Next state
      state++;
    }

    // Initialise library and start rendering...
    if (state == STATE_initialise_lib)
    {
      // Send some important info again to NDK
      PISDSetDisplayInfo(dst_bounds.width(), dst_bounds.height(), gles_pixel_depth, gles_dpi);

      // Initialise lib
      PISDInitialise(app_data_path, ext_sd_path, (PISDTARMANAGER.data_path != null ? PISDTARMANAGER.data_path : PISDOBBMANAGER.main_obb_path), PISDOBBMANAGER.patch_obb_path);

      // Hide the bars again
      my_activity.runOnUiThread(new Runnable()
      {
        public void run()
        {
          disable_action_bar();
        }
      });

      // The states are checked one after another in the same call, so after initialising, the
      // running block below runs in the same pass.
      state++;
    }

    if (state == STATE_running)
    {
      // Start sound (hopefully in time...)
      if (sound_thread == null)
      {
        // Stop clears sound_thread, so the next running pass starts sound_func on a new thread.
        sound_thread = new Thread(sound_func);
        sound_thread.start();
      }

      // Keyboard might have been hidden
      if (keyboard_offset != 0)
      {
        Rect r = new Rect();
        my_activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        // A visible frame back at full height means the keyboard was closed, so touches are no
        // longer shifted.
        if (r.height() >= dst_bounds.height())
          keyboard_offset = 0;
      }

      // Main renderer
      PISDRunMainLoop(keyboard_offset);

      // So we know we can safely exit next time
      startup_completed = true;
    }
    else
    {
      // Runs on every pass before running. The wait-for-splash step comes after this, so the
      // splash is drawn at least once before mounting starts: the first pass loads the library,
      // draws, and moves to mounting.
      PISDDrawDownloadSplash();
    }

    // Splash drawn once, move on
    if (state == STATE_wait_for_spash)
    {
      // Next state
      state++;
    }
  }

// ------------------------------------------------------------------ //

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh)
  {
    // Re-initialise with the new size
    if (state == STATE_running)
      state = STATE_initialise_lib;

    super.onSizeChanged(w, h, oldw, oldh);

    // Dropping from running back to initialise_lib makes the next PISDMonitor pass resend the new
    // size and call PISDInitialise again before the main loop resumes.
    dst_bounds.set(0, 0, w - 1, h - 1);
  }

// ------------------------------------------------------------------ //

  // Hide title and actionbar...for good effect
  public void disable_action_bar()
  {
    if (Build.VERSION.SDK_INT >= 19)
    {
      final View decorView = my_activity.getWindow().getDecorView();
      // From API 19 it uses sticky immersive mode, and the listener restores it whenever the
      // fullscreen flag is cleared; API 11 to 18 hides any action bar, and older versions do
      // nothing.
      decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

      decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
      {
        public void onSystemUiVisibilityChange(int visibility)
        {
          if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
      });
    }
    else if (Build.VERSION.SDK_INT >= 11)
    {
      if (my_activity.getActionBar() != null)
        my_activity.getActionBar().hide();
    }
  }

// ------------------------------------------------------------------ //

  public void disable_hardware_keyboard()
  {
    // Only sets keyboard_failed, so later soft keyboard requests return without trying.
    keyboard_failed = 1;
  }

// ------------------------------------------------------------------ //

  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // IAP?
    if (requestCode == 1001)
    {
      // Each request code goes to its own helper, and each is checked on its own.
      if (pisd_iap != null)
        pisd_iap.onActivityResult(resultCode, data);
    }

    // Scan?
    if (requestCode == PISDSCAN.SCAN_REQUEST_CODE)
    {
      if (pisd_scan != null)
        pisd_scan.onActivityResult(resultCode, data);
    }
  }

// ------------------------------------------------------------------ //

  public void allow_iap_null_callback()
  {
    pisd_iap.AllowNullCallback();
  }

// ================================================================== //
// ===               Android Activity Life Cycle                  === //
// ================================================================== //

  public void Start()
  {
    // Makes this view the activity's content.
    Log.i("PISDLtd", "App started...");

    // Attempt to use the setContentView method
    my_activity.setContentView(this);
  }

// ------------------------------------------------------------------ //

  public void Stop()
  {
    Log.i("PISDLtd", "App stopped in state: " + state + "-" + startup_completed);

    // Once native code is running, it is paused; before that, the managers are told so they can
    // handle their downloads.
    if (startup_completed == true)
    {
      PISDPause();

      // Sound off
      if (sound_thread != null)
      {
        sound_thread = null;
      }
    }
    else
    {
      obb_manager.on_stop();
      tar_manager.on_stop();
    }
  }

// ------------------------------------------------------------------ //

  // Here we restart our downloads if required
  public void Resume()
  {
    // Mirrors Stop: resumes native code if start-up completed, otherwise the downloads.
    Log.i("PISDLtd", "App resumed in state: " + state + "-" + startup_completed);

    // Disable title and action bar
    disable_action_bar();

    if (startup_completed == true)
    {
      // Resume
      Log.i("PISDLtd", "Calling PISDResume()");
      PISDResume();
    }
    else
    {
      // Resume downloads
      obb_manager.on_resume();
      tar_manager.on_resume();
    }

    // The GLSurfaceView's own resume runs last, after native code or the downloads have been
    // resumed.
    super.onResume();
  }

// ------------------------------------------------------------------ //

  public void Pause()
  {
    Log.i("PISDLtd", "App paused...");

    // Only the GLSurfaceView pauses here; native code is paused in Stop.
    super.onPause();
  }

// ================================================================== //
// ===                 Sensor/Feedback Events                     === //
// ================================================================== //

  public void Restart()
  {
    Log.i("PISDLtd", "App restarted...");

    // Sets this view as the content again after a restart.
    my_activity.setContentView(this);
  }

// ------------------------------------------------------------------ //

  public boolean KeyDown(int keyCode, int unicodeChar)
  {
    // Allow volume keys
    if (!alert_dialog_showing && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_VOLUME_UP)
    {
      // Volume keys and any key pressed while a dialog is open return false, so the system handles
      // them.
      PISDKeyEvent(keyCode, unicodeChar, 1);
      if (renderer_thread != null && !renderer_thread.isInterrupted())
        renderer_thread.interrupt();
      return true;
    }
    return false;
  }

// ------------------------------------------------------------------ //

  public boolean KeyUp(int keyCode)
  {
    // Allow volume keys
    if (!alert_dialog_showing && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_VOLUME_UP)
    {
      PISDKeyEvent(keyCode, 0, 0);
      if (renderer_thread != null && !renderer_thread.isInterrupted())
        renderer_thread.interrupt();
      return true;
    }
    return false;
  }

// ------------------------------------------------------------------ //

  public boolean onTouchEvent(MotionEvent event)
  {
    int i;

    // Touches are consumed but not forwarded while a dialog is open.
    if (alert_dialog_showing)
      return true;

    int code = event.getActionMasked();
    switch(code)
    {
      // Pointer id 0 acts as the touch finger; any other pointer id n drives joystick n-1.
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_POINTER_DOWN:
        // Touch finger
        if (event.getPointerId(event.getActionIndex()) == 0)
          PISDTouchDown((int)event.getX(event.getActionIndex()), (int)event.getY(event.getActionIndex()) + keyboard_offset);
        break;
      case MotionEvent.ACTION_UP:
      // When a pointer other than the first lifts, its joystick is centred at 0,0.
      case MotionEvent.ACTION_POINTER_UP:
        // Untouch finger
        if (event.getPointerId(event.getActionIndex()) == 0)
          PISDTouchUp((int)event.getX(event.getActionIndex()), (int)event.getY(event.getActionIndex()) + keyboard_offset);
        // Reset joypad for other pointers
        else
          PISDJoystick(event.getPointerId(event.getActionIndex())-1, 0, 0);
        break;
      case MotionEvent.ACTION_MOVE:
        // Move finger(s)
        for (i = 0; i < event.getPointerCount(); i++)
        {
          if (event.getPointerId(i) == 0)
            PISDTouchMove((int)event.getX(i), (int)event.getY(i) + keyboard_offset);
          else
          {
            // Maps the position to about -100 to 100 around the view centre: with width 1079 the
            // half is 539, so x 0 gives -100 and x 1078 gives 100.
            int joy_x = ((int)event.getX(i) - dst_bounds.width()/2)*100 / (dst_bounds.width() / 2);
            int joy_y = ((int)event.getY(i) - dst_bounds.height()/2)*100 / (dst_bounds.height() / 2);
            PISDJoystick(event.getPointerId(i)-1, joy_x, joy_y);
          }
        }
        break;
    }

    if (renderer_thread != null && !renderer_thread.isInterrupted())
      renderer_thread.interrupt();

    // Every touch event is reported as handled.
    return true;
  }
}
// ------------------------------------------------------------------ //
