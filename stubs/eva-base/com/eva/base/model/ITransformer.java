// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// converts a field's value to what the store keeps, and back.
package com.eva.base.model;

public interface ITransformer<M, D> {

	D toDb(M value);

	M fromDb(D value);
}
