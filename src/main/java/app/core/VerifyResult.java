/*
 * Outcome codes for checked, proven, confirmed, failed, skipped and still-pending verifications.
 */
package app.core;

/** Possible outcomes of a verification. */
public enum VerifyResult {
  CHECKED_OK,
  CHECKED_BAD,
  PROVEN,
  FAILED,
  CONFIRMED,
  SKIPPED,
  PENDING
}
