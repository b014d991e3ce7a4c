package app.model;

/**
 * A file sent for signature, opened in the file viewer as a BinderFile.
 */
public class SignFile extends BinderFile {
}
