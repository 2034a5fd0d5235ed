/*
 * Converts between packed ARGB colours, xy chromaticity with a brightness value, and colour
 * temperatures, keeping chromaticities inside a triangular gamut given as three Vector2 corners.
 * Both chromaticity conversions pass through clampToGamut, which relies on isInsideTriangle and
 * closestPointOnSegment. clampToGamut overwrites the Vector2 it receives, so chromaticityToRgb
 * also changes its caller's argument. RGB float arrays hold channels in the range 0 to 1.
 */
package color;

import util.Preconditions;

public class ColorMath {
    /**
     * Masking each channel and dividing by its own mask yields 0 to 1 without shifting, and the
     * alpha byte is ignored. Channels are linearised with the sRGB curve, mixed into X, Y and Z by
     * a fixed matrix, and projected to x and y. The returned Y is computed before the gamut clamp.
     */
    public static float rgbToChromaticity(int argb, Vector2[] rgbGamut, Vector2 result) {
        Preconditions.checkLength(rgbGamut.length, 3);
        float r = (float) (argb & 0x00FF0000) / (float) (0x00FF0000);
        float g = (float) (argb & 0x0000FF00) / (float) (0x0000FF00);
        float b = (float) (argb & 0x000000FF) / (float) (0x000000FF);
        r = (r > 0.04045f) ? (float) Math.pow((r + 0.055f) / 1.055f, 2.4f) : (r / 12.92f);
        g = (g > 0.04045f) ? (float) Math.pow((g + 0.055f) / 1.055f, 2.4f) : (g / 12.92f);
        b = (b > 0.04045f) ? (float) Math.pow((b + 0.055f) / 1.055f, 2.4f) : (b / 12.92f);
        float x = r * 0.649926f + g * 0.103455f + b * 0.197109f;
        float y = r * 0.234327f + g * 0.743075f + b * 0.022598f;
        float z = r * 0 + g * 0.053077f + b * 1.035763f;
        float cx = x / (x + y + z);
        float cy = y / (x + y + z);
        // Black makes X + Y + Z zero, so both ratios are NaN; they become 0, and the clamp then
        // moves (0, 0) onto the gamut edge.
        cx = Float.isNaN(cx) ? 0.0f : cx;
        cy = Float.isNaN(cy) ? 0.0f : cy;
        result.set(cx, cy);
        clampToGamut(result, rgbGamut);
        return y;
    }

    /**
     * Alpha 255 goes in the top byte, then each rounded channel is shifted in: {1, 0.5, 0} gives
     * 255, 128 (127.5 rounds up) and 0, that is 0xFFFF8000.
     */
    public static int toArgb(float[] rgb) {
        int argb = 255;
        argb = (argb << 8) + (Math.round(rgb[0] * 255) & 0xff);
        argb = (argb << 8) + (Math.round(rgb[1] * 255) & 0xff);
        argb = (argb << 8) + (Math.round(rgb[2] * 255) & 0xff);
        return argb;
    }

    /**
     * The fit works in hundreds of kelvin. Below 6600 K red is fixed at 255, and at 2000 K or less
     * blue is 0; from 6600 K up blue is fixed at 255. Each channel is clamped, rounded and divided
     * by 255.
     */
    public static float[] temperatureToRgb(float temperature) {
        // Approximates the colour of a black body at the given temperature in kelvin
        temperature /= 100;
        float r, g, b;
        if (temperature < 66) {
            r = 255;
            g = -155.25485f - 0.4459695f * (temperature - 2) + (float) Math.log(temperature - 2) * 104.492165f;
            if (temperature <= 20) b = 0;
            else b = 0.8274096f * (temperature - 10) + -254.76935f + (float) Math.log(temperature - 10) * 115.67995f;
        } else {
            r = 0.114206456f * (temperature - 55) + 351.9769f - (float) Math.log(temperature - 55) * 40.253662f;
            g = 0.079434566f * (temperature - 50) + 325.4494f - (float) Math.log(temperature - 50) * 28.085297f;
            b = 255;
        }
        return new float[]{clamp255(r) / 255, clamp255(g) / 255, clamp255(b) / 255};
    }

    /**
     * Converts a colour temperature in kelvin to mireds.
     */
    public static float toMired(float colorTemperatureKelvin) {
        // For example, 4000 K gives 250 mireds.
        return 1_000_000 / colorTemperatureKelvin;
    }

    /**
     * Uses brightness as Y and rebuilds X = x·Y/y and Z = (1 − x − y)·Y/y, then converts to linear
     * RGB with a fixed matrix. It normalises both before and after sRGB gamma encoding, so every
     * channel ends in 0 to 1.
     */
    public static float[] chromaticityToRgb(Vector2 chromaticity, float brightness, Vector2[] rgbGamut) {
        Preconditions.checkLength(rgbGamut.length, 3);
        clampToGamut(chromaticity, rgbGamut);
        float y = brightness;
        float x = chromaticity.getX();
        float z = 1f - x - chromaticity.getY();
        float r, g, b;
        x *= (y / chromaticity.getY());
        z *= (y / chromaticity.getY());
        r = 3.2406f * x - 1.5372f * y - 0.4986f * z;
        g = -0.9689f * x + 1.8758f * y + 0.0415f * z;
        b = x * 0.0557f - y * 0.204f + z * 1.057f;
        float[] linear = new float[]{r, g, b};
        normalizeRgb(linear);
        r = linear[0];
        g = linear[1];
        b = linear[2];
        // RGB gamma correction
        float[] result = new float[]{
                (r <= 0.0031308f) ? (r * 12.92f) : ((float) Math.pow(r, 1 / 2.4f) * 1.055f - 0.055f),
                (g <= 0.0031308f) ? (g * 12.92f) : ((float) Math.pow(g, 1 / 2.4f) * 1.055f - 0.055f),
                (b <= 0.0031308f) ? (b * 12.92f) : ((float) Math.pow(b, 1 / 2.4f) * 1.055f - 0.055f)};
        normalizeRgb(result);
        return result;
    }

    public static float clamp255(float f) {
        return clampRound(f, 0, 255);
    }

    /**
     * Clamps, then rounds to the nearest whole number, kept as a float: clamp255(300.4) is 255 and
     * clamp255(12.6) is 13.
     */
    public static float clampRound(float number, float min, float max) {
        float result = Math.min(Math.max(number, min), max);
        return Math.round(result);
    }

    /**
     * A point outside the triangle is replaced by the nearest of its projections onto the three
     * edges; on equal distances edge AB wins, then CA.
     */
    public static void clampToGamut(Vector2 pointInGamut, Vector2[] rgbGamut) {
        Preconditions.checkLength(rgbGamut.length, 3);
        if (!isInsideTriangle(pointInGamut, rgbGamut)) {
            Vector2 pAB = closestPointOnSegment(rgbGamut[0], rgbGamut[1], pointInGamut);
            Vector2 pCA = closestPointOnSegment(rgbGamut[2], rgbGamut[0], pointInGamut);
            Vector2 pBC = closestPointOnSegment(rgbGamut[1], rgbGamut[2], pointInGamut);
            float dAB = Vector2.subtract(pointInGamut, pAB).length();
            float dCA = Vector2.subtract(pointInGamut, pCA).length();
            float dBC = Vector2.subtract(pointInGamut, pBC).length();
            float min = dAB;
            Vector2 result = pAB;
            if (dCA < min) {
                result = pCA;
                min = dCA;
            }
            if (dBC < min) {
                result = pBC;
            }
            pointInGamut.copyFrom(result);
        }
    }

    public static Vector2 closestPointOnSegment(Vector2 a, Vector2 b, Vector2 pointInGamut) {
        Vector2 ap = Vector2.subtract(pointInGamut, a);
        Vector2 ab = Vector2.subtract(b, a);
        float abSquare = ab.lengthSquared();
        // Multiplying the conjugate of ap by ab as complex numbers leaves the dot product ap·ab in
        // the real part.
        float aDotB = Vector2.multiply(ap.conjugate(), ab).getX();
        float alpha = aDotB / abSquare;
        // Clamping alpha to 0..1 keeps the result on the segment, so alpha 1.5, which lies past b,
        // becomes b itself.
        float minAlpha = Math.max(0, alpha);
        minAlpha = Math.min(1, minAlpha);
        return Vector2.add(a, Vector2.scale(ab, minAlpha));
    }

    public static boolean isInsideTriangle(Vector2 pointC, Vector2[] rgbGamut) {
        Preconditions.checkLength(rgbGamut.length, 3);
        Vector2 a = rgbGamut[0];
        Vector2 b = rgbGamut[1];
        Vector2 c = rgbGamut[2];
        Vector2 v0 = Vector2.subtract(c, a);
        Vector2 v1 = Vector2.subtract(b, a);
        Vector2 v2 = Vector2.subtract(pointC, a);
        // u and v solve p − a = u·(b − a) + v·(c − a) by ratios of cross products. The point is
        // inside, or on an edge, when both are non-negative and sum to at most 1; the midpoint of
        // a and b gives u = 0.5 and v = 0.
        float u = Vector2.cross(v2, v0) / Vector2.cross(v1, v0);
        float v = Vector2.cross(v1, v2) / Vector2.cross(v1, v0);
        return u >= 0 && v >= 0 && u + v <= 1;
    }

    /**
     * When one channel is strictly largest and above 1, all three are divided by it, keeping their
     * ratios: {2, 1, 0.5} becomes {1, 0.5, 0.25}. The loop below then clamps every channel to
     * 0..1.
     */
    public static void normalizeRgb(float[] result) {
        Preconditions.checkLength(result.length, 3);
        if (result[0] > result[2] && result[0] > result[1] && result[0] > 1) {
            float t = result[0];
            result[0] = 1;
            result[1] /= t;
            result[2] /= t;
        } else if (result[1] > result[2] && result[1] > result[0] && result[1] > 1) {
            float t = result[1];
            result[0] /= t;
            result[1] = 1;
            result[2] /= t;
        } else if (result[2] > result[0] && result[2] > result[1] && result[2] > 1) {
            float t = result[2];
            result[0] /= t;
            result[1] /= t;
            result[2] = 1;
        }
        for (int i = 0; i < result.length; i++) {
            if (result[i] < 0) result[i] = 0;
            if (result[i] > 1) result[i] = 1;
        }
    }
}
