/*
 * Immutable record pairing a timestamp and a duration in milliseconds with an ExitInfo, which is
 * kept in the field usage.
 */
package app.core;

import app.exit.ExitInfo;

public final class UsageRecord {

  public final long timestamp;
  public final ExitInfo usage;
  public final long durationMillis;

  public UsageRecord(long timestamp, ExitInfo info, long durationMillis) {
    this.timestamp = timestamp;
    usage = info;
    this.durationMillis = durationMillis;
  }
}
