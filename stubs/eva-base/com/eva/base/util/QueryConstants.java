// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// the marker of classes that build query text.
package com.eva.base.util;

public interface QueryConstants {
}
