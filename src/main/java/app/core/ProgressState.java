/*
 * Five shared instances with no fields of their own, one per settings screen that buildIntent
 * opens. They are told apart only by identity, so compare them with == against these constants.
 */
package app.core;

public final class ProgressState extends ActivityAction {
  public static final ProgressState EXACT_ALARM = new ProgressState();
  public static final ProgressState APP_DETAILS = new ProgressState();
  public static final ProgressState BATTERY_OPTIMIZATION = new ProgressState();
  public static final ProgressState APP_NOTIFICATIONS = new ProgressState();
  public static final ProgressState SETTINGS = new ProgressState();
}
