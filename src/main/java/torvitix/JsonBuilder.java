package torvitix;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a builder: the name of its build method and the prefix of its setters.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.ANNOTATION_TYPE })
public @interface JsonBuilder {

    /**
     * Immutable config for {@link JsonBuilder}
     */
    class BuilderConfig {

        /**
         * Both fields are final and set once, so a config never changes after construction.
         */
        public final String buildMethodName;
        public final String prefix; // with, set, ""

        public BuilderConfig(JsonBuilder builderConfig) {
            // Copies the annotation's two values, including their defaults "build" and "with".
            this(builderConfig.buildMethodName(), builderConfig.withPrefix());
        }

        /**
         * Values are stored as given, with no null or empty check.
         */
        public BuilderConfig(String buildMethodName, String prefix) {
            this.buildMethodName = buildMethodName;
            this.prefix = prefix;
        }
    }

    /**
     * Name of method to call on builder (with no arguments), to get the final built
     * value.
     */
    String buildMethodName() default "build";

    /**
     * Name prefix used for detecting setters to call in properties - with, set...
     */
    String withPrefix() default "with";
}
