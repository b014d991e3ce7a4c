package torvitix;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates a custom {@link com.fasterxml.jackson.databind.PropertyNamingStrategy} to use for
 * the annotated class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.ANNOTATION_TYPE, ElementType.TYPE })
public @interface JsonNaming {

    // Defaults to the base PropertyNamingStrategy class. RUNTIME retention keeps the value
    // readable by reflection.
    Class<? extends PropertyNamingStrategy> value() default PropertyNamingStrategy.class;

}
