/*
 * Data-type names that SearchFieldTransformer compares with a lower-cased field type, plus the
 * global search index name and an objectType key.
 */
package com.vs.eva.gaelibrary.search;

public interface GAESearchConstants {

  String DATE_TYPE = "date";
  String DATE_RANGE_TYPE = "daterange";//custom data type
  String LONG_TYPE = "long";
  String NUMBER_TYPE = "number";
  String CLOCK_TYPE = "clock";
  String STRING_TYPE = "string";
  String BOOLEAN_TYPE = "boolean";
  String DOUBLE_TYPE = "double";

  String GLOBAL_SEARCH_INDEX_NAME = "GlobalSearch";
  
  String OBJECT_TYPE = "objectType";

}
