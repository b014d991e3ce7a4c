/*
 * Text view for code. It applies the code text colour and 8 dp padding on every side at
 * construction, and setText(String) renders the whole string in a monospace typeface span.
 */
package app.richtext;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TypefaceSpan;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import app.res.ColorResources;

public class MonospaceTextView extends AppCompatTextView {

    public MonospaceTextView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        setTextColor(getResources().getColor(ColorResources.code_text));
        int paddingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                getResources().getDisplayMetrics());
        setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
    }

    public void setText(String input) {
        super.setText(input);
        Spannable str = new SpannableString(input);
        str.setSpan(new TypefaceSpan("monospace"), 0, input.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // A Spannable argument binds to the inherited CharSequence overload, not this method, so
        // there is no recursion. input must be non-null since its length is read.
        setText(str);
    }
}
