/*
 * Cuts a label at its first ".." or ellipsis character, then drops a trailing period and any
 * unmatched closing parentheses at the end.
 */
package app.util5;

public class TextTrimUtil {

    public static String shortenLabel(String text) {
        int i = text.indexOf("..");
        String trimmed = null;
        // A marker at index 0 is ignored. When both markers appear, the cut at the ellipsis wins
        // wherever it lies.
        if (i > 0) {
            trimmed = text.substring(0, i);
        }
        int j = text.indexOf("\u2026");
        if (j > 0) {
            trimmed = text.substring(0, j);
        }
        return stripTrailingParens(trimmed == null ? text : trimmed);
    }

    private static String stripTrailingParens(String text) {
        if (text.endsWith(".")) {
            text = text.substring(0, text.length() - 1);
        }
        // Counts every '(' and ')' in the text and the run of ')' at its end, trims the excess
        // closers (never more than that run), and then recurses. For example, "Report (draft))"
        // has 2 closers, 1 opener and a run of 2, so it trims 1 to give "Report (draft)", which is
        // balanced and returned.
        if (text.endsWith(")")) {
            int openCount = 0;
            int closeCount = 0;
            int trailingCloseCount = 0;
            char[] chars = text.toCharArray();
            boolean trailing = true;
            int index = -1 + chars.length;
            while (true) {
                if (index < 0) {
                    closeCount -= openCount;
                    if (closeCount > 0) {
                        int trimCount = Math.min(closeCount, trailingCloseCount);
                        // The recursive call can drop one more trailing period before checking the
                        // parentheses again.
                        text = stripTrailingParens(text.substring(0, text.length() - trimCount));
                    }
                    return text;
                }
                char c = chars[index];
                if (c == ')') {
                    closeCount++;
                    if (trailing) {
                        trailingCloseCount++;
                    }
                } else {
                    trailing = false;
                }
                if (c == '(') {
                    openCount++;
                }
                index--;
            }
        } else {
            return text;
        }
    }
}
