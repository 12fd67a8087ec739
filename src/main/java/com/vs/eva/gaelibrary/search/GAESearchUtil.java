/*
 * Turns a list of DAL filters into one App Engine Search query string. getSearchTextFromFilters
 * renders each top-level filter and joins the pieces with AND inside one pair of parentheses.
 * processCompositeFilter does the same recursively, joining with its condition's enum name, and
 * processSimpleFilter renders a single field test. Filters that render to null or empty text are
 * dropped, and unknown filter classes or operators throw. For example, NOT_EQUAL status=closed and
 * IN tag=[a, b] give "(( NOT  (status = closed)) AND (tag = (a OR b)))".
 */
package com.vs.eva.gaelibrary.search;

import com.eva.base.dal.CompositeFilter;
import com.eva.base.dal.Filter;
import com.eva.base.dal.SimpleFilter;
import com.eva.base.exception.UnSupportedFilter;
import com.eva.base.exception.UnSupportedOperator;
import com.eva.base.logger.Logger;
import com.eva.base.logger.LoggerFactory;
import com.eva.base.util.QueryConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class GAESearchUtil implements QueryConstants {

    private static final Logger LOGGER = LoggerFactory.getLogger(GAESearchUtil.class);

    /**
     * We are going to integrate filters as searchText.
     */
    public static String getSearchTextFromFilters(List<Filter> filters) {
        LOGGER.debug("Converting filters to searchText :: {}", filters);
        // Null or empty input, like a list whose filters all render to nothing, yields the empty
        // string rather than "()".
        if(null == filters || filters.isEmpty()) return "";
        String searchText = "";
        Iterator<Filter> iterator = filters.iterator();

        List<String> searchTerms = new ArrayList<>();
        while (iterator.hasNext()){
            Filter filter = iterator.next();
            if (filter instanceof SimpleFilter){
                String sfilter = processSimpleFilter((SimpleFilter) filter);
                // processSimpleFilter returns null for an empty CONTAINS or a null _global value,
                // and such filters add no term.
                if(null != sfilter)
                    searchTerms.add(sfilter);
            }
            else if (filter instanceof CompositeFilter){
                String cFilter = processCompositeFilter((CompositeFilter) filter);
                // A composite with no term gives "", which is skipped as well.
                if(StringUtils.isNotEmpty(cFilter))
                    searchTerms.add(cFilter);
            }
            else    throw new UnSupportedFilter("INVALID_FILTER_INSTANCE", filter.getClass().getName());
        }
        if(!searchTerms.isEmpty()) {
            searchText = "("+ StringUtils.join(searchTerms, " AND ")+")";
        }

        LOGGER.info("Converted searchText :: {}", searchText);
        return searchText;
    }

    private static String processCompositeFilter(CompositeFilter compFilter) {
        // A null composite or a null iterator counts as no term, and the caller then skips it.
        if(null ==  compFilter) return "";
        Iterator<Filter> filters = compFilter.filters();
        if(null == filters) return "";

        List<String> searchTerms = new ArrayList<>();
        // The enum name goes between the terms verbatim; for example, a condition named OR gives
        // "(a OR b)".
        String conditionOperator = compFilter.condition().name();
        while (filters.hasNext()) {
            Filter filter = filters.next();
            if (filter instanceof SimpleFilter) {
                String sfilter = processSimpleFilter((SimpleFilter) filter);
                if(null != sfilter) {
                    searchTerms.add(sfilter);
                }
            } else if (filter instanceof CompositeFilter) {
                String cFilter = processCompositeFilter((CompositeFilter) filter);
                if(StringUtils.isNotEmpty(cFilter)) {
                    searchTerms.add(cFilter);
                }
            } else {
                throw new UnSupportedFilter("INVALID_FILTER_INSTANCE", filter.getClass().getName());
            }
        }
        String searchText = "";
        if(!searchTerms.isEmpty()) {
            searchText = "(" + StringUtils.join(searchTerms, " " + conditionOperator + " ") + ")";
        }

        return searchText;
    }

    private static String processSimpleFilter(SimpleFilter filter) {
        Object value = filter.getValue();
        // The _global pseudo-field passes its value through as raw query text, so the value must
        // be a String or this cast throws.
        if(filter.getField().equals("_global")){
            return (String) value;
        }

        switch (filter.getOperator()){
            case EQUAL:
                // Values are concatenated as their toString with no quoting or escaping, so a
                // value's text becomes query syntax as it stands.
                return "("+filter.getField()+" "+ filter.getOperator().symbol()+" "+ value +")";
            case NOT_EQUAL:
                // NOT_EQUAL is written as an equality test wrapped in NOT.
                return "( NOT  ("+filter.getField()+" = "+ value +")" +")";
            case GREATER_THAN:
                return "("+filter.getField()+" "+ filter.getOperator().symbol()+" "+ value +")";
            case GREATER_THAN_OR_EQUAL:
                return "("+filter.getField()+" "+ filter.getOperator().symbol()+" "+ value +")";
            case IN:
                List<?> values= Collections.emptyList();
                // A Set is copied into a list only so it can be joined. A single value that is not
                // a collection falls back to a plain equality test.
                if(value instanceof List){
                    values = (List<?>)value;
                } else if (value instanceof Set) {
                    Set<?> valueSet = (Set<?>)value;
                    values = new ArrayList<>(valueSet);
                }else{
                    return "("+filter.getField()+" = "+ value +")";
                }
                return "("+filter.getField()+" = "+"("+ StringUtils.join(values, " OR ")+")"+")";
            case LESS_THAN:
                return "("+filter.getField()+" "+ filter.getOperator().symbol()+" "+ value +")";
            case LESS_THAN_OR_EQUAL:
                return "("+filter.getField()+" "+ filter.getOperator().symbol()+" "+ value +")";
            case CONTAINS:
                // CONTAINS renders a bare term with no field name. A null or empty value yields
                // null, which the caller drops.
                if(null == value || (value instanceof String && StringUtils.isEmpty((String) value))) return  null;
                return "("+value+")";
            default:
                // Any operator not listed above fails the whole conversion.
                throw new UnSupportedOperator("INVALID_FILTER_OPERATOR", filter.getOperator().name());
        }
    }
}
