/*
 * Supplies MediaComponent a fixed aspect ratio with equal sides.
 */
package com.belrazo.cards.component;

import android.content.Context;

import app.cards.view.CardViewFactory.CardActionListener;
import com.belrazo.cards.entity.ComponentEntity;

/**
 * Media component kept at a 1:1 aspect ratio.
 */
public class SquareImageComponent extends MediaComponent {
    public SquareImageComponent(Context context, ComponentEntity entity, CardActionListener listener) {
        super(context, entity, listener);
    }

    @Override
    public double getRatio() {
        // Returned as a double like the other ratio components; 1.0 is the one-to-one case.
        return 1.0;
    }
}
