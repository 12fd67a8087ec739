// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// the cache of the roles allowed on each service URL.
package com.eva.base.cache;

import java.util.List;

public interface IServiceAclCache extends Cache<String, List<String>> {
}
