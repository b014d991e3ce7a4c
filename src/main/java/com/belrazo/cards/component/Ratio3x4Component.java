/*
 * Supplies MediaComponent a fixed aspect ratio.
 */
package com.belrazo.cards.component;

import android.content.Context;

import app.cards.view.CardViewFactory.CardActionListener;
import com.belrazo.cards.entity.ComponentEntity;

/**
 * Media component kept at a 3:4 aspect ratio.
 */
public class Ratio3x4Component extends MediaComponent {
    public Ratio3x4Component(Context context, ComponentEntity entity, CardActionListener listener) {
        super(context, entity, listener);
    }

    @Override
    public double getRatio() {
        // Floating literals give 3.0 / 4.0 = 0.75; integer 3 / 4 would truncate to 0.
        return 3.0 / 4.0;
    }
}
