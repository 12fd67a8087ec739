/*
 * Translates the framework's filter and sort descriptions into a Firestore Query by chaining where
 * and orderBy calls onto the query passed in, then returns the extended query. filter walks the
 * list, turning each SimpleFilter into a single where clause and each CompositeFilter into a
 * recursive walk of its children. The result is therefore the AND of every condition at every
 * nesting level. sort appends one orderBy per Sort in list order. A filter type, condition or
 * operator that this mapping cannot express raises an unsupported-filter exception before the
 * query runs.
 */
package com.vs.eva.gaelibrary.firestore;

import com.eva.base.dal.CompositeFilter;
import com.eva.base.dal.Filter;
import com.eva.base.dal.SimpleFilter;
import com.eva.base.dal.Sort;
import com.eva.base.exception.UnSupportedFilter;
import com.eva.base.exception.UnSupportedFilterCondition;
import com.eva.base.exception.UnSupportedOperator;
import com.eva.base.logger.Logger;
import com.eva.base.logger.LoggerFactory;
import com.google.cloud.firestore.Query;

import java.util.Iterator;
import java.util.List;

public class FirestoreQueryUtil {

    /**
     * Logs under FirestoreUtil's name, so these debug lines appear under that class's logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(FirestoreUtil.class);

    private FirestoreQueryUtil() {
    }

    /**
     * A null list means no filtering, and an empty list also returns the query unchanged.
     */
    public static Query filter(List<Filter> filters, Query query) {

        if (filters == null)
            return query;

        LOGGER.debug(filters.toString());

        Iterator<Filter> iterator = filters.iterator();

        while (iterator.hasNext()) {
            Filter filter = iterator.next();
            if (filter instanceof SimpleFilter) {

                query = processSimpleFilter((SimpleFilter) filter, query);
            } else if (filter instanceof CompositeFilter) {

                query = processCompositeFilter((CompositeFilter) filter, query);
            } else {
                throw new UnSupportedFilter("INVALID_FILTER_INSTANCE", filter.getClass().getName());
            }
        }

        return query;
    }

    /**
     * Only AND is accepted, because chained where calls can only narrow the query. An OR composite
     * fails before any of its children is read. Nesting flattens, so AND(a=1, AND(b>2, c<3))
     * becomes the where clauses a==1, b>2 and c<3 on one query.
     */
    private static Query processCompositeFilter(CompositeFilter compFilter, Query query) {
        if (compFilter == null)
            return query;

        if (!CompositeFilter.Condition.AND.equals(compFilter.condition())) {
            throw new UnSupportedFilterCondition("INVALID_FILTER_OPERATOR", compFilter.condition().name());
        }

        Iterator<Filter> filters = compFilter.filters();
        if (filters == null)
            return query;

        while (filters.hasNext()) {

            Filter filter = filters.next();
            if (filter instanceof SimpleFilter) {

                query = processSimpleFilter((SimpleFilter) filter, query);
            } else if (filter instanceof CompositeFilter) {

                query = processCompositeFilter((CompositeFilter) filter, query);
            } else {
                throw new UnSupportedFilter("INVALID_FILTER_INSTANCE", filter.getClass().getName());
            }
        }
        return query;
    }

    /**
     * Maps each supported operator to the matching where method. CONTAINS becomes array-contains,
     * so the field must be an array holding the value, not a string containing it. Any other
     * operator raises UnSupportedOperator.
     */
    private static Query processSimpleFilter(SimpleFilter filter, Query query) {

        switch (filter.getOperator()) {
            case EQUAL:
                query = query.whereEqualTo(filter.getField(), filter.getValue());
                break;
            case GREATER_THAN:
                query = query.whereGreaterThan(filter.getField(), filter.getValue());
                break;
            case GREATER_THAN_OR_EQUAL:
                query = query.whereGreaterThanOrEqualTo(filter.getField(), filter.getValue());
                break;
            case LESS_THAN:
                query = query.whereLessThan(filter.getField(), filter.getValue());
                break;
            case LESS_THAN_OR_EQUAL:
                query = query.whereLessThanOrEqualTo(filter.getField(), filter.getValue());
                break;
            case CONTAINS:
                query = query.whereArrayContains(filter.getField(), filter.getValue());
                break;
            default:
                throw new UnSupportedOperator("INVALID_FILTER_OPERATOR", filter.getOperator().name());
        }
        return query;
    }

    /**
     * Each Sort adds an orderBy after the previous ones, so the first Sort is the primary order.
     * Any direction other than ASC, including null, sorts descending.
     */
    public static Query sort(List<Sort> sorts, Query query) {

        if (sorts == null)
            return query;
        LOGGER.debug(sorts.toString());

        for (Sort sort : sorts) {
            query = query.orderBy(sort.getProperty(), Sort.Direction.ASC.equals(sort.getDirection()) ? Query.Direction.ASCENDING : Query.Direction.DESCENDING);
        }
        return query;
    }

}
