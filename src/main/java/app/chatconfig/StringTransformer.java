/*
 * Maps one input string to a resulting output string.
 */
package app.chatconfig;

public interface StringTransformer {

    String transform(String input);
}
