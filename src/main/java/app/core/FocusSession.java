/*
 * Immutable notice for the main screen: why it is shown, its text and button text, whether it can
 * be dismissed, and the setup steps its button opens.
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class FocusSession {

  public final StopReason stopReason;
  public final String text;
  public final String buttonText;
  public final boolean dismissible;
  public final List<String> steps;

  public FocusSession(
      StopReason stopReason,
      String text,
      String buttonText,
      boolean dismissible,
      List<String> focusSteps) {
    // focusSteps is passed to Intrinsics.checkNotNullParameter before any field is set, and the list is then stored as given
    // rather than copied.
    Intrinsics.checkNotNullParameter(focusSteps, "focusSteps");
    this.stopReason = stopReason;
    this.text = text;
    this.buttonText = buttonText;
    this.dismissible = dismissible;
    steps = focusSteps;
  }
}
