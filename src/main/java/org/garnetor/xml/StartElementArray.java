/*
 * Keeps start element holders in insertion order in an array that starts at 16 slots and doubles
 * when full; get returns the stored reference itself.
 */
package org.garnetor.xml;

/** A growable array of start elements for XMLWriterReader. */
class StartElementArray {
    private StartElementHolder[] items = new StartElementHolder[16];
    private int length;

    public void add(StartElementHolder s) {
        if (length == items.length) {
            // Doubling, 16 to 32 to 64, keeps appends amortized constant time.
            StartElementHolder[] a = new StartElementHolder[length * 2];
            System.arraycopy(items, 0, a, 0, length);
            items = a;
        }
        items[length++] = s;
    }

    public StartElementHolder get(int i) {
        return items[i];
    }

    public int getLength() {
        return length;
    }
}
