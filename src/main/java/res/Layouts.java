package res;

import com.talmelor.pestdaily.R;

/** Layout resources of the app, under the names the code reads. */
public final class Layouts {
    public static final int chat_description_header = R.layout.chat_description_header;
    public static final int chat_list_footer = R.layout.chat_list_footer;
    public static final int chat_list_header = R.layout.chat_list_header;
    public static final int fragment_chat = R.layout.fragment_chat;
    public static final int vcard_fragment = R.layout.vcard_fragment;
    public static final int vcard_info_item = R.layout.vcard_info_item;
}
