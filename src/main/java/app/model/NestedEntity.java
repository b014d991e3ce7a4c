/*
 * An entity type that holds a list of child entities of its own kind, starting empty.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

public class NestedEntity extends BinderEntity {
    private List<NestedEntity> children = new ArrayList<>();
}
