/*
 * Serializable wrapper around a Throwable, equal to another Failure when e_2.a accepts the two
 * causes.
 */
package app.util;

import d3.e_2;

import java.io.Serializable;

public final class Failure implements Serializable {
  public final Throwable cause;

  public Failure(Throwable cause) {
    this.cause = cause;
  }

  public boolean equals(Object other) {
    // The instanceof test makes a null or non-Failure argument return false without reaching
    // e_2.a.
    return other instanceof Failure && e_2.a(cause, ((Failure) other).cause);
  }

  public int hashCode() {
    return cause.hashCode();
  }

  public String toString() {
    return "Failure(" + cause + ")";
  }
}
