package uk.co.beldanor.lib.utils;

import android.graphics.Typeface;
import android.text.style.StyleSpan;

/**
 * A SpannableStringBuilder that appends text together with its spans.
 */
public class SpannableStringBuilder extends android.text.SpannableStringBuilder {

    public static final Object BOLD_STYLE_SPAN = new StyleSpan(Typeface.BOLD);

    public SpannableStringBuilder(CharSequence text) {
        super(text);
    }

    /**
     * Appends the text and sets each span on exactly the appended range.
     */
    public SpannableStringBuilder appendWithSpans(CharSequence text, Object... spans) {
        int start = length();
        append(text);
        for (Object span : spans) {
            setSpan(span, start, length(), SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return this;
    }
}
