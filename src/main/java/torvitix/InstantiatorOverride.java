package torvitix;

import com.fasterxml.jackson.databind.deser.ValueInstantiator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used for indicating custom instantiator to use during deserialization
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.ANNOTATION_TYPE })
public @interface InstantiatorOverride {
    // No default, so every use must name a ValueInstantiator subclass. RUNTIME retention keeps it
    // visible to reflection.
    Class<? extends ValueInstantiator> value();
}
