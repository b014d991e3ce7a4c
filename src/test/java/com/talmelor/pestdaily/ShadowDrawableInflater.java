package com.talmelor.pestdaily;

import android.graphics.drawable.Drawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test harness only. A Resources made with the public (AssetManager, DisplayMetrics, Configuration)
 * constructor, as app.ui.base.WrappedResources is, inflates drawables named by class through the
 * system class loader. On a device that loader holds the framework (so a ProgressBar's
 * AnimationScaleListDrawable loads); under Robolectric the framework lives in the sandbox's loader,
 * so the class is loaded there, as a device would find it.
 */
@Implements(className = "android.graphics.drawable.DrawableInflater", isInAndroidSdk = false)
public class ShadowDrawableInflater {

    @Implementation
    protected Drawable inflateFromClass(String className) throws ReflectiveOperationException {
        return Class.forName(className, true, Drawable.class.getClassLoader()).asSubclass(Drawable.class)
                .getConstructor().newInstance();
    }
}
