/*
 * Provides static helpers for the rest of the app: manual key dispatch on older platforms,
 * focus-search geometry on rectangles, text, tint and tooltip adjustments, device-brand detection,
 * and the bookkeeping that tracks when the background service was stopped or missed a restart. The
 * stop-tracking path starts in checkOnOpen, which checks for a missed restart, calls
 * checkExitReasons and then checks once for a force-stop at start. Each of these writes keys into
 * one shared preferences file, and getStopAlertText and getNotice later read those keys to build
 * the single notice shown to the user. onBootHandled writes the boot markers that checkOnOpen and
 * hasPendingRestartMiss compare against the current boot count. Reflection lookups, the onboarding
 * flag and the device profile are cached in static fields, so each is worked out at most once per
 * process.
 */
package app.system

import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE
import android.app.ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE
import android.app.ApplicationExitInfo.REASON_FREEZER
import android.app.ApplicationExitInfo.REASON_LOW_MEMORY
import android.app.ApplicationExitInfo.REASON_OTHER
import android.app.ApplicationExitInfo.REASON_SIGNALED
import android.app.ApplicationExitInfo.REASON_USER_REQUESTED
import android.app.Dialog
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.Typeface
import android.icu.text.DecimalFormatSymbols
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.text.TextDirectionHeuristic
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.text.TextUtils
import android.text.format.DateFormat
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.util.SparseArray
import android.view.ActionMode
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EdgeEffect
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.provider.FontRequest
import androidx.core.text.PrecomputedTextCompat
import androidx.core.view.KeyEventDispatcher
import androidx.core.view.ViewCompat
import androidx.customview.poolingcontainer.callPoolingContainerOnRelease
import androidx.emoji2.text.DefaultEmojiCompatConfig
import androidx.emoji2.text.FontRequestEmojiCompatConfig
import app.core.ActivityAction
import app.core.AppTarget
import app.core.DeviceProfile
import app.core.FocusSession
import app.core.KillReason
import app.core.NamedIntent
import app.core.PhoneBrand
import app.core.PrefsManager
import app.core.ProcessHistory
import app.core.ProgressState
import app.core.ScreenTarget
import app.core.SetupSteps
import app.core.StopReason
import app.core.UsageRecord
import app.core.VerifyResult
import app.util.Failure
import app.util.Pair
import com.dalmevex.dozeoff.MainActivity
import com.dalmevex.dozeoff.foss.R
import com.dalmevex.dozeoff.service.DozeOffService
import com.google.android.material.internal.CheckableImageButton
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.textfield.TextInputLayout
import java.lang.ref.WeakReference
import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import n0.q0_2
import n2.u_2

abstract class SystemHelper : q0_2 {
    companion object {
        /**
         * Set once the menu-key method lookup has been tried, whether or not it found a method, so
         * a failed lookup is never retried.
         */
        @JvmField
        var onKeyMethodChecked: Boolean = false
        /**
         * Holds the method found by that lookup, or null when the action bar class has none; read
         * on every qualifying menu key press.
         */
        @JvmField
        var onMenuKeyMethod: Method? = null
        /**
         * Set once the dialog key-listener field lookup has been tried, so a missing field is
         * looked up only once.
         */
        @JvmField
        var onKeyListenerFetched: Boolean = false
        /**
         * Holds the field found by that lookup, made accessible, or null when the lookup failed.
         */
        @JvmField
        var mDialogOnKeyListener: Field? = null
        @JvmField
        @Volatile
        var onboardingComplete: Boolean? = null
        @JvmField
        @Volatile
        var bootChecked = false

        /**
         * Dispatches a key event without relying on the window callback's own dispatch. A null
         * component returns false at once. From API 28 superDispatchKeyEvent handles the whole event. On
         * older platforms, activities and dialogs are handled by a hand-built chain: an optional
         * first handler, then the window, then the unhandled-key listeners of the decor view, then KeyEvent.dispatch
         * back to the callback. Any other callback tries the view and then superDispatchKeyEvent.
         */
        @JvmStatic
        fun dispatchKeyEvent(component: KeyEventDispatcher.Component?, view: View?, callback: Window.Callback?, event: KeyEvent): Boolean {
            if (component == null) {
                return false
            }
            if (Build.VERSION.SDK_INT >= 28) {
                return component.superDispatchKeyEvent(event)
            }

            // onUserInteraction is called before anything else, as an activity does for every key
            // it receives.
            if (callback is Activity) {
                callback.onUserInteraction()
                val window = callback.window
                // The reflective menu hook is tried only when the window has the action bar
                // feature, the key is the menu key and an action bar exists; any other key goes
                // straight to the window.
                if (window.hasFeature(Window.FEATURE_ACTION_BAR)) {
                    val actionBar = callback.actionBar
                    if (event.keyCode == KeyEvent.KEYCODE_MENU && actionBar != null) {
                        // The action bar's menu key handler is looked up once by reflection.
                        if (!onKeyMethodChecked) {
                            try {
                                onMenuKeyMethod = actionBar.javaClass.getMethod("onMenuKeyEvent", KeyEvent::class.java)
                            } catch (e: NoSuchMethodException) {
                            }
                            onKeyMethodChecked = true
                        }
                        // A null result or a failed invocation leaves handled false, so the key
                        // continues down the normal chain instead of being dropped.
                        var handled = false
                        val method = onMenuKeyMethod
                        if (method != null) {
                            try {
                                val result = method.invoke(actionBar, event)
                                if (result != null) {
                                    handled = result as Boolean
                                }
                            } catch (e: IllegalAccessException) {
                            } catch (e: InvocationTargetException) {
                            }
                        }
                        if (handled) {
                            return true
                        }
                    }
                }
                // The window's view hierarchy sees the key before the unhandled-key listeners and before the activity's
                // own key callbacks. Changing this order would let the activity receive keys that
                // a view in the window had already consumed.
                if (window.superDispatchKeyEvent(event)) {
                    return true
                }
                val decorView = window.decorView
                if (dispatchUnhandledKeyEventBeforeCallback(decorView, event)) {
                    return true
                }
                return event.dispatch(callback, decorView?.keyDispatcherState, callback)
            }

            // The dialog path gives a key listener set on the dialog the first chance, reading it
            // from the dialog's private field. If the field could not be found or read, the
            // listener is skipped and dispatch goes on to the window.
            if (callback is Dialog) {
                // The dialog's key listener field is looked up once by reflection.
                if (!onKeyListenerFetched) {
                    try {
                        val field = Dialog::class.java.getDeclaredField("mOnKeyListener")
                        mDialogOnKeyListener = field
                        field.isAccessible = true
                    } catch (e: NoSuchFieldException) {
                    }
                    onKeyListenerFetched = true
                }
                val field = mDialogOnKeyListener
                val listener: DialogInterface.OnKeyListener? = if (field != null) {
                    try {
                        field.get(callback) as DialogInterface.OnKeyListener?
                    } catch (e: IllegalAccessException) {
                        null
                    }
                } else {
                    null
                }
                if (listener != null && listener.onKey(callback, event.keyCode, event)) {
                    return true
                }
                // The dialog's window is required here; the !! throws if it is null.
                val window = callback.window!!
                if (window.superDispatchKeyEvent(event)) {
                    return true
                }
                val decorView = window.decorView
                if (dispatchUnhandledKeyEventBeforeCallback(decorView, event)) {
                    return true
                }
                return event.dispatch(callback, decorView?.keyDispatcherState, callback)
            }

            // Other callbacks try the view's unhandled-key listeners only when a view is given,
            // then fall back to superDispatchKeyEvent.
            return (view != null && dispatchUnhandledKeyEventBeforeCallback(view, event)) || component.superDispatchKeyEvent(event)
        }

        /**
         * Runs only when the drawable's elevation overlay is enabled. It adds up the elevation of
         * every View ancestor, walking up until the parent is no longer a View. It stores the
         * total as the drawable's parent elevation, which redraws it, only when the total changed. Example: two ancestors giving 2 and 4 store 6, and a second call with the
         * same hierarchy does nothing.
         */
        @JvmStatic
        fun updateParentElevation(view: View, drawable: MaterialShapeDrawable) {
            if (drawable.isElevationOverlayEnabled) {
                var elevation = 0f
                var p = view.parent
                while (p is View) {
                    elevation += ViewCompat.getElevation(p)
                    p = p.parent
                }
                if (drawable.parentAbsoluteElevation != elevation) {
                    drawable.parentAbsoluteElevation = elevation
                }
            }
        }

        /**
         * Searches only the subtrees of the direct children, never view itself, so a root whose
         * own id matches is not returned. Children are tried in index order and the first hit
         * wins. A view that is not a ViewGroup gives null.
         */
        @JvmStatic
        fun findViewInChildren(view: View, id: Int): View? {
            if (view is ViewGroup) {
                val childCount = view.childCount
                for (i in 0 until childCount) {
                    val found = view.getChildAt(i).findViewById<View>(id)
                    if (found != null) {
                        return found
                    }
                }
            }
            return null
        }

        /**
         * From API 26 the view shows the tooltip itself. Below that the pending and active
         * TooltipCompatHandler are compared with this view. If the pending one anchors it,
         * setPendingHandler(null) is called. Empty or null text also hides the active one when it
         * anchors this view, and removes the long-click and hover listeners. Any other text
         * constructs a TooltipCompatHandler for the view and text.
         */
        @JvmStatic
        fun setTooltipText(view: View, tooltipText: CharSequence?) {
            if (Build.VERSION.SDK_INT >= 26) {
                view.tooltipText = tooltipText
                return
            }
            val current = TooltipCompatHandler.pendingHandler
            if (current != null && current.anchor === view) {
                TooltipCompatHandler.setPendingHandler(null)
            }
            if (TextUtils.isEmpty(tooltipText)) {
                val hovering = TooltipCompatHandler.activeHandler
                if (hovering != null && hovering.anchor === view) {
                    hovering.hide()
                }
                view.setOnLongClickListener(null)
                view.setLongClickable(false)
                view.setOnHoverListener(null)
                return
            }
            TooltipCompatHandler(view, tooltipText)
        }

        /**
         * Builds the device profile once and stores it in DeviceProfile.current, so every later
         * call returns that same object for the rest of the process. Manufacturer and brand are
         * lowercased and trimmed, then tested by substring through matchesAny. The branches run in
         * a fixed order and the first match wins, so a string that contains names from two groups
         * lands in the earlier group.
         */
        @JvmStatic
        fun getDeviceProfile(context: Context): DeviceProfile {
            val cached = DeviceProfile.current
            if (cached != null) {
                return cached
            }
            val appContext = context.applicationContext
            val manufacturer = (Build.MANUFACTURER ?: "").lowercase(Locale.ROOT).trim()
            val brandName = (Build.BRAND ?: "").lowercase(Locale.ROOT).trim()
            val hasHonorManager = isPackageInstalled(appContext, "com.hihonor.systemmanager")
            val hasHuaweiManager = isPackageInstalled(appContext, "com.huawei.systemmanager")

            val brand = when {
                matchesAny(manufacturer, brandName, "samsung") -> PhoneBrand.SAMSUNG
                matchesAny(manufacturer, brandName, "xiaomi", "redmi", "poco") -> PhoneBrand.XIAOMI
                matchesAny(manufacturer, brandName, "oppo", "realme", "oneplus") -> PhoneBrand.OPPO
                matchesAny(manufacturer, brandName, "vivo", "iqoo") -> PhoneBrand.VIVO
                // This group splits on the two system-manager package checks. The first enum
                // result is chosen only when the first package is absent and either the second
                // package is installed or the manufacturer lacks the first name in this group.
                // Example: the manufacturer contains that first name and neither package is
                // installed, which gives the second result.
                matchesAny(manufacturer, brandName, "honor", "huawei") ->
                    if (!hasHonorManager && (hasHuaweiManager || !manufacturer.contains("honor"))) {
                        PhoneBrand.HUAWEI
                    } else {
                        PhoneBrand.HONOR
                    }
                matchesAny(manufacturer, brandName, "motorola") -> PhoneBrand.MOTOROLA
                matchesAny(manufacturer, brandName, "google") -> PhoneBrand.PIXEL
                matchesAny(manufacturer, brandName, "sony") -> PhoneBrand.SONY
                matchesAny(manufacturer, brandName, "nothing", "cmf") -> PhoneBrand.NOTHING
                matchesAny(manufacturer, brandName, "asus") -> PhoneBrand.ASUS
                matchesAny(manufacturer, brandName, "hmd", "nokia") -> PhoneBrand.NOKIA
                matchesAny(manufacturer, brandName, "lenovo", "zuk") -> PhoneBrand.LENOVO
                matchesAny(manufacturer, brandName, "fairphone") -> PhoneBrand.FAIRPHONE
                // Besides the usual containment test, this group accepts a prefix at the start of
                // either string; the same prefix in the middle of a string does not count.
                matchesAny(manufacturer, brandName, "tecno", "infinix")
                        || brandName.startsWith("itel") || manufacturer.startsWith("itel") -> PhoneBrand.TRANSSION
                matchesAny(manufacturer, brandName, "zte", "nubia", "redmagic") -> PhoneBrand.ZTE
                matchesAny(manufacturer, brandName, "meizu") -> PhoneBrand.MEIZU
                matchesAny(manufacturer, brandName, "ulefone") -> PhoneBrand.ULEFONE
                matchesAny(manufacturer, brandName, "blackview") -> PhoneBrand.BLACKVIEW
                matchesAny(manufacturer, brandName, "cubot", "oukitel") -> PhoneBrand.DURASPEED_OTHER
                matchesAny(manufacturer, brandName, "tcl") -> PhoneBrand.TCL
                matchesAny(manufacturer, brandName, "sharp") -> PhoneBrand.SHARP
                matchesAny(manufacturer, brandName, "kyocera") -> PhoneBrand.KYOCERA
                else -> PhoneBrand.OTHER
            }

            // The display label comes from the same two strings. Within a group, sub-brand names
            // are checked in order, with the group's main name as the fallback. OTHER gets an
            // empty label.
            val label = when (brand) {
                PhoneBrand.SAMSUNG -> "Samsung"
                PhoneBrand.XIAOMI ->
                    if (brandName.contains("poco")) "POCO" else if (brandName.contains("redmi")) "Redmi" else "Xiaomi"
                PhoneBrand.OPPO ->
                    if (matchesAny(manufacturer, brandName, "oneplus")) {
                        "OnePlus"
                    } else if (matchesAny(manufacturer, brandName, "realme")) {
                        "realme"
                    } else {
                        "OPPO"
                    }
                PhoneBrand.VIVO -> if (brandName.contains("iqoo")) "iQOO" else "vivo"
                PhoneBrand.HONOR -> "Honor"
                PhoneBrand.HUAWEI -> if (brandName.contains("honor")) "Honor" else "Huawei"
                PhoneBrand.MOTOROLA -> "Motorola"
                PhoneBrand.PIXEL -> "Pixel"
                PhoneBrand.SONY -> "Sony"
                PhoneBrand.NOTHING -> if (matchesAny(manufacturer, brandName, "cmf")) "CMF" else "Nothing"
                PhoneBrand.ASUS -> "ASUS"
                PhoneBrand.NOKIA -> if (brandName.contains("nokia")) "Nokia" else "HMD"
                PhoneBrand.LENOVO -> "Lenovo"
                PhoneBrand.FAIRPHONE -> "Fairphone"
                PhoneBrand.TRANSSION ->
                    if (matchesAny(manufacturer, brandName, "tecno")) {
                        "Tecno"
                    } else if (matchesAny(manufacturer, brandName, "infinix")) {
                        "Infinix"
                    } else {
                        "itel"
                    }
                PhoneBrand.ZTE ->
                    if (matchesAny(manufacturer, brandName, "redmagic")) {
                        "RedMagic"
                    } else if (matchesAny(manufacturer, brandName, "nubia")) {
                        "nubia"
                    } else {
                        "ZTE"
                    }
                PhoneBrand.MEIZU -> "Meizu"
                PhoneBrand.ULEFONE -> "Ulefone"
                PhoneBrand.BLACKVIEW -> "Blackview"
                PhoneBrand.DURASPEED_OTHER -> if (matchesAny(manufacturer, brandName, "cubot")) "Cubot" else "Oukitel"
                PhoneBrand.TCL -> "TCL"
                PhoneBrand.SHARP -> "Sharp"
                PhoneBrand.KYOCERA -> "Kyocera"
                PhoneBrand.OTHER -> ""
            }

            // HyperOS version code; 0 for MIUI without one, -1 when unknown.
            val osVersion = if (brand == PhoneBrand.XIAOMI) {
                // Only this brand reads these two properties. readSystemProperty returns an empty
                // string on any failure. Example: a code of "2" gives 2, an empty code with a
                // non-empty name gives 0, and a code of "abc" gives -1.
                val hyperOsCode = readSystemProperty("ro.mi.os.version.code")
                val miuiVersion = readSystemProperty("ro.miui.ui.version.name")
                if (hyperOsCode.toIntOrNull() != null) {
                    hyperOsCode.toInt()
                } else if (hyperOsCode.isEmpty() && miuiVersion.isNotEmpty()) {
                    0
                } else {
                    -1
                }
            } else {
                -1
            }

            // Set when the display id contains neither expected system name, compared
            // case-insensitively. This includes a property that is missing or unreadable. It makes
            // newerSystem true for this brand.
            var unrecognizedVivoOs = false
            if (brand == PhoneBrand.VIVO) {
                val displayId = readSystemProperty("ro.vivo.os.build.display.id")
                unrecognizedVivoOs = !displayId.contains("origin", ignoreCase = true)
                        && !displayId.contains("funtouch", ignoreCase = true)
            }

            // True whenever the property is non-empty; its content is never examined.
            val ancoDevice = if (brand == PhoneBrand.HUAWEI) {
                readSystemProperty("ro.product.anco.devicetype").length > 0
            } else {
                false
            }

            // Counts as present when the package is installed. Otherwise the global setting
            // decides, and only its presence matters: any non-blank value makes duraSpeedEnabled
            // non-null and so gives true. A missing or blank setting, or a failed read, gives
            // false.
            val hasDuraSpeed = if (!isPackageInstalled(appContext, "com.mediatek.duraspeed")) {
                var duraSpeedEnabled: Boolean? = null
                try {
                    val value = Settings.Global.getString(appContext.contentResolver, "setting.duraspeed.enabled")
                    if (value != null) {
                        val trimmed = value.trim()
                        if (trimmed == "0") {
                            duraSpeedEnabled = false
                        } else if (trimmed != "") {
                            duraSpeedEnabled = true
                        }
                    }
                } catch (e: Throwable) {
                }
                duraSpeedEnabled != null
            } else {
                true
            }

            // For the first group of brands, newerSystem is true only above API 36. For the brand
            // with an OS version code, it is true unless a known code is below 4, so an unknown -1
            // counts as newer; example: code 3 gives false and code 4 gives true. All other brands
            // always give false.
            val newerSdk = Build.VERSION.SDK_INT > 36
            val newerSystem = when (brand) {
                PhoneBrand.SAMSUNG, PhoneBrand.OPPO, PhoneBrand.HONOR, PhoneBrand.HUAWEI, PhoneBrand.MOTOROLA -> newerSdk
                PhoneBrand.XIAOMI -> !(osVersion != -1 && osVersion < 4)
                PhoneBrand.VIVO -> unrecognizedVivoOs || newerSdk
                else -> false
            }

            // Nothing in this class clears DeviceProfile.current, so the brand chosen here holds
            // until the process ends.
            val profile = DeviceProfile(brand, label, osVersion, hasDuraSpeed, ancoDevice, newerSystem)
            DeviceProfile.current = profile
            return profile
        }

        /**
         * Builds the stop message from the alert keys written by checkExitReasons and checkOnOpen.
         * It returns null when no alert time is stored or when the stored kind names no
         * KillReason. A brand-specific hint about locking the app in recent apps is added for
         * cleaner, swipe and force-stop reasons, but only on brands that have one.
         */
        @JvmStatic
        fun getStopAlertText(activity: AppCompatActivity): String? {
            val prefs = activity.getSharedPreferences("dozeoff_prefs", 0)
            if (prefs.getLong("stop_alert_at", 0L) == 0L) {
                return null
            }
            // The stored kind must equal an enum name exactly, so an alert saved under a name that
            // no longer exists makes this method return null.
            val reason = KillReason.values().firstOrNull {
                it.name == (prefs.getString("stop_alert_kind", "") ?: "")
            } ?: return null

            val stoppedAt = prefs.getLong("stop_alert_at", 0L)
            val time = DateFormat.getTimeFormat(activity).format(Date(stoppedAt))
            val stopped = Calendar.getInstance()
            stopped.timeInMillis = stoppedAt
            val now = Calendar.getInstance()
            // Same day means the same year and day-of-year in the default time zone. Example: a
            // stop at 23:50 read at 00:10 the next day also shows the month and day.
            val whenText = if (stopped.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && stopped.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)
            ) {
                "at $time"
            } else {
                "at $time on ${DateFormat.format("MMM d", Date(stoppedAt))}"
            }

            val lockHint = when (getDeviceProfile(activity).brand) {
                PhoneBrand.XIAOMI -> "Open your recent apps, press and hold DozeOff's card, and tap the padlock."
                PhoneBrand.OPPO -> "Open your recent apps, tap the menu on DozeOff's card, and tap Lock. The lock is lost when the phone restarts, so lock it again afterwards."
                PhoneBrand.VIVO -> "Open your recent apps, tap the arrow or icon above DozeOff's card (or press and hold the card), and tap Lock."
                PhoneBrand.HONOR -> "Open your recent apps, press and hold DozeOff's card, and swipe down until a lock appears."
                PhoneBrand.HUAWEI -> "Open your recent apps and swipe down on DozeOff's card until a lock appears."
                PhoneBrand.TRANSSION -> "Open your recent apps, tap the down arrow on DozeOff's card, and tap the lock."
                else -> null
            }

            // This when has no else, so adding a KillReason constant will not compile until it
            // gets a message here.
            var message = when (reason) {
                KillReason.XIAOMI_CLEANER, KillReason.VIVO_CLEANER -> "Your phone's cleaner stopped DozeOff $whenText."
                KillReason.OPPO_MANAGER -> "Your phone's battery manager stopped DozeOff $whenText."
                KillReason.SWIPED -> "Your phone stopped DozeOff $whenText when it was swiped away in your recent apps."
                KillReason.FORCE_STOP -> "DozeOff was force-stopped $whenText. If you didn't do that yourself, your phone did."
                KillReason.LOW_MEMORY -> "Your phone ran low on memory and stopped DozeOff $whenText."
                KillReason.KILLED -> "Your phone stopped DozeOff $whenText."
                KillReason.FORCE_STOP_FOUND_ON_OPEN -> "DozeOff was force-stopped and stayed off until you opened it. If you didn't do that yourself, your phone did."
            }

            // Cleaner reasons get an explanatory sentence before the hint, while swipe and
            // force-stop reasons get a different lead-in. The battery-manager, low-memory and
            // killed reasons never get a hint. Without a hint for the brand, every reason returns
            // the bare message.
            when (reason) {
                KillReason.XIAOMI_CLEANER, KillReason.VIVO_CLEANER -> {
                    if (lockHint != null) {
                        message = "$message Locking DozeOff in your recent apps keeps the cleaner away from it. $lockHint"
                    }
                }
                KillReason.SWIPED, KillReason.FORCE_STOP, KillReason.FORCE_STOP_FOUND_ON_OPEN -> {
                    if (lockHint != null) {
                        return "$message To keep it from being cleared, lock it in your recent apps. $lockHint"
                    }
                }
                else -> {
                }
            }
            return message
        }

        /**
         * Below API 31 this always reports 0.0f and never touches the effect.
         */
        @JvmStatic
        fun getEdgeEffectDistance(effect: EdgeEffect): Float {
            if (Build.VERSION.SDK_INT >= 31) {
                return effect.distance
            }
            return 0.0f
        }

        /**
         * Reads a hidden system property through reflection on every call, with no caching. Values
         * are trimmed. Any failure, including a missing class or method or a non-string result,
         * gives an empty string, so callers cannot tell an unset property from a failed read.
         */
        @JvmStatic
        fun readSystemProperty(key: String): String {
            try {
                val method = Class.forName("android.os.SystemProperties").getMethod("get", String::class.java)
                val value = method.invoke(null, key) as? String
                if (value != null) {
                    return value.trim()
                }
            } catch (e: Throwable) {
            }
            return ""
        }

        /**
         * Calls a platform method through reflection and returns its set only when every element
         * is an IntArray. A null result, a non-set result (whose failed cast is caught), any other
         * element type or any exception gives the shared empty set.
         */
        @JvmStatic
        fun getEmojiConsistencySet(): Set<*> {
            try {
                val result = Class.forName("android.text.EmojiConsistency").getMethod("getEmojiConsistencySet")
                    .invoke(null) ?: return Collections.EMPTY_SET
                val set = result as Set<*>
                for (item in set) {
                    if (item !is IntArray) {
                        return Collections.EMPTY_SET
                    }
                }
                return set
            } catch (e: Throwable) {
                return Collections.EMPTY_SET
            }
        }

        /**
         * When result is a Failure, its cause is thrown; any other value, including null, returns
         * normally.
         */
        @JvmStatic
        fun throwIfFailure(result: Any?) {
            if (result is Failure) {
                throw result.cause
            }
        }

        /**
         * The wrapper is removed only from API 26 on. Since wrapActionModeCallback wraps only on
         * API 26 and 27, a callback wrapped there comes back as the one that was passed in.
         */
        @JvmStatic
        fun unwrapActionModeCallback(callback: ActionMode.Callback?): ActionMode.Callback? {
            return if (callback is OreoCallback && Build.VERSION.SDK_INT >= 26) callback.callback else callback
        }

        /**
         * Wraps only on API 26 and 27. A null callback or one already wrapped is returned as it
         * is, so a callback is never wrapped twice.
         */
        @JvmStatic
        fun wrapActionModeCallback(callback: ActionMode.Callback?, view: TextView): ActionMode.Callback? {
            val sdk = Build.VERSION.SDK_INT
            if (sdk >= 26 && sdk <= 27 && callback !is OreoCallback && callback != null) {
                return OreoCallback(callback, view)
            }
            return callback
        }

        /**
         * From API 28 the parameters come straight from the text view. Older platforms
         * keep the break strategy and hyphenation frequency and pick a direction heuristic
         * themselves. Password fields always get LTR; other fields follow the text view's
         * direction setting.
         */
        @JvmStatic
        fun getTextMetricsParams(textView: AppCompatTextView): PrecomputedTextCompat.Params {
            val sdk = Build.VERSION.SDK_INT
            if (sdk >= 28) {
                return PrecomputedTextCompat.Params(textView.textMetricsParams)
            }
            // The paint is copied so later changes to the text view's own paint do not change the
            // returned parameters.
            val paint = TextPaint(textView.paint)
            var heuristic: TextDirectionHeuristic = TextDirectionHeuristics.FIRSTSTRONG_LTR
            val breakStrategy = textView.breakStrategy
            val hyphenationFrequency = textView.hyphenationFrequency
            if (textView.transformationMethod is PasswordTransformationMethod) {
                heuristic = TextDirectionHeuristics.LTR
            } else if (sdk >= 28 && (textView.inputType and 0xf) == 3) {
                val directionality = Character.getDirectionality(
                    DecimalFormatSymbols.getInstance(textView.textLocale).digitStrings[0].codePointAt(0)
                )
                heuristic = if (directionality != Character.DIRECTIONALITY_RIGHT_TO_LEFT
                    && directionality != Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC
                ) {
                    TextDirectionHeuristics.LTR
                } else {
                    TextDirectionHeuristics.RTL
                }
            } else {
                val rtl = textView.layoutDirection == 1
                // Direction values 2 to 5 and 7 map to fixed heuristics, and 6 keeps first-strong
                // LTR whatever the layout direction is. Any other value follows the layout:
                // first-strong RTL when layoutDirection is 1, otherwise first-strong LTR.
                when (textView.textDirection) {
                    2 -> heuristic = TextDirectionHeuristics.ANYRTL_LTR
                    3 -> heuristic = TextDirectionHeuristics.LTR
                    4 -> heuristic = TextDirectionHeuristics.RTL
                    5 -> heuristic = TextDirectionHeuristics.LOCALE
                    6 -> {
                    }
                    7 -> heuristic = TextDirectionHeuristics.FIRSTSTRONG_RTL
                    else -> if (rtl) {
                        heuristic = TextDirectionHeuristics.FIRSTSTRONG_RTL
                    }
                }
            }
            return PrecomputedTextCompat.Params.Builder(paint).setTextDirection(heuristic)
                .setBreakStrategy(breakStrategy).setHyphenationFrequency(hyphenationFrequency).build()
        }

        /**
         * Maps a single-bit flag to its bit position. Example: 1 gives 0, 0x10 gives 4 and 0x100
         * gives 8. Zero, combined bits and bits above 0x100 throw IllegalArgumentException.
         */
        @JvmStatic
        fun flagToIndex(flag: Int): Int {
            when (flag) {
                1 -> return 0x0
                0x2 -> return 0x1
                0x4 -> return 0x2
                0x8 -> return 0x3
                0x10 -> return 0x4
                0x20 -> return 0x5
                0x40 -> return 0x6
                0x80 -> return 0x7
                0x100 -> return 0x8
            }
            throw IllegalArgumentException("type needs to be >= FIRST and <= LAST, type=$flag")
        }

        /**
         * Tests whether source has moved past dest in the given direction. For 17, source.left
         * must be right of dest.left, and source must either reach past dest.right or start at or
         * beyond it. Example: source 50..80 against dest 10..60 gives true, because 80 > 60 and 50
         * > 10. The other three directions mirror this on their own edges, and any other value
         * throws.
         */
        @JvmStatic
        fun isPastInDirection(direction: Int, source: Rect, dest: Rect): Boolean {
            when (direction) {
                17 -> return (source.right > dest.right || source.left >= dest.right) && source.left > dest.left
                33 -> return (source.bottom > dest.bottom || source.top >= dest.bottom) && source.top > dest.top
                66 -> return (source.left < dest.left || source.right <= dest.left) && source.right < dest.right
                130 -> return (source.top < dest.top || source.bottom <= dest.top) && source.bottom < dest.bottom
            }

            throw IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.")
        }

        /**
         * True only when every bit of source is set in the event's source, so a combined mask
         * needs all of its bits. Example: mask 0x3 against an event source of 0x1 gives false.
         */
        @JvmStatic
        fun isFromSource(event: MotionEvent, source: Int): Boolean {
            if ((event.source and source) == source) {
                return true
            } else {
                return false
            }
        }

        /**
         * Any exception from getPackageInfo counts as not installed, not only a missing package.
         */
        @JvmStatic
        fun isPackageInstalled(context: Context, packageName: String): Boolean {
            return try {
                context.packageManager.getPackageInfo(packageName, 0)
                true
            } catch (e: Throwable) {
                false
            }
        }

        /**
         * Returns gap from source to destRect in the given direction.
         *
         * @param direction direction with respect to source where we need to move focus
         * @param source rectangle from where focus is searched.
         * @param destRect rectangle to which distance is to be measured.
         * @return distance of dest from source in the direction
         */
        @JvmStatic
        fun getGapInDirection(
            direction: Int,
            source: Rect,
            destRect: Rect
        ): Int {
            val gap: Int
            // Example for 66: source.right 100 and destRect.left 130 give 30. With destRect.left
            // at 90 the raw gap is -10.
            when (direction) {
                17 -> gap = source.left - destRect.right
                33 -> gap = source.top - destRect.bottom
                66 -> gap = destRect.left - source.right
                130 -> gap = destRect.top - source.bottom
                else ->
                    throw IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.")
            }
            // if destRect overlaps source return 0 as gap.
            return Math.max(0, gap)
        }

        /**
         * Applies the configured font weight adjustment, from API 31 only. The result is null when
         * there is nothing to apply: below API 31, an adjustment of 0 or Int.MAX_VALUE, or a null
         * typeface. The new weight is clamped to 1..1000 and italic is kept. Example: weight 400
         * plus 300 gives 700, and 900 plus 300 is clamped to 1000.
         */
        @JvmStatic
        fun adjustTypefaceWeight(configuration: Configuration, typeface: Typeface?): Typeface? {
            if (Build.VERSION.SDK_INT >= 31) {
                if (configuration.fontWeightAdjustment != Int.MAX_VALUE
                    && configuration.fontWeightAdjustment != 0
                ) {
                    typeface?.let {
                        val i = configuration.fontWeightAdjustment + it.weight
                        return Typeface.create(
                            it,
                            i.coerceIn(1, 1000),
                            it.isItalic
                        )
                    }
                    return null
                }
                return null
            } else {
                return null
            }
        }

        /**
         * Distance between the centers of the two rectangles on the axis across the direction.
         */
        @JvmStatic
        fun getCenterDistanceInDirection(
            direction: Int,
            srcRect: Rect,
            destRect: Rect
        ): Int {
            val distance: Int

            // Horizontal directions compare vertical centers, and vertical directions compare
            // horizontal centers. Centers use integer halves, so a height of 5 adds 2. Example:
            // tops 0 and 10 with heights 20 give |10 - 20| = 10.
            when (direction) {
                17, 66 -> {
                    val yDist = srcRect.top + srcRect.height() / 2 - (destRect.top + destRect.height() / 2)
                    distance = abs(yDist)
                }
                33, 130 -> {
                    val xDist = srcRect.left + srcRect.width() / 2 - (destRect.left + destRect.width() / 2)
                    distance = abs(xDist)
                }
                else -> {
                    throw IllegalArgumentException("direction must be one of "
                            + "{FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.")
                }
            }
            return distance
        }

        /**
         * Reads preferences only while the cached flag is null, so once it is loaded, later calls
         * cost nothing.
         */
        @JvmStatic
        fun ensureOnboardingLoaded(context: Context) {
            if (onboardingComplete == null) {
                val prefs = context.getSharedPreferences("dozeoff_prefs", 0)
                onboardingComplete = prefs.getBoolean("onboarding_complete", false)
            }
        }

        /**
         * Runs when the main activity opens, and does nothing until onboarding is stored as
         * complete. It first records a restart that the service missed, then scans exit records
         * through checkExitReasons. Then, once per process on API 35 and later, it records a
         * force-stop seen at start that no exit record explained. getNotice reads all of this from
         * preferences.
         */
        @JvmStatic
        fun checkOnOpen(activity: MainActivity) {
            ensureOnboardingLoaded(activity)
            val prefs = activity.getSharedPreferences("dozeoff_prefs", 0)
            if (!prefs.getBoolean("onboarding_complete", false)) {
                return
            }
            // The restart check is skipped when the boot count reads as 0 or when less than 180000
            // ms have passed since boot. In both cases last_alive_boot is not updated either.
            val bootCount = getBootCount(activity)
            val upLongEnough = SystemClock.elapsedRealtime() > 180000L
            if (bootCount != 0 && upLongEnough) {
                // A restart is seen when a previous boot is stored and differs from the current
                // one. A miss is recorded only when protection is on, onBootHandled has not marked
                // this boot, and no miss is recorded for it yet. Example: last_alive_boot 41,
                // current boot 42 and boot_handled_boot 41 lead to the running-service check.
                val rebooted = prefs.getInt("last_alive_boot", 0) != 0
                        && prefs.getInt("last_alive_boot", 0) != bootCount
                if (prefs.getInt("protection_level", 0) != 0 && rebooted
                    && prefs.getInt("boot_handled_boot", 0) != bootCount
                    && prefs.getInt("restart_miss_boot", 0) != bootCount
                ) {
                    // The service did not come back after this restart unless it is running now.
                    val activityManager = activity.getSystemService("activity") as ActivityManager
                    // Int.MAX_VALUE lifts the result limit, and the service counts as running when
                    // any entry's class name matches.
                    val running = activityManager.getRunningServices(Int.MAX_VALUE).any {
                        DozeOffService::class.java.name == it.service.className
                    }
                    if (!running) {
                        val now = System.currentTimeMillis()
                        // The miss is stored as a time, the boot number and a cleared dismissed
                        // flag. onBootHandled clears the time and boot if it later runs for this
                        // same boot, and hasPendingRestartMiss compares the time with
                        // boot_handled_at.
                        prefs.edit().putLong("restart_miss_at", now).apply()
                        prefs.edit().putInt("restart_miss_boot", bootCount).apply()
                        prefs.edit().putBoolean("restart_miss_dismissed", false).apply()
                    }
                }
                // Updated on every qualifying open, so the next open compares against this boot.
                prefs.edit().putInt("last_alive_boot", bootCount).apply()
            }
            // The exit scan runs before the force-stop check because that check is skipped when
            // the scan already recorded a stop.
            val stopFound = checkExitReasons(activity)
            if (!bootChecked) {
                bootChecked = true
                if (Build.VERSION.SDK_INT >= 35) {
                    val startPrefs = activity.getSharedPreferences("dozeoff_prefs", 0)
                    // Only the first start reason is examined, and any failure while reading it
                    // counts as not force-stopped.
                    val wasForceStopped = try {
                        val activityManager = activity.getSystemService("activity") as ActivityManager
                        ProcessHistory.getHistoricalStartReasons(activityManager).firstOrNull()?.wasForceStopped() ?: false
                    } catch (e: Throwable) {
                        false
                    }
                    if (wasForceStopped && onboardingComplete == true
                        && startPrefs.getInt("protection_level", 0) != 0 && !stopFound
                    ) {
                        // The alert time is the moment of this check, not the moment of the stop.
                        // The step ids come from SetupSteps and are joined with commas, which
                        // getNotice splits again. The alert starts undismissed, so it is shown.
                        startPrefs.edit().putString("stop_alert_kind", "FORCE_STOP_FOUND_ON_OPEN").apply()
                        val now = System.currentTimeMillis()
                        startPrefs.edit().putLong("stop_alert_at", now).apply()
                        val steps = SetupSteps.getRelevantSteps(activity, KillReason.FORCE_STOP_FOUND_ON_OPEN).joinToString(",")
                        startPrefs.edit().putString("stop_alert_steps", steps).apply()
                        startPrefs.edit().putBoolean("stop_alert_dismissed", false).apply()
                    }
                }
            }
        }

        /**
         * Marks the current boot as handled by storing its time and boot number. It also refreshes
         * last_alive_boot when the count is readable. A restart miss is cleared only when it was
         * recorded for this same boot, so a miss from another boot stays.
         */
        @JvmStatic
        fun onBootHandled(context: Context) {
            ensureOnboardingLoaded(context)
            val prefs = context.getSharedPreferences("dozeoff_prefs", 0)
            val bootCount = getBootCount(context)
            val now = System.currentTimeMillis()
            prefs.edit().putLong("boot_handled_at", now).apply()
            prefs.edit().putInt("boot_handled_boot", bootCount).apply()
            if (bootCount != 0) {
                prefs.edit().putInt("last_alive_boot", bootCount).apply()
            }
            if (prefs.getInt("restart_miss_boot", 0) == bootCount) {
                prefs.edit().putLong("restart_miss_at", 0L).apply()
                prefs.edit().putInt("restart_miss_boot", 0).apply()
            }
        }

        /**
         * The drawable is mutated before tinting so the tint does not spread to other users of the
         * same drawable state. A stateful tint is resolved once against the layout's drawable
         * state followed by the button's, giving one fixed color. Example: 2 layout entries and 3
         * button entries make a 5-entry array, with the button's entries from index 2. The mode is
         * applied only when given.
         */
        @JvmStatic
        fun applyIconTint(layout: TextInputLayout, button: CheckableImageButton, tint: ColorStateList?, mode: PorterDuff.Mode?) {
            var drawable = button.drawable
            if (drawable != null) {
                drawable = drawable.mutate()
                if (tint != null && tint.isStateful) {
                    val layoutState = layout.drawableState
                    val buttonState = button.drawableState
                    val state = layoutState.copyOf(layoutState.size + buttonState.size)
                    System.arraycopy(buttonState, 0, state, layoutState.size, buttonState.size)
                    drawable.setTintList(ColorStateList.valueOf(tint.getColorForState(state, tint.defaultColor)))
                } else {
                    drawable.setTintList(tint)
                }
                if (mode != null) {
                    drawable.setTintMode(mode)
                }
            }
            // The button gets the drawable again only when mutate returned a different object.
            if (button.drawable !== drawable) {
                button.setImageDrawable(drawable)
            }
        }

        @JvmStatic
        fun bindEmptyHint(info: EditorInfo, connection: InputConnection?, view: TextView) {
            if (connection != null && info.hintText == null) {
                var parent = view.parent
                while (parent is View) {
                    parent = parent.parent
                }
            }
        }

        /**
         * Decides whether rect1 should beat rect2 as the next focus from source. It returns false
         * unless rect1 is inside source's beam and rect2 is outside it. The beam test is
         * isOverlappingInDirection.
         */
        @JvmStatic
        fun isBetterCandidate(
            direction: Int,
            source: Rect,
            rect1: Rect,
            rect2: Rect
        ): Boolean {
            val rect1InSrcBeam = isOverlappingInDirection(direction, source, rect1)
            if (isOverlappingInDirection(direction, source, rect2) || !rect1InSrcBeam) {
                return false
            }
            // rect1 is in the beam and rect2 is not; rect1 wins unless rect2 lies fully ahead.
            val rect2NotAhead = when (direction) {
                17 -> source.left < rect2.right
                33 -> source.top < rect2.bottom
                66 -> source.right > rect2.left
                130 -> source.bottom > rect2.top
                else -> throw IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.")
            }
            if (rect2NotAhead) {
                return true
            }
            // For vertical directions, rect2 can still win when rect1's gap is at least the
            // distance to rect2's far edge, with that distance floored at 1. Example for 130:
            // source.bottom 100 and rect1.top 150 give a gap of 50, and rect2.bottom 140 gives 40,
            // so rect1 does not win. Horizontal directions skip this test, and rect1 wins.
            if (direction != 17 && direction != 66) {
                val gap = getGapInDirection(direction, source, rect1)
                val farEdge = when (direction) {
                    17 -> source.left - rect2.left
                    33 -> source.top - rect2.top
                    66 -> rect2.right - source.right
                    130 -> rect2.bottom - source.bottom
                    else -> throw IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.")
                }
                if (gap >= Math.max(1, farEdge)) {
                    return false
                }
            }
            return true
        }

        /**
         * For 17 and 66 the rectangles must share vertical extent, and for 33 and 130
         * horizontal extent. Touching edges count, so ce.bottom equal to aim.top is an overlap.
         * Any other value throws.
         */
        @JvmStatic
        fun isOverlappingInDirection(direction: Int, aim: Rect, ce: Rect): Boolean {
            when (direction) {
                17, 66 -> {
                    return (ce.bottom >= aim.top && ce.top <= aim.bottom)
                }

                33, 130 -> {
                    return (ce.right >= aim.left && ce.left <= aim.right)
                }
                else -> {
                    throw IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.")
                }
            }
        }

        /**
         * Turns a target into an intent, or null when it cannot be opened. Component and action
         * targets are returned only when the package manager resolves them to an activity that is
         * exported and needs no permission. Screen targets build fixed settings intents for this
         * package. The exact-alarm screen gives null below API 31, and the notification screen gives
         * null below API 26.
         */
        @JvmStatic
        fun buildIntent(activity: Activity, target: ActivityAction): Intent? {
            val packageManager = activity.packageManager
            val packageName = activity.packageName
            when (target) {
                is ScreenTarget -> {
                    val component = ComponentName(target.packageName, target.className)
                    val activityInfo = try {
                        packageManager.getActivityInfo(component, 0)
                    } catch (e: Throwable) {
                        return null
                    }
                    // Only open activities that are exported and need no permission.
                    if (activityInfo.exported && activityInfo.permission == null) {
                        val intent = Intent()
                        intent.component = component
                        // Template extras are added only after the component passes the export and
                        // permission check.
                        putTemplateExtras(activity, intent, target.extras)
                        return intent
                    }
                }
                is NamedIntent -> {
                    val intent = Intent(target.action)
                    val targetPackage = target.packageName
                    if (targetPackage != null) {
                        intent.setPackage(targetPackage)
                    }
                    putTemplateExtras(activity, intent, target.extras)
                    for ((key, value) in target.intExtras) {
                        intent.putExtra(key, value)
                    }
                    val resolved = try {
                        packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                    } catch (e: Throwable) {
                        return null
                    }
                    // Only the first resolved activity is checked, so an intent whose first match
                    // is protected is rejected even if a later match would pass.
                    val activityInfo = resolved.firstOrNull()?.activityInfo
                    if (activityInfo != null && activityInfo.exported && activityInfo.permission == null) {
                        return intent
                    }
                }
                is AppTarget -> {
                    // An AppTarget always asks for the launch intent of one fixed package,
                    // whatever the target holds, and any failure gives null.
                    return try {
                        packageManager.getLaunchIntentForPackage("com.transsion.phonemaster")
                    } catch (e: Throwable) {
                        null
                    }
                }
                ProgressState.BATTERY_OPTIMIZATION -> {
                    return Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", Uri.parse("package:$packageName"))
                }
                ProgressState.EXACT_ALARM -> {
                    if (Build.VERSION.SDK_INT >= 31) {
                        return Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", Uri.parse("package:$packageName"))
                    }
                }
                ProgressState.APP_DETAILS -> {
                    return Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:$packageName"))
                }
                ProgressState.APP_NOTIFICATIONS -> {
                    if (Build.VERSION.SDK_INT >= 26) {
                        val intent = Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                        intent.putExtra("android.provider.extra.APP_PACKAGE", packageName)
                        return intent
                    }
                }
                ProgressState.SETTINGS -> {
                    return Intent("android.settings.SETTINGS")
                }
                else -> throw NoWhenBranchMatchedException()
            }
            return null
        }

        /**
         * From API 31 the value from onPullDistance is returned. Before that onPull is called and
         * deltaDistance is returned unchanged.
         */
        @JvmStatic
        fun onPullEdgeEffect(effect: EdgeEffect, deltaDistance: Float, displacement: Float): Float {
            if (Build.VERSION.SDK_INT >= 31) {
                return effect.onPullDistance(deltaDistance, displacement)
            }
            effect.onPull(deltaDistance, displacement)
            return deltaDistance
        }

        @JvmStatic
        fun notifyPoolingContainers(rootView: View) {
            // Tells every pooling-container listener of the view and its descendants to release.
            rootView.callPoolingContainerOnRelease()
        }

        /**
         * The message may be null, and then the exception carries none.
         */
        @JvmStatic
        fun checkArgument(expression: Boolean, message: String?) {
            if (!expression) {
                throw IllegalArgumentException(message)
            }
        }

        /**
         * Tries the targets in order and stops at the first one that both builds an intent and
         * starts. A null intent or any exception from startActivity moves on to the next target.
         * Returns false when none start.
         */
        @JvmStatic
        fun openFirstAvailable(activity: Activity, links: List<ActivityAction>): Boolean {
            for (link in links) {
                val intent = buildIntent(activity, link) ?: continue
                try {
                    activity.startActivity(intent)
                    return true
                } catch (e: Exception) {
                }
            }
            return false
        }

        /**
         * Zero passes; a negative value throws without a message. Each of the three padding and
         * spacing helpers below calls this first.
         */
        @JvmStatic
        fun checkNonNegative(value: Int) {
            if (value < 0) {
                throw IllegalArgumentException()
            }
        }

        /**
         * Below API 26 the first target builds no intent, so app details opens instead, and
         * general settings is the last fallback.
         */
        @JvmStatic
        fun openNotificationSettings(activity: Activity) {
            openFirstAvailable(activity, listOf(ProgressState.APP_NOTIFICATIONS, ProgressState.APP_DETAILS, ProgressState.SETTINGS))
        }

        /**
         * The battery optimization request first, then app details, then general settings.
         */
        @JvmStatic
        fun openBatterySettings(activity: Activity) {
            openFirstAvailable(activity, listOf(ProgressState.BATTERY_OPTIMIZATION, ProgressState.APP_DETAILS, ProgressState.SETTINGS))
        }

        /**
         * Used by createEmojiProviderConfig to fail with a clear message before the package
         * manager is used.
         */
        @JvmStatic
        fun requireNonNull(value: Any?, message: String) {
            if (value == null) {
                throw NullPointerException(message)
            }
        }

        /**
         * Two placeholder values are replaced before each extra is put as a string. "{package}"
         * becomes this package's name, and "{label}" becomes the application label, or a fixed
         * name when loading the label throws. Any other value is put unchanged.
         */
        @JvmStatic
        fun putTemplateExtras(context: Context, intent: Intent, extras: Map<String, String>) {
            for ((key, rawValue) in extras) {
                var value = rawValue
                if (value == "{package}") {
                    value = context.packageName
                } else if (value == "{label}") {
                    value = "DozeOff"
                    try {
                        value = context.applicationInfo.loadLabel(context.packageManager).toString()
                    } catch (e: Throwable) {
                    }
                }
                intent.putExtra(key, value)
            }
        }

        /**
         * Runs only from API 30. It reads the process exit records that are newer than the last
         * one seen and sorts each into a KillReason. It records the latest classified stop as the
         * alert, but only when onboarding is done and protection is on. Returns true only when
         * that alert was written. The very first call stores the current time as the starting
         * point and reports nothing, so exits from before it are never examined.
         */
        @JvmStatic
        fun checkExitReasons(wrapper: ContextWrapper): Boolean {
            if (Build.VERSION.SDK_INT >= 30) {
                val prefs = wrapper.getSharedPreferences("dozeoff_prefs", 0)
                val now = System.currentTimeMillis()
                val lastSeen = prefs.getLong("last_exit_seen", 0L)
                if (lastSeen == 0L) {
                    prefs.edit().putLong("last_exit_seen", now).apply()
                    return false
                }

                // Yields no scan when reading the exits fails or no exit is newer than
                // last_exit_seen; in both cases last_exit_seen is left as it was.
                val scan: UsageRecord? = run {
                    val exits = try {
                        val activityManager = wrapper.getSystemService("activity") as ActivityManager
                        activityManager.getHistoricalProcessExitReasons(wrapper.packageName, 0, 0)
                    } catch (e: Throwable) {
                        return@run null
                    }
                    // Sorted oldest first before classifying. The loop keeps the last classified
                    // entry, and last_exit_seen moves to the last entry's timestamp, so the
                    // newest classified stop is reported.
                    val recent = exits.filter { it.timestamp > lastSeen }.sortedBy { it.timestamp }
                    if (recent.isEmpty()) {
                        return@run null
                    }
                    var detectedAt = 0L
                    var detection: Pair? = null
                    for (info in recent) {
                        val description = (info.description ?: "").lowercase(Locale.ROOT)
                        val reason = info.reason
                        // A foreground-service importance or lower counts as foreground. Background
                        // exits are reported only when they match a cleaner description or a
                        // description that starts with "stop ".
                        val foreground = info.importance <= IMPORTANCE_FOREGROUND_SERVICE
                        val found: Pair? = run classify@{
                            // Descriptions are lowercased first, so matching ignores case. For
                            // user-requested and other exits the cleaner substrings are tested
                            // before anything else, and the first matching group wins.
                            if (reason == REASON_USER_REQUESTED || reason == REASON_OTHER) {
                                if (listOf("swipeupclean", "onekeyclean", "lockscreenclean", "garbageclean")
                                        .any { description.contains(it) }
                                ) {
                                    return@classify Pair(info, KillReason.XIAOMI_CLEANER)
                                }
                                if (description.contains("single-cleaner")) {
                                    return@classify Pair(info, KillReason.VIVO_CLEANER)
                                }
                                if (description.contains("com.oplus.battery") || description.contains("o-kill")) {
                                    return@classify Pair(info, KillReason.OPPO_MANAGER)
                                }
                            }
                            if (reason == REASON_USER_REQUESTED) {
                                // Package changes are not reported as stops.
                                if (listOf("install", "replace", "update", "disab", "clear", "restore", "removed")
                                        .any { description.contains(it) }
                                ) {
                                    return@classify null
                                }
                                // Example: reason 10 with "remove task" in its description counts
                                // as a swipe only in the foreground. In the background it gives
                                // null at once instead of falling through to the generic cases
                                // below.
                                if (description.contains("remove task")) {
                                    return@classify if (foreground) Pair(info, KillReason.SWIPED) else null
                                }
                                if (description.startsWith("stop ")) {
                                    return@classify Pair(info, KillReason.FORCE_STOP)
                                }
                            }
                            if (!foreground) {
                                return@classify null
                            }
                            // Remaining foreground exits map by reason: signaled, excessive
                            // resource use, user-requested and other to KILLED, low memory to
                            // LOW_MEMORY, and freezer to KILLED only from API 33. Any other
                            // reason is ignored.
                            when (reason) {
                                REASON_SIGNALED, REASON_EXCESSIVE_RESOURCE_USAGE, REASON_USER_REQUESTED,
                                REASON_OTHER -> Pair(info, KillReason.KILLED)
                                REASON_LOW_MEMORY -> Pair(info, KillReason.LOW_MEMORY)
                                else -> if (Build.VERSION.SDK_INT >= 33 && reason == REASON_FREEZER) {
                                    Pair(info, KillReason.KILLED)
                                } else {
                                    null
                                }
                            }
                        }
                        // A later classified entry overwrites an earlier one, so each scan reports
                        // at most one stop.
                        if (found != null) {
                            detectedAt = info.timestamp
                            detection = found
                        }
                    }
                    UsageRecord(recent.last().timestamp, detection, detectedAt)
                }

                if (scan != null) {
                    // last_exit_seen advances whenever the scan found newer exits, even when none
                    // was classified or no alert is written, so the same exits are never
                    // classified twice.
                    prefs.edit().putLong("last_exit_seen", scan.timestamp).apply()
                    val detection = scan.detection
                    if (detection != null) {
                        // The cast holds because every Pair built in the scan carries a
                        // KillReason as its second.
                        val reason = detection.second as KillReason
                        if (prefs.getBoolean("onboarding_complete", false)
                            && prefs.getInt("protection_level", 0) != 0
                        ) {
                            prefs.edit().putString("stop_alert_kind", reason.name).apply()
                            prefs.edit().putLong("stop_alert_at", scan.detectedAt).apply()
                            val steps = SetupSteps.getRelevantSteps(wrapper, reason).joinToString(",")
                            prefs.edit().putString("stop_alert_steps", steps).apply()
                            // KILLED and LOW_MEMORY alerts are stored already dismissed, so
                            // getNotice skips them, while every other reason starts undismissed.
                            val dismissed = reason == KillReason.KILLED || reason == KillReason.LOW_MEMORY
                            prefs.edit().putBoolean("stop_alert_dismissed", dismissed).apply()
                            return true
                        }
                    }
                }
            }
            return false
        }

        /**
         * Applies a stateful tint again for the current combined state of the layout and the
         * button. A missing drawable, a null tint or a tint that is not stateful leaves the button
         * untouched. Unlike applyIconTint, it always sets the mutated drawable back on the button
         * and never changes the tint mode.
         */
        @JvmStatic
        fun refreshIconTint(layout: TextInputLayout, button: CheckableImageButton, tint: ColorStateList?) {
            val drawable = button.drawable
            if (button.drawable != null && tint != null && tint.isStateful) {
                val layoutState = layout.drawableState
                val buttonState = button.drawableState
                val state = layoutState.copyOf(layoutState.size + buttonState.size)
                System.arraycopy(buttonState, 0, state, layoutState.size, buttonState.size)
                val color = tint.getColorForState(state, tint.defaultColor)
                val mutated = drawable.mutate()
                mutated.setTintList(ColorStateList.valueOf(color))
                button.setImageDrawable(mutated)
            }
        }

        /**
         * Value 4 and any value not listed give CENTER.
         */
        @JvmStatic
        fun toScaleType(fittingMode: Int): ImageView.ScaleType {
            when (fittingMode) {
                0 -> {
                    return ImageView.ScaleType.FIT_XY
                }
                1 -> {
                    return ImageView.ScaleType.FIT_START
                }
                2 -> {
                    return ImageView.ScaleType.FIT_CENTER
                }
                3 -> {
                    return ImageView.ScaleType.FIT_END
                }
                5 -> {
                    return ImageView.ScaleType.CENTER_CROP
                }
                6 -> {
                    return ImageView.ScaleType.CENTER_INSIDE
                }
                else -> {
                    return ImageView.ScaleType.CENTER
                }
            }
        }

        /**
         * A miss is pending when one is recorded and its time is later than the last boot
         * handling. Example: a miss at 1000 with handling at 900 is pending, while handling at
         * 1200 clears it.
         */
        @JvmStatic
        fun hasPendingRestartMiss(prefs: PrefsManager): Boolean {
            return prefs.restartMissAt() != 0L && prefs.restartMissAt() > prefs.bootHandledAt()
        }

        /**
         * Looks for a content provider that answers the emoji font action, and builds a font
         * request from its authority, package and signing certificates. The helper that reads the
         * signatures is the API 28 one from API 28 and the plain one before that. Returns null when no provider
         * qualifies or the package lookup fails, and that failure is logged with Log.wtf.
         */
        @JvmStatic
        fun createEmojiProviderConfig(context: Context): FontRequestEmojiCompatConfig? {
            val helper: DefaultEmojiCompatConfig.DefaultEmojiCompatConfigHelper = if (Build.VERSION.SDK_INT >= 28) {
                DefaultEmojiCompatConfig.DefaultEmojiCompatConfigHelper_API28()
            } else {
                DefaultEmojiCompatConfig.DefaultEmojiCompatConfigHelper()
            }

            val packageManager = context.packageManager
            requireNonNull(packageManager, "Package manager required to locate emoji font provider")
            val emojiProviderIntent = Intent("androidx.content.action.LOAD_EMOJI_FONT")

            // The first provider from a system app is used.
            var providerInfo: ProviderInfo? = null
            for (resolveInfo in packageManager.queryIntentContentProviders(emojiProviderIntent, 0)) {
                val info = resolveInfo.providerInfo ?: continue
                val applicationInfo = info.applicationInfo
                if (applicationInfo != null && (applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
                    providerInfo = info
                    break
                }
            }

            var fontRequest: FontRequest? = null
            if (providerInfo != null) {
                try {
                    val authority = providerInfo.authority
                    val packageName = providerInfo.packageName
                    val signatures = helper.getSigningSignatures(packageManager, packageName)

                    // Each signature becomes a byte array, and all of them form a single
                    // certificate set inside a one-element list.
                    val ht = ArrayList<ByteArray>()
                    for (signature in signatures) {
                        ht.add(signature.toByteArray())
                    }

                    val queryList: List<List<ByteArray>> = Collections.singletonList(ht)
                    fontRequest = FontRequest(authority, packageName, "emojicompat-emoji-font", queryList)
                } catch (e: PackageManager.NameNotFoundException) {
                    Log.wtf("emoji2.text.DefaultEmojiConfig", e)
                }
            }

            return if (fontRequest == null) {
                null
            } else FontRequestEmojiCompatConfig(context, fontRequest)
        }

        /**
         * Type 1 gives n2.d_2, and every other value gives n2.i.
         */
        @JvmStatic
        fun createStrategy(type: Int): SystemHelper {
            return if (type == 1) n2.d_2() else n2.i()
        }

        /**
         * Chooses at most one notice, in priority order: an undismissed stop alert, then an
         * undismissed restart miss, then a sleep warning on one brand. Nothing is shown before
         * onboarding is stored as complete, or while the protection level is 0.
         */
        @JvmStatic
        fun getNotice(activity: MainActivity): FocusSession? {
            val prefsManager = PrefsManager(activity)
            val prefs = prefsManager.prefs
            if (!prefs.getBoolean("onboarding_complete", false) || prefsManager.getProtectionLevel() == 0) {
                return null
            }

            val stopText = getStopAlertText(activity)
            if (stopText != null && !prefs.getBoolean("stop_alert_dismissed", false)) {
                // The stored step ids are comma-joined. Empty pieces are dropped, so an empty
                // stored value gives no steps and the notice has no button.
                val steps = (prefs.getString("stop_alert_steps", "") ?: "").split(',').filter { it.isNotEmpty() }
                val button = if (steps.isNotEmpty()) "See the fix" else null
                return FocusSession(StopReason.STOPPED, stopText, button, true, steps)
            }

            if (hasPendingRestartMiss(prefsManager) && !prefs.getBoolean("restart_miss_dismissed", false)) {
                val allSteps = SetupSteps.buildSteps(activity)
                // Recommended steps are offered first. When there are none, the battery step is
                // offered only if its check does not return CHECKED_OK; otherwise the notice has
                // no button.
                val stepIds = allSteps.filter { it.highlighted }.map { it.title }
                val fixSteps = if (stepIds.isEmpty()) {
                    val battery = allSteps.firstOrNull { it.title == "battery" }
                    if (battery != null && SetupSteps.getStepStatus(activity, battery) != VerifyResult.CHECKED_OK) {
                        listOf("battery")
                    } else {
                        emptyList()
                    }
                } else {
                    stepIds
                }
                val button = if (fixSteps.isNotEmpty()) "See the fix" else null
                return FocusSession(
                    StopReason.RESTART_MISS,
                    "Your phone restarted and DozeOff didn't start by itself.",
                    button,
                    true,
                    fixSteps
                )
            }

            // The sleep warning needs three things: the app is exempt from battery optimization,
            // it is not background-restricted, and its standby bucket is restricted. A failed
            // restriction read counts as unrestricted. A failed bucket read, or any API below 28,
            // leaves the bucket at -1, which never triggers the warning.
            if (getDeviceProfile(activity).brand == PhoneBrand.SAMSUNG) {
                var sleeping = false
                val powerManager = activity.getSystemService("power") as PowerManager
                if (powerManager.isIgnoringBatteryOptimizations(activity.packageName)) {
                    val backgroundRestricted = if (Build.VERSION.SDK_INT >= 28) {
                        try {
                            (activity.getSystemService("activity") as ActivityManager).isBackgroundRestricted
                        } catch (e: Throwable) {
                            false
                        }
                    } else {
                        false
                    }
                    if (!backgroundRestricted) {
                        var standbyBucket = -1
                        if (Build.VERSION.SDK_INT >= 28) {
                            try {
                                standbyBucket = (activity.getSystemService("usagestats") as UsageStatsManager).appStandbyBucket
                            } catch (e: Throwable) {
                            }
                        }
                        if (standbyBucket >= UsageStatsManager.STANDBY_BUCKET_RESTRICTED) {
                            sleeping = true
                        }
                    }
                }
                if (sleeping) {
                    return FocusSession(
                        StopReason.SAMSUNG_SLEEP,
                        "Samsung has put DozeOff to sleep. Find DozeOff in the list, tap the three dots, and tap Remove. If Settings opens instead, go to Battery > Background usage limits.",
                        "Open list",
                        false,
                        emptyList()
                    )
                }
            }
            return null
        }

        /**
         * Sets top padding so that the first baseline sits c pixels below the top. Below API 28,
         * the font's top (with font padding) or ascent is negative, so the padding becomes c plus
         * that value. Example: ascent -20 and c 30 give a top padding of 10. A c no larger than
         * that magnitude leaves the padding unchanged.
         */
        @JvmStatic
        fun setFirstBaselineToTopHeight(textView: TextView, c: Int) {
            checkNonNegative(c)
            if (Build.VERSION.SDK_INT >= 28) {
                textView.firstBaselineToTopHeight = c
            } else {
                val fm = textView.paint.fontMetricsInt
                val fontPadding = if (textView.getIncludeFontPadding()) fm.top else fm.ascent
                if (c > Math.abs(fontPadding)) {
                    textView.setPadding(textView.paddingLeft, c + fontPadding,
                        textView.paddingRight, textView.paddingBottom)
                }
            }
        }

        /**
         * Reads the global boot counter. It gives 0 when the counter is absent or unreadable, and
         * checkOnOpen treats 0 as unknown.
         */
        @JvmStatic
        fun getBootCount(context: Context): Int {
            return try {
                Settings.Global.getInt(context.contentResolver, "boot_count", 0)
            } catch (e: Throwable) {
                0
            }
        }

        /**
         * The button is focusable when it has either kind of listener, but clickable and pressable
         * only when it has click listeners. The accessibility importance is yes or no depending on
         * the same either-listener test.
         */
        @JvmStatic
        fun setIconClickable(button: CheckableImageButton, listener: View.OnLongClickListener?) {
            val hasOnClickListeners = button.hasOnClickListeners()
            val longClickable = listener != null
            val clickable = hasOnClickListeners || longClickable
            button.isFocusable = clickable
            button.isClickable = hasOnClickListeners
            button.setPressable(hasOnClickListeners)
            button.isLongClickable = longClickable
            button.importantForAccessibility = if (clickable) View.IMPORTANT_FOR_ACCESSIBILITY_YES else View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }

        /**
         * This is a plain substring test, so a name also matches inside a longer word. contains is
         * case-sensitive, so callers pass lowercased strings and lowercase names.
         */
        @JvmStatic
        fun matchesAny(manufacturer: String, brand: String, vararg names: String): Boolean {
            for (name in names) {
                if (manufacturer.contains(name) || brand.contains(name)) {
                    return true
                }
            }
            return false
        }

        /**
         * Sets bottom padding so that the last baseline sits c pixels above the bottom. The font's
         * bottom (with font padding) or descent is positive, so the padding is c minus that value.
         * Example: descent 6 and c 20 give 14. A c no larger than that value leaves the padding
         * unchanged.
         */
        @JvmStatic
        fun setLastBaselineToBottomHeight(textView: TextView, c: Int) {
            checkNonNegative(c)
            val fontPadding = textView.paint.fontMetricsInt
            val bottom = if (textView.includeFontPadding) fontPadding.bottom else fontPadding.descent
            if (c > Math.abs(bottom)) {
                textView.setPadding(
                    textView.paddingLeft,
                    textView.paddingTop,
                    textView.paddingRight,
                    c - bottom
                )
            }
        }

        /**
         * Does anything only below API 28, where it keeps an UnhandledKeyEventManager on the view
         * under a tag. The last event is held by weak reference, so a second call for the same
         * event object returns false. Its capturedKeys maps key codes to weak references. For a
         * key-up event the entry is removed as it is read. Whenever a reference is found, the method returns true.
         */
        @JvmStatic
        fun dispatchUnhandledKeyEventBeforeCallback(view: View, event: KeyEvent): Boolean {
            if (Build.VERSION.SDK_INT < 28) {
                var manager = view.getTag(R.id.tag_unhandled_key_event_manager) as UnhandledKeyEventManager?
                if (manager == null) {
                    manager = UnhandledKeyEventManager()
                    manager.viewsContainingListeners = null
                    manager.capturedKeys = null
                    manager.lastDispatchedPreViewKeyEvent = null
                    view.setTag(R.id.tag_unhandled_key_event_manager, manager)
                }
                val lastEvent = manager.lastDispatchedPreViewKeyEvent
                if (lastEvent == null || lastEvent.get() !== event) {
                    manager.lastDispatchedPreViewKeyEvent = WeakReference(event)
                    if (manager.capturedKeys == null) {
                        manager.capturedKeys = SparseArray()
                    }
                    val capturedKeys = manager.capturedKeys
                    var reference: WeakReference<*>? = null
                    if (event.action == KeyEvent.ACTION_UP) {
                        val index = capturedKeys.indexOfKey(event.keyCode)
                        if (index >= 0) {
                            reference = capturedKeys.valueAt(index) as WeakReference<*>
                            capturedKeys.removeAt(index)
                        }
                    }
                    if (reference == null) {
                        reference = capturedKeys.get(event.keyCode) as WeakReference<*>?
                    }
                    if (reference != null) {
                        val target = reference.get() as View?
                        if (target != null && target.isAttachedToWindow) {
                            val listeners = target.getTag(R.id.tag_unhandled_key_listeners) as ArrayList<*>?
                            if (listeners != null) {
                                val last = listeners.size - 1
                                if (last >= 0) {
                                    // A stored listener never passes the cast to the listener type.
                                    listeners[last]!!.javaClass
                                    throw ClassCastException()
                                }
                            }
                        }
                        return true
                    }
                }
            }
            return false
        }

        /**
         * Adds the difference between c and the font's line height as extra spacing, with a
         * multiplier of 1. Example: a font height of 18 with c 24 adds 6, and with c 14 it adds
         * -4. When c equals the height, the spacing is left unchanged.
         */
        @JvmStatic
        fun setLineSpacingPx(textView: TextView, c: Int) {
            checkNonNegative(c)
            val fontHeight = textView.paint.getFontMetricsInt(null)
            if (c != fontHeight) {
                val addedLineSpacing = (c - fontHeight).toFloat()
                textView.setLineSpacing(addedLineSpacing, 1F)
            }
        }
    }

    abstract fun canHandle(values: s.g_2, request: s.c_2): Boolean
    abstract fun isEqualPair(scope: s.g_2, expected: Any?, update: Any?): Boolean
    abstract fun onThreadChanged(point: s.f_2, thread: Thread)
    abstract fun isSamePosition(scope: s.g_2, expected: s.f_2, update: s.f_2): Boolean

    /**
     * The q0_2 methods b and c are empty here, so subclasses do not have to implement them.
     */
    override fun b() { }

    override fun c() { }

    open fun onViewDragStateChanged(view: View, offset: Int) { }
    abstract fun onSizeChanged(size: Int)
    abstract fun tryCaptureView(view: View, pointerId: Float): Boolean
    abstract fun onViewLayout(view: View, left: Int, top: Int)
    abstract fun onViewDragged(helper: u_2, left: Float, top: Float)
    abstract fun getViewCount(): Int
    abstract fun isViewDraggable(view: View): Boolean
    abstract fun onViewReleased(view: View, xVelocity: Float, yVelocity: Float)
    abstract fun clampViewPositionHorizontal(view: View, left: Int): Int
    abstract fun clampViewPositionVertical(view: View, top: Int): Int
    abstract fun isViewDraggableAt(view: View, touchedAt: Int): Boolean
    abstract fun getMarginWidth(params: ViewGroup.MarginLayoutParams): Int
    abstract fun onPositionChanged(point: s.f_2, image: s.f_2)
    abstract fun setEnabledState(enabled: Boolean)
    abstract fun setListener(listener: a0.k_2)
    abstract fun onFailure(error: Throwable)
    abstract fun onStateChanged(state: Int)
    abstract fun getLeftLimit(): Int
    abstract fun getRightLimit(): Int
    abstract fun getTopLimit(): Int
    abstract fun getBottomLimit(): Int
    /**
     * Subclasses that do not override this get a minimum offset of 0; getDragOffset below also
     * defaults to 0.
     */
    open fun getMinOffset(): Int = 0
    abstract fun getViewOffset(view: View): Int
    abstract fun applyMargins(params: ViewGroup.MarginLayoutParams, margin: Int, width: Int)
    open fun onTouchEnabledChanged(enabled: Boolean) { }
    open fun getDragOffset(view: View): Int = 0
    abstract fun getScaleFactor(side: Int): Float
    abstract fun isSwipeDismissed(progress: Float): Boolean
    abstract fun shouldSettleSwipe(xVelocity: Float, yAdjusted: Float): Boolean
    abstract fun onTypefaceChanged(typeface: Typeface?, flag: Boolean)
    abstract fun getSwipeRange(parent: CoordinatorLayout): Int
}
