/*
 * Immutable two-field value. Equality compares first and second pairwise through b_2.a, and the
 * hash combines both fields.
 */
package core;

import java.io.Serializable;

import i.b_2;

public final class Pair implements Serializable {
  public final Object first;
  public final Object second;

  public Pair(Object first, Object second) {
    this.first = first;
    this.second = second;
  }

  @Override
  public final boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof Pair)) {
      return false;
    }
    Pair pair = (Pair)other;
    if (!b_2.a(this.first, pair.first)) {
      return false;
    }
    if (!b_2.a(this.second, pair.second)) {
      return false;
    }
    return true;
  }

  @Override
  public final int hashCode() {
    Object firstValue = this.first;
    int hashCode = 0;
    // The hash is 31*hash(first) + hash(second), with null counting as 0. For example, a null
    // first and a second hashing to 7 give 7.
    int result = (firstValue == null ? 0 : firstValue.hashCode()) * 31;
    Object secondValue = this.second;
    if (secondValue != null) {
      hashCode = secondValue.hashCode();
    }
    return result + hashCode;
  }

  @Override
  public final String toString() {
    // Renders as (first, second), for example (1, x); a null field prints as null.
    StringBuilder sb = new StringBuilder("(");
    sb.append(this.first);
    sb.append(", ");
    sb.append(this.second);
    sb.append(')');
    return sb.toString();
  }
}
