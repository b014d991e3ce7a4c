/*
 * Gathers layout resource ids as static constants. layoutId is a literal assigned in the static
 * initializer. Every other field copies an R.layout entry during class initialisation, in
 * declaration order.
 */
package app.resources.ids;

import com.talmelor.pestdaily.R;

public final class LayoutIds {
	/**
	 * Declared final but blank, so the static initializer at the end must assign it exactly once.
	 */
	public static final int layoutId;

    /**
     * Most content layouts come in pairs, a Detail id and a Feed id for the same kind, such as
     * amountDetail with amountFeed or titleDetail with titleFeed.
     */
    public static final int amountDetail = R.layout.amount_detail;
    public static final int amountFeed = R.layout.amount_feed;
    public static final int brandAmountAltDetail = R.layout.brand_amount_alt_detail;
    public static final int brandAmountAltFeed = R.layout.brand_amount_alt_feed;
    public static final int brandAmountDetail = R.layout.brand_amount_detail;
    /**
     * Field names do not always match the resource: these two read card_buttons_horizontal and
     * card_buttons_vertical.
     */
    public static final int buttonsHorizontal = R.layout.card_buttons_horizontal;
    public static final int buttonsVertical = R.layout.card_buttons_vertical;
    public static final int brandAmountFeed = R.layout.brand_amount_feed;
    public static final int circleImageDetail = R.layout.circle_image_detail;
    public static final int circleImageFeed = R.layout.circle_image_feed;
    public static final int coloredAmountDetail = R.layout.colored_amount_detail;
    public static final int coloredAmountFeed = R.layout.colored_amount_feed;
    /**
     * Snake-case fields mirror the resource name exactly, while camel-case ones may differ, as
     * footerLayout does for footer_layout.
     */
    public static final int ds_page_container = R.layout.ds_page_container;
    public static final int floating_window = R.layout.floating_window;
    public static final int footerLayout = R.layout.footer_layout;
    public static final int fragment_meet_pager = R.layout.fragment_meet_pager;
    public static final int imageShapeDetail = R.layout.image_shape_detail;
    public static final int imageShapeFeed = R.layout.image_shape_feed;
    public static final int imageTitleDetail = R.layout.image_title_detail;
    public static final int imageTitleFeed = R.layout.image_title_feed;
    public static final int image_page = R.layout.image_page;
    public static final int layer_action = R.layout.layer_action;
    public static final int mediaImage = R.layout.media_image;
    public static final int mediaVideo = R.layout.media_video;
    public static final int page_location = R.layout.page_location;
    public static final int page_media = R.layout.page_media;
    public static final int textLines = R.layout.text_lines;
    public static final int textureViewLayout = R.layout.texture_view_layout;
    public static final int titleDetail = R.layout.title_detail;
    public static final int titleFeed = R.layout.title_feed;
    public static final int titleSubtitleDetail = R.layout.title_subtitle_detail;
    public static final int titleSubtitleFeed = R.layout.title_subtitle_feed;
    public static final int unreadBadge = R.layout.unread_badge;
    public static final int twoColumn = R.layout.two_column;
    public static final int variationDetail = R.layout.variation_detail;
    public static final int variationFeed = R.layout.variation_feed;
    public static final int webPageContainer = R.layout.web_page_container;

	static {
		// Unlike the other fields this id is a fixed number, not read from R, so it does not
		// follow changes to the resources.
		layoutId = 2130969905;
	}
}
