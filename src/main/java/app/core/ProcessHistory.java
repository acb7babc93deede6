/*
 * Static helper that reads the process start history from ActivityManager.
 */
package app.core;

import android.app.ActivityManager;
import android.app.ApplicationStartInfo;

import java.util.List;

public abstract class ProcessHistory {

  public static List<ApplicationStartInfo> getHistoricalStartReasons(ActivityManager activity) {
    // Passes 1 as the maximum count, so the returned list holds at most one entry.
    return activity.getHistoricalProcessStartReasons(1);
  }
}
