package net.pelvolix.muusic.alan.walker;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host here (not one of the tests): opens the player screen
 * named by -Dscreen from its launcher entry, plays Android's part while the screen gets its
 * playlist, and prints the tracks it lists.
 *
 *   mvn -q -B test -Dtest=Start -Dscreen=Audioplayer_1584485623_b548af93ed
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
  @Test
  public void start() throws ClassNotFoundException
  {
    String screen = System.getProperty("screen", "Audioplayer_1584485623_b548af93ed");
    AndroidHost host = new AndroidHost();
    Activity activity = host.launch(Class.forName(getClass().getPackage().getName() + "." + screen)
        .asSubclass(Activity.class));
    RecyclerView tracks = AudioPlayerScreensTest.trackList(activity);
    host.runUntil(() -> tracks.getChildCount() > 0);
    System.out.println(activity.getTitle() + " lists:");
    for (int i = 0; i < tracks.getChildCount(); i++) {
      System.out.println("  " + ((TextView) tracks.getChildAt(i)).getText());
    }
  }
}
