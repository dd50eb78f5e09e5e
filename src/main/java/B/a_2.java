/*
 * Two static helpers over types from package A. a picks a count for q and s from whether the unit
 * at len - 1 equals 13. b matches the front of a circular chain of segments against a trie held as
 * an int array in options.b, until it reaches a result, a mismatch or the end of the data. The
 * only shared state is the constant array a.
 */
package B;

import A.h_2;
import A.r_2;
import A.u_2;

import java.io.EOFException;

public abstract class a_2 {
    /**
     * The sixteen lowercase hex digit characters as bytes in the charset l.a_2.a, in digit order,
     * so index 10 holds 'a'.
     */
    public static final byte[] a;

    static {
        byte[] bytes = "0123456789abcdef".getBytes(l.a_2.a);
        i.b_2.d(bytes, "this as java.lang.String).getBytes(charset)");
        a = bytes;
    }

    /**
     * Example: len 5 with 13 at index 4 calls q(4, …) and then s(2); otherwise q(5, …) and s(1).
     * The len > 0 test keeps h from being given -1.
     */
    public static final String a(h_2 source, long len) throws EOFException {
        i.b_2.e(source, "<this>");
        String res;
        if (len > 0 && source.h(len - 1) == 13) {
            res = source.q(len - 1, l.a_2.a);
            source.s(2L);
        } else {
            res = source.q(len, l.a_2.a);
            source.s(1L);
        }
        return res;
    }

    /**
     * Returns the trie's result, or -1 on no match. Running out of bytes returns -2 when
     * selectTruncated is set, and otherwise the last value met on the path. A null head counts as
     * running out at once.
     */
    public static final int b(h_2 buffer, r_2 options, boolean selectTruncated) {
        i.b_2.e(buffer, "<this>");
        i.b_2.e(options, "options");
        u_2 head = buffer.a;
        if (head == null) {
            return selectTruncated ? -2 : -1;
        }
        int pos = head.b;
        int limit = head.c_3;
        byte[] data = head.a;
        u_2 segment = head;
        // Holds the latest value other than -1 met on the path, so a later mismatch still returns
        // the longest option already matched.
        int value = -1;
        int triePos = 0;
        outer:
        while (true) {
            // Each node is a kind word and a value (-1 for none). Kind -n is a scan node of n
            // bytes followed by one next step. Kind k >= 0 is a select node of k bytes followed by
            // k next steps. A step >= 0 is the result; a negative step is minus the position of
            // the next node.
            int[] trie = options.b;
            int scanOrSelect = trie[triePos];
            int possibleValue = trie[triePos + 1];
            triePos += 2;
            if (possibleValue != -1) {
                value = possibleValue;
            }
            if (segment == null) {
                break;
            }
            int nextStep;
            int nextPos;
            if (scanOrSelect < 0) {
                // Scan node: a run of bytes that must all match.
                int trieLimit = scanOrSelect * -1 + triePos;
                // Example: kind -2 at triePos 0 gives trieLimit 4. The next two data bytes must
                // equal trie[2] and trie[3], and trie[4] is then the next step.
                while (true) {
                    nextPos = pos + 1;
                    int current = data[pos] & 0xff;
                    int nextTriePos = triePos + 1;
                    if (current != trie[triePos]) {
                        return value;
                    }
                    boolean scanComplete = nextTriePos == trieLimit;
                    // Reaching head again means the chain is used up; this ends the search as out
                    // of data unless this byte completed the scan.
                    if (nextPos == limit) {
                        i.b_2.b(segment);
                        segment = segment.f;
                        i.b_2.b(segment);
                        nextPos = segment.b;
                        limit = segment.c_3;
                        data = segment.a;
                        if (segment == head) {
                            if (!scanComplete) {
                                break outer;
                            }
                            segment = null;
                        }
                    }
                    if (scanComplete) {
                        nextStep = trie[nextTriePos];
                        break;
                    }
                    pos = nextPos;
                    triePos = nextTriePos;
                }
            } else {
                // Select node: one byte chooses among several branches.
                nextPos = pos + 1;
                int current = data[pos] & 0xff;
                // Example: trie [2, -1, 'x', 'y', 0, 1] gives selectLimit 4. A data byte 'y'
                // matches at triePos 3, so the step is trie[3 + 2] = 1 and 1 is returned.
                int selectLimit = triePos + scanOrSelect;
                while (true) {
                    if (triePos == selectLimit) {
                        return value;
                    }
                    if (current == trie[triePos]) {
                        nextStep = trie[triePos + scanOrSelect];
                        if (nextPos == limit) {
                            segment = segment.f;
                            i.b_2.b(segment);
                            nextPos = segment.b;
                            limit = segment.c_3;
                            data = segment.a;
                            if (segment == head) {
                                segment = null;
                            }
                        }
                        break;
                    }
                    triePos++;
                }
            }
            if (nextStep >= 0) {
                return nextStep;
            }
            triePos = -nextStep;
            pos = nextPos;
        }
        if (selectTruncated) {
            return -2;
        }
        return value;
    }
}
