/*
 * Uses the same type-to-container mapping as DefaultPageFactory with two exceptions: type 1 yields
 * a FilePageView and 50 yields a PdfPageContainer built with true. Type 90 is not listed here, so
 * it falls to the default and returns null. The rest map as before: 0 and 10 to image, 20 and 60
 * to web, 30, 40 and 70 to media, and 80 to MxDSPageContainerView.
 */
package com.belrazo.binder.ui.page;

import android.content.Context;

import com.belrazo.binder.ui.page.image.ImagePageContainer;
import com.belrazo.binder.ui.page.media.MediaPageContainer;
import com.belrazo.binder.ui.page.web.WebPageContainer;
import com.belrazo.meetsdk.screenshare.MxDSPageContainerView;

import app.pdf.PdfPageContainer;

public abstract class MeetPageFactory extends PageFactory {

    @Override
    public PageView create(Context context, int type) {
        switch (type) {
            case 0:
            case 10:
                return new ImagePageContainer(context);
            case 1:
                return new FilePageView(context);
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
                return new PdfPageContainer(context, true);
            default:
                return null;
        }
    }
}
