package res;

import com.talmelor.pestdaily.R;

/** Dimension resources of the channel chips, under the names the code reads. */
public final class ChatContract {
    public static final int channel_item_spacing = R.dimen.channel_item_spacing;
}
