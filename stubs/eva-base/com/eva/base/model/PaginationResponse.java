// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// one page of results with the total and filtered counts.
package com.eva.base.model;

import java.util.List;

public class PaginationResponse {
	private final PaginationRequest request;
	private List<?> results;
	private long total;
	private long filtered;

	public PaginationResponse(PaginationRequest request) {
		this.request = request;
	}

	public PaginationRequest getRequest() {
		return request;
	}

	public List<?> getResults() {
		return results;
	}

	public void setResults(List<?> results) {
		this.results = results;
	}

	public long getTotal() {
		return total;
	}

	public void setTotal(long total) {
		this.total = total;
	}

	public long getFiltered() {
		return filtered;
	}

	public void setFiltered(long filtered) {
		this.filtered = filtered;
	}
}
