// Stand-in for the non-public library strategy that SystemHelper.createStrategy(1) returns: a
// concrete SystemHelper whose callbacks do nothing and whose queries give neutral answers.
package n2

import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import app.system.SystemHelper

/**
 * Each query returns a constant or hands back its input: both clamps return the position
 * unchanged, isEqualPair compares by equals, isSamePosition by identity, and getScaleFactor gives
 * 1f, so nothing is captured, dragged or dismissed.
 */
open class d_2 : SystemHelper() {
    override fun canHandle(values: s.g_2, request: s.c_2) = false
    override fun isEqualPair(scope: s.g_2, expected: Any?, update: Any?) = expected == update
    override fun onThreadChanged(point: s.f_2, thread: Thread) {}
    override fun isSamePosition(scope: s.g_2, expected: s.f_2, update: s.f_2) = expected === update
    override fun onSizeChanged(size: Int) {}
    override fun tryCaptureView(view: View, pointerId: Float) = false
    override fun onViewLayout(view: View, left: Int, top: Int) {}
    override fun onViewDragged(helper: u_2, left: Float, top: Float) {}
    override fun getViewCount() = 0
    override fun isViewDraggable(view: View) = false
    override fun onViewReleased(view: View, xVelocity: Float, yVelocity: Float) {}
    override fun clampViewPositionHorizontal(view: View, left: Int) = left
    override fun clampViewPositionVertical(view: View, top: Int) = top
    override fun isViewDraggableAt(view: View, touchedAt: Int) = false
    override fun getMarginWidth(params: ViewGroup.MarginLayoutParams) = 0
    override fun onPositionChanged(point: s.f_2, image: s.f_2) {}
    override fun setEnabledState(enabled: Boolean) {}
    override fun setListener(listener: a0.k_2) {}
    override fun onFailure(error: Throwable) {}
    override fun onStateChanged(state: Int) {}
    override fun getLeftLimit() = 0
    override fun getRightLimit() = 0
    override fun getTopLimit() = 0
    override fun getBottomLimit() = 0
    override fun getViewOffset(view: View) = 0
    override fun applyMargins(params: ViewGroup.MarginLayoutParams, margin: Int, width: Int) {}
    override fun getScaleFactor(side: Int) = 1f
    override fun isSwipeDismissed(progress: Float) = false
    override fun shouldSettleSwipe(xVelocity: Float, yAdjusted: Float) = false
    override fun onTypefaceChanged(typeface: Typeface?, flag: Boolean) {}
    override fun getSwipeRange(parent: CoordinatorLayout) = 0
}
