/*
 * Static helpers for packed RGB colour ints, which unpack channels to 0–1 floats and repack them
 * with full alpha.
 */
package com.telbelia.mpos.util;

import android.graphics.Color;

public class ColorUtils {

    public static float clamp(float value) {
        return Math.max(0, Math.min(value, 1));
    }

    public static int rgbToColor(float r, float g, float b) {
        // Each channel is scaled to 0–255 and rounded by adding 0.5, so 0.5 becomes 128.
        return 0xff000000 | (((int) (r * 255.0f + 0.5f)) << 16) | (((int) (g * 255.0f + 0.5f)) << 8) | ((int) (b * 255.0f + 0.5f));
    }

    public static int contrastingTextColor(final int color) {
        // inverted perceived brightness of the color
        final double luminance = 1 - (0.299 * (((color >> 16) & 0xFF) / 255f) + 0.587 * (((color >> 8) & 0xFF) / 255f) + 0.114 * ((color & 0xFF) / 255f));
        // The value is one minus the weighted brightness, so a light colour gives a small value
        // and black text: white gives 0 and black gives 1.
        return luminance < .5 ? Color.BLACK : Color.WHITE;
    }

    public static int lighten(final int color) {
        float red = ((color >> 16) & 0xFF) / 255f;
        float green = ((color >> 8) & 0xFF) / 255f;
        float blue = (color & 0xFF) / 255f;

        red = clamp(red + 0.3f);
        green = clamp(green + 0.3f);
        blue = clamp(blue + 0.3f);

        return rgbToColor(red, green, blue);
    }
}
