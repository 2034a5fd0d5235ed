/*
 * Sizes a TextView to the widest of a fixed set of sample readings. measureMaxTextWidth measures
 * each sample with a Paint that carries the view's own typeface and text size. fitWidthToText then
 * writes that width, plus the left and right padding, into the view's layout params.
 */
package app.cluster;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.TextView;

public class TextWidthUtil {
    public static final String[] sampleTexts = {"100%", "29.9 °C", "130 °C", "12.000 lx"};

    public static int measureMaxTextWidth(TextView textView) {
        Typeface typeface = textView.getTypeface();
        float textSize = textView.getTextSize();
        Paint paint = new Paint();
        paint.setTypeface(typeface);
        paint.setTextSize(textSize);
        float[] widths = new float[sampleTexts.length];
        for (int i = 0; i < sampleTexts.length; i++) {
            widths[i] = paint.measureText(sampleTexts[i]);
        }
        float maxWidth = 0;
        for (float width : widths) {
            maxWidth = Math.max(maxWidth, width);
        }
        // Rounds up rather than truncating, so a width such as 57.2 px becomes 58 and the widest
        // sample is not clipped.
        return (int) Math.ceil(maxWidth);
    }

    public static void fitWidthToText(TextView textView) {
        // Определяем ширину самого большого текста
        int maxTextWidth = measureMaxTextWidth(textView);

        // Изменяем ширину TextView, чтобы она соответствовала ширине самого большого текста
        ViewGroup.LayoutParams params = textView.getLayoutParams();
        params.width = maxTextWidth + textView.getPaddingLeft() + textView.getPaddingRight();
    }
}
