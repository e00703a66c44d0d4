/*
 * Checks that ColumnGridLayoutManager fits its span count to the laid-out width only on large
 * screens. Each case builds a fresh activity and RecyclerView and sets the view as content at a
 * fixed width of 1600 px, one or more times. It idles the main looper so layout runs, then reads
 * the span count. Attaching several times shows the count does not drift with repeated layouts.
 */
package com.lordezo.saadalghamdikoran;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

   /**
    * Shows a RecyclerView 1600 px wide with a ColumnGridLayoutManager of 3 spans, attaching it the given number of
    * times; returns the count after the last layout.
    */
   private int spanCountAfterLayout(int attachments) {
      Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
      RecyclerView recyclerView = new RecyclerView(activity);
      ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
      recyclerView.setLayoutManager(layoutManager);
      for (int i = 0; i < attachments; i++) {
         activity.setContentView(recyclerView, new ViewGroup.LayoutParams(1600, ViewGroup.LayoutParams.MATCH_PARENT));
         shadowOf(Looper.getMainLooper()).idle();
      }
      // Confirms the premise that the view got the full 1600 px, even though the mdpi screen is
      // only 1200 px wide.
      assertEquals(1600, recyclerView.getWidth());
      return layoutManager.getSpanCount();
   }

   @Test
   @Config(qualifiers = "w1200dp-h800dp-xlarge-mdpi")
   public void largeScreenSpanCountFollowsTheWidthAfterLayout() {
      // Screen 1200 and 3 spans give columns of 400; a 1600 wide view fits 4 of them, however often it is attached.
      assertEquals(4, spanCountAfterLayout(1));
      assertEquals(4, spanCountAfterLayout(3));
   }

   @Test
   @Config(qualifiers = "w1200dp-h800dp-normal-mdpi")
   public void normalScreenKeepsTheSpanCount() {
      // On a normal size class, the span count given to the constructor is kept after layout.
      assertEquals(3, spanCountAfterLayout(1));
   }
}
