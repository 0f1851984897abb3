package com.ixdevio.util;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;

public class SpanSetter {

    /**
     * Drops the first two tokens from the text and puts the span on what stood between them:
     * "Accept the ##terms##" with "##" gives "Accept the terms" with the span on "terms". Text
     * without two tokens comes back unchanged.
     */
    public static CharSequence setSpanBetweenTokens(CharSequence text, String token, CharacterStyle span) {
        String plain = text.toString();
        int start = plain.indexOf(token);
        int end = start < 0 ? -1 : plain.indexOf(token, start + token.length());
        if (end < 0) {
            return text;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        builder.delete(end, end + token.length());
        builder.delete(start, start + token.length());
        builder.setSpan(span, start, end - token.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }
}
