/*
 * Smooth-scrolls a vertical RecyclerView so that a given adapter position ends with its top edge
 * at the list's start, not merely somewhere on screen. snapToTargetPosition builds a
 * LinearSmoothScroller whose onTargetFound, once the target view is laid out, replaces the default
 * distance with the gap between the view's decorated top and the start padding. It then animates
 * that gap with the scroller's decelerate interpolator.
 */
package com.velrero.vendingmachine.fragment

import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.SmoothScroller.ScrollVectorProvider

class VerticalStartSnapHelper(val mRecyclerView: RecyclerView) {
  private val TAG = javaClass.canonicalName

  fun snapToTargetPosition(position: Int) {
    // Targeted smooth scrolling needs a layout manager that reports scroll vectors; any other
    // layout manager is left alone.
    if (mRecyclerView.layoutManager !is ScrollVectorProvider) {
      return
    }
    val layoutManager = mRecyclerView.layoutManager!!
    val smoothScroller =
            createScroller(layoutManager)
    Log.e(TAG, "smoothScroller:$smoothScroller")
    if (smoothScroller != null) {
      if (position == RecyclerView.NO_POSITION) {
        return
      }
      smoothScroller.targetPosition = position
      mRecyclerView.layoutManager!!.startSmoothScroll(smoothScroller)
    }
  }

  private fun createScroller(layoutManager: RecyclerView.LayoutManager): LinearSmoothScroller? {
    return createSnapScroller(layoutManager)

  }

  private fun createSnapScroller(layoutManager: RecyclerView.LayoutManager): LinearSmoothScroller? {
    return if (layoutManager !is ScrollVectorProvider) {
      // Return null if no snap possible
      null
    } else object : LinearSmoothScroller(mRecyclerView.context) {


      protected override fun onTargetFound(
              targetView: View,
              state: RecyclerView.State,
              action: Action
      ) {
        val snapDistances =
                calculateDistanceToFinalSnap(mRecyclerView.layoutManager!!, targetView)!!
        val dx = snapDistances[0]
        val dy = snapDistances[1]
        // The time comes from the larger offset; a zero offset gives zero time, so no update is
        // made when the view already sits at the start.
        val time = calculateTimeForScrolling(Math.max(Math.abs(dx), Math.abs(dy)))
        if (time > 0) {
          action.update(dx, dy, time, mDecelerateInterpolator)
        }
      }

      override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
        // Milliseconds per pixel: at 400 dpi this gives 0.25 ms, so a 400 px scroll takes about
        // 100 ms, four times slower than the library default of 25f / densityDpi.
        return 100f / displayMetrics.densityDpi
      }
    }
  }

  private fun calculateDistanceToFinalSnap(
          layoutManager: RecyclerView.LayoutManager,
          targetView: View
  ): IntArray? {
    val out = IntArray(2)
    if (layoutManager.canScrollVertically()) {
      out[1] = distanceToStart(
              layoutManager, targetView,
              getVerticalHelper(layoutManager)
      )
    } else {
      out[1] = 0
    }
    return out
  }

  private fun distanceToStart(
          layoutManager: RecyclerView.LayoutManager,
          targetView: View, helper: OrientationHelper
  ): Int {

    // For example, a view whose decorated top is at 250 px, in a list with 40 px top padding and
    // clipToPadding set, needs a 210 px scroll.
    return (helper.getDecoratedStart(targetView)
            - if (layoutManager.clipToPadding) helper.startAfterPadding else 0)
  }

  private fun getVerticalHelper(layoutManager: RecyclerView.LayoutManager): OrientationHelper {
    val helper = OrientationHelper.createVerticalHelper(layoutManager)
    return helper
  }
}
