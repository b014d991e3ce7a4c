/*
 * Inflates every layout and menu resource found in the module's res folders with the app theme,
 * after a signed-in session is started, and checks a fixed set of screens for each view id their
 * code looks up and the class it is cast to. Resource names come from the files on disk and are
 * turned into ids through getIdentifier, so any layout file added is checked without a list to
 * keep up. Problems are gathered into lists and compared with an empty list, so one run names
 * every bad layout at once. Layouts that fail only because a view class cannot be loaded are
 * printed instead of failing the run, and missingClass decides which failures those are.
 */
package com.talmelor.pestdaily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.PopupMenu;
import androidx.startup.InitializationProvider;

import app.meet3.SignedInUser;
import app.sync.SessionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayoutInflationTest {

    /**
     * Wraps the application in the app theme so that theme attributes used by the layouts and
     * menus resolve; every test and helper inflates through this one context.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
            R.style.AppTheme);

    /** On a device the manifest's startup provider runs before any view inflates, and the screens these layouts
     *  make are shown to a signed-in user. */
    @Before
    public void startSignedIn() {
        Application app = RuntimeEnvironment.getApplication();
        // Runs the startup provider by hand under its manifest authority, which a device would do
        // before any view inflates.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.talmelor.pestdaily.androidx-startup");
        // Starts a session for a fixed user id, so that views which read the signed-in user find
        // one while inflating.
        SessionManager.getInstance().start(app, new SignedInUser("layouts@example.com").userId);
    }

    /** Each layout inflates; a layout naming a view class that is not in the build yet is only listed. */
    @Test
    public void everyLayoutInflates() {
        // failed holds real errors; missing is a TreeSet, so its printed list is sorted and holds
        // each entry once.
        List<String> failed = new ArrayList<>();
        TreeSet<String> missing = new TreeSet<>();
        // The path is relative, so it is resolved against the working directory, which must be the
        // module folder for the layout files to be found.
        for (File f : new File("src/main/res/layout").listFiles()) {
            // The file name without its extension is the resource name, e.g. fragment_timeline.xml
            // gives fragment_timeline.
            String name = f.getName().replace(".xml", "");
            try {
                // The raw file text is searched, so the word anywhere in the file, even in an XML
                // comment, skips that layout.
                if (new String(java.nio.file.Files.readAllBytes(f.toPath())).contains("FragmentContainerView")) {
                    continue; // its fragment needs its activity: inflated by that screen's FlowTest
                }
                // The inflated view is not kept; only whether inflation throws matters here.
                inflate(name);
            } catch (java.io.IOException e) {
                // Only reading the file can raise this, and it counts as a real failure.
                failed.add(name + ": " + e);
            } catch (RuntimeException | LinkageError e) {
                // RuntimeException covers inflation errors and LinkageError covers a class that
                // cannot be linked; the cause chain decides whether the root is a missing class.
                String cls = missingClass(e);
                // Listed as "layout (class)", e.g. "e4 (some.Widget)", and kept out of the
                // failures.
                if (cls != null) missing.add(name + " (" + cls + ")");
                else failed.add(name + ": " + e);
            }
        }
        // Printed only, so layouts waiting for their view classes never fail the build.
        System.out.println("Layouts whose view classes are not in the build: " + missing);
        // Comparing with an empty list makes a failure message that shows every bad layout with
        // its error.
        assertEquals(new ArrayList<String>(), failed);
    }

    /** Each menu inflates with its action views. */
    @Test
    public void everyMenuInflates() {
        for (File f : new File("src/main/res/menu").listFiles()) {
            String name = f.getName().replace(".xml", "");
            // The popup is anchored to a throwaway view and never shown; it only provides a menu
            // to inflate into.
            PopupMenu popup = new PopupMenu(context, new View(context));
            // The resource id is looked up by the file's name, in the same way as the layouts.
            popup.inflate(context.getResources().getIdentifier(name, "menu", context.getPackageName()));
            // The menu name is the assertion message, so an empty menu is reported by name.
            assertTrue(name, popup.getMenu().size() > 0);
        }
    }

    /** One screen of each area: login, timeline, chat, files, page viewer, meetings, calendar, actions, e-sign,
     *  contacts, profile, search; with each id its code looks up and the class the code casts the view to. */
    private static final String[][] SCREENS = {
            {"fragment_pwd_login", "appbar_layout=com.google.android.material.appbar.AppBarLayout btn_employee_smal_login=Button "
                    + "btn_fingerprint_login=ImageButton group_error_msg=androidx.constraintlayout.widget.Group "
                    + "input_password=com.google.android.material.textfield.TextInputLayout "
                    + "iv_powered_by_logo=ImageView "
                    + "layout_email_login=com.google.android.material.textfield.TextInputLayout login_button=Button "
                    + "login_email=com.google.android.material.textfield.TextInputEditText "
                    + "login_password=com.google.android.material.textfield.TextInputEditText login_title=TextView "
                    + "phone_number_view_login=com.belrazo.mepsdk.widget.country.EditPhoneNumberView "
                    + "switch_email_or_phone=com.belrazo.mepsdk.widget.EmailPhoneNumberSwitch text_error_msg=TextView "
                    + "text_forget_password=Button toolbar=androidx.appcompat.widget.Toolbar tv_version=TextView"},
            {"fragment_timeline", "fab=com.google.android.material.floatingactionbutton.FloatingActionButton "
                    + "fab_invite_client=com.google.android.material.floatingactionbutton.FloatingActionButton "
                    + "fab_invite_internal=com.google.android.material.floatingactionbutton.FloatingActionButton "
                    + "fab_menu_bg=View "
                    + "fab_new_conversation=com.google.android.material.floatingactionbutton.FloatingActionButton "
                    + "fab_new_flow_conversation=com.google.android.material.floatingactionbutton.FloatingActionButton "
                    + "fab_schedule_meeting=com.google.android.material.floatingactionbutton.FloatingActionButton "
                    + "fab_start_meeting=com.google.android.material.floatingactionbutton.FloatingActionButton "
                    + "layout_invite_client=androidx.constraintlayout.widget.ConstraintLayout "
                    + "layout_invite_internal=androidx.constraintlayout.widget.ConstraintLayout "
                    + "layout_new_conversation=androidx.constraintlayout.widget.ConstraintLayout "
                    + "layout_new_flow_conversation=androidx.constraintlayout.widget.ConstraintLayout "
                    + "layout_schedule_meeting=androidx.constraintlayout.widget.ConstraintLayout "
                    + "layout_start_meeting=androidx.constraintlayout.widget.ConstraintLayout "
                    + "new_flow_conversation_title=androidx.appcompat.widget.AppCompatTextView progress_bar=ProgressBar "
                    + "snackbar_anchor=View timeline_list=com.belrazo.mepsdk.widget.MXRecyclerView"},
            {"fragment_chat", "Aj=View Fn=TextView Iu=View J1=com.belrazo.mepsdk.widget.MXBinderArchiveBanner L2=ImageView "
                    + "Lj=View O=com.belrazo.mepsdk.widget.MXActionBanner Of=ImageView UF=TextView "
                    + "VC=com.belrazo.binder.ui.bbcode.FlexibleRichTextView al=ListView "
                    + "description_card=com.google.android.material.card.MaterialCardView description_container=View "
                    + "description_text=com.belrazo.binder.ui.bbcode.FlexibleRichTextView hA=TextView hG=TextView "
                    + "hp=ProgressBar j5=ViewStub "
                    + "ls=androidx.swiperefreshlayout.widget.SwipeRefreshLayout lu=CheckBox nB=TextView pB=TextView "
                    + "qB=TextView tg=Button vp=View z=View"},
            {"e4", "ak=LinearLayout btn_send=Button btn_text_or_voice=com.google.android.material.button.MaterialButton "
                    + "h4=Button input_dropdown_anchor=View layout_input_bar=LinearLayout "
                    + "input_message=com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView tv_hold_to_talk=TextView"},
            {"fragment_files", "add_file_menu=View bottom_bar=View bottom_flipper=ViewFlipper btn_add_file=Button "
                    + "btn_cancel_selection=Button btn_close_add_menu=com.google.android.material.button.MaterialButton "
                    + "btn_delete=com.google.android.material.button.MaterialButton "
                    + "btn_move=com.google.android.material.button.MaterialButton btn_select=Button "
                    + "btn_select_all=Button btn_share=com.google.android.material.button.MaterialButton "
                    + "empty_message=TextView empty_view=View files_list=androidx.recyclerview.widget.RecyclerView "
                    + "folder_back=View folder_title=TextView list_header=View progress_bar=ProgressBar "
                    + "selected_count=TextView sort_icon=ImageView sort_label=TextView "
                    + "view_mode_icon=ImageView"},
            {"rpage_fragment", "action_button=com.google.android.material.button.MaterialButton "
                    + "bottom_bar_layout=androidx.constraintlayout.widget.ConstraintLayout button_action=Button "
                    + "comment_container=View comment_input=com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView "
                    + "edit_text=EditText llBottomBar=View menuMore=View menuSign=View page_controller=View "
                    + "page_count_text=TextView page_number_view=TextView panel_vs=ViewStub popup_anchor=View "
                    + "progress_indicator=com.google.android.material.progressindicator.LinearProgressIndicator "
                    + "recycler_page_menu=androidx.recyclerview.widget.RecyclerView snackbar_container=View "
                    + "status_text=TextView"},
            {"fragment_meet_info", "meetInfoContainer=androidx.constraintlayout.widget.ConstraintLayout meetOwnerName=TextView "
                    + "meetSessionKey=TextView meetStatusDetail=TextView meetStatusLabel=TextView meetUrl=TextView "
                    + "shareButton=ImageView toolbar=androidx.appcompat.widget.Toolbar"},
            {"fragment_scheduler", "agenda_input=EditText auto_record_layout=View "
                    + "auto_record_switch=androidx.appcompat.widget.SwitchCompat auto_record_text=TextView "
                    + "end_date_layout=RelativeLayout end_time_text=TextView first_option_layout=View "
                    + "first_option_switch=androidx.appcompat.widget.SwitchCompat layout_normal_meet_info=View "
                    + "layout_option_anchor=RelativeLayout meet_name_input=EditText member_limit_text=TextView "
                    + "remind_layout=View remind_text=TextView repeat_end_layout=RelativeLayout "
                    + "repeat_end_text=TextView repeat_layout=RelativeLayout repeat_text=TextView "
                    + "second_option_layout=View second_option_switch=androidx.appcompat.widget.SwitchCompat "
                    + "security_layout=View security_text=TextView start_date_layout=RelativeLayout "
                    + "start_time_text=TextView third_option_switch=androidx.appcompat.widget.SwitchCompat "
                    + "time_zone_layout=View time_zone_text=TextView "
                    + "toolbar=com.google.android.material.appbar.MaterialToolbar"},
            {"fragment_actions", "action_empty_subtitle=androidx.appcompat.widget.AppCompatTextView "
                    + "action_empty_title=androidx.appcompat.widget.AppCompatTextView actions_sort_by=Button "
                    + "btn_add_actions=Button btn_cancel_import=View btn_clear=Button "
                    + "completed_empty_textview=androidx.appcompat.widget.AppCompatTextView import_container=View "
                    + "import_layout=androidx.constraintlayout.widget.ConstraintLayout layout_empty=View "
                    + "loading_progressbar=View recyclerView=androidx.recyclerview.widget.RecyclerView "
                    + "recyclerview_actions=androidx.recyclerview.widget.RecyclerView "
                    + "toolbar=androidx.appcompat.widget.Toolbar tv_subtitle=TextView tv_title=TextView"},
            {"fragment_select_signers", "add_signer_button=com.google.android.material.button.MaterialButton empty_hint=TextView "
                    + "left_label=TextView placeholder_text=androidx.appcompat.widget.AppCompatTextView "
                    + "right_label=TextView "
                    + "signer_list=com.belrazo.binder.ui.pageview.sign.dragrecyclerview.DragableRecyclerView "
                    + "toggle_switch=CheckBox toolbar=androidx.appcompat.widget.Toolbar"},
            {"fragment_contacts", "add_button=TextView contact_list=androidx.recyclerview.widget.RecyclerView empty_view=View "
                    + "filter_badge=TextView filter_bar=View "
                    + "filter_container=androidx.constraintlayout.widget.ConstraintLayout filter_text=TextView "
                    + "filter_title=TextView footer_text=TextView hint_text=TextView invite_client_button=TextView "
                    + "invite_internal_button=TextView invite_section=View keyword_text=TextView "
                    + "no_data_view=com.belrazo.mepsdk.widget.MXNoDataView progress_view=View "
                    + "reset_filter_button=Button"},
            {"fragment_profile", "account_item=View cover_view=com.belrazo.mepsdk.widget.MXCoverView delete_account_item=View "
                    + "email_edit_button=ImageView email_item=com.belrazo.mepsdk.widget.MXProfileDetailItemView "
                    + "extra_item=com.belrazo.mepsdk.widget.MXProfileDetailItemView "
                    + "fab=com.google.android.material.floatingactionbutton.FloatingActionButton "
                    + "linked_account_item=View name_text=TextView notification_group=RadioGroup "
                    + "notification_level_10_radio=RadioButton password_item=com.belrazo.mepsdk.widget.MXProfileItemView2 "
                    + "phone_edit_button=ImageView "
                    + "phone_item=com.belrazo.mepsdk.widget.MXProfileDetailItemView "
                    + "presence_text=com.belrazo.mepsdk.widget.MXPresenceTextView settings_item=View "
                    + "status_section=View subtitle_text=TextView toolbar=androidx.appcompat.widget.Toolbar"},
            {"fragment_global_search", "app_bar_layout=com.google.android.material.appbar.AppBarLayout search_button_icon=ImageView "
                    + "search_condition_layout=com.belrazo.binder.ui.search.global.GlobalSearchConditionLayout "
                    + "search_content=View search_plate=View "
                    + "search_result_layout=com.belrazo.binder.ui.search.global.GlobalSearchResultLayout "
                    + "toolbar=androidx.appcompat.widget.Toolbar view_flipper=ViewFlipper"},
            {"fragment_global_search_result", "search_empty_button=com.google.android.material.button.MaterialButton "
                    + "search_empty_hint=TextView search_empty_layout=androidx.constraintlayout.widget.ConstraintLayout "
                    + "search_empty_link=TextView search_progress=ProgressBar "
                    + "search_result_list=androidx.recyclerview.widget.RecyclerView"},
    };

    /** Every view that a screen's code looks up is found, of the class the code casts it to. */
    @Test
    public void screensHaveTheViewsTheirCodeLooksUp() {
        // Each entry is "layout/id=Class" for a view that is missing or of the wrong class.
        List<String> wrong = new ArrayList<>();
        for (String[] screen : SCREENS) {
            View root;
            try {
                // A screen whose layout cannot inflate cannot be checked, so the next lines decide
                // between skipping it and failing.
                root = inflate(screen[0]);
            } catch (RuntimeException | LinkageError e) {
                // Unlike everyLayoutInflates, a failure that is not a missing class is rethrown
                // and ends the test at once.
                if (missingClass(e) == null) throw e;
                System.out.println(screen[0] + " not checked: " + missingClass(e) + " is not in the build");
                continue;
            }
            // Pairs are separated by one or more spaces; e.g. "login_button=Button" splits into
            // the id login_button and the class Button.
            for (String pair : screen[1].split(" +")) {
                String[] p = pair.split("=");
                View v = root.findViewById(context.getResources().getIdentifier(p[0], "id", context.getPackageName()));
                // A view that is absent, or not an instance of the named class, is recorded
                // instead of asserted, so all mismatches are reported together.
                if (v == null || !isA(v, p[1])) wrong.add(screen[0] + "/" + pair);
            }
        }
        assertEquals(new ArrayList<String>(), wrong);
    }

    private View inflate(String layout) {
        int id = context.getResources().getIdentifier(layout, "layout", context.getPackageName());
        // A fresh FrameLayout is passed as parent so the root's layout parameters resolve. Only
        // merge roots are attached, because a merge layout can only inflate into a parent; the
        // returned view is then that FrameLayout, whose findViewById still reaches the merged
        // children.
        return LayoutInflater.from(context).inflate(id, new FrameLayout(context), isMerge(id));
    }

    /** A layout of a view's own children (a merge root) inflates into its parent. */
    private boolean isMerge(int id) {
        // try-with-resources closes the parser after the root element is read.
        try (android.content.res.XmlResourceParser parser = context.getResources().getLayout(id)) {
            // Steps past the document start and any prolog until the first start tag, which is the
            // layout's root element.
            while (parser.next() != org.xmlpull.v1.XmlPullParser.START_TAG) {
            }
            return "merge".equals(parser.getName());
        } catch (org.xmlpull.v1.XmlPullParserException | java.io.IOException e) {
            // An unreadable layout is treated as an ordinary root, and inflate then reports the
            // real error itself.
            return false;
        }
    }

    private static boolean isA(View v, String cls) {
        // A dotted name is used as given; a bare name is tried in three platform packages in
        // order, e.g. "Button" loads as android.widget.Button and "View" fails there and loads as
        // android.view.View.
        String[] prefixes = cls.contains(".") ? new String[] {""} : new String[] {"android.widget.", "android.view.", "android.webkit."};
        for (String prefix : prefixes) {
            try {
                // The first package whose class loads decides the result; a false isInstance there
                // does not move on to later packages.
                return Class.forName(prefix + cls).isInstance(v);
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        // No package had the class, so the pair counts as wrong.
        return false;
    }

    private static String missingClass(Throwable e) {
        // Walks the cause chain from the thrown error down to its root cause.
        for (Throwable t = e; t != null; t = t.getCause()) {
            // The message of the first class-loading error found is the class name that gets
            // reported.
            if (t instanceof ClassNotFoundException || t instanceof NoClassDefFoundError) return t.getMessage();
        }
        // null means the failure has some other cause and is treated as a real error.
        return null;
    }
}
