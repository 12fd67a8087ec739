// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// the kinds of store; the framework commits their transactions in this order.
package com.eva.base.dal.providers;

public enum PersistenceType {
	DB, SEARCH, QUEUE, FILES
}
