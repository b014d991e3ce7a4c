package app.model;

/**
 * A page of a binder file, read through the Page getters.
 */
public class BinderPage extends Page {
}
