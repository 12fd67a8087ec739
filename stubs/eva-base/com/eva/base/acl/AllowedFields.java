// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// the fields a user may read of a store.
package com.eva.base.acl;

public class AllowedFields {
}
