/*
 * A typeface span that applies a given Typeface both when drawing and when measuring, so the width
 * the text takes in layout agrees with how it is drawn.
 */
package ru.meldetro.library;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class StyledTypefaceSpan extends TypefaceSpan
{
    private final Typeface typeface;

    public StyledTypefaceSpan(String family, Typeface type)
    {
        super(family);
        this.typeface = type;
    }

    @Override
    public void updateDrawState(TextPaint drawState)
    {
        applyTypeface(drawState, this.typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint)
    {
        applyTypeface(paint, this.typeface);
    }

    /**
     * Any style the paint's old typeface had but the new one lacks is imitated: bold with
     * fake-bold text and italic with a -0.25 horizontal skew. Example: old BOLD_ITALIC (3) with
     * new ITALIC (2) gives 3 & ~2 = 1, so only fake bold is added. A null old typeface counts as
     * style 0.
     */
    private static void applyTypeface(Paint paint, Typeface type)
    {
        Typeface old = paint.getTypeface();
        int oldStyle = old == null ? 0 : old.getStyle();
        int newStyle = oldStyle & ~type.getStyle();

        if ((newStyle & Typeface.BOLD) != 0) {paint.setFakeBoldText(true);}

        if ((newStyle & Typeface.ITALIC) != 0) {paint.setTextSkewX(-0.25f);}

        paint.setTypeface(type);
    }
}
