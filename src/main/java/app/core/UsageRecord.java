/*
 * Immutable record pairing a timestamp and a duration in milliseconds with an ExitInfo, which is
 * kept in the field usage.
 */
package app.core;

import app.util.Pair;

public final class UsageRecord {

  public final long timestamp;
  public final Pair usage;
  public final long durationMillis;

  public UsageRecord(long timestamp, Pair info, long durationMillis) {
    this.timestamp = timestamp;
    usage = info;
    this.durationMillis = durationMillis;
  }
}
