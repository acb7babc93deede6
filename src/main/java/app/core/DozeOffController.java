/*
 * Sends the user to the system battery settings, first asking for the notification permission on
 * Android 13 and later. The launcher registered in the constructor runs that request, and its
 * callback then opens battery settings unless skip-permission is set. A private preference flag
 * remembers that the prompt was already shown.
 */
package app.core;

import android.Manifest;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import app.common.Settings;
import app.system.SystemHelper;

public final class DozeOffController {

  public long dozeStartedAt;
  public final AppCompatActivity context;
  public final Settings settings;

  public final ActivityResultLauncher<String> launcher;

  public DozeOffController(final AppCompatActivity context, final Settings settings) {
    this.context = context;
    this.settings = settings;
    // The callback ignores isGranted, so a denied permission still leads on to battery settings.
    launcher =
        context.registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            isGranted -> {
              if (settings.getSkipPermission()) {
                return;
              }
              SystemHelper.openBatterySettings(context);
            });
  }

  /**
   * On Android 13 and later the notification permission is requested once first; otherwise the
   * battery settings open directly.
   */
  public void startDozeOff() {
    if (Build.VERSION.SDK_INT < 33) {
      SystemHelper.openBatterySettings(context);
      return;
    }
    final SharedPreferences prefs = context.getSharedPreferences("dozeoff_prefs", 0);
    // Example on API 34: the first call finds the flag false and launches the prompt. A later call
    // after a denial goes straight to settings when no rationale is to be shown, and prompts again
    // when one is.
    if (prefs.getBoolean("notification_prompt_asked", false)
        && !context.shouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS")) {
      SystemHelper.openBatterySettings(context);
    } else {
      // The flag is written before launching so that a repeat call can tell the prompt already
      // ran.
      prefs.edit().putBoolean("notification_prompt_asked", true).apply();
      // Records the launch time on the monotonic clock, which keeps counting through deep sleep.
      dozeStartedAt = SystemClock.elapsedRealtime();
      launcher.launch(Manifest.permission.POST_NOTIFICATIONS);
    }
  }
}
