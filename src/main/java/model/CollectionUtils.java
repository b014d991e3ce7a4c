package model;

import app.model.BinderEntity;

/**
 * A checklist template of a binder, known by its object id and id.
 */
public class CollectionUtils extends BinderEntity {
}
