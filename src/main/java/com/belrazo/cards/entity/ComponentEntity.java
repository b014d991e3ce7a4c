/*
 * Data holder for one card component. A key that is absent from the JSON leaves its field null, so
 * readers check before using it. Only label has a setter, which makes it the one value code can
 * change after parsing.
 */
package com.belrazo.cards.entity;

import com.belrazo.cards.Util.CardsDef;

import java.util.List;

/**
 * One component of a card, as parsed by Gson from the card JSON (field names are the JSON keys).
 */
public class ComponentEntity {
    private String id;
    private String view;
    private CardsDef.MediaType type;
    private String title;
    private String subtitle;
    private String amount;
    /**
     * Compared by identity with the CardsDef.Color constants when the amount is colored; a null
     * value matches none of them.
     */
    private CardsDef.Color amount_color;
    private String currency;
    private String label;
    private String symbol;
    /**
     * Optional nested object; readers check it for null before asking for the percentage.
     */
    private Variation variation;
    private String url;
    private String img_url;
    private CardsDef.ImageShape img_shape;
    private String file_id;
    private String model;
    private GraphEntity graph;
    /**
     * The component's buttons. Each button-row subclass returns its own cap from getMaxButtons.
     */
    private List<ButtonEntity> buttons;

    public String getId() {
        return id;
    }

    public String getView() {
        return view;
    }

    public CardsDef.MediaType getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getAmount() {
        return amount;
    }

    public CardsDef.Color getAmount_color() {
        return amount_color;
    }

    public String getCurrency() {
        return currency;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getSymbol() {
        return symbol;
    }

    public Variation getVariation() {
        return variation;
    }

    public String getUrl() {
        return url;
    }

    public String getImg_url() {
        return img_url;
    }

    public CardsDef.ImageShape getImg_shape() {
        return img_shape;
    }

    public String getFile_id() {
        return file_id;
    }

    public String getModel() {
        return model;
    }

    public GraphEntity getGraph() {
        return graph;
    }

    public List<ButtonEntity> getButtons() {
        return buttons;
    }

    public static class Variation {
        private String percentage;

        public String getPercentage() {
            return percentage;
        }
    }
}
