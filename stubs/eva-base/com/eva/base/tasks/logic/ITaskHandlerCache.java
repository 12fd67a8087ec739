// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// the cache of task handlers by name.
package com.eva.base.tasks.logic;

import com.eva.base.cache.Cache;

public interface ITaskHandlerCache<T> extends Cache<String, T> {
}
