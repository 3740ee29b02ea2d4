// Stand-in for Google Play services places (not servable here): a place matching an autocomplete query.
package com.google.android.gms.location.places;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import java.util.List;
import java.util.Locale;

public final class AutocompletePrediction {
    private final Place place;
    private final List<String> words;

    AutocompletePrediction(Place place, List<String> words) {
        this.place = place;
        this.words = words;
    }

    public String getPlaceId() {
        return place.getId();
    }

    /** The place name; a non-null style marks the matched query words. */
    public CharSequence getPrimaryText(CharacterStyle matchStyle) {
        return mark(place.getName().toString(), matchStyle);
    }

    /** The address. */
    public CharSequence getSecondaryText(CharacterStyle matchStyle) {
        return mark(place.getAddress().toString(), matchStyle);
    }

    /** Predictions don't change, so this one can be kept after its buffer is released. */
    public AutocompletePrediction freeze() {
        return this;
    }

    private CharSequence mark(String text, CharacterStyle style) {
        if (style == null) return text;
        SpannableString marked = new SpannableString(text);
        String lower = text.toLowerCase(Locale.ROOT);
        for (String w : words) {
            int i = lower.indexOf(w);
            if (i >= 0) marked.setSpan(CharacterStyle.wrap(style), i, i + w.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return marked;
    }
}
