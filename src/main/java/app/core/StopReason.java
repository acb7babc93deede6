/*
 * Reasons a session can end; a FocusSession holds one of them.
 */
package app.core;

public enum StopReason {
  STOPPED,
  RESTART_MISS,
  SAMSUNG_SLEEP
}
