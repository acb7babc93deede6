/*
 * Causes a process kill can be attributed to, ranging from vendor cleaners to user and system
 * actions.
 */
package app.core;

public enum KillReason {
  XIAOMI_CLEANER,
  VIVO_CLEANER,
  OPPO_MANAGER,
  SWIPED,
  FORCE_STOP,
  LOW_MEMORY,
  KILLED,
  FORCE_STOP_FOUND_ON_OPEN
}
