/*
 * Returns a Collection's exact size without iterating, and a fixed estimate of 10 for any other
 * iterable.
 */
package collections;

import java.util.Collection;

import i.b_2;

public abstract class IterableHelpers extends CollectionsBase {
  public static int sizeOrDefault(Iterable iterable) {
    b_2.e(iterable, "<this>");
    Object source = iterable;
    if ((source instanceof Collection)) {
      return ((Collection)source).size();
    }
    // Size estimate for iterables of unknown length
    return 10;
  }
}
