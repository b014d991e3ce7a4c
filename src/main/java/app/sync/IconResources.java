/*
 * Copies drawable resource ids from the generated R class into named constants, so code refers to
 * these fields rather than to R directly. Each value is the id the build assigns to that drawable
 * file, so renaming or deleting a drawable breaks compilation here. The UPPER_CASE names cover
 * badge, drop-down, handle and placeholder images; the camelCase names cover file types, item
 * icons and text-field images.
 */
package app.sync;

import com.talmelor.pestdaily.R;

/** Drawable resources of the app, under the names the code reads. */
public final class IconResources {
    /**
     * These five constants name single images with no size variants.
     */
    public static final int BADGE_ICON = R.drawable.badge_icon;
    public static final int DROP_DOWN_ICON = R.drawable.drop_down_icon;
    public static final int HANDLE_DOT = R.drawable.handle_dot;
    public static final int HANDLE_ICON = R.drawable.handle_icon;
    public static final int PLACEHOLDER_ICON = R.drawable.placeholder_icon;
    /**
     * Nine fileType constants, one per file category plus fileTypeGeneric, which has no matching
     * icon constant.
     */
    public static final int fileTypeArchive = R.drawable.file_type_archive;
    public static final int fileTypeAudio = R.drawable.file_type_audio;
    public static final int fileTypeDoc = R.drawable.file_type_doc;
    public static final int fileTypeGeneric = R.drawable.file_type_generic;
    public static final int fileTypeImage = R.drawable.file_type_image;
    public static final int fileTypePdf = R.drawable.file_type_pdf;
    public static final int fileTypePresentation = R.drawable.file_type_presentation;
    public static final int fileTypeSpreadsheet = R.drawable.file_type_spreadsheet;
    public static final int fileTypeVideo = R.drawable.file_type_video;
    /**
     * Most icon constants come in pairs, a base id and a Large id; iconEmail and iconHtml are the
     * only ones without a Large variant.
     */
    public static final int iconArchive = R.drawable.icon_archive;
    public static final int iconArchiveLarge = R.drawable.icon_archive_large;
    public static final int iconAudio = R.drawable.icon_audio;
    public static final int iconAudioLarge = R.drawable.icon_audio_large;
    public static final int iconContact = R.drawable.icon_contact;
    public static final int iconContactLarge = R.drawable.icon_contact_large;
    /**
     * iconDefault and iconDefaultLarge are the only pair not tied to a content type.
     */
    public static final int iconDefault = R.drawable.icon_default;
    public static final int iconDefaultLarge = R.drawable.icon_default_large;
    public static final int iconDoc = R.drawable.icon_doc;
    public static final int iconDocLarge = R.drawable.icon_doc_large;
    /**
     * No iconEmailLarge exists, so a lookup by size finds only this one id for email.
     */
    public static final int iconEmail = R.drawable.icon_email;
    public static final int iconFolder = R.drawable.icon_folder;
    public static final int iconFolderLarge = R.drawable.icon_folder_large;
    public static final int iconHtml = R.drawable.icon_html;
    public static final int iconImage = R.drawable.icon_image;
    public static final int iconImageLarge = R.drawable.icon_image_large;
    public static final int iconNote = R.drawable.icon_note;
    public static final int iconNoteLarge = R.drawable.icon_note_large;
    public static final int iconPdf = R.drawable.icon_pdf;
    public static final int iconPdfLarge = R.drawable.icon_pdf_large;
    public static final int iconPresentation = R.drawable.icon_presentation;
    public static final int iconPresentationLarge = R.drawable.icon_presentation_large;
    public static final int iconScreenCapture = R.drawable.icon_screen_capture;
    public static final int iconScreenCaptureLarge = R.drawable.icon_screen_capture_large;
    public static final int iconSpreadsheet = R.drawable.icon_spreadsheet;
    public static final int iconSpreadsheetLarge = R.drawable.icon_spreadsheet_large;
    public static final int iconVideo = R.drawable.icon_video;
    public static final int iconVideoLarge = R.drawable.icon_video_large;
    public static final int iconWhiteboard = R.drawable.icon_whiteboard;
    public static final int iconWhiteboardLarge = R.drawable.icon_whiteboard_large;
    /**
     * pointer and the two textField constants stand outside the icon families and have no Large
     * form.
     */
    public static final int pointer = R.drawable.pointer;
    public static final int textFieldBackground = R.drawable.text_field_background;
    public static final int textFieldIcon = R.drawable.text_field_icon;
}
