/*
 * Marker annotation with no members, allowed only on types and kept at runtime for reflection.
 */
package com.belrazo.binder.ui.meet;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface MeetTypeMarker {
}
