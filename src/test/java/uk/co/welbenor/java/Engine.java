package uk.co.welbenor.java;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/** The test's view of a run: the log, as "tag: message", and the GL thread's frames. */
class Engine
{
  static List<String> log()
  {
    List<String> lines = new ArrayList<String>();
    for (ShadowLog.LogItem item : ShadowLog.getLogs())
      lines.add(item.tag + ": " + item.msg);
    return lines;
  }

  /** The engine's calls so far, as the stand-in logged them. */
  static List<String> calls()
  {
    List<String> calls = new ArrayList<String>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("pisdlib"))
      calls.add(item.msg);
    return calls;
  }

  static String last_call()
  {
    List<String> calls = calls();
    return calls.get(calls.size() - 1);
  }

  /** Calls one of PISDVIEW's private callbacks as the engine does */
  static Object callback(String name, Object... args) throws Exception
  {
    for (Method m : PISDVIEW.class.getDeclaredMethods())
      if (m.getName().equals(name))
      {
        m.setAccessible(true);
        return m.invoke(null, args);
      }
    throw new NoSuchMethodException(name);
  }

  static PISDVIEW view(Activity activity)
  {
    return (PISDVIEW)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  /** PISDACTIVITY launched, with frames until the engine's main loop runs */
  static PISDACTIVITY started()
  {
    PISDACTIVITY activity = Robolectric.buildActivity(PISDACTIVITY.class).setup().get();
    frames_until(view(activity), "PISDRunMainLoop");
    return activity;
  }

  /** Does the GL thread's part: frames until the log shows the given line anew, at most 50. */
  static void frames_until(PISDVIEW view, String line)
  {
    PISDRenderer renderer = new PISDRenderer();
    renderer.set_view(view);
    int from = log().size();
    for (int i = 0; i < 50 && !log().subList(from, log().size()).toString().contains(line); i++)
    {
      renderer.onDrawFrame(null);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** Each part is found in the log, after the one before it; a line from another thread is waited for. */
  static void assert_in_order(String... parts) throws InterruptedException
  {
    int at = 0;
    for (String part : parts)
    {
      for (int wait = 0; wait < 50 && find(part, at) < 0; wait++)
        Thread.sleep(100);
      at = find(part, at);
      assertTrue(part + " after line " + at + " of " + log(), at >= 0);
    }
  }

  private static int find(String part, int from)
  {
    List<String> lines = log();
    for (int i = Math.max(from, 0); i < lines.size(); i++)
      if (lines.get(i).contains(part))
        return i;
    return -1;
  }

  /** PISDMonitor's part for the TAR manager: Process once a frame on the main thread, until it ends */
  static void tar_frames(PISDTARMANAGER manager) throws InterruptedException
  {
    for (int i = 0; i < 500 && PISDTARMANAGER.status != PISDTARMANAGER.STATUS_finished && PISDTARMANAGER.status != PISDTARMANAGER.STATUS_error_exit_app; i++)
    {
      manager.Process();
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    Thread.sleep(201); // the dialog's text changes at most every 200 ms
    manager.Process();
  }

  /** An HTTP server on 127.0.0.1 that serves src/test/res/raw's files by name, and 404 for others */
  static String serve_raw_resources() throws IOException
  {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      File file = new File("src/test/res/raw" + exchange.getRequestURI().getPath());
      byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
      exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }
}
