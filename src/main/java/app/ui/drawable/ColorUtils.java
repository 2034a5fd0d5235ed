package app.ui.drawable;

public class ColorUtils {

    /**
     * If min exceeds max, min wins. NaN passes through unchanged.
     */
    public static float clamp(float v, float min, float max) {
        return Math.max(Math.min(v, max), min);
    }

    /**
     * Reads only the low 24 bits and ignores alpha. Returns {h in degrees [0,360), s in [0,1], v
     * in [0,1]}.
     */
    public static float[] rgbToHsv(int rgb) {
        final float r = ((rgb & 0xFF0000) >> 16) / 255.0f;
        final float g = ((rgb & 0xFF00) >> 8) / 255.0f;
        final float b = (rgb & 0xFF) / 255.0f;

        final float min = Math.min(r, Math.min(g, b));
        final float max = Math.max(r, Math.max(g, b));
        final float delta = max - min;

        if (max == 0.0f) {
            return new float[] { 0.0f, 0.0f, 0.0f }; // r = g = b = 0, so s = 0 and h is undefined
        } else {
            float h;
            if (delta == 0) {
                h = 0; // grey: r = g = b, so hue is undefined and reported as 0
            } else if (r == max) {
                h = ((g - b) / delta); // between yellow & magenta
            } else if (g == max) {
                h = 2 + (b - r) / delta; // between cyan & yellow
            } else {
                h = 4 + (r - g) / delta; // between magenta & cyan
            }

            h *= 60; // degrees
            // Red-dominant colors with b > g give a negative hue, which is wrapped into [0,360).
            if (h < 0) {
                h += 360;
            }
            return new float[] { h, delta / max, max };
        }
    }

    /**
     * Standard color transformation. Saturation is [0,1], value is 1.
     */
    public static int hsvToColor(float h, float s) {
        return hsvToColorWithValue(h, s, 1.0f);
    }

    /**
     * Standard color transformation. Saturation and value are [0,1].
     */
    public static int hsvToColorWithValue(float h, float s, float v) {
        h = ColorUtils.clamp(h, 0, 360);
        s = ColorUtils.clamp(s, 0, 1);

        if (s == 0) {
            return packRgb(v, v, v); // no saturation: grey of value v
        }

        // Example: h=90 gives 1.5, so i=1 and f=0.5. With s=1 and v=1 that makes p=0, q=0.5,
        // t=0.5, and case 1 yields 0xFF80FF00.
        h /= 60; // sector 0 to 5
        int i = (int) Math.floor(h) % 6; // h=360 is sector 0 again
        float f = h - (float) Math.floor(h); // fractional part of h
        float p = v * (1 - s);
        float q = v * (1 - s * f);
        float t = v * (1 - s * (1 - f));

        switch (i) {
            case 0:
                return packRgb(v, t, p);
            case 1:
                return packRgb(q, v, p);
            case 2:
                return packRgb(p, v, t);
            case 3:
                return packRgb(p, q, v);
            case 4:
                return packRgb(t, p, v);
            case 5:
                return packRgb(v, p, q);
            default:
                return 0;
        }
    }

    /**
     * Each channel is clamped to [0,1], scaled to 0..255 and rounded (0.5 becomes 128). Alpha is
     * always 0xFF.
     */
    public static int packRgb(float fr, float fg, float fb) {
        int color = 0xff000000;

        final int r = (Math.round(clamp(fr, 0, 1) * 255)) & 0xff;
        final int g = (Math.round(clamp(fg, 0, 1) * 255)) & 0xff;
        final int b = (Math.round(clamp(fb, 0, 1) * 255)) & 0xff;

        color |= (r << 16) & 0xff0000;
        color |= (g << 8) & 0xff00;
        color |= b & 0xff;
        return color;
    }
}
