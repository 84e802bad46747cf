package colors;

/**
 * The background colours of generated avatars; a name always maps to the same colour.
 */
public final class ColorPalette {
    private static final int[] COLORS = {
            0xffe57373, 0xfff06292, 0xffba68c8, 0xff9575cd,
            0xff7986cb, 0xff64b5f6, 0xff4fc3f7, 0xff4dd0e1,
            0xff4db6ac, 0xff81c784, 0xffaed581, 0xffff8a65,
            0xffd4e157, 0xffffd54f, 0xffffb74d, 0xffa1887f,
            0xff90a4ae
    };

    private ColorPalette() {
    }

    /** The palette colour for [key] (e.g. the hash code of a name). */
    public static int colorFor(int key) {
        return COLORS[Math.abs(key % COLORS.length)];
    }
}
