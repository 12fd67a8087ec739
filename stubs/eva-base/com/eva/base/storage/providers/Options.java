// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// the marker of the keys of storage options.
package com.eva.base.storage.providers;

public interface Options {
}
