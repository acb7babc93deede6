/*
 * Serializable two-value tuple with field-wise equality and hashing and a parenthesised string
 * form.
 */
package app.util;

import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

public final class Pair implements Serializable {

  public final Object first;
  public final Object second;

  public Pair(final Object first, final Object second) {
    this.first = first;
    this.second = second;
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) return true;
    if (!(obj instanceof Pair)) return false;
    final Pair other = (Pair) obj;
    // Both elements go through Intrinsics.areEqual in order, and a mismatch in first skips the check on second.
    if (!Intrinsics.areEqual(first, other.first)) return false;
    if (!Intrinsics.areEqual(second, other.second)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Null elements hash as 0. Example: a null first and a second with hash 5 gives 31*0 + 5 = 5.
    int hash = first != null ? first.hashCode() : 0;
    hash = 31 * hash + (second != null ? second.hashCode() : 0);
    return hash;
  }

  @Override
  public String toString() {
    return "(" + first + ", " + second + ")";
  }
}
