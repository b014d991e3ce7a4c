/*
 * AppCompatImageView carrying a public int field, tagIndex, that callers read and write.
 */
package app.richtext;

import android.content.Context;

import androidx.appcompat.widget.AppCompatImageView;

public class TaggedImageView extends AppCompatImageView {

    public int tagIndex;
    public TaggedImageView(Context context) {
        super(context);
    }

}
