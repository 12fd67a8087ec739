// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// a data-access layer of one PersistenceType, called by BaseBusinessLogic with the model's TableSettings.
package com.eva.base.dal.providers;

import com.eva.base.dal.Filter;
import com.eva.base.dal.Sort;
import com.eva.base.dal.TableSettings;
import com.eva.base.model.BaseModel;
import com.eva.base.model.CursorResponse;
import com.eva.base.model.PaginationRequest;
import com.eva.base.model.PaginationResponse;
import com.eva.base.transaction.Transaction;
import com.eva.base.transaction.TransactionManager;

import java.util.List;

public interface IPersistenceProvider<T extends BaseModel> {

	PersistenceType persistenceType();

	T findById(Object id, TableSettings<T> tSettings);

	T findByField(String field, Object value, TableSettings<T> tSettings);

	default T findByField(String field, String value, TableSettings<T> tSettings) {
		return findByField(field, (Object) value, tSettings);
	}

	List<T> findAll(List<Filter> filters, List<Sort> sorts, TableSettings<T> tSettings);

	List<T> findAll(List<Filter> filters, List<Sort> sorts, int page, int pageSize, TableSettings<T> tSettings);

	PaginationResponse findAll(PaginationRequest request, TableSettings<T> tSettings);

	CursorResponse<T> findAll(List<Filter> filters, List<Sort> sorts, String cursor, int limit, TableSettings<T> tSettings);

	List<T> findAll(List<Filter> filters, List<Sort> sorts, int page, int pageSize, List<String> projectedFields,
			TableSettings<T> tSettings);

	CursorResponse<T> findAll(List<Filter> filters, List<Sort> sorts, String cursor, int limit,
			List<String> projectedFields, TableSettings<T> tSettings);

	PaginationResponse findAll(PaginationRequest request, List<String> projectedFields, TableSettings<T> tSettings);

	T save(T model, TableSettings<T> tSettings);

	List<T> saveBatch(List<T> models, TableSettings<T> tSettings);

	T update(T model, TableSettings<T> tSettings);

	List<T> updateBatch(List<T> models, TableSettings<T> tSettings);

	boolean delete(T model, TableSettings<T> tSettings);

	boolean delete(String id, TableSettings<T> tSettings);

	/**
	 * The framework transaction of this thread while one is active, else null.
	 */
	default Transaction getCurrentTransaction() {
		return TransactionManager.getInstance().current();
	}
}
