/*
 * Exercises SystemHelper's static wrappers around platform and androidx calls: key dispatch, focus
 * search geometry, text metrics and spacing, typeface weight, edge effects, action mode callbacks,
 * pooling containers, elevation, icon clickability and small argument checks. It also covers the
 * small value classes LazyValue, Pair, Failure, Page and Step. Native graphics mode gives real
 * font metrics and typefaces, so the text assertions compare against what the view's own paint
 * reports. Each test builds its own views from the app context or a Material-themed wrapper, so no
 * view is shared between tests.
 */
package app.system

import android.content.res.Configuration
import android.graphics.Rect
import android.graphics.Typeface
import android.view.ActionMode
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ContextThemeWrapper
import android.widget.EdgeEffect
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.text.PrecomputedTextCompat
import androidx.core.view.KeyEventDispatcher
import androidx.customview.poolingcontainer.PoolingContainerListener
import androidx.customview.poolingcontainer.addPoolingContainerListener
import app.core.KillReason
import app.setup.ModeSwitchMap
import app.setup.Page
import app.setup.Step
import app.setup.StepType
import app.util.Failure
import app.util.LazyValue
import app.util.Pair
import com.dalmevex.dozeoff.app
import com.google.android.material.internal.CheckableImageButton
import com.google.android.material.shape.MaterialShapeDrawable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemProperties

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HelpersTest {

    /**
     * Material components read theme attributes, so their views and drawables are built from this
     * wrapper. A new wrapper is made on every access.
     */
    private val themed get() = ContextThemeWrapper(app, com.google.android.material.R.style.Theme_MaterialComponents)

    @Test
    fun keysGoToTheComponent() {
        val event = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)
        // With no component the helper reports the key as not handled.
        assertFalse(SystemHelper.dispatchKeyEvent(null, null, null, event))
        var seen: KeyEvent? = null
        val component = KeyEventDispatcher.Component { seen = it; true }
        // The component's result is passed back, and it receives the same event instance.
        assertTrue(SystemHelper.dispatchKeyEvent(component, View(app), null, event))
        assertSame(event, seen)
        // From API 28 the platform runs the unhandled-key listeners itself.
        assertFalse(SystemHelper.dispatchUnhandledKeyEventBeforeCallback(View(app), event))
    }

    @Test
    fun focusGeometryMeasuresInEachDirection() {
        // 17 is View.FOCUS_LEFT and 66 is FOCUS_RIGHT. Going left, the destination spanning 10 to
        // 60 lies behind the source spanning 50 to 80, so it counts as past; going right it does
        // not.
        assertTrue(SystemHelper.isPastInDirection(17, Rect(50, 0, 80, 10), Rect(10, 0, 60, 10)))
        assertFalse(SystemHelper.isPastInDirection(66, Rect(50, 0, 80, 10), Rect(10, 0, 60, 10)))
        // The gap to the right is destination left minus source right: 130 - 100 = 30. An overlap
        // of -10 reads as 0, not a negative gap.
        assertEquals(30, SystemHelper.getGapInDirection(66, Rect(0, 0, 100, 10), Rect(130, 0, 150, 10)))
        assertEquals(0, SystemHelper.getGapInDirection(66, Rect(0, 0, 100, 10), Rect(90, 0, 150, 10)))
        // For a left move the centre distance is taken across the vertical axis: centres at y 10
        // and 20 give 10.
        assertEquals(10, SystemHelper.getCenterDistanceInDirection(17, Rect(0, 0, 10, 20), Rect(0, 10, 10, 30)))
        // 130 is FOCUS_DOWN, so the beam is horizontal. Rects touching at x = 10 count as
        // overlapping, while vertical spans 0 to 10 and 11 to 20 do not.
        assertTrue(SystemHelper.isOverlappingInDirection(130, Rect(0, 0, 10, 10), Rect(10, 50, 20, 60)))
        assertFalse(SystemHelper.isOverlappingInDirection(17, Rect(0, 0, 10, 10), Rect(0, 11, 10, 20)))
        val source = Rect(0, 0, 100, 100)
        // rect1 in the beam beats rect2 outside it, unless rect2 lies fully ahead and much closer.
        assertTrue(SystemHelper.isBetterCandidate(130, source, Rect(0, 150, 100, 200), Rect(200, 90, 300, 95)))
        assertFalse(SystemHelper.isBetterCandidate(130, source, Rect(0, 150, 100, 200), Rect(200, 110, 300, 140)))
        assertFalse(SystemHelper.isBetterCandidate(130, source, Rect(200, 150, 300, 200), Rect(0, 150, 100, 200)))
        // Directions 1 and 2 are FOCUS_BACKWARD and FOCUS_FORWARD, which have no geometry, so both
        // helpers reject them.
        assertThrows(IllegalArgumentException::class.java) { SystemHelper.getGapInDirection(1, source, source) }
        assertThrows(IllegalArgumentException::class.java) { SystemHelper.isPastInDirection(2, source, source) }
    }

    @Test
    fun textHelpersSetMetricsBaselinesAndSpacing() {
        val text = AppCompatTextView(themed)
        text.text = "DozeOff"
        assertEquals(PrecomputedTextCompat.Params(text.textMetricsParams), SystemHelper.getTextMetricsParams(text))
        SystemHelper.setFirstBaselineToTopHeight(text, 40)
        assertEquals(40, text.firstBaselineToTopHeight)
        // Mirrors the helper's choice of descent: bottom when font padding is on, descent
        // otherwise. The requested height minus that value becomes bottom padding, so 20 is
        // expected.
        val descent = text.paint.fontMetricsInt.let { if (text.includeFontPadding) it.bottom else it.descent }
        SystemHelper.setLastBaselineToBottomHeight(text, descent + 20)
        assertEquals(20, text.paddingBottom)
        // Extra line spacing is the requested pixels minus the font metrics height, so height + 6
        // gives 6.
        val height = text.paint.getFontMetricsInt(null)
        SystemHelper.setLineSpacingPx(text, height + 6)
        assertEquals(6f, text.lineSpacingExtra)
        assertThrows(IllegalArgumentException::class.java) { SystemHelper.setLineSpacingPx(text, -1) }

        SystemHelper.setTooltipText(text, "Tip")
        assertEquals("Tip", text.tooltipText)

        // The adjustment is added to the typeface weight. 400 + 300 gives 700, and 900 + 300 is
        // capped at 1000. With no adjustment the helper returns null.
        val bold = Configuration().apply { fontWeightAdjustment = 300 }
        assertEquals(700, SystemHelper.adjustTypefaceWeight(bold, Typeface.create(null, 400, false))!!.weight)
        assertEquals(1000, SystemHelper.adjustTypefaceWeight(bold, Typeface.create(null, 900, true))!!.weight)
        assertNull(SystemHelper.adjustTypefaceWeight(Configuration().apply { fontWeightAdjustment = 0 }, Typeface.DEFAULT))
    }

    @Test
    fun viewHelpersPullEdgesWrapModesAndNotifyContainers() {
        val edge = EdgeEffect(app)
        val twin = EdgeEffect(app)
        assertEquals(0f, SystemHelper.getEdgeEffectDistance(edge))
        // From API 31 the pull goes through onPullDistance and returns what it consumed.
        assertEquals(twin.onPullDistance(0.2f, 0.5f), SystemHelper.onPullEdgeEffect(edge, 0.2f, 0.5f))
        // Both effects received the same pull, so the helper's distance must match the platform's.
        assertEquals(twin.distance, SystemHelper.getEdgeEffectDistance(edge))

        val callback = object : ActionMode.Callback {
            override fun onCreateActionMode(mode: ActionMode?, menu: Menu?) = true
            override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?) = true
            override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?) = true
            override fun onDestroyActionMode(mode: ActionMode?) {}
        }
        // On this SDK wrapping returns the callback unchanged, and unwrapping an OreoCallback
        // returns its inner callback.
        assertSame(callback, SystemHelper.wrapActionModeCallback(callback, TextView(app)))
        assertSame(callback, SystemHelper.unwrapActionModeCallback(OreoCallback(callback, TextView(app))))

        val root = FrameLayout(app)
        val child = View(app)
        root.addView(child)
        var released = 0
        child.addPoolingContainerListener(PoolingContainerListener { released++ })
        // The walk reaches children of the given root, so the child's listener runs exactly once.
        SystemHelper.notifyPoolingContainers(root)
        assertEquals(1, released)

        // Ancestor elevations are summed, 4 + 2 = 6; the view's own elevation is 0.
        val outer = FrameLayout(app).apply { elevation = 4f }
        val inner = FrameLayout(app).apply { elevation = 2f }
        val view = View(app)
        outer.addView(inner)
        inner.addView(view)
        val drawable = MaterialShapeDrawable.createWithElevationOverlay(themed)
        SystemHelper.updateParentElevation(view, drawable)
        assertEquals(6f, drawable.parentAbsoluteElevation)

        val icon = CheckableImageButton(themed)
        // A null listener makes the icon unfocusable and hides it from accessibility. A listener
        // makes it focusable and long-clickable but leaves it unclickable.
        SystemHelper.setIconClickable(icon, null)
        assertFalse(icon.isFocusable)
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_NO, icon.importantForAccessibility)
        SystemHelper.setIconClickable(icon) { true }
        assertTrue(icon.isFocusable && icon.isLongClickable && !icon.isClickable)
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_YES, icon.importantForAccessibility)

        val event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0).apply { source = 0x1002 }
        // Every bit of the asked source must be present: 0x1002 & 0x3 is 0x2, not 0x3, so the
        // second check fails.
        assertTrue(SystemHelper.isFromSource(event, 0x1002))
        assertFalse(SystemHelper.isFromSource(event, 0x3))
    }

    @Test
    fun smallChecksAndMappings() {
        // 0x10 has only bit 4 set, so the index is 4. 3 has two bits set and is rejected.
        assertEquals(4, SystemHelper.flagToIndex(0x10))
        assertThrows(IllegalArgumentException::class.java) { SystemHelper.flagToIndex(3) }
        assertEquals(ImageView.ScaleType.CENTER_CROP, SystemHelper.toScaleType(5))
        assertEquals(ImageView.ScaleType.CENTER, SystemHelper.toScaleType(4))
        assertEquals("no", assertThrows(IllegalArgumentException::class.java) { SystemHelper.checkArgument(false, "no") }.message)
        assertEquals("gone", assertThrows(NullPointerException::class.java) { SystemHelper.requireNonNull(null, "gone") }.message)
        // The read value is trimmed, and a missing property reads as an empty string.
        ShadowSystemProperties.override("ro.test.value", " v ")
        assertEquals("v", SystemHelper.readSystemProperty("ro.test.value"))
        assertEquals("", SystemHelper.readSystemProperty("ro.test.missing"))
        assertTrue(SystemHelper.getEmojiConsistencySet().all { it is IntArray })
        assertNull(SystemHelper.createEmojiProviderConfig(app))
        val cause = IllegalStateException("x")
        // The wrapped exception is rethrown as the same instance. A value that is not a Failure
        // returns normally.
        assertSame(cause, assertThrows(IllegalStateException::class.java) { SystemHelper.throwIfFailure(Failure(cause)) })
        SystemHelper.throwIfFailure("fine")
        assertTrue(SystemHelper.createStrategy(1) is n2.d_2)
        assertTrue(SystemHelper.createStrategy(0) is n2.i)
        assertEquals(1, ModeSwitchMap.`$SwitchMap$app$core$KillReason`[KillReason.OPPO_MANAGER.ordinal])
        assertEquals(0, ModeSwitchMap.`$SwitchMap$app$core$KillReason`[KillReason.SWIPED.ordinal])
    }

    @Test
    fun smallValueClasses() {
        var runs = 0
        // The first initializer run throws and leaves the value unset, so the next getValue runs
        // it again. Once it succeeds the result is cached, the initializer is dropped, and runs
        // stays at 2.
        val lazy = LazyValue { runs++; if (runs == 1) throw IllegalStateException() else "value" }
        assertEquals("Lazy value not initialized yet.", lazy.toString())
        assertThrows(IllegalStateException::class.java) { lazy.getValue() }
        assertEquals("value", lazy.getValue())
        assertEquals("value", lazy.getValue())
        assertEquals(2, runs)
        assertNull(lazy.initializer)

        // A null first element adds nothing to the hash, so Pair(null, 5) hashes to 5.
        assertEquals(Pair(null, 5), Pair(null, 5))
        assertEquals(5, Pair(null, 5).hashCode())
        assertNotEquals(Pair(1, 5), Pair(2, 5))
        // Failure compares by its cause and is never equal to the bare exception.
        assertEquals(Failure(cause), Failure(cause))
        assertNotEquals(Failure(cause), cause)

        // Equality and hash cover every field, so a single differing field makes the values
        // unequal.
        assertEquals(Page(true, "a", "b"), Page(true, "a", "b"))
        assertNotEquals(Page(true, "a", "b"), Page(false, "a", "b"))
        val step = Step(StepType.BRAND, 3, "t", "d", "b", 1, null)
        assertEquals(step, Step(StepType.BRAND, 3, "t", "d", "b", 1, null))
        assertEquals(step.hashCode(), Step(StepType.BRAND, 3, "t", "d", "b", 1, null).hashCode())
        assertNotEquals(step, Step(StepType.BRAND, 4, "t", "d", "b", 1, null))
    }

    /**
     * JUnit builds a new instance for each test, so every test gets this exception afresh.
     */
    private val cause = RuntimeException("c")
}
