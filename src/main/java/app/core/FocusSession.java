/*
 * Immutable record of a session: why it stopped, the package and label involved, whether it should
 * block, and its list of steps.
 */
package app.core;

import d3.e_2;

import java.util.List;

public final class FocusSession {

  public final StopReason stopReason;
  public final String packageName;
  public final String label;
  public final boolean shouldBlock;
  public final List steps;

  public FocusSession(
      StopReason stopReason,
      String packageName,
      String label,
      boolean shouldBlock,
      List focusSteps) {
    // focusSteps is passed to e_2.e before any field is set, and the list is then stored as given
    // rather than copied.
    e_2.e(focusSteps, "focusSteps");
    this.stopReason = stopReason;
    this.packageName = packageName;
    this.label = label;
    this.shouldBlock = shouldBlock;
    steps = focusSteps;
  }
}
