/*
 * Stateless action whose instances are all equal to one another.
 */
package app.core;

/** Action that targets the com.transsion.phonemaster app. */
public final class AppTarget extends ActivityAction {

  @Override
  public boolean equals(Object obj) {
    return this == obj || obj instanceof AppTarget;
  }

  @Override
  public int hashCode() {
    // Every instance equals every other, so one fixed hash keeps hashCode consistent with equals.
    return -1945472622;
  }

  @Override
  public String toString() {
    return "App(packageName=com.transsion.phonemaster)";
  }
}
