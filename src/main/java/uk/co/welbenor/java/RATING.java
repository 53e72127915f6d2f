/*
 * Decides on each call whether to show a rate-this-app dialog, keeping its counters in the
 * preferences file named "rating". Nothing happens unless the app came from a recognised store,
 * enable_rating_prompt has supplied settings, and no finished flag is stored. Each call that gets
 * that far adds one to a stored launch count and records the first launch time. The dialog appears
 * once the count reaches the minimum and the minimum time since the first launch has passed.
 * Rating or declining stores the finished flag; "Remind me later" only closes the dialog.
 */
package uk.co.welbenor.java;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

// ------------------------------------------------------------------ //

public class RATING
{
  /**
   * Held statically and filled in by enable_rating_prompt.
   */
  private static int rating_min_time_secs = 0;
  private static int rating_min_launches = 0;
  private static String rating_app_title = "";
  private static String rating_googleplay_uri = "";
  private static String rating_amazon_uri = "";
  private static String rating_amazon_url = "";

// ------------------------------------------------------------------ //

  public static void check_for_prompt(Context context, boolean google_play, boolean amazon)
  {
    // Only when installed from Google Play or Amazon
    if (google_play == false && amazon == false)
    {
      Log.i("PISDLtd", "Rating: Skipped as not installed from Google or Amazon\n");
      return;
    }

    // No settings specified yet
    if (rating_app_title == "")
      return;

    Log.i("PISDLtd", "Rating: Enabled\n");
    
    // If rating dialog completed
    SharedPreferences settings = context.getSharedPreferences("rating", 0);
    if (settings.getBoolean("finished", false) == true)
    {
      Log.i("PISDLtd", "Rating: Finished\n");
      return;
    }

    // Increment launch counter
    SharedPreferences.Editor editor = settings.edit();
    // The count is committed before the minimum checks, so every launch counts, including ones
    // that stop early; with a minimum of 3, the third call is the first to pass.
    long launch_count = settings.getLong("launch_count", 0) + 1;
    editor.putLong("launch_count", launch_count);

    // Grab first launch time
    long now = 0;
    long first_launch = settings.getLong("first_launch", 0);
    // The store flag is stored with the first launch, and the dialog later uses the stored value
    // rather than the current arguments.
    if (first_launch == 0)
    {
      now = System.currentTimeMillis();
      editor.putLong("first_launch", now);
      editor.putBoolean("amazon", amazon);
      first_launch = now;
    }
    editor.commit();

    // Enough times?
    if (launch_count < rating_min_launches)
    {
      Log.i("PISDLtd", "Rating: Not yet...too few launches\n");
      return;
    }

    // Enough time passed?
    now = System.currentTimeMillis();
    // The seconds are multiplied as a long so large values do not overflow: 86400 seconds becomes
    // 86,400,000 ms.
    if (now <= first_launch + rating_min_time_secs*1000L)
    {
      Log.i("PISDLtd", "Rating: Not yet...not long enough\n");
      return;
    }

    // Show the prompt
    show_prompt(context, editor, settings.getBoolean("amazon", false));
  }

// ------------------------------------------------------------------ //

  public static void enable_rating_prompt(int seconds, int launches, String title, String googleplay_uri, String amazon_uri, String amazon_url)
  {
    rating_min_time_secs = seconds;
    rating_min_launches = launches;
    rating_app_title = title;
    rating_googleplay_uri = googleplay_uri;
    rating_amazon_uri = amazon_uri;
    rating_amazon_url = amazon_url;
  }

// ------------------------------------------------------------------ //

  private static void show_prompt(final Context context, final SharedPreferences.Editor editor, final boolean amazon)
  {
    Log.i("PISDLtd", "Rating: Its time!\n");

    final Dialog dialog = new Dialog(context);
    dialog.setTitle("Please Rate " + rating_app_title);

    LinearLayout ll = new LinearLayout(context);
    ll.setOrientation(LinearLayout.VERTICAL);

    TextView tv = new TextView(context);
    tv.setText("If you enjoy playing " + rating_app_title + ", please take a moment to rate it. Thanks for your support!");
    tv.setWidth(240);
    tv.setPadding(4, 0, 4, 10);
    ll.addView(tv);

    Button b1 = new Button(context);
    b1.setText("Rate " + rating_app_title);
    b1.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Set before opening the store, so this prompt never appears again.
        editor.putBoolean("finished", true);
        editor.commit();

        // Tries the app URI first and falls back to the web URL if nothing handles it; the
        // new-task flag lets a context that is not an activity start them.
        if (amazon)
        {
          try
          {
		    Intent app_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(rating_amazon_uri));
            app_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(app_intent);
          }
          catch (ActivityNotFoundException anfe)
          {
            Intent web_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(rating_amazon_url));
            web_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(web_intent);
          }
        }
        else
        {
          context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(rating_googleplay_uri)));
        }
        if (dialog.isShowing())
          dialog.dismiss();
      }
    });
    ll.addView(b1);

    Button b2 = new Button(context);
    b2.setText("Remind me later");
    b2.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Only closes the dialog; the counts are already past both minimums, so the next call
        // shows it again.
        if (dialog.isShowing())
          dialog.dismiss();
      }
    });
    ll.addView(b2);

    Button b3 = new Button(context);
    b3.setText("No, thanks");
    b3.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Stores the refusal so later checks return early.
        editor.putBoolean("finished", true);
        editor.commit();
        if (dialog.isShowing())
          dialog.dismiss();
      }
    });
    ll.addView(b3);

    dialog.setContentView(ll);

    // Time to show!
    dialog.show();
  }

// ------------------------------------------------------------------ //
}
