package app.model;

/**
 * A todo of a binder, read through the Task getters.
 */
public class BinderTodo extends Task {
}
