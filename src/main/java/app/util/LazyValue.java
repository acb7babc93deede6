/*
 * Lazily computed value that can be shared between threads. The first getValue call runs the
 * ValueFactory once under a lock and caches the result, and later calls read the volatile field
 * without locking.
 */
package app.util;

import app.function.ValueFactory;
import d3.e_2;

import java.io.Serializable;

public final class LazyValue implements Serializable {
  public ValueFactory initializer;
  public volatile Object value;
  public final Object lock;

  public LazyValue(ValueFactory initializer) {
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
        ValueFactory factory = this.initializer;
        e_2.b(factory);
        // If create throws, value stays the marker and the initializer is kept, so the next call
        // retries.
        result = factory.create();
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
