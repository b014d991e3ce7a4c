package com.belrazo.binder.ui.bbcode;

import java.util.List;

/**
 * Pieces of BBCode text: plain text runs and tags.
 */
public class BBCodeTokens {

    public static class Token {
        /** The run's text; null for a tag. */
        public String text;

        /** Joins the text runs, leaving the tags out. */
        public static String toPlainText(List<Token> tokens) {
            StringBuilder sb = new StringBuilder();
            if (tokens != null) {
                for (Token t : tokens) {
                    if (t.text != null) {
                        sb.append(t.text);
                    }
                }
            }
            return sb.toString();
        }
    }
}
