package com.belrazo.cards.entity;

import com.belrazo.cards.Util.CardsDef;

/**
 * A button of a card, as parsed by Gson: its type and the payload sent on a click.
 */
public class ButtonEntity {
    private CardsDef.ButtonType type;
    private String payload;
    private String title;

    public CardsDef.ButtonType getType() {
        return type;
    }

    public String getPayload() {
        return payload;
    }

    public String getTitle() {
        return title;
    }
}
