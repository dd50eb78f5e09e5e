/*
 * addAll appends every element of an iterable to a list. It uses one List.addAll call for a
 * Collection and adds element by element otherwise.
 */
package collections;

import java.util.Collection;
import java.util.List;

import c.m_2;
import i.b_2;

public abstract class VoiceCallSession extends m_2 {
  public static void addAll(List list, Iterable iterable) {
    b_2.e(list, "<this>");
    b_2.e(iterable, "elements");
    if (iterable instanceof Collection) {
      list.addAll((Collection)iterable);
      return;
    }
    for (Object element : iterable) {
      list.add(element);
    }
  }
}
