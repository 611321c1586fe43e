package com.fenletec.qrbarscanner.filter;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Rejects an edit when the resulting text is not a number in [min, max]. Returning "" drops the
 * typed characters and null keeps them.
 */
public class FloatInputFilter implements InputFilter {


    private float min;
    private float max;

    public FloatInputFilter(float min, float max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            // The candidate value is the text as it will be after the edit: the new text replaces
            // dest's range dstart..dend, wherever the cursor or selection is.
            String newVal = dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length());
            // A lone "." becomes "0." and a lone "-" is accepted, so these can be typed.
            if(".".equals(newVal)) {
                return "0.";
            }
            if("-".equals(newVal))
                return null;
            float input = Float.parseFloat(newVal);
            if (isInRange(min, max, input))
                return null;
        }catch (NumberFormatException ignored) { }

        return "";
    }

    private boolean isInRange(float min, float max, float value)
    {
        return value >= min && value <= max;
    }

}
