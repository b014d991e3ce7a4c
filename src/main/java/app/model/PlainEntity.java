/*
 * BinderEntity with nothing added; its implicit constructor leaves both ids empty.
 */
package app.model;

public class PlainEntity extends BinderEntity {
}
