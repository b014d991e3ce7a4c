/*
 * Maps an integer page type to a new PageView container. Types 0, 10, 50 and 90 get image
 * containers, 20 and 60 get web containers, 30, 40 and 70 get media containers, and 80 gets an
 * MxDSPageContainerView. Type 1 breaks out of the switch and, like any unlisted type, yields null,
 * so callers must check the result.
 */
package com.belrazo.binder.ui.page;

import android.content.Context;

import com.belrazo.binder.ui.page.image.ImagePageContainer;
import com.belrazo.binder.ui.page.media.MediaPageContainer;
import com.belrazo.binder.ui.page.web.WebPageContainer;
import com.belrazo.meetsdk.screenshare.MxDSPageContainerView;

public class DefaultPageFactory extends PageFactory {

    @Override
    public PageView create(Context context, int type) {
        switch (type) {
            case 0:
            case 10:
                return new ImagePageContainer(context);
            case 1:
                break;
            case 20:
                return new WebPageContainer(context);
            case 60:
                return new WebPageContainer(context);
            case 30:
            case 40:
            case 70:
                return new MediaPageContainer(context);
            case 80:
                return new MxDSPageContainerView(context);
            case 50:
            case 90:
                return new ImagePageContainer(context);
            default:
                return null;
        }
        return null;
    }
}
