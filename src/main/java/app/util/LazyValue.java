/*
 * Lazily computed value that can be shared between threads. The first getValue call runs the
 * initializer once under a lock and caches the result, and later calls read the volatile field
 * without locking.
 */
package app.util;

import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

import kotlin.jvm.functions.Function0;

public final class LazyValue implements Serializable {
  public Function0 initializer;
  public volatile Object value;
  public final Object lock;

  public LazyValue(Function0 initializer) {
    this.initializer = initializer;
    // The marker separates "not yet computed" from a computed value, which may itself be null.
    this.value = UninitializedMarker.INSTANCE;
    this.lock = this;
  }

  /** Computes the value on first access under the lock, then drops the initializer. */
  public Object getValue() {
    Object current = this.value;
    UninitializedMarker uninitialized = UninitializedMarker.INSTANCE;
    if (current != uninitialized) {
      return current;
    }
    Object result;
    synchronized (this.lock) {
      // Reads the value again under the lock, since another thread may have finished initializing
      // between the unlocked check and taking the lock.
      result = this.value;
      if (result == uninitialized) {
        Function0 factory = this.initializer;
        Intrinsics.checkNotNull(factory);
        // If invoke throws, value stays the marker and the initializer is kept, so the next call
        // retries.
        result = factory.invoke();
        this.value = result;
        // The initializer is cleared only after value is set, so the factory can be garbage
        // collected.
        this.initializer = null;
      }
    }
    return result;
  }

  public String toString() {
    // Reads value directly so that printing never triggers initialization.
    return this.value != UninitializedMarker.INSTANCE ? String.valueOf(this.getValue()) : "Lazy value not initialized yet.";
  }
}
