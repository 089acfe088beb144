/*
 * Appends strings, nulls included, to an array that starts at 16 slots and doubles when full.
 */
package org.garnetor.xml;

/** A growable array of strings for XMLWriterReader. */
class StringArray {
    private String[] items = new String[16];
    private int length;

    public void add(String s) {
        // When full, 16 slots become 32.
        if (length == items.length) {
            String[] a = new String[length * 2];
            System.arraycopy(items, 0, a, 0, length);
            items = a;
        }
        items[length++] = s;
    }

    public String get(int i) {
        return items[i];
    }

    public int getLength() {
        return length;
    }
}
