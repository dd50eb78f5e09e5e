/*
 * One iterator class serves three sources, picked by the constructor and recorded in kind. Kind 0
 * walks an e_2 by index using its a() count and get; kind 1 walks an Object array; kind 2 wraps
 * another iterator and first discards a number of its elements. position is the next index for
 * kinds 0 and 1, and the count still to skip for kind 2. remove always throws, so every source is
 * read-only through this iterator.
 */
package collections;

import java.util.Iterator;
import java.util.NoSuchElementException;

import c.e_2;
import i.b_2;

public class CursorIterator implements Iterator {
  public final int kind;
  public final Object source;
  public int position;

  public CursorIterator(Object[] source) {
    super();
    this.kind = 1;
    b_2.e(source, "array");
    this.source = source;
  }

  public CursorIterator(k.a_2 source) {
    this.kind = 2;
    this.source = source.a.iterator();
    // The skip count from source.b is not applied here; hasNext and next consume it lazily.
    this.position = source.b;
  }

  public CursorIterator(e_2 source) {
    super();
    this.kind = 0;
    this.source = source;
  }

  @Override
  public final boolean hasNext() {
    int kind = this.kind;
    if (kind == 0) {
      return this.position < ((e_2)this.source).a();
    } else if (kind == 1) {
      return this.position < ((Object[])this.source).length;
    } else {
      boolean result;
      // Skip the elements still to be dropped before answering
      while (true) {
        int position = this.position;
        // With position 2 over [x,y,z], this loop drops x and y, then answers true for z.
        if (position > 0 && ((Iterator)this.source).hasNext()) {
          ((Iterator)this.source).next();
          this.position = position - 1;
        } else {
          result = ((Iterator)this.source).hasNext();
          break;
        }
      }
      return result;
    }
  }

  @Override
  public final Object next() {
    int position;
    int kind = this.kind;
    if (kind == 0) {
      if (!this.hasNext()) {
        throw new NoSuchElementException();
      }
      position = this.position;
      this.position = position + 1;
      return ((e_2)this.source).get(position);
    } else if (kind == 1) {
      try {
        position = this.position;
        this.position = position + 1;
        return ((Object[])this.source)[position];
      } catch (ArrayIndexOutOfBoundsException e) {
        // Undoes the increment, so repeated failed calls leave position at the array length
        // instead of growing.
        --this.position;
        throw new NoSuchElementException(e.getMessage());
      }
    } else {
      Object next;
      while (true) {
        int position2 = this.position;
        // Repeats the skip that hasNext does, so next works even without a prior hasNext call.
        if (position2 > 0 && ((Iterator)this.source).hasNext()) {
          ((Iterator)this.source).next();
          this.position = position2 - 1;
        } else {
          // Once the skip is done, the wrapped iterator's own next decides what happens when it is
          // exhausted.
          next = ((Iterator)this.source).next();
          break;
        }
      }
      return next;
    }
  }

  @Override
  public final void remove() {
    int kind = this.kind;
    if (kind != 0 && kind != 1) {
      throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    } else {
      throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
  }
}
