// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// the options of one storage call, as key/value pairs.
package com.eva.base.storage.providers;

import java.util.Map;

public interface StorageOptions {

	Map<Options, Object> getMetaInfo();
}
