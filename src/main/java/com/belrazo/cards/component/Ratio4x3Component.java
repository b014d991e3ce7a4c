/*
 * Supplies MediaComponent a fixed aspect ratio.
 */
package com.belrazo.cards.component;

import android.content.Context;

import app.cards.view.CardViewFactory.CardActionListener;
import com.belrazo.cards.entity.ComponentEntity;

/**
 * Media component kept at a 4:3 aspect ratio.
 */
public class Ratio4x3Component extends MediaComponent {
    public Ratio4x3Component(Context context, ComponentEntity entity, CardActionListener listener) {
        super(context, entity, listener);
    }

    @Override
    public double getRatio() {
        // Floating literals give 4.0 / 3.0 ≈ 1.333; integer 4 / 3 would truncate to 1.
        return 4.0 / 3.0;
    }
}
