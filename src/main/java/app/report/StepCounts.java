/*
 * Totals of SetupSteps.countStepStatuses: steps passed, skipped, and still to do.
 */
package app.report;

public final class StepCounts {
  public int passed;
  public int skipped;
  public int pending;
}
