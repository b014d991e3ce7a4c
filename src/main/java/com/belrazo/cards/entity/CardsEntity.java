package com.belrazo.cards.entity;

import java.util.List;

/**
 * A card, as parsed by Gson: its components.
 */
public class CardsEntity {
    private List<ComponentEntity> data;

    public List<ComponentEntity> getData() {
        return data;
    }
}
