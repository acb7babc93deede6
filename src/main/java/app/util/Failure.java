/*
 * Serializable wrapper around a Throwable, equal to another Failure when Intrinsics.areEqual accepts the two
 * causes.
 */
package app.util;

import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

public final class Failure implements Serializable {
  public final Throwable cause;

  public Failure(Throwable cause) {
    this.cause = cause;
  }

  public boolean equals(Object other) {
    // The instanceof test makes a null or non-Failure argument return false without reaching
    // Intrinsics.areEqual.
    return other instanceof Failure && Intrinsics.areEqual(cause, ((Failure) other).cause);
  }

  public int hashCode() {
    return cause.hashCode();
  }

  public String toString() {
    return "Failure(" + cause + ")";
  }
}
