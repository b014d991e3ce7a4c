/*
 * Gives each of the app's menu resources a static field holding its generated ID, so menus are
 * inflated through these names; several names that look alike point at separate resources, and a
 * change to one menu file leaves the others untouched.
 */
package app.res;

import com.talmelor.pestdaily.R;

/** Menu resources of the app, under the names the code reads. */
public final class MenuRes {
    public static final int Q = R.menu.q;
    public static final int X = R.menu.x;
    public static final int avatar_options = R.menu.avatar_options;
    public static final int binder_confirm_freeze = R.menu.binder_confirm_freeze;
    /**
     * done_menu and menu_done, further down, are two separate menu resources, not two names for
     * one.
     */
    public static final int done_menu = R.menu.done_menu;
    public static final int fileBrowserMenu = R.menu.file_browser_menu;
    public static final int files_sort = R.menu.files_sort;
    /**
     * filter_menu and menu_filter are likewise separate resources; check which one a screen
     * inflates before editing its items.
     */
    public static final int filter_menu = R.menu.filter_menu;
    public static final int invite_item_actions = R.menu.invite_item_actions;
    /**
     * menuEdit points at menu_edit, which is unrelated to userEditMenu, pointing at
     * user_edit_menu.
     */
    public static final int menuAnnotation = R.menu.menu_annotation;
    public static final int menuEdit = R.menu.menu_edit;
    public static final int menu_action_button = R.menu.menu_action_button;
    public static final int menu_action_preview = R.menu.menu_action_preview;
    public static final int menu_actions = R.menu.menu_actions;
    public static final int menu_board_search = R.menu.menu_board_search;
    public static final int menu_change_password = R.menu.menu_change_password;
    public static final int menu_cobrowse_tabs = R.menu.menu_cobrowse_tabs;
    public static final int menu_comment = R.menu.menu_comment;
    public static final int menu_contact_search = R.menu.menu_contact_search;
    public static final int menu_create_options = R.menu.menu_create_options;
    public static final int menu_decline_sign = R.menu.menu_decline_sign;
    public static final int menu_done = R.menu.menu_done;
    public static final int menu_edit_client = R.menu.menu_edit_client;
    public static final int menu_esign_previewdetail = R.menu.menu_esign_previewdetail;
    public static final int menu_filter = R.menu.menu_filter;
    public static final int menu_global_search = R.menu.menu_global_search;
    public static final int menu_new_blank_workspace = R.menu.menu_new_blank_workspace;
    public static final int menu_notifications = R.menu.menu_notifications;
    public static final int menu_pdf_dropdown = R.menu.menu_pdf_dropdown;
    public static final int menu_place_search = R.menu.menu_place_search;
    public static final int menu_project = R.menu.menu_project;
    /**
     * menu_save, save_menu and menu_save_progress are distinct resources, so editing the save
     * items of one screen does not change another's.
     */
    public static final int menu_save = R.menu.menu_save;
    public static final int menu_save_progress = R.menu.menu_save_progress;
    /**
     * Four search menus exist side by side: menu_search, mx_search_menu, search and search_menu,
     * each its own resource.
     */
    public static final int menu_search = R.menu.menu_search;
    public static final int menu_set_action = R.menu.menu_set_action;
    public static final int menu_signee_list = R.menu.menu_signee_list;
    public static final int menu_time_zone = R.menu.menu_time_zone;
    public static final int menu_transaction_list = R.menu.menu_transaction_list;
    public static final int mx_search_menu = R.menu.mx_search_menu;
    /**
     * Camel-case names such as newMeetingMenu map to snake-case resource files, so searching the
     * res folder needs the converted name.
     */
    public static final int newMeetingMenu = R.menu.new_meeting_menu;
    public static final int newPageMenu = R.menu.new_page_menu;
    public static final int presence_message_menu = R.menu.presence_message_menu;
    public static final int save_menu = R.menu.save_menu;
    public static final int search = R.menu.search;
    public static final int search_menu = R.menu.search_menu;
    /**
     * select_signer and select_signers differ by one letter yet are separate menus.
     */
    public static final int select_signer = R.menu.select_signer;
    public static final int select_signers = R.menu.select_signers;
    public static final int userEditMenu = R.menu.user_edit_menu;
}
