/*
 * Immutable result of one exit scan: the timestamp of the newest exit seen, the detection (a Pair
 * of the exit record and its KillReason, or null) and the time of that detected exit.
 */
package app.core;

import app.util.Pair;

public final class UsageRecord {

  public final long timestamp;
  public final Pair detection;
  public final long detectedAt;

  public UsageRecord(long timestamp, Pair detection, long detectedAt) {
    this.timestamp = timestamp;
    this.detection = detection;
    this.detectedAt = detectedAt;
  }
}
