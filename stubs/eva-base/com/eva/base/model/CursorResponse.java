// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// one page of results and the cursor that reads the next.
package com.eva.base.model;

import java.util.List;

public class CursorResponse<T> {
	private final List<T> results;
	private final String cursor;

	public CursorResponse(List<T> results, String cursor) {
		this.results = results;
		this.cursor = cursor;
	}

	public List<T> getResults() {
		return results;
	}

	public String getCursor() {
		return cursor;
	}
}
