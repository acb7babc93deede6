/*
 * Five shared instances with no fields of their own. They are told apart only by identity, so
 * compare them with == against these constants.
 */
package app.core;

public final class ProgressState extends ActivityAction {
  public static final ProgressState idle = new ProgressState();
  public static final ProgressState running = new ProgressState();
  public static final ProgressState paused = new ProgressState();
  public static final ProgressState stopped = new ProgressState();
  public static final ProgressState done = new ProgressState();
}
