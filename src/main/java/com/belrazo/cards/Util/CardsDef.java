package com.belrazo.cards.Util;

/**
 * The values card JSON gives for colours, media kinds, image shapes and button kinds.
 */
public final class CardsDef {

    public enum Color { red, green, blue, brand }

    public enum MediaType { img_url, video_url, file, map, graph }

    public enum ImageShape { round }

    public enum ButtonType { }
}
