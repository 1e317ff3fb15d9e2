/*
 * Converts density-independent pixels to whole pixels using the display's density, rounding to the
 * nearest pixel. At density 2.0, 10.4 dp gives 21 pixels.
 */
package app.feed.tools;

import android.content.Context;
import android.util.TypedValue;

public final class DimensionUtils {
    private DimensionUtils() {
    }

    public static int dpToPx(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }
}
