// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// filters joined by AND or OR.
package com.eva.base.dal;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class CompositeFilter implements Filter {

	public enum Condition {
		AND, OR
	}

	private final Condition condition;
	private final List<Filter> filters;

	public CompositeFilter(Condition condition, Filter... filters) {
		this.condition = condition;
		this.filters = Arrays.asList(filters);
	}

	public Condition condition() {
		return condition;
	}

	public Iterator<Filter> filters() {
		return filters.iterator();
	}

	@Override
	public String toString() {
		return condition + filters.toString();
	}
}
