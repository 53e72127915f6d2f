/*
 * Tests RATING's rating prompt against a plain Activity's "rating" preferences. The prompt needs
 * enabling, a store install, enough launches and enough time since the first launch. The tests
 * also cover what each of its three buttons does and which store URI Rate opens. The names fix the
 * run order, so prompt_… runs before rate_… and sees RATING before it is enabled.
 */
package uk.co.welbenor.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.view.View;

import java.util.ArrayList;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

// RATING's settings last for the process: the first test runs before enable_rating_prompt.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class RatingTest
{
  private static final String GOOGLE_PLAY = "market://details?id=uk.co.welbenor.java";
  private static final String AMAZON_APP = "amzn://apps/android?p=uk.co.welbenor.java";
  private static final String AMAZON_WEB = "http://www.amazon.com/gp/mas/dl/android?p=uk.co.welbenor.java";

  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
  private final SharedPreferences settings = activity.getSharedPreferences("rating", 0);

  /** A check as PISDMonitor runs it once a start; then the prompt it showed, or null */
  private Dialog check(boolean google_play, boolean amazon)
  {
    // After a reset, getLatestDialog returns only a dialog this check showed, or null.
    ShadowDialog.reset();
    RATING.check_for_prompt(activity, google_play, amazon);
    return ShadowDialog.getLatestDialog();
  }

  private void first_launch_seconds_ago(int seconds)
  {
    // Stored in milliseconds; 61 seconds, for example, stores now minus 61000.
    settings.edit().putLong("first_launch", System.currentTimeMillis() - seconds * 1000L).commit();
  }

  private static Button button(Dialog prompt, String label)
  {
    ArrayList<View> found = new ArrayList<View>();
    prompt.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
    for (View view : found)
      if (view instanceof Button)
        return (Button)view;
    return null;
  }

  private static void click(Dialog prompt, String label)
  {
    button(prompt, label).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void prompt_waits_for_a_store_install_launches_and_time()
  {
    assertNull(check(true, false));
    RATING.enable_rating_prompt(60, 3, "Game", GOOGLE_PLAY, AMAZON_APP, AMAZON_WEB);
    // With neither store, there is no prompt and no launch is counted.
    assertNull(check(false, false));
    assertEquals(0, settings.getLong("launch_count", 0));

    // Each check from a store counts one launch, so two checks give 2.
    assertNull(check(true, false));
    assertNull(check(true, false));
    assertEquals(2, settings.getLong("launch_count", 0));
    // The third launch comes at 59 seconds, below the 60 given above, so there is still no prompt;
    // at 61 seconds the next check shows one.
    first_launch_seconds_ago(59);
    assertNull(check(true, false));
    first_launch_seconds_ago(61);
    Dialog prompt = check(true, false);
    assertEquals("Please Rate Game", shadowOf(prompt).getTitle());
    for (String label : new String[] { "Rate Game", "Remind me later", "No, thanks" })
      assertEquals(label, button(prompt, label).getText());

    // Remind me later closes the prompt without starting anything, and the very next check prompts
    // again.
    click(prompt, "Remind me later");
    assertFalse(prompt.isShowing());
    assertNull(shadowOf(activity).getNextStartedActivity());
    // No, thanks stops the prompts for good.
    click(check(true, false), "No, thanks");
    assertNull(check(true, false));
  }

  @Test
  public void rate_opens_the_store_of_the_first_launch()
  {
    RATING.enable_rating_prompt(60, 3, "Game", GOOGLE_PLAY, AMAZON_APP, AMAZON_WEB);
    ResolveInfo browser = new ResolveInfo();
    browser.activityInfo = new ActivityInfo();
    browser.activityInfo.packageName = "browser";
    browser.activityInfo.name = "Browser";
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(AMAZON_WEB)), browser);
    for (String store : new String[] { GOOGLE_PLAY, AMAZON_WEB, AMAZON_APP })
    {
      // Preferences are cleared so that each store's run starts again from a first launch.
      settings.edit().clear().commit();
      // The first launch's store is recorded here: Google Play for GOOGLE_PLAY, and Amazon for
      // both Amazon URIs.
      check(store == GOOGLE_PLAY, store != GOOGLE_PLAY);
      first_launch_seconds_ago(61);
      // A later launch reported as Google Play does not change the store that Rate opens.
      check(true, false);
      // For AMAZON_WEB, no app takes the Amazon URI, only a browser the web URL
      shadowOf(activity.getApplication()).checkActivities(store == AMAZON_WEB);
      // At 61 seconds and three launches the prompt appears; Rate starts the store URI of the
      // first launch.
      click(check(true, false), "Rate Game");
      assertEquals(store, shadowOf(activity).getNextStartedActivity().getDataString());
      // Once Rate has been clicked, no further prompt appears.
      assertNull(check(true, false));
    }
  }
}
