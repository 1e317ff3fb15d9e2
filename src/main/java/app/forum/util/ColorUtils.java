/*
 * Picks a foreground colour from a background's weighted brightness.
 */
package app.forum.util;

import android.graphics.Color;

public final class ColorUtils {
    private ColorUtils() {
    }

    /**
     * The colour for icons and text on the given background ("#RRGGBB"): white on a dark
     * background, grey on a light one.
     */
    public static int getForegroundColor(String backgroundColor) {
        int c = Color.parseColor(backgroundColor);
        // Weighted channel sum on a 0 to 255 scale; for example #336699 gives 0.299*51 + 0.587*102
        // + 0.114*153 ≈ 92.6, which is under 160, so the result is white.
        double luminance = 0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c);
        return luminance < 160 ? Color.WHITE : 0xFF757575;
    }
}
