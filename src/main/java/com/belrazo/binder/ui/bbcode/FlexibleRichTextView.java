/*
 * Renders BBCode as one child TextView followed by one ImageView per [img] tag. setText first
 * expands lists and applies the regex replacement rules. It then walks every bracketed tag with
 * the TAG pattern, copies the text between tags into a SpannableStringBuilder and keeps a stack of
 * open tags; a closing tag that matches the top of the stack hands its range to applyTag, which
 * attaches a span, adds a newline or pulls out an image URL. Mention highlighting, the edit marker
 * and showImages follow, and the click flags are read when a click happens, while linkClickable
 * also decides during setText whether link movement is installed.
 */
package com.belrazo.binder.ui.bbcode;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.richtext.BbcodeUtils;
import app.richtext.ContentItem;
import app.util4.BrandingStyle;
import app.util4.FormulaRenderer;
import app.util4.MessageSpanUtil;

/**
 * Shows a BBCode message: the text with its bold, italic, underline, strike, colour and link
 * tags applied, list items as bullets, and each [img] as an image below the text. Clicks on the
 * text, the images, the links and the view around them go to the OnViewClickListener.
 */
public class FlexibleRichTextView extends LinearLayout {
    public interface OnViewClickListener {
        void onViewClick(View view);

        void onTextClick(View view);

        void onImageClick(ImageView imageView);

        void onContentItemClick(ContentItem contentItem);

        boolean onViewLongClick(View view);
    }

    /**
     * The marker is only recognised at the very end of the built text, after the tags are removed
     * and mentions highlighted; setText strips it and appends the divider in its place.
     */
    private static final String EDIT_TAG = "~!@#_EDIT_TAG_~!@#";
    /**
     * Group 1 is "/" for a closing tag and empty otherwise, group 2 is the tag name, and group 3
     * is the value after "=" up to the first space or "]"; the rest inside the brackets is matched
     * and ignored. For "[color=red extra]" the name is "color" and the value is "red".
     */
    private static final Pattern TAG = Pattern.compile("\\[(/?)(\\w+)(?:=([^\\]\\s]*))?[^\\]]*\\]");
    /** The BBCode tag names the app knows, styled here or not. */
    private static final Pattern KNOWN_TAG = Pattern.compile("b|i|u|s|color|li|img|url|button|size|center|left|right|quote|code|list|ul|ol|table|tr|td|th|youtube|iframe|mxbutton");

    private final TextView textView;
    private final List<ImageView> imageViews = new ArrayList<>();
    private OnViewClickListener listener;
    private boolean imgClickable;
    private boolean linkClickable;
    private boolean rootViewClickEnabled = true;
    private boolean needHighLightMentionMe;
    private BrandingStyle highlightType = BrandingStyle.BRANDING_BACKGROUND;
    /**
     * Zero until setContentWidth is called; only a positive value caps the width of the image
     * views that setText creates.
     */
    private int contentWidth;

    public FlexibleRichTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        textView = new TextView(context);
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Clicks on the text always go to onTextClick; rootViewClickEnabled guards only the outer
        // view's own click.
        textView.setOnClickListener(v -> {
            if (listener != null) listener.onTextClick(v);
        });
        // A long click is consumed only when a listener exists and its onViewLongClick returns
        // true.
        textView.setOnLongClickListener(v -> listener != null && listener.onViewLongClick(v));
        setOnClickListener(v -> {
            if (listener != null && rootViewClickEnabled) listener.onViewClick(v);
        });
    }

    public void setOnViewClickListener(OnViewClickListener listener) {
        this.listener = listener;
    }

    public void setText(CharSequence text) {
        // Null text becomes empty. The replacement rules are regexes applied one after another in
        // the map's iteration order, each working on the output of the one before.
        String source = text == null ? "" : BbcodeUtils.expandLists(text.toString());
        for (Map.Entry<String, String> rule : BbcodeUtils.getTagReplacements().entrySet()) {
            source = source.replaceAll(rule.getKey(), rule.getValue());
        }
        SpannableStringBuilder out = new SpannableStringBuilder();
        List<String> images = new ArrayList<>();
        // Each entry is {name, value or null, offset in out where the tag's text starts}.
        Deque<Object[]> open = new ArrayDeque<>();
        Matcher m = TAG.matcher(source);
        // pos is the end of the last tag seen, and the text from pos up to the next tag is copied
        // before that tag is handled.
        int pos = 0;
        while (m.find()) {
            out.append(source, pos, m.start());
            pos = m.end();
            // Lowercasing lets "[B]" and "[b]" reach the same names.
            String name = m.group(2).toLowerCase();
            // Bracketed text that is no BBCode tag stays as text; known tags this view does not
            // style are dropped and their text kept.
            if (!KNOWN_TAG.matcher(name).matches()) {
                out.append(m.group());
                continue;
            }
            // For [li] the bullet is appended before the start offset is recorded, so the bullet
            // falls inside the item's range.
            if (m.group(1).isEmpty()) {
                if ("li".equals(name)) out.append("\u2022 ");
                open.push(new Object[]{name, m.group(3), out.length()});
                continue;
            }
            // A closing tag counts only if it matches the top of the stack; otherwise it is
            // dropped and the stack is kept. In "[b][i]x[/b][/i]" the [/b] sees "i" on top and is
            // dropped, [/i] then styles x, and b stays open; tags still open at the end get no
            // span.
            Object[] tag = open.isEmpty() ? null : open.peek();
            if (tag == null || !name.equals(tag[0])) continue;
            open.pop();
            applyTag(out, name, (String) tag[1], (Integer) tag[2], images);
        }
        // Copies whatever follows the last tag, which with no tags at all is the whole source.
        out.append(source, pos, source.length());
        if (needHighLightMentionMe) {
            // Runs after all tags are applied, so it sees the final text without the tag brackets.
            out = FormulaRenderer.highlightMentions(out, highlightType);
        }
        // An edited message ends in the edit marker, shown as the "edited" divider (as BbcodeTextView does).
        if (out.toString().endsWith(EDIT_TAG)) {
            // The marker is deleted from the builder first, and the shortened builder is then
            // passed to appendDivider.
            out = MessageSpanUtil.appendDivider(out.delete(out.length() - EDIT_TAG.length(), out.length()));
        }
        textView.setText(out);
        // Installed only when links are clickable at this call; a later setLinkClickable(false)
        // leaves the movement method in place, but LinkSpan.onClick still checks the flag.
        if (linkClickable) textView.setMovementMethod(LinkMovementMethod.getInstance());
        showImages(images);
    }

    private void applyTag(SpannableStringBuilder out, String name, String value, int start, List<String> images) {
        // start comes from the open-tag record and end is the current length, so the range covers
        // exactly the text written between the two tags, including the text of nested tags.
        int end = out.length();
        Object span = null;
        switch (name) {
            case "b":
                span = new StyleSpan(Typeface.BOLD);
                break;
            case "i":
                span = new StyleSpan(Typeface.ITALIC);
                break;
            case "u":
                span = new UnderlineSpan();
                break;
            case "s":
                span = new StrikethroughSpan();
                break;
            case "color":
                try {
                    // Color.parseColor throws for an unknown name or a missing value; catching
                    // RuntimeException covers both cases, and the text is then left uncoloured.
                    span = new ForegroundColorSpan(Color.parseColor(value));
                } catch (RuntimeException e) {
                    span = null;
                }
                break;
            case "li":
                // The newline goes after the recorded range, so each list item ends its own line.
                out.append('\n');
                break;
            case "img":
                // The text between [img] and [/img], trimmed, becomes the image URL and is removed
                // from the text, so the picture appears only below the text.
                images.add(out.subSequence(start, end).toString().trim());
                out.delete(start, end);
                break;
            case "url":
            case "button":
                // A link needs a value: "[url]x[/url]" gets no span, while "[url=v]x[/url]" links
                // x to v. The covered text becomes the link's name.
                if (value != null) span = new LinkSpan(out.subSequence(start, end).toString(), value);
                break;
            default:
                break;
        }
        // An empty range such as "[b][/b]" gets no span.
        if (span != null && end > start) {
            out.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private void showImages(List<String> urls) {
        // Images from the previous setText are removed first, so repeated calls do not pile up
        // views.
        for (ImageView iv : imageViews) removeView(iv);
        imageViews.clear();
        for (String url : urls) {
            ImageView iv = new ImageView(getContext());
            iv.setAdjustViewBounds(true);
            // The URL is stored as the view's tag, so an onImageClick receiver can read which
            // image was tapped.
            iv.setTag(url);
            if (contentWidth > 0) iv.setMaxWidth(contentWidth);
            iv.setOnClickListener(v -> {
                if (listener != null && imgClickable) listener.onImageClick((ImageView) v);
            });
            addView(iv, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            imageViews.add(iv);
            // Glide loads each URL asynchronously, so the view starts empty and fills in later.
            Glide.with(this).load(url).into(iv);
        }
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    public void setLinkTextColor(int color) {
        textView.setLinkTextColor(color);
    }

    public void setMaxLines(int maxLines) {
        textView.setMaxLines(maxLines);
    }

    public void setEllipsize(TextUtils.TruncateAt where) {
        textView.setEllipsize(where);
    }

    public void setMaxWidth(int maxWidth) {
        textView.setMaxWidth(maxWidth);
    }

    /** The widest the text and images may grow, in pixels. */
    public void setContentWidth(int width) {
        // The text is capped at once, but images pick the width up only on the next setText, when
        // they are created again.
        contentWidth = width;
        textView.setMaxWidth(width);
    }

    public void setLineHeight(int lineHeight) {
        textView.setLineHeight(lineHeight);
    }

    public void setFirstBaselineToTopHeight(int height) {
        textView.setFirstBaselineToTopHeight(height);
    }

    public void setLastBaselineToBottomHeight(int height) {
        textView.setLastBaselineToBottomHeight(height);
    }

    public void setTextAppearance(int resId) {
        textView.setTextAppearance(resId);
    }

    public void setImgClickable(boolean clickable) {
        imgClickable = clickable;
    }

    public void setLinkClickable(boolean clickable) {
        linkClickable = clickable;
    }

    public void setRootViewClickEnabled(boolean enabled) {
        rootViewClickEnabled = enabled;
    }

    /** Marks mentions of the current user (and the user's teams) in the text. */
    public void setNeedHighLightMentionMe(boolean need) {
        needHighLightMentionMe = need;
    }

    public void setHighlightType(BrandingStyle type) {
        highlightType = type;
    }

    /**
     * Carries the link text and its value as a ContentItem, so a click hands the listener that
     * item rather than the raw span.
     */
    private class LinkSpan extends ClickableSpan {
        private final ContentItem item;

        LinkSpan(String name, String url) {
            item = new ContentItem() {
                @Override
                public String getName() {
                    return name;
                }

                @Override
                public String getUrl() {
                    return url;
                }

                @Override
                public boolean isSelectable() {
                    return true;
                }
            };
        }

        @Override
        public void onClick(View widget) {
            // linkClickable is read at click time, so turning it off also stops clicks on links
            // that were built earlier.
            if (listener != null && linkClickable) listener.onContentItemClick(item);
        }
    }
}
