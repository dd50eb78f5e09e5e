/*
 * Joins a collection's elements into a StringBuilder with a separator, prefix, postfix and
 * optional limit, and makes copies of lists sized to their length.
 */
package collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import c.p_2;
import i.b_2;

public abstract class CollectionHelpers extends VoiceCallSession {
  public static final void joinTo(Collection collection, StringBuilder sb, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, ListProvider transform) {
    try {
      b_2.e(separator, "separator");
      b_2.e(prefix, "prefix");
      b_2.e(postfix, "postfix");
      b_2.e(truncated, "truncated");
      sb.append(prefix);
      int count = 0;
      for (Object next : collection) {
        ++count;
        if (count > 1) {
          sb.append(separator);
        }
        // A negative limit means no limit. With limit 2 over [a,b,c], a and b are appended; the
        // third pass adds a separator and then breaks, so truncated follows a trailing separator.
        if (limit >= 0 && count > limit) {
          break;
        }
        u.l_2.b(sb, next, transform);
      }
      if (limit >= 0 && count > limit) {
        sb.append(truncated);
      }
      sb.append(postfix);
    } catch (Throwable error) {
      // Any throwable, checked ones included, leaves unwrapped.
      throw rethrow(error);
    }
  }

  public static List copyToList(List list) {
    b_2.e(list, "<this>");
    int size = list.size();
    // An empty list returns the shared p_2.a, one element goes through u.d_2.j, and larger lists
    // get a fresh ArrayList copy.
    return size != 0 ? size != 1 ? new ArrayList(list) : u.d_2.j(list.get(0)) : p_2.a;
  }

  // Rethrows any throwable unchanged without declaring it
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
