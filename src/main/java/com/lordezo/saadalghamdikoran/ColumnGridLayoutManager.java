package com.lordezo.saadalghamdikoran;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

import unnamed.ScreenUtils;

/**
 * A GridLayoutManager that adjusts its span count to the width of its RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

   /**
    * This mirrors the base span count through setSpanCount(). Computed counts bypass it, so each
    * computation starts from the base count.
    */
   protected int              spanCount;
   protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);

   public ColumnGridLayoutManager(Context context, int spanCount) {
      super(context, spanCount);
   }

   /**
    * On large screens, this tries counts from spanCount up to spanCount+8 and keeps the one whose
    * column width is closest to screenWidth/spanCount. It never returns fewer columns than it was
    * given. Example: screen 1200, spanCount 3, container 1600 gives item 400; trying 3→533 and
    * 4→400 yields 4.
    */
   protected final int computeSpanCount(int spanCount) {
      final int MAX_SCALE_STEPS = 9;
      // Bail out if not yet attached to a RecyclerView
      RecyclerView recyclerView = recyclerRef.get();
      if (recyclerView == null) return spanCount;
      // Bail out and recompute after the next layout if the recyclerView width is zero.
      if (recyclerView.getWidth() == 0) {
         // A new one-shot listener is added on each call made while the width is zero.
         recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));
         return spanCount;
      }
      // Do the actual calculation
      final Context context = recyclerView.getContext();
      if (ScreenUtils.isLargeScreen(context)) {
         final int containerWidth = recyclerView.getWidth();
         final int screenWidth = ScreenUtils.getScreenWidth(context);
         final int itemWidth = screenWidth/spanCount;
         int minWidthDifference = Integer.MAX_VALUE;
         int minSpanCount = spanCount;
         int lastWidthDifference = Integer.MAX_VALUE;
         // Pick the span count whose column width is closest to the item width
         for (int i=spanCount; i<spanCount+MAX_SCALE_STEPS; i++) {
            int newWidth = containerWidth/i;
            int widthDifference = Math.abs(newWidth - itemWidth);
            if (widthDifference < minWidthDifference) {
               minWidthDifference = widthDifference;
               minSpanCount = i;
            } else if (widthDifference > lastWidthDifference) {
               // Differences shrink and then grow as the count rises, so once one grows, later
               // counts cannot do better.
               break;
            }
            lastWidthDifference = widthDifference;
         }
         return minSpanCount;
      } else {
         return spanCount;
      }
   }

   @Override
   public void onAttachedToWindow(RecyclerView view) {
      super.onAttachedToWindow(view);
      recyclerRef = new WeakReference<RecyclerView>(view);
      // The result goes to the superclass alone, so later calls still start from the base count.
      super.setSpanCount(computeSpanCount(spanCount));
   }

   @Override
   public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
      super.onDetachedFromWindow(view, recycler);
      // With the reference cleared, computeSpanCount() returns its input unchanged. The weak
      // reference itself avoids keeping the view alive.
      recyclerRef = new WeakReference<RecyclerView>(null);
   }

   @Override
   public void setSpanCount(int spanCount) {
      super.setSpanCount(spanCount);
      this.spanCount = spanCount;
   }


   public final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

      private RecyclerView recyclerView;

      public GlobalLayoutListener(RecyclerView recyclerView) {
         super();
         this.recyclerView = recyclerView;
      }

      @Override
      public final void onGlobalLayout() {
         // Remove this listener so it runs only once
         // removeGlobalOnLayoutListener() is the name before API 16;
         // removeOnGlobalLayoutListener() replaces it from API 16.
         if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
         } else {
            recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
         }

         // Do the actual calculation; the result bypasses setSpanCount() so the base count stays.
         ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
      }
   }
}
