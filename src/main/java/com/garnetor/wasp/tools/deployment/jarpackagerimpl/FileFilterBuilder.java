package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

/**
 * Gives the filter for a pattern. Patterns are wildcards: '*' stands for any run of characters,
 * '?' for one character.
 */
public class FileFilterBuilder {

    private static final FileFilter WILDCARD_FILTER = new FileFilter() {
        public boolean accepts(String fileName, String pattern) {
            return matches(fileName, 0, pattern, 0);
        }
    };

    /**
     * Returns the filter for the pattern, or null if there is none.
     */
    public static FileFilter getFileFilter(String pattern) {
        return pattern == null ? null : WILDCARD_FILTER;
    }

    private static boolean matches(String name, int n, String pattern, int p) {
        while (p < pattern.length()) {
            char c = pattern.charAt(p);
            if (c == '*') {
                for (int i = n; i <= name.length(); i++) {
                    if (matches(name, i, pattern, p + 1)) return true;
                }
                return false;
            }
            if (n >= name.length() || (c != '?' && c != name.charAt(n))) return false;
            n++;
            p++;
        }
        return n == name.length();
    }
}
