/*
 * Mirrors thirty-two R.id values as constants of the same names, so view lookups and menu item
 * checks can refer to them through this class. Each value is the resource id itself, usable
 * wherever Android takes an id, such as findViewById, MenuItem.getItemId comparisons or
 * View.setTag with an int key.
 */
package res;

import com.talmelor.pestdaily.R;

/** View and item ids of the app, under the names the code reads. */
public final class Ids {
    /**
     * An id is unique among resources but not within a view tree: findViewById returns the first
     * matching descendant, so when a layout repeats an id, as list rows do, look it up from the
     * row's own view.
     */
    public static final int address_list = R.id.address_list;
    public static final int avatar = R.id.avatar;
    public static final int btn_attach = R.id.btn_attach;
    public static final int btn_cancel_edit = R.id.btn_cancel_edit;
    public static final int btn_close_banner = R.id.btn_close_banner;
    public static final int btn_jump = R.id.btn_jump;
    public static final int btn_more = R.id.btn_more;
    public static final int btn_send = R.id.btn_send;
    public static final int btn_voice = R.id.btn_voice;
    public static final int description_card = R.id.description_card;
    public static final int description_container = R.id.description_container;
    public static final int description_text = R.id.description_text;
    public static final int email_list = R.id.email_list;
    public static final int finishButton = R.id.finishButton;
    public static final int footer_progress = R.id.footer_progress;
    public static final int info_title = R.id.info_title;
    public static final int info_value = R.id.info_value;
    public static final int input_message = R.id.input_message;
    public static final int menuMore = R.id.menuMore;
    public static final int menuSign = R.id.menuSign;
    public static final int menu_share = R.id.menu_share;
    public static final int name = R.id.name;
    public static final int organization = R.id.organization;
    public static final int phone_list = R.id.phone_list;
    public static final int photo = R.id.photo;
    public static final int progress_bar = R.id.progress_bar;
    public static final int signActionButton = R.id.signActionButton;
    public static final int signCancelButton = R.id.signCancelButton;
    public static final int signCloseButton = R.id.signCloseButton;
    public static final int signNowButton = R.id.signNowButton;
    public static final int tag_audio_holder = R.id.tag_audio_holder;
    public static final int toolbar = R.id.toolbar;
}
