// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// what a store needs to know of a model: its table (the @Table name, else the simple class name),
// its class, the business logic that owns it and its search index name (@Table searchIndex, may be empty).
package com.eva.base.dal;

import com.eva.base.annotations.Table;
import com.eva.base.util.DBUtility;

public class TableSettings<T> {
	private final Class<T> modelClass;
	private final Class<?> logicClass;
	private final String tableName;
	private final String searchIndexName;

	public TableSettings(Class<T> modelClass, Class<?> logicClass) {
		this.modelClass = modelClass;
		this.logicClass = logicClass;
		this.tableName = DBUtility.getTableName(modelClass);
		Table table = modelClass.getAnnotation(Table.class);
		this.searchIndexName = table == null ? null : table.searchIndex();
	}

	public String getTableName() {
		return tableName;
	}

	public Class<T> getModelClass() {
		return modelClass;
	}

	public Class<?> getLogicClass() {
		return logicClass;
	}

	public String getSearchIndexName() {
		return searchIndexName;
	}
}
