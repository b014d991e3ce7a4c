/*
 * Gathers dimension resource ids in one class so other code can refer to them through DimenIds.
 * firstDimen and secondDimen are integer literals, so their values stay as written whatever the
 * generated R class assigns. Every other constant copies a field of R.dimen under the same name.
 */
package resourceids;

import com.talmelor.pestdaily.R;

public final class DimenIds {
    /**
     * As static final int constants with literal initializers, these two values are inlined into
     * every class that reads them.
     */
    public static final int firstDimen = 2131165388;
    public static final int secondDimen = 2131165389;
    /**
     * From here each value comes from R.dimen. If the R field is itself a compile-time constant
     * the copy is inlined too; otherwise it is set when DimenIds is initialized.
     */
    public static final int DIMEN_BUTTON_INSET = R.dimen.DIMEN_BUTTON_INSET;
    public static final int H = R.dimen.H;
    public static final int O = R.dimen.O;
    public static final int action_tag_padding = R.dimen.action_tag_padding;
    public static final int action_title_min_width = R.dimen.action_title_min_width;
    public static final int annotation_toolbar_height = R.dimen.annotation_toolbar_height;
    public static final int avatar_border_width = R.dimen.avatar_border_width;
    public static final int bottom_spacing_height = R.dimen.bottom_spacing_height;
    public static final int bubbleCornerRadius = R.dimen.bubbleCornerRadius;
    public static final int c = R.dimen.c;
    public static final int card_corner_radius = R.dimen.card_corner_radius;
    public static final int chatImageMaxSize = R.dimen.chatImageMaxSize;
    public static final int chatImageMinSize = R.dimen.chatImageMinSize;
    public static final int chat_bubble_radius = R.dimen.chat_bubble_radius;
    public static final int chat_inline_bubble_width_max = R.dimen.chat_inline_bubble_width_max;
    public static final int chat_text_max_width = R.dimen.chat_text_max_width;
    public static final int common_space = R.dimen.common_space;
    public static final int d = R.dimen.d;
    public static final int default_rc_height = R.dimen.default_rc_height;
    public static final int default_rc_width = R.dimen.default_rc_width;
    public static final int divider_text_size = R.dimen.divider_text_size;
    public static final int drag_shadow_default_height = R.dimen.drag_shadow_default_height;
    public static final int feed_edge_margin = R.dimen.feed_edge_margin;
    public static final int feed_item_height = R.dimen.feed_item_height;
    public static final int feed_item_spacing = R.dimen.feed_item_spacing;
    public static final int feed_more_width = R.dimen.feed_more_width;
    public static final int fileTypeIconRadius = R.dimen.fileTypeIconRadius;
    public static final int file_thumbnail_size = R.dimen.file_thumbnail_size;
    public static final int files_edge_spacing = R.dimen.files_edge_spacing;
    public static final int files_item_spacing = R.dimen.files_item_spacing;
    public static final int filter_icon_size = R.dimen.filter_icon_size;
    public static final int filter_item_edge_margin = R.dimen.filter_item_edge_margin;
    public static final int filter_item_spacing = R.dimen.filter_item_spacing;
    public static final int iconCornerRadius = R.dimen.iconCornerRadius;
    public static final int icon_margin = R.dimen.icon_margin;
    public static final int input_side_margin = R.dimen.input_side_margin;
    public static final int link_preview_image_radius = R.dimen.link_preview_image_radius;
    public static final int list_bottom_margin = R.dimen.list_bottom_margin;
    public static final int list_item_margin_horizontal = R.dimen.list_item_margin_horizontal;
    public static final int outline_size = R.dimen.outline_size;
    public static final int radius = R.dimen.radius;
    public static final int rc_min_width = R.dimen.rc_min_width;
    public static final int sign_field_drag_shadow_border_padding = R.dimen.sign_field_drag_shadow_border_padding;
    public static final int sign_field_drag_shadow_outline_stroke = R.dimen.sign_field_drag_shadow_outline_stroke;
    public static final int sign_field_drag_shadow_rect_corner_round = R.dimen.sign_field_drag_shadow_rect_corner_round;
    public static final int sign_field_margin = R.dimen.sign_field_margin;
    public static final int sign_toolbar_height = R.dimen.sign_toolbar_height;
    public static final int signature_thumbnail_size = R.dimen.signature_thumbnail_size;
    public static final int sort_menu_item_height = R.dimen.sort_menu_item_height;
    public static final int spacing = R.dimen.spacing;
    public static final int strokeWidth = R.dimen.strokeWidth;
    public static final int summary_row_height = R.dimen.summary_row_height;
    public static final int swipe_menu_width = R.dimen.swipe_menu_width;
    public static final int thumbnailRadius = R.dimen.thumbnailRadius;
    public static final int thumbnail_corner_radius = R.dimen.thumbnail_corner_radius;
    public static final int video_frame_margin = R.dimen.video_frame_margin;
    public static final int voiceButtonMargin = R.dimen.voiceButtonMargin;
}
