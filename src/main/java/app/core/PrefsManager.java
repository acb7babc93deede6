/*
 * The app's one preferences file, dozeoff_prefs, with the reads and writes that several screens
 * share: the protection level, the battery step's state, the time stored for each setup step, and
 * the boot markers that SystemHelper writes.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

public final class PrefsManager {

  public final SharedPreferences prefs;

  public PrefsManager(Context context) {
    prefs = context.getSharedPreferences("dozeoff_prefs", Context.MODE_PRIVATE);
  }

  /** 0 is off, 1 Balanced, 2 Max. */
  public int getProtectionLevel() {
    return prefs.getInt("protection_level", 0);
  }

  /**
   * The system battery request was shown: from now on the main screen explains a still-optimized
   * app instead of asking again.
   */
  public void onBatteryRequested() {
    markStillOff();
  }

  /** The user left the battery step with the exemption still off. */
  public void markStillOff() {
    prefs.edit().putBoolean("battery_step_completed", true).apply();
  }

  /** The battery request could not be shown, so the next tap asks the system again. */
  public void clearRetryState() {
    prefs.edit().remove("battery_step_completed").apply();
  }

  /** The time a setup step was last done, or -1 when it was skipped (see SetupSteps). */
  public void saveStepTime(String title, long time) {
    prefs.edit().putLong("setup_step_" + title, time).apply();
  }

  /** The wall time at which the phone last started. */
  public long lastRestartTime() {
    return System.currentTimeMillis() - SystemClock.elapsedRealtime();
  }

  /** The wall time at which DozeOff last started by itself after a boot. */
  public long lastAutoStartTime() {
    return bootHandledAt();
  }

  public long restartMissAt() {
    return prefs.getLong("restart_miss_at", 0L);
  }

  public long bootHandledAt() {
    return prefs.getLong("boot_handled_at", 0L);
  }
}
