// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// a Holder of instances made once per key.
package com.eva.base.factory;

public class InstanceHolder<K, V> extends DefaultHolder<K, V> {
}
