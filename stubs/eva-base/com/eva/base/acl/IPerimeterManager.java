// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// decides what a user may do with a model.
package com.eva.base.acl;

public interface IPerimeterManager<T> {

	boolean canCreate(T model);

	boolean canUpdate(T model);

	boolean canDelete(T model);

	boolean canRead(T model);
}
