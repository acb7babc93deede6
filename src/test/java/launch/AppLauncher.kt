/*
 * The start command (README): launches the app under Robolectric through its launcher intent,
 * prints the text of every visible view on screen, top to bottom (a dialog on top after the
 * activity), and saves a picture of the screen to target/screen.png. Not part of the test suite:
 * run it with -Dtest=AppLauncher. -Ddozeoff.returning=true starts it as a returning user (intro
 * and onboarding done, Max protection on).
 */
package launch

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {

    @Test
    fun start() {
        val context: Context = RuntimeEnvironment.getApplication()
        if (System.getProperty("dozeoff.returning") == "true") {
            context.getSharedPreferences("dozeoff_prefs", 0).edit().putBoolean("intro_shown", true)
                .putBoolean("onboarding_complete", true).putInt("protection_level", 2)
                .putBoolean("protection_enabled", true).commit()
        }
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(launch.component!!.className) as Class<android.app.Activity>
        val activity = Robolectric.buildActivity(screen, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val next = shadowOf(activity).nextStartedActivity
        println("== ${activity.javaClass.simpleName}" + if (activity.isFinishing) " (finishing)" else "")
        if (next != null) println("   hands off to ${next.component?.className}")
        val decor = activity.window.decorView
        val bitmap = draw(decor)
        printTexts(decor)
        val dialog = ShadowDialog.getLatestDialog()
        if (dialog != null && dialog.isShowing) {
            println("== dialog")
            val dialogView = dialog.window!!.decorView
            val canvas = Canvas(bitmap)
            canvas.drawColor(Color.argb(120, 0, 0, 0))
            val picture = draw(dialogView, 960)
            printTexts(dialogView)
            canvas.drawBitmap(picture, 60f, ((bitmap.height - picture.height) / 2).toFloat(), null)
        }
        File("target").mkdirs()
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== saved target/screen.png")
    }

    private fun draw(view: View, width: Int = 1080): Bitmap {
        view.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            if (width == 1080) View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY)
            else View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST),
        )
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        val bitmap = Bitmap.createBitmap(view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }

    /** Prints the text of each view that shows on screen, ordered by its place from the top. */
    private fun printTexts(root: View) {
        val texts = mutableListOf<Pair<Rect, String>>()
        fun collect(view: View, x: Int, y: Int, clip: Rect) {
            val rect = Rect(x, y, x + view.width, y + view.height)
            if (view.visibility != View.VISIBLE || !rect.intersect(clip)) return
            if (view is TextView && view.text.isNotBlank()) texts += rect to view.text.toString()
            if (view is ViewGroup) for (i in 0 until view.childCount) {
                val child = view.getChildAt(i)
                collect(child, x + child.left - view.scrollX, y + child.top - view.scrollY, rect)
            }
        }
        collect(root, 0, 0, Rect(0, 0, root.width, root.height))
        for ((_, text) in texts.sortedWith(compareBy({ it.first.top }, { it.first.left }))) {
            println("   " + text.replace("\n", "\n   "))
        }
    }
}
