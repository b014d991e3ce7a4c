/*
 * Builds a fixed set of permissions from a role JSON object. fromJson reads six named sections
 * (chat, meet, relation, file, routing, contact) and fills each privilege holder through
 * readPermission with a default for each key. The public can methods then read single flags back.
 * Missing sections or keys fall back to defaults, several of which follow whether the user is
 * host, so even a null input yields a complete role. The template number also defaults by host
 * status, and a string in the JSON can replace it.
 */
package app.model;

import android.text.TextUtils;

import api.json.JsonData;
import org.json.JSONObject;

public final class UserRole{

    /**
     * Read from the top-level is_default key, defaulting to true; of the members shown, only
     * toString reports it.
     */
    private final boolean mIsDefault;
    /**
     * 0 for hosts and 1 otherwise unless the JSON supplies template; isDefaultTemplate tests for
     * 1.
     */
    private final int mTemplate;
    private final ConversationPrivilege mConversationPrivilege;
    private final MeetPrivilege mMeetPrivilege;
    private final RelationPrivilege mRelationPrivilege;
    private final FilePrivilege mFilePrivilege;
    private final ContactPrivilege mContactPrivilege;
    private final RoutingPrivilege mRoutingPrivilege;

    /**
     * Private, so roles come only from fromJson. Routing comes before contact in this parameter
     * list, and the call in fromJson follows that order.
     */
    private UserRole(boolean isDefault, int template, ConversationPrivilege conversationPrivilege, MeetPrivilege meetPrivilege, RelationPrivilege relationPrivilege, FilePrivilege filePrivilege, RoutingPrivilege routingPrivilege, ContactPrivilege contactPrivilege){
        mIsDefault = isDefault;
        mTemplate = template;
        mConversationPrivilege = conversationPrivilege;
        mMeetPrivilege = meetPrivilege;
        mRelationPrivilege = relationPrivilege;
        mFilePrivilege = filePrivilege;
        mRoutingPrivilege = routingPrivilege;
        mContactPrivilege = contactPrivilege;
    }

    public static UserRole fromJson(JsonData jsonData, boolean userIsHost){
        // One shared empty object replaces a null input and every missing section, so
        // readPermission never receives null and each key falls back to its default.
        JsonData nullObject = new JsonData(new JSONObject());

        // A null role gives every permission its default. For a host, can_start_chat is true and
        // the template is 0; for a non-host, can_start_chat is false and the template is 1.
        if(jsonData == null){
            jsonData = nullObject;
        }

        // Each section is null-checked on its own, so a role that carries only chat still gets
        // defaults for the other five sections.
        JsonData jsonObjectChatPri = jsonData.getObject("chat");
        if(jsonObjectChatPri == null){
            jsonObjectChatPri = nullObject;
        }

        JsonData jsonObjectMeetPri = jsonData.getObject("meet");
        if(jsonObjectMeetPri == null){
            jsonObjectMeetPri = nullObject;
        }

        JsonData jsonObjectRelationPri = jsonData.getObject("relation");
        if(jsonObjectRelationPri == null){
            jsonObjectRelationPri = nullObject;
        }

        JsonData jsonObjectFilePri = jsonData.getObject("file");
        if(jsonObjectFilePri == null){
            jsonObjectFilePri = nullObject;
        }

        JsonData jsonObjectRoutingPri = jsonData.getObject("routing");
        if(jsonObjectRoutingPri == null){
            jsonObjectRoutingPri = nullObject;
        }

        JsonData jsonObjectContactPri = jsonData.getObject("contact");
        if(jsonObjectContactPri == null){
            jsonObjectContactPri = nullObject;
        }

        // Arguments follow the constructor order: start chat, invite from contact, invite by
        // email, send message, read receipt, owner remove member. Swapping two would silently swap
        // permissions, since all are booleans. Host-dependent keys default to userIsHost, email
        // invites default to false, and sending and member removal default to true.
        ConversationPrivilege conversationPrivilege = new ConversationPrivilege(
                readPermission(jsonObjectChatPri, "can_start_chat", userIsHost),
                readPermission(jsonObjectChatPri, "can_invite_from_contact", userIsHost),
                readPermission(jsonObjectChatPri, "can_invite_by_email", false),
                readPermission(jsonObjectChatPri, "can_send_message", true),
                readPermission(jsonObjectChatPri, "can_show_read_receipt", userIsHost),
                readPermission(jsonObjectChatPri, "can_owner_remove_member", true));

        // Every meet permission defaults to true when its key is absent, whether or not the user
        // is host.
        MeetPrivilege meetPrivilege = new MeetPrivilege(
                readPermission(jsonObjectMeetPri, "can_start_instant_meet", true),
                readPermission(jsonObjectMeetPri, "can_schedule_meet", true),
                readPermission(jsonObjectMeetPri, "can_share_screen", true),
                readPermission(jsonObjectMeetPri, "can_share_file", true),
                readPermission(jsonObjectMeetPri, "can_turn_on_camera", true));

        // Adding local users defaults to host status. The value is stored in the relation holder
        // and appears in toString.
        RelationPrivilege relationPrivilege = new RelationPrivilege(
                readPermission(jsonObjectRelationPri, "can_add_local_user", userIsHost));

        // Eleven flags in constructor order. Public link sharing defaults to false, sign creation
        // defaults to userIsHost, and the rest default to true. As with the other holders, the
        // positional boolean arguments must line up with the field order in FilePrivilege.
        FilePrivilege filePrivilege = new FilePrivilege(
                readPermission(jsonObjectFilePri, "can_add_file", true),
                readPermission(jsonObjectFilePri, "can_create_clip", true),
                readPermission(jsonObjectFilePri, "can_share_publiclink", false),
                readPermission(jsonObjectFilePri, "can_share_internally", true),
                readPermission(jsonObjectFilePri, "can_create_folder", true),
                readPermission(jsonObjectFilePri, "can_create_note", true),
                readPermission(jsonObjectFilePri, "can_create_sign", userIsHost),
                readPermission(jsonObjectFilePri, "can_sign_files", true),
                readPermission(jsonObjectFilePri, "can_create_location", true),
                readPermission(jsonObjectFilePri, "can_download_file", true),
                readPermission(jsonObjectFilePri, "can_create_whiteboard", true));

        // Accepting routed work defaults to true when the routing section or the key is missing.
        RoutingPrivilege routingPrivilege = new RoutingPrivilege(
                readPermission(jsonObjectRoutingPri, "can_accept_acd", true));

        // Business directory access defaults to true when the contact section or the key is
        // missing.
        ContactPrivilege contactPrivilege = new ContactPrivilege(
                readPermission(jsonObjectContactPri, "can_access_business_directory", true));

        // Non-host users default to template 1, which isDefaultTemplate reports as true; hosts
        // default to 0.
        int templateValue = userIsHost?0:1;
        // An absent key or an empty string keeps the host-based default.
        if(jsonData.has("template")){
            String template = jsonData.getString("template");
            if(!TextUtils.isEmpty(template)){
                // The template arrives as a string. For example, "2" gives 2, while a non-numeric
                // string makes Integer.parseInt throw NumberFormatException out of fromJson.
                templateValue = Integer.parseInt(template);
            }
        }
        // is_default is read from the top-level object, not from a section, and defaults to true.
        return new UserRole(
                readPermission(jsonData, "is_default", true),
                templateValue,
                conversationPrivilege,
                meetPrivilege,
                relationPrivilege,
                filePrivilege,
                routingPrivilege,
                contactPrivilege
               );
    }

    /**
     * The default is used only when the key is absent. A present key is read through getBoolean,
     * so an explicit false overrides a true default and an explicit true overrides a host-based
     * false.
     */
    private static boolean readPermission(JsonData jsonData, String key,
                                          boolean defaultValue) {
        if (jsonData.has(key)) {
            return jsonData.getBoolean(key);
        }

        return defaultValue;
    }

    public boolean isDefaultTemplate()
    {
        // True for template 1, the value a non-host gets when the JSON gives none.
        return mTemplate == 1;
    }

    public boolean canStartChat()
    {
        // Backed by the chat key can_start_chat, which defaults to host status.
        return mConversationPrivilege.mCanCreate;
    }

    public boolean canInviteFromContact()
    {
        // Backed by can_invite_from_contact, which defaults to host status.
        return mConversationPrivilege.mCanInviteFromContact;
    }

    /**
     * Backed by can_send_message, which defaults to true.
     */
    public boolean canSendMessage()
    {
        return mConversationPrivilege.mCanSendMessage;
    }

    public boolean canOwnerRemoveMember()
    {
        return mConversationPrivilege.mCanOwnerRemoveMember;
    }

    /**
     * Backed by can_start_instant_meet in the meet section.
     */
    public boolean canStartMeet()
    {
        return mMeetPrivilege.mCanStart;
    }

    public boolean canScheduleMeet() {
        return mMeetPrivilege.mCanSchedule;
    }

    public boolean canShareScreen()
    {
        return mMeetPrivilege.mCanShareScreen;
    }

    public boolean canShareFileInMeet()
    {
        return mMeetPrivilege.mCanShareFile;
    }

    public boolean canTurnOnCamera() { return mMeetPrivilege.mCanTurnOnCamera; }

    /**
     * This returns the routing privilege read from "can_accept_acd", not the relation
     * "can_add_local_user" value.
     */
    public boolean canAcceptAcd()
    {
        return mRoutingPrivilege.mCanAcceptACD;
    }

    public boolean canAddFile() {
        return mFilePrivilege.mCanAddFile;
    }

    public boolean canCreateClip()
    {
        return mFilePrivilege.mCanCreateClip;
    }

    public boolean canShareInternally()
    {
        return mFilePrivilege.mCanShareInternally;
    }

    public boolean canCreateFolder()
    {
        return mFilePrivilege.mCanCreateFolder;
    }

    public boolean canCreateNote()
    {
        return mFilePrivilege.mCanCreateNote;
    }

    /**
     * Defaults to userIsHost when the file section omits can_create_sign.
     */
    public boolean canCreateSign()
    {
        return mFilePrivilege.mCanCreateSign;
    }

    public boolean canSignFiles()
    {
        // Backed by can_sign_files, which defaults to true for all users.
        return mFilePrivilege.mCanSignFile;
    }

    public boolean canCreateLocation() {
        return mFilePrivilege.mCanCreateLocation;
    }

    public boolean canDownloadFile() {
        return mFilePrivilege.mCanDownloadFile;
    }

    public boolean canCreateWhiteboard() {
        return mFilePrivilege.mCanCreateWhiteboard;
    }

    public boolean canAccessBusinessDirectory()
    {
        // Backed by can_access_business_directory in the contact section.
        return mContactPrivilege.mCanAccessBusinessDirectory;
    }

    /**
     * Read from can_show_read_receipt, which defaults to host status.
     */
    public boolean canShowReadReceipt() {
        return mConversationPrivilege.mShowReadReceipt;
    }


    /**
     * The routing and contact privileges are not included in this text.
     */
    @Override
    public String toString() {
        return "UserRole{" +
                "mIsDefault=" + mIsDefault +
                ", mTemplate=" + mTemplate +
                ", mConversationPrivilege=" + mConversationPrivilege +
                ", mMeetPrivilege=" + mMeetPrivilege +
                ", mRelationPrivilege=" + mRelationPrivilege +
                ", mFilePrivilege=" + mFilePrivilege +
                '}';
    }

    /**
     * Chat permissions read from the chat section; the fields are final, so a role cannot change
     * after fromJson builds it.
     */
    private static final class ConversationPrivilege {
        final boolean mCanCreate;
        final boolean mCanInviteFromContact;
        final boolean mCanInviteByEmail;
        final boolean mCanSendMessage;
        final boolean mShowReadReceipt;
        final boolean mCanOwnerRemoveMember;

        ConversationPrivilege(boolean canCreate, boolean canInviteFromContact,
                              boolean canInviteByEmail, boolean canSendMessage, boolean showReadReceipt, boolean canOwnerRemoveMember) {
            mCanCreate = canCreate;
            mCanInviteFromContact = canInviteFromContact;
            mCanInviteByEmail = canInviteByEmail;
            mCanSendMessage = canSendMessage;
            mShowReadReceipt = showReadReceipt;
            mCanOwnerRemoveMember = canOwnerRemoveMember;
        }

        @Override
        public String toString() {
            return "ConversationPrivilege{" +
                    "mCanCreate=" + mCanCreate +
                    ", mCanInviteFromContact=" + mCanInviteFromContact +
                    ", mCanInviteByEmail=" + mCanInviteByEmail +
                    ", mCanSendMessage=" + mCanSendMessage +
                    ", mShowReadReceipt=" + mShowReadReceipt +
                    ", mCanOwnerRemoveMember=" + mCanOwnerRemoveMember +
                    '}';
        }
    }

    /**
     * Meet permissions, each defaulting to true when the meet section omits its key.
     */
    private static final class MeetPrivilege {
        final boolean mCanStart;
        final boolean mCanSchedule;
        final boolean mCanShareScreen;
        final boolean mCanShareFile;
        final boolean mCanTurnOnCamera;

        MeetPrivilege(boolean canStart, boolean canSchedule, boolean canShareScreen,
                      boolean canShareFile, boolean canTurnOnCamera) {
            mCanStart = canStart;
            mCanSchedule = canSchedule;
            mCanShareScreen = canShareScreen;
            mCanShareFile = canShareFile;
            mCanTurnOnCamera = canTurnOnCamera;
        }

        @Override
        public String toString() {
            return "MeetPrivilege{" +
                    "mCanStart=" + mCanStart +
                    ", mCanSchedule=" + mCanSchedule +
                    ", mCanShareScreen=" + mCanShareScreen +
                    ", mCanShareFile=" + mCanShareFile +
                    ", mCanTurnOnCamera=" + mCanTurnOnCamera +
                    '}';
        }
    }

    /**
     * Holds can_add_local_user from the relation section.
     */
    private static final class RelationPrivilege {
        final boolean mCanCreate;

        RelationPrivilege(boolean canCreate) {
            mCanCreate = canCreate;
        }

        @Override
        public String toString() {
            return "RelationPrivilege{" +
                    "mCanCreate=" + mCanCreate +
                    '}';
        }
    }

    /**
     * File permissions stored in the same order in which fromJson passes them.
     */
    private static final class FilePrivilege {
        final boolean mCanAddFile;
        final boolean mCanCreateClip;
        final boolean mCanSharePublicLink;
        final boolean mCanShareInternally;
        final boolean mCanCreateFolder;
        final boolean mCanCreateNote;
        final boolean mCanCreateSign;
        final boolean mCanSignFile;
        final boolean mCanCreateLocation;
        final boolean mCanDownloadFile;
        final boolean mCanCreateWhiteboard;

        FilePrivilege(boolean canAddFile, boolean canCreateClip, boolean canSharePublicLink,
                      boolean canShareInternally, boolean canCreateFolder, boolean canCreateNote,
                      boolean canCreateSign, boolean canSignFile, boolean canCreateLocation,
                      boolean canDownloadFile, boolean canCreateWhiteboard) {
            mCanAddFile = canAddFile;
            mCanCreateClip = canCreateClip;
            mCanSharePublicLink = canSharePublicLink;
            mCanShareInternally = canShareInternally;
            mCanCreateFolder = canCreateFolder;
            mCanCreateNote = canCreateNote;
            mCanCreateSign = canCreateSign;
            mCanSignFile = canSignFile;
            mCanCreateLocation = canCreateLocation;
            mCanDownloadFile = canDownloadFile;
            mCanCreateWhiteboard = canCreateWhiteboard;
        }

        @Override
        public String toString() {
            // Appends each flag in field order inside the FilePrivilege braces.
            final StringBuffer sb = new StringBuffer("FilePrivilege{");
            sb.append("mCanAddFile=").append(mCanAddFile);
            sb.append(", mCanCreateClip=").append(mCanCreateClip);
            sb.append(", mCanSharePublicLink=").append(mCanSharePublicLink);
            sb.append(", mCanShareInternally=").append(mCanShareInternally);
            sb.append(", mCanCreateFolder=").append(mCanCreateFolder);
            sb.append(", mCanCreateNote=").append(mCanCreateNote);
            sb.append(", mCanCreateSign=").append(mCanCreateSign);
            sb.append(", mCanSignFile=").append(mCanSignFile);
            sb.append(", mCanCreateLocation=").append(mCanCreateLocation);
            sb.append(", mCanDownloadFile=").append(mCanDownloadFile);
            sb.append(", mCanCreateWhiteboard").append(mCanCreateWhiteboard);
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Holds can_access_business_directory, which defaults to true.
     */
    private static final class ContactPrivilege {
        final boolean mCanAccessBusinessDirectory;

        ContactPrivilege(boolean canAccessBusinessDirectory) {
            mCanAccessBusinessDirectory = canAccessBusinessDirectory;
        }

        @Override
        public String toString() {
            return "ContactPrivilege{" +
                    "canAccessBusinessDirectory=" + mCanAccessBusinessDirectory +
                    '}';
        }
    }

    /**
     * Holds can_accept_acd from the routing section, which defaults to true.
     */
    private static final class RoutingPrivilege {
        final boolean mCanAcceptACD;

        RoutingPrivilege(boolean canAcceptACD) {
            mCanAcceptACD = canAcceptACD;
        }

        @Override
        public String toString() {
            return "RoutingPrivilege{" +
                    "mCanAcceptACD=" + mCanAcceptACD +
                    "}";
        }
    }
}
