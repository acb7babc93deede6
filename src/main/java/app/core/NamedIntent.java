/*
 * Value object for an intent-style action: an action name, an optional package and two extra maps.
 * Equality and hashing cover all four fields. The constructor's defaults bitmask lets a caller
 * swap the last three arguments for default values.
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;

import java.util.Collections;
import java.util.Map;

/** Action that sends an intent with the given action name. */
public final class NamedIntent extends ActivityAction {

  public final String action;
  public final String packageName;

  public final Map<String, String> extras;
  public final Map<String, Integer> intExtras;

  public NamedIntent(
      String action,
      String packageName,
      Map<String, String> extras,
      Map<String, Integer> intExtras,
      int defaults) {
    super();
    // Bits 2, 4 and 8 of defaults replace the matching argument with its default value.
    this.action = action;
    // Example: defaults 6 sets bits 2 and 4, so packageName becomes null and extras becomes
    // the empty map, while intExtras keeps the argument passed in.
    this.packageName = (defaults & 2) != 0 ? null : packageName;
    this.extras = (defaults & 4) != 0 ? Collections.emptyMap() : extras;
    this.intExtras = (defaults & 8) != 0 ? Collections.emptyMap() : intExtras;
  }

  /** An action alone: no package and no extras (defaults 2, 4 and 8). */
  public NamedIntent(String action) {
    this(action, null, null, null, 14);
  }

  /** An action with a package and string extras, and no int extras (default 8). */
  public NamedIntent(String action, String packageName, Map<String, String> extras) {
    this(action, packageName, extras, null, 8);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (!(obj instanceof NamedIntent)) return false;
    final NamedIntent other = (NamedIntent) obj;
    // Fields go through Intrinsics.areEqual in declaration order, and the first mismatch returns false.
    if (!Intrinsics.areEqual(action, other.action)) return false;
    if (!Intrinsics.areEqual(packageName, other.packageName)) return false;
    if (!Intrinsics.areEqual(extras, other.extras)) return false;
    if (!Intrinsics.areEqual(intExtras, other.intExtras)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    int hash = action.hashCode();
    // packageName is the only field with a null branch here because bit 2 of the constructor can
    // make it null; a null name contributes 0 to the hash.
    hash = 31 * hash + (packageName == null ? 0 : packageName.hashCode());
    hash = 31 * hash + extras.hashCode();
    hash = 31 * hash + intExtras.hashCode();
    return hash;
  }

  @Override
  public String toString() {
    return "Named(action="
        + action
        + ", packageName="
        + packageName
        + ", extras="
        + extras
        + ", intExtras="
        + intExtras
        + ")";
  }
}
