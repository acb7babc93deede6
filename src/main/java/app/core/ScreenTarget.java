/*
 * Value object naming a screen by package and class name, plus an extras map. Comparison and
 * hashing cover all three fields.
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;

import java.util.Map;

/** Action that opens a screen given by package and class name. */
public final class ScreenTarget extends ActivityAction {

  public final String packageName;
  public final String className;
  public final Map<String, String> extras;

  public ScreenTarget(String packageName, String className, Map<String, String> extras) {
    super();
    this.packageName = packageName;
    this.className = className;
    this.extras = extras;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (!(obj instanceof ScreenTarget)) return false;
    final ScreenTarget other = (ScreenTarget) obj;
    // Each field goes through Intrinsics.areEqual in order, and any mismatch ends the check with false.
    if (!Intrinsics.areEqual(packageName, other.packageName)) return false;
    if (!Intrinsics.areEqual(className, other.className)) return false;
    if (!Intrinsics.areEqual(extras, other.extras)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // With field hashes p, c and e the result is (p*31 + c)*31 + e, computed in int and allowed to
    // overflow.
    int hash = packageName.hashCode();
    hash = 31 * hash + className.hashCode();
    hash = 31 * hash + extras.hashCode();
    return hash;
  }

  @Override
  public String toString() {
    return "Screen(packageName="
        + packageName
        + ", className="
        + className
        + ", extras="
        + extras
        + ")";
  }
}
