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
	 * Simple filters at the top level are collected and combined with AND at the end. Composite
	 * filters are applied to the query as they are met.
	 */
	public static Query filter(List<Filter> filters,Query query) {
		List<com.google.appengine.api.datastore.Query.Filter> queryFilters = new ArrayList<>();
		for(Filter filter : filters) {
			if(filter instanceof SimpleFilter) {
				processSimpleFilter((SimpleFilter)filter, queryFilters);
			} else if(filter instanceof CompositeFilter) {
				query = processCompositeFilter((CompositeFilter)filter, queryFilters, query);
			}
		}
		// CompositeFilterOperator needs at least two subfilters, so a lone filter is set directly.
		// With no filters, the query is returned unchanged.
		if(queryFilters.size()>1) {
			query = query.setFilter(com.google.appengine.api.datastore.Query.CompositeFilterOperator.and(queryFilters));
		} else if(!queryFilters.isEmpty()) {
			query = query.setFilter(queryFilters.get(0));//Not needed and query
		}
		return query;
	}
	
	private static void processSimpleFilter(SimpleFilter filter, List<com.google.appengine.api.datastore.Query.Filter> queryFilters) {
		queryFilters.add(
				new Query.FilterPredicate(
				filter.getField(), QueryOperatorAdaptor.operator(filter.getOperator()), filter.getValue()
				));
	}
	
	
	/**
	 * Constructs the filters and set to query
	 */
	private static Query processCompositeFilter(CompositeFilter compFilter, List<Query.Filter> queryFilters, Query query) {
		// A null composite leaves the query unchanged.
		if(null == compFilter) {
			return query;
		}
		// Nested composites recurse with the same shared list.
		Iterator<Filter> filters = compFilter.filters();
		while(filters.hasNext()) {
			Filter filter = filters.next();
			if(filter instanceof SimpleFilter) {
				processSimpleFilter((SimpleFilter)filter, queryFilters);
			} else if(filter instanceof CompositeFilter) {
				query = processCompositeFilter((CompositeFilter)filter, queryFilters, query);
			}
		}
		if(queryFilters.size()>1) {
			if(CompositeFilter.Condition.AND.equals(compFilter.condition())) {
				query = query.setFilter(com.google.appengine.api.datastore.Query.CompositeFilterOperator.and(queryFilters));		
			} else if(CompositeFilter.Condition.OR.equals(compFilter.condition())) {
				query = query.setFilter(com.google.appengine.api.datastore.Query.CompositeFilterOperator.or(queryFilters));		
			}
		} else if(!queryFilters.isEmpty()) {
			query = query.setFilter(queryFilters.get(0));//Not needed and query
		}
		// Cleared so that filters already applied here are not carried back into the caller's
		// list.
		queryFilters.clear();
		return query;
	}
}
