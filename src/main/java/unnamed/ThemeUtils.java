package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource that a theme attribute points at, 0 when the theme sets none.
     */
    public static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static int getColor(Context context, int colorResId) {
        return ContextCompat.getColor(context, colorResId);
    }

    /**
     * The colour as a control tint: slightly see-through.
     */
    public static int getControlColor(int color) {
        return (color & 0x00ffffff) | 0xdf000000;
    }

    /**
     * Halfway between two colours, e.g. a highlight that stands apart from the control tint.
     */
    public static int getSecondaryColor(int color, int controlColor) {
        return Color.argb((Color.alpha(color) + Color.alpha(controlColor)) / 2,
                (Color.red(color) + Color.red(controlColor)) / 2,
                (Color.green(color) + Color.green(controlColor)) / 2,
                (Color.blue(color) + Color.blue(controlColor)) / 2);
    }
}
