package org.garnetor.xml;

/**
 * A stack of namespace declarations: prefixes[i] was bound to prefixValues[i], replacing
 * previousPrefixValues[i] (null when the prefix was unbound); used entries are in use.
 */
public class DeclaredPrefixesStack {
    public String[] prefixes = new String[8];
    public String[] prefixValues = new String[8];
    public String[] previousPrefixValues = new String[8];
    public int used;

    /** Makes room for n more declarations. */
    public void enlarge(int n) {
        if (used + n <= prefixes.length) {
            return;
        }
        int size = Math.max(used + n, prefixes.length * 2);
        prefixes = grow(prefixes, size);
        prefixValues = grow(prefixValues, size);
        previousPrefixValues = grow(previousPrefixValues, size);
    }

    private String[] grow(String[] array, int size) {
        String[] a = new String[size];
        System.arraycopy(array, 0, a, 0, used);
        return a;
    }
}
