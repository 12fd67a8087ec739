package com.vs.eva.gaelibrary.adaptor;

import com.eva.base.dal.CompositeFilter;
import com.eva.base.dal.Filter;
import com.eva.base.dal.SimpleFilter;
import com.google.appengine.api.datastore.Query;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Converts the library's Filter objects into Datastore Query filters. It has only static members
 * and cannot be instantiated.
 */
public class DSQueryUtil {
	
	private DSQueryUtil() {}
	
	/**
	 * Filters at the top level, simple or composite, are collected and combined with AND at the end.
	 */
	public static Query filter(List<Filter> filters,Query query) {
		List<Query.Filter> queryFilters = new ArrayList<>();
		for(Filter filter : filters) {
			if(filter instanceof SimpleFilter) {
				processSimpleFilter((SimpleFilter)filter, queryFilters);
			} else if(filter instanceof CompositeFilter) {
				processCompositeFilter((CompositeFilter)filter, queryFilters);
			}
		}
		// CompositeFilterOperator needs at least two subfilters, so a lone filter is set directly.
		// With no filters, the query is returned unchanged.
		if(queryFilters.size()>1) {
			query = query.setFilter(Query.CompositeFilterOperator.and(queryFilters));
		} else if(!queryFilters.isEmpty()) {
			query = query.setFilter(queryFilters.get(0));//Not needed and query
		}
		return query;
	}
	
	private static void processSimpleFilter(SimpleFilter filter, List<Query.Filter> queryFilters) {
		queryFilters.add(
				new Query.FilterPredicate(
				filter.getField(), QueryOperatorAdaptor.operator(filter.getOperator()), filter.getValue()
				));
	}
	
	
	/**
	 * Constructs the composite's own filter, with its own condition, and adds it to the caller's list
	 */
	private static void processCompositeFilter(CompositeFilter compFilter, List<Query.Filter> queryFilters) {
		// A null composite adds nothing.
		if(null == compFilter) {
			return;
		}
		// Nested composites recurse with this composite's own list.
		List<Query.Filter> subFilters = new ArrayList<>();
		Iterator<Filter> filters = compFilter.filters();
		while(filters.hasNext()) {
			Filter filter = filters.next();
			if(filter instanceof SimpleFilter) {
				processSimpleFilter((SimpleFilter)filter, subFilters);
			} else if(filter instanceof CompositeFilter) {
				processCompositeFilter((CompositeFilter)filter, subFilters);
			}
		}
		if(subFilters.size()>1) {
			if(CompositeFilter.Condition.AND.equals(compFilter.condition())) {
				queryFilters.add(Query.CompositeFilterOperator.and(subFilters));
			} else if(CompositeFilter.Condition.OR.equals(compFilter.condition())) {
				queryFilters.add(Query.CompositeFilterOperator.or(subFilters));
			}
		} else if(!subFilters.isEmpty()) {
			queryFilters.add(subFilters.get(0));//Not needed and query
		}
	}
}
