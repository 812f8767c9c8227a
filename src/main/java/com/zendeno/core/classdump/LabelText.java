package com.zendeno.core.classdump;

/**
 * A label as plain text plus an optional markup form ("{name:bold} of ...").
 */
public class LabelText {
    private final String text;
    private final String markup;

    public LabelText(String text) {
        // With no separate markup, the plain text serves as both forms.
        this(text, text);
    }

    public LabelText(String text, String markup) {
        this.text = text;
        this.markup = markup;
    }

    @Override
    public String toString() {
        // Only the plain text; the markup never appears here.
        return text;
    }
}
