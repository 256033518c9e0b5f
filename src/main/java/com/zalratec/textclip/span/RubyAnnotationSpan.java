package com.zalratec.textclip.span;

import android.text.style.UpdateAppearance;

/**
 * Marks a ruby base range and carries its annotation text.
 */
public class RubyAnnotationSpan implements UpdateAppearance {

    /**
     * Annotation text for the base range; this span draws nothing itself.
     */
    final String rubyText;

    public RubyAnnotationSpan(String rubyText) {
        super();
        this.rubyText = rubyText;
    }

    public String getRubyText() {
        return rubyText;
    }

}
