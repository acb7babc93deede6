/*
 * The value a LazyValue holds until its initializer has run.
 */
package app.util;

public final class UninitializedMarker {
  public static final UninitializedMarker INSTANCE = new UninitializedMarker();

  private UninitializedMarker() {}
}
