/*
 * Translates the library's filter operators into datastore query operators, as used when
 * DSQueryUtil builds its predicates.
 */
package com.vs.eva.gaelibrary.adaptor;

import com.eva.base.dal.Filter;
import com.google.appengine.api.datastore.Query;
import com.vs.eva.gaelibrary.exception.InvalidArgumentException;

public class QueryOperatorAdaptor {

	public static Query.FilterOperator operator(Filter.Operator operator) {
		// A filter with no operator is treated as an equality test.
		if(null == operator) {
            return Query.FilterOperator.EQUAL;
		}
		switch (operator) {
		
		case EQUAL:
			return Query.FilterOperator.EQUAL;
		case GREATER_THAN:
			return Query.FilterOperator.GREATER_THAN;
		case GREATER_THAN_OR_EQUAL:
			return Query.FilterOperator.GREATER_THAN_OR_EQUAL;
		case LESS_THAN:
			return Query.FilterOperator.LESS_THAN;
		case LESS_THAN_OR_EQUAL:
			return Query.FilterOperator.LESS_THAN_OR_EQUAL;
		// Any operator without a datastore case above is rejected with an InvalidArgumentException
		// rather than mapped to a guessed operator.
		default:
			throw new InvalidArgumentException("INVALID_ENUM_FILTER", "");
		}
	}
}
