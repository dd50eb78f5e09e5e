/*
 * Hex digit helpers and an ascending-array search that maps a position to the first directory
 * entry above it.
 */
package B;

import A.w_2;

public abstract class b_2 {
    public static final char[] a = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Both letter cases are accepted: 'a' - 'W' and 'A' - '7' are both 10, so 'c' gives 99 - 87 =
     * 12. Any other character throws.
     */
    public static final int a(char c) {
        if ('0' <= c && c < ':') {
            return c - '0';
        } else if ('a' <= c && c < 'g') {
            return c - 'W';
        } else if ('A' <= c && c < 'G') {
            return c - '7';
        } else {
            throw new IllegalArgumentException("Unexpected hex digit: " + c);
        }
    }

    /**
     * Binary-searches the first e.length entries of f for pos + 1 and returns the index of the
     * first entry greater than pos. Example: f = [3, 7, 10] with pos 5 misses 6 and returns 1; pos
     * 6 finds 7 at 1; pos 7 returns 2.
     */
    public static final int b(w_2 segments, int pos) {
        i.b_2.e(segments, "<this>");
        int targetValue = pos + 1;
        int length = segments.e.length;
        int[] directory = segments.f;
        i.b_2.e(directory, "<this>");
        int lengthMinusOne = length - 1;
        int s = 0;
        while (true) {
            int position;
            if (s <= lengthMinusOne) {
                position = s + lengthMinusOne >>> 1;
                int temp = directory[position];
                if (temp < targetValue) {
                    s = position + 1;
                    continue;
                } else if (temp > targetValue) {
                    lengthMinusOne = position - 1;
                    continue;
                }
            } else {
                position = (-s) - 1;
            }
            return position < 0 ? ~position : position;
        }
    }
}
