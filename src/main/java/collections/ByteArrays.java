/*
 * Static byte-array helpers. copyInto copies source[startIndex, endIndex) into destination at
 * destinationOffset with System.arraycopy, and copyOfRange returns a new array from
 * Arrays.copyOfRange.
 */
package collections;

import java.util.Arrays;

import i.b_2;

public abstract class ByteArrays extends u.l_2 {
  public static void copyInto(int destinationOffset, int startIndex, int endIndex, byte[] source, byte[] destination) {
    b_2.e(source, "<this>");
    b_2.e(destination, "destination");
    // The length is endIndex - startIndex, so start 2 and end 5 copy 3 bytes.
    System.arraycopy(source, startIndex, destination, destinationOffset, endIndex - startIndex);
  }

  public static byte[] copyOfRange(int fromIndex, int toIndex, byte[] source) {
    b_2.e(source, "<this>");
    u.l_2.e(toIndex, source.length);
    byte[] copyOfRange = Arrays.copyOfRange(source, fromIndex, toIndex);
    b_2.d(copyOfRange, "copyOfRange(this, fromIndex, toIndex)");
    return copyOfRange;
  }
}
