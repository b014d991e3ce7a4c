package app.model;

/**
 * A stub entity.
 */
public class StubItem extends NestedEntity {
}
