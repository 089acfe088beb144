/*
 * Appends ints to a backing array that starts at 16 slots and doubles when full.
 */
package org.garnetor.xml;

/** A growable array of ints for XMLWriterReader. */
class IntArray {
    private int[] items = new int[16];
    private int length;

    public void add(int s) {
        if (length == items.length) {
            // get does not check its index against getLength, so slots past the length read as 0.
            int[] a = new int[length * 2];
            System.arraycopy(items, 0, a, 0, length);
            items = a;
        }
        items[length++] = s;
    }

    public int get(int i) {
        return items[i];
    }

    public int getLength() {
        return length;
    }
}
