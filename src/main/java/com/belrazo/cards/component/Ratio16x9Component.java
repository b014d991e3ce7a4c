/*
 * Supplies MediaComponent a fixed aspect ratio.
 */
package com.belrazo.cards.component;

import android.content.Context;

import app.cards.view.CardViewFactory.CardActionListener;
import com.belrazo.cards.entity.ComponentEntity;

/**
 * Media component kept at a 16:9 aspect ratio.
 */
public class Ratio16x9Component extends MediaComponent {
    public Ratio16x9Component(Context context, ComponentEntity entity, CardActionListener listener) {
        super(context, entity, listener);
    }

    @Override
    public double getRatio() {
        // Floating literals give 16.0 / 9.0 ≈ 1.778; integer 16 / 9 would truncate to 1.
        return 16.0 / 9.0;
    }
}
