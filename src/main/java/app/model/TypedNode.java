/*
 * Names a store entity by object and id, adding nothing to BinderEntity.
 */
package app.model;

public class TypedNode extends BinderEntity {

	public TypedNode(String object, String id) {
		super(object, id);
	}
}
