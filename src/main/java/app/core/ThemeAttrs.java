package app.core;

// Attribute resource ids
public final class ThemeAttrs {
    /**
     * Single-entry array of attribute ids, so index 0 is the only valid index.
     */
    public static final int[] themeAttrIds = new int[] {
            2130969372
    };
}
