/*
 * Single accessor supplying a RepeatConverter instance to its callers.
 */
package app.kit;

public interface ConverterProvider {

    RepeatConverter getConverter();
}
