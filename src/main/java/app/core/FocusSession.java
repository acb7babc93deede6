/*
 * Immutable record of a session: why it stopped, the package and label involved, whether it should
 * block, and its list of steps.
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class FocusSession {

  public final StopReason stopReason;
  public final String packageName;
  public final String label;
  public final boolean shouldBlock;
  public final List<String> steps;

  public FocusSession(
      StopReason stopReason,
      String packageName,
      String label,
      boolean shouldBlock,
      List<String> focusSteps) {
    // focusSteps is passed to Intrinsics.checkNotNullParameter before any field is set, and the list is then stored as given
    // rather than copied.
    Intrinsics.checkNotNullParameter(focusSteps, "focusSteps");
    this.stopReason = stopReason;
    this.packageName = packageName;
    this.label = label;
    this.shouldBlock = shouldBlock;
    steps = focusSteps;
  }
}
