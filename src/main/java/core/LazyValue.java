/*
 * Holds a value that the ListProvider initializer computes on the first getValue call. The
 * UNINITIALIZED sentinel marks the unset state.
 */
package core;

import java.io.Serializable;

import collections.ListProvider;
import i.b_2;

public final class LazyValue implements Serializable {
  public ListProvider initializer;
  /**
   * volatile so that the unlocked fast path sees a value published inside the lock.
   */
  public volatile Object value;
  public final Object lock;

  public LazyValue(ListProvider initializer) {
    this.initializer = initializer;
    this.value = Sentinel.UNINITIALIZED;
    this.lock = this;
  }

  public final Object getValue() {
    Object result;
    Object current = this.value;
    if (current != Sentinel.UNINITIALIZED) {
      return current;
    }
    Object lockObject = this.lock;
    // Double-checked locking: the initializer runs at most once
    synchronized (lockObject) {
      result = this.value;
      if (result == Sentinel.UNINITIALIZED) {
        ListProvider initializer = this.initializer;
        b_2.b(initializer);
        result = initializer.b();
        this.value = result;
        // Cleared after its single run so the provider can be collected; later calls rely on value
        // alone.
        this.initializer = null;
      }
    }
    return result;
  }
  
  @Override
  public final String toString() {
    // Reads value first, so printing never runs the initializer.
    return this.value != Sentinel.UNINITIALIZED ? String.valueOf(this.getValue()) : "Lazy value not initialized yet.";
  }
}
