// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// a page asked for: its first row (start), its size, and the filters and sorts of the query.
package com.eva.base.model;

import com.eva.base.dal.Filter;
import com.eva.base.dal.Sort;

import java.util.ArrayList;
import java.util.List;

public class PaginationRequest {
	private final int start;
	private final int pageSize;
	private List<Filter> filters = new ArrayList<>();
	private List<Sort> sort = new ArrayList<>();

	public PaginationRequest(int start, int pageSize) {
		this.start = start;
		this.pageSize = pageSize;
	}

	public int getStart() {
		return start;
	}

	public int getPageSize() {
		return pageSize;
	}

	/** The zero-based number of the page that holds start. */
	public int getPage() {
		return pageSize > 0 ? start / pageSize : 0;
	}

	public List<Filter> getFilters() {
		return filters;
	}

	public void setFilters(List<Filter> filters) {
		this.filters = filters;
	}

	public List<Sort> getSort() {
		return sort;
	}

	public void setSort(List<Sort> sort) {
		this.sort = sort;
	}
}
