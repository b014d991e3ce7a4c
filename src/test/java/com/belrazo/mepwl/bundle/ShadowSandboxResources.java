package com.belrazo.mepwl.bundle;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.ReflectionHelpers;

/**
 * Resources made with the public constructor (the app's WrappedResources) load drawable classes
 * through the system class loader, which on a device holds the framework; under Robolectric the
 * framework is the sandbox's, so such resources load their drawable classes through it.
 */
@Implements(Resources.class)
public class ShadowSandboxResources extends ShadowResources {
    @RealObject
    private Resources real;

    @Implementation
    protected void __constructor__(AssetManager assets, DisplayMetrics metrics, Configuration config) {
        org.robolectric.shadow.api.Shadow.invokeConstructor(Resources.class, real, from(AssetManager.class, assets),
                from(DisplayMetrics.class, metrics), from(Configuration.class, config));
        ReflectionHelpers.setField(real, "mClassLoader", Resources.class.getClassLoader());
    }
}
