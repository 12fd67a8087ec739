/*
 * Persists BaseModel subclasses in Cloud Firestore, with one collection per table and one document
 * per model. A document's id comes from the model's primary key or, when no key can be formed,
 * from a Firestore auto id. Reads start a Query on the table's collection and pass it through
 * FirestoreQueryUtil for filters and sorts. They then add an offset, limit, projection or
 * start-after cursor, block on the result and copy each document id into the model's sid. Writes
 * and deletes resolve their documents through FirestoreUtil and either hand them to the framework
 * transaction active for the call or run them in a Firestore transaction of their own. All methods
 * share one Firestore connection, which the static initializer creates and registers and which
 * FirestoreUtil later looks up.
 */
package com.vs.eva.gaelibrary.firestore;

import com.eva.base.annotations.Table;
import com.eva.base.dal.Filter;
import com.eva.base.dal.SimpleFilter;
import com.eva.base.dal.Sort;
import com.eva.base.dal.TableSettings;
import com.eva.base.dal.providers.PersistenceType;
import com.eva.base.dal.providers.connection.ConnectionManager;
import com.eva.base.exception.BaseEvaException;
import com.eva.base.exception.InternalException;
import com.eva.base.logger.Logger;
import com.eva.base.logger.LoggerFactory;
import com.eva.base.model.BaseModel;
import com.eva.base.model.CursorResponse;
import com.eva.base.model.PaginationRequest;
import com.eva.base.model.PaginationResponse;
import com.eva.base.transaction.Transaction;
import com.eva.base.util.CollectionUtils;
import com.eva.base.util.DBUtility;
import com.eva.base.util.EncoderDecoder;
import com.eva.base.util.NumberUtils;
import com.google.api.core.ApiFuture;
import com.google.cloud.firestore.CollectionReference;
import com.google.cloud.firestore.DocumentReference;
import com.google.cloud.firestore.DocumentSnapshot;
import com.google.cloud.firestore.Firestore;
import com.google.cloud.firestore.Query;
import com.google.cloud.firestore.QueryDocumentSnapshot;
import com.google.cloud.firestore.QuerySnapshot;
import com.vs.eva.gaelibrary.AbstractBaseGaeDal;
import com.vs.eva.gaelibrary.firestore.connection.FSConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class BaseGaeFSDal<T extends BaseModel> extends AbstractBaseGaeDal<T> {
	private static final Logger LOGGER = LoggerFactory.getLogger(BaseGaeFSDal.class);
	/**
	 * Created once when the class loads and shared by every instance, whatever its model type;
	 * FirestoreUtil reaches the same object through ConnectionManager rather than through this
	 * field.
	 */
	private static final FSConnection connection;

	/**
	 * Cursor text is the table's key field names joined by this separator, then CURSOR_SEPERATOR,
	 * then the last model's primary key; parseCursor reads only the part after CURSOR_SEPERATOR.
	 */
	private static final String CURSOR_FIELD_SEPERATOR = ",";
	private static final String CURSOR_SEPERATOR = "::";
	static {
		// Registration must happen before any write, because FirestoreUtil.getDocuments fetches
		// the connection from ConnectionManager. A framework exception passes through unchanged
		// and any other is logged and wrapped; either way the class fails to initialize, and every
		// later use of it fails too.
		try {
			connection = new FSConnection();
			ConnectionManager.register(PersistenceType.DB, connection);
		} catch (BaseEvaException e) {
			throw e;
		} catch (Exception e) {
			LOGGER.error("Error initializing the firestore connection", e);
			throw new InternalException("FIRESTORE_INITIALIZATION_FAILED", e);
		}
	}

	public BaseGaeFSDal() {
		super(PersistenceType.DB);
	}

	/**
	 * Reads the document at table/id directly, blocking on the future. toObject gives null for a
	 * missing document, so an unknown id returns null instead of throwing; otherwise the document
	 * id is copied into sid so the caller sees the key the document is stored under.
	 */
	@Override
	public T findById(Object id, TableSettings<T> tSettings) {

		try {
			DocumentSnapshot doc = connection.get().document(FirestoreUtil.getDocumentPathById(tSettings.getModelClass(), id)).get().get();
			T modelObj = doc.toObject(tSettings.getModelClass());
			if (modelObj == null)
				return null;

			modelObj.setSid(doc.getId());
			return modelObj;
		} catch (BaseEvaException e) {
			throw e;
		} catch (Exception e) {
			LOGGER.error("Error finding data for the given filter", e);
			throw new InternalException("ERROR_EXECUTING_QUERY", e);
		}
	}

	/**
	 * Runs an unsorted, unpaged equality query on one field. Two or more matches raise
	 * MORE_DATA_EXISTS_MATCH_FIELD with the count, field and value, so the field is expected to be
	 * unique within the table; otherwise the result is CollectionUtils.getFirst of the zero- or
	 * one-element list.
	 */
	@Override
	public T findByField(String field, Object value, TableSettings<T> tSettings) {
		List<Filter> filters = new ArrayList<Filter>();
		filters.add(new SimpleFilter(field, value));
		List<T> list = findAll(filters, null, tSettings);
		int size = list.size();
		if(size > 1) {
			throw new InternalException("MORE_DATA_EXISTS_MATCH_FIELD", size, field , value);
		}
		return CollectionUtils.getFirst(list);
	}

	/**
	 * Reads every matching document with no limit, so the whole result set is loaded into memory
	 * at once.
	 */
	@Override
	public List<T> findAll(List<Filter> filters, List<Sort> sorts, TableSettings<T> tSettings) {

		try {
			Query query = connection.get().collection(tSettings.getTableName());
			query = FirestoreQueryUtil.filter(filters, query);
			query = FirestoreQueryUtil.sort(sorts, query);
			List<T> models = new ArrayList<T>();
			List<QueryDocumentSnapshot> queryDocs = query.get().get().getDocuments();
			// Guards against a null document list; an empty result simply skips the loop and
			// returns an empty list.
			if (queryDocs == null) {
				return models;
			}
			for (QueryDocumentSnapshot queryDoc : queryDocs) {
				T model = queryDoc.toObject(tSettings.getModelClass());
				if (model == null) {
					models.add(model);
					continue;
				}
				model.setSid(queryDoc.getId());
				models.add(model);
			}
			return models;
		} catch (BaseEvaException e) {
			throw e;
		} catch (Exception e) {
			LOGGER.error("Error finding data for the given filter", e);
			throw new InternalException("ERROR_EXECUTING_QUERY", e);
		}

	}

	/**
	 * The page number is zero-based: page 2 with pageSize 10 gives offset 20 and limit 10, which
	 * is documents 21 to 30 in sort order. With pageSize 0, neither offset nor limit is applied
	 * and every match is returned.
	 */
	@Override
	public List<T> findAll(List<Filter> filters, List<Sort> sorts, int page, int pageSize, TableSettings<T> tSettings) {
		try {
			Query query = connection.get().collection(tSettings.getTableName());
			query = FirestoreQueryUtil.filter(filters, query);
			query = FirestoreQueryUtil.sort(sorts, query);
			int offset = (page * pageSize);
			if (offset > 0) {
				query = query.offset(offset);
			}

			if (pageSize > 0) {
				query = query.limit(pageSize);
			}

			LOGGER.debug("Query to get the documents::" + filters + "," + sorts);

			List<T> models = new ArrayList<T>();
			List<QueryDocumentSnapshot> queryDocs = query.get().get().getDocuments();
			if (queryDocs == null) {
				return models;
			}

			for (QueryDocumentSnapshot queryDoc : queryDocs) {
				T model = queryDoc.toObject(tSettings.getModelClass());
				if (model == null) {
					models.add(model);
					continue;
				}

				model.setSid(queryDoc.getId());
				models.add(model);
			}
			return models;
		} catch (BaseEvaException e) {
			throw e;
		} catch (Exception e) {
			LOGGER.error("Error finding data for the given filter", e);
			throw new InternalException("ERROR_EXECUTING_QUERY", e);
		}

	}

	/**
	 * Delegates with no projection, so every field of each document is read.
	 */
	@Override
	public PaginationResponse findAll(PaginationRequest request, TableSettings<T> tSettings) {
		return findAll(request, null, tSettings);
	}

	/**
	 * setId runs first, so a model without a primary key gets a Firestore auto id as its sid.
	 * FirestoreUtil.getDocuments then resolves the document reference from the model's key fields
	 * and sets sid again to that reference's id.
	 */
	@Override
	public T save(final T model, TableSettings<T> tSettings) {
		setId(model, tSettings);
		try {

			final Map<DocumentReference, Object> doc_map = FirestoreUtil.getDocuments(tSettings.getModelClass(), model);

			// Inside an active framework transaction the documents are handed to it and the model
			// is returned at once, without this call writing to Firestore itself.
			Transaction transaction = getCurrentTransaction();
			if (null != transaction && transaction.isActive()) {
				transaction.save(tSettings, doc_map);
				return model;
			}

			// Transaction.create fails when the document already exists, so save never overwrites;
			// that failure surfaces as ERROR_PERSISTING_OBJECT_IN_TRANSACTION from
			// executeInTransaction.
			return executeInTransaction(txn -> {

				for (Map.Entry<DocumentReference, Object> doc_entry : doc_map.entrySet()) {
					txn.create(doc_entry.getKey(), doc_entry.getValue());
				}
				return model;

			});
		} catch (BaseEvaException e) {
			throw e;
		} catch (Exception e) {
			LOGGER.error("Error in save", e);
			throw new InternalException("ERROR_PERSISTING_OBJECT_IN_TRANSACTION", e);
		}
	}

	/**
	 * Uses the model's primary key when DBUtility can form one. Otherwise it asks the collection
	 * for a new document reference, which only generates a random id on the client and writes
	 * nothing.
	 */
	private void setId(final T model, TableSettings<T> tSettings) {
		Object id = DBUtility.formPrimaryKey(model);
		if (id == null) {
			CollectionReference collection = connection.get().collection(tSettings.getTableName());
			id = collection.document().getId();
		}

		model.setSid(id);
	}

	@Override
	public List<T> saveBatch(List<T> model, TableSettings<T> tSettings) {
		return null;
	}

	/**
	 * Same flow as save, but with set instead of create, so the stored document's contents are
	 * replaced in full and a missing document is created rather than rejected.
	 */
	@Override
	public T update(final T model, TableSettings<T> tSettings) {
		setId(model, tSettings);
		try {
			final Map<DocumentReference, Object> doc_map = FirestoreUtil.getDocuments(tSettings.getModelClass(), model);

			Transaction transaction = getCurrentTransaction();
			if (null != transaction && transaction.isActive()) {
				transaction.update(tSettings, doc_map);
				return model;
			}

			return executeInTransaction(txn -> {

				for (Map.Entry<DocumentReference, Object> doc_entry : doc_map.entrySet()) {
					txn.set(doc_entry.getKey(), doc_entry.getValue());
				}
				return model;

			});
		} catch (BaseEvaException e) {
			throw e;
		} catch (Exception e) {
			LOGGER.error("Error in update", e);
			throw new InternalException("ERROR_PERSISTING_OBJECT_IN_TRANSACTION", e);
		}
	}

	@Override
	public List<T> updateBatch(List<T> model, TableSettings<T> tSettings) {
		return null;
	}

	/**
	 * Returns true whenever no exception is raised; a Firestore delete of a document that does not
	 * exist succeeds, so true does not mean that a document was there.
	 */
	@Override
	public boolean delete(final T model, TableSettings<T> tSettings) {
		try {

			// Inside an active framework transaction, the delete is handed to that transaction, as
			// save and update are.
			Transaction frameworkTransaction = getCurrentTransaction();
			if (null != frameworkTransaction && frameworkTransaction.isActive()) {
				frameworkTransaction.delete(tSettings, FirestoreUtil.getDocuments(tSettings.getModelClass(), model));
				return true;
			}

			// Otherwise all documents for the model are deleted in one Firestore transaction.
			// Firestore may run this function more than once on contention.
			return executeInTransaction(transaction -> {
				LinkedHashMap<DocumentReference, Object> doc_map = FirestoreUtil.getDocuments(tSettings.getModelClass(), model);
				for (Map.Entry<DocumentReference, Object> doc_entry : doc_map.entrySet()) {
					transaction.delete(doc_entry.getKey());
				}
				return true;
			});

		} catch (BaseEvaException e) {
			throw e;
		} catch (Exception e) {
			LOGGER.error("Error in delete", e);
			throw new InternalException("ERROR_DELETING_OBJECT_IN_TRANSACTION", e);
		}
	}

	/**
	 * The id argument may hold several ids separated by commas: "a,b" deletes table/a and table/b.
	 * Each id is used as a document id exactly as written, without trimming.
	 */
	@Override
	public boolean delete(final String id, TableSettings<T> tSettings) {
		try {

			Transaction frameworkTransaction = getCurrentTransaction();
			if (null != frameworkTransaction && frameworkTransaction.isActive()) {
				Map<DocumentReference, Object> docs = new LinkedHashMap<>();
				for (String obj_id : id.split(",")) {
					docs.put(connection.get().collection(tSettings.getTableName()).document(obj_id), null);
				}
				frameworkTransaction.delete(tSettings, docs);
				return true;
			}

			// Without a framework transaction, each id is first loaded through findById and its
			// document reference is then deleted in one Firestore transaction.
			return executeInTransaction(transaction -> {

				List<T> list = new ArrayList<>();
				Map<DocumentReference, Object> docsToDeleteMap = new HashMap<DocumentReference, Object>();

				try {

					String[] objectIds = id.split(",");
					for (String obj_id : objectIds) {
						T modelObj = findById(obj_id, tSettings);
						list.add(modelObj);
						DocumentReference document = connection.get().collection(tSettings.getTableName()).document(obj_id);
						docsToDeleteMap.put(document, modelObj);
						for (Map.Entry<DocumentReference, Object> doc_entry : docsToDeleteMap.entrySet()) {
							transaction.delete(doc_entry.getKey());
						}
						docsToDeleteMap.clear();
					}
				} catch (Exception e1) {
					LOGGER.error("Exception in delete", e1);
					throw new InternalError(e1);
				}

				return true;
			});

		} catch (BaseEvaException e) {
			throw e;
		} catch (Exception e) {
			LOGGER.error("Exception in delete", e);
			throw new InternalError(e);
		}
	}

	/**
	 * Delegates with no projection, so every field of each document is read.
	 */
	@Override
	public CursorResponse<T> findAll(List<Filter> filters, List<Sort> sorts, String cursor, int limit, TableSettings<T> tSettings) {
		return findAll(filters, sorts, cursor, limit, null, tSettings);
	}

	/**
	 * An empty cursor leaves the query unchanged, and a decoded value without "::" is ignored.
	 * Otherwise the query starts after the stored document of the previous page's last model, which
	 * gives a value for each requested sort and the document name after them.
	 */
	private Query parseCursor(String cursor, Query query, TableSettings<T> tSettings) throws Exception {
		if (StringUtils.isEmpty(cursor)) {
			return query;
		}

		String decodedVal = EncoderDecoder.decode(cursor);
		if (decodedVal.contains(CURSOR_SEPERATOR)) {
			String[] cursorArr = decodedVal.split(CURSOR_SEPERATOR);
			// cursorArr[1] is the document id that setCursor stored after the separator; the key
			// field names before it are not used when resuming.
			String valueInfo = cursorArr[1];
			query = query.startAfter(connection.get().document(FirestoreUtil.getDocumentPathById(tSettings.getModelClass(), valueInfo)).get().get());
		}
		return query;
	}

	/**
	 * Builds the cursor from the last model of the page: with keys {"id"} and a last model whose
	 * key is 42, the text "id::42" is encoded and returned. A null or empty page yields a null
	 * cursor. The model class must carry the Table annotation, because its keys are read without a
	 * null check.
	 */
	private String setCursor(TableSettings<T> tSettings, List<T> models) {
		if (models != null && models.size() > 0) {
			T lastDoc = models.get(models.size() - 1);
			Table tableAnnotation = tSettings.getModelClass().getAnnotation(Table.class);
			String[] primaryKey = tableAnnotation.keys();
			String cursorInfo = StringUtils.join(Arrays.asList(primaryKey), CURSOR_FIELD_SEPERATOR) + CURSOR_SEPERATOR + DBUtility.formPrimaryKey(lastDoc);
			return EncoderDecoder.encode(cursorInfo);
		}
		return null;
	}

	/**
	 * Runs the function through Firestore's runTransaction and blocks until it commits. Its own
	 * type parameter T shadows the class's T, so it returns whatever the function returns, such as
	 * the model or true. Any failure, including one thrown by the function itself, becomes
	 * ERROR_PERSISTING_OBJECT_IN_TRANSACTION.
	 */
	private <T> T executeInTransaction(com.google.cloud.firestore.Transaction.Function<T> executionFunction) {
		try {
			Firestore firestore = connection.get();
			ApiFuture<T> transaction = firestore.runTransaction(executionFunction);
			return transaction.get();
		} catch (Exception e) {
			throw new InternalException("ERROR_PERSISTING_OBJECT_IN_TRANSACTION", e);
		}

	}

	/**
	 * Same offset and limit rules as the paged findAll, plus an optional projection.
	 */
	@Override
	public List<T> findAll(List<Filter> filters, List<Sort> sorts, int page, int pageSize, List<String> projectedFields, TableSettings<T> tSettings) {
		try {
			Query query = connection.get().collection(tSettings.getTableName());

			// A null or empty list reads every field. Otherwise each document carries only the
			// selected fields, and the model's other fields keep whatever toObject leaves in them.
			if (projectedFields != null && projectedFields.size() > 0) {
				query = query.select(projectedFields.toArray(new String[projectedFields.size()]));
			}

			query = FirestoreQueryUtil.filter(filters, query);
			query = FirestoreQueryUtil.sort(sorts, query);
			int offset = (page * pageSize);
			if (offset > 0) {
				query = query.offset(offset);
			}

			if (pageSize > 0) {
				query = query.limit(pageSize);
			}

			List<T> models = new ArrayList<T>();
			LOGGER.debug("query: " + query.toString());
			List<QueryDocumentSnapshot> queryDocs = query.get().get().getDocuments();
			if (queryDocs == null) {
				return models;
			}
			LOGGER.debug("result size: " + queryDocs.size());
			for (QueryDocumentSnapshot queryDoc : queryDocs) {
				T model = queryDoc.toObject(tSettings.getModelClass());
				if (model == null) {
					LOGGER.debug("Model is not available");
					continue;
				}
				model.setSid(queryDoc.getId());
				models.add(model);
			}
			return models;
		} catch (BaseEvaException e) {
			throw e;
		} catch (Exception e) {
			LOGGER.error("Error finding data for the given filter", e);
			throw new InternalException("ERROR_EXECUTING_QUERY", e);
		}
	}

	/**
	 * Cursor paging: the previous response's cursor is applied after filters and sorts, and the
	 * next cursor is built from the last model read. Passing the same filters and sorts on every
	 * call keeps successive pages in one order.
	 */
	@Override
	public CursorResponse<T> findAll(List<Filter> filters, List<Sort> sorts, String cursor, int limit, List<String> projectedFields, TableSettings<T> tSettings) {
		try {
			Query query = connection.get().collection(tSettings.getTableName());

			if (projectedFields != null && projectedFields.size() > 0) {
				query = query.select(projectedFields.toArray(new String[projectedFields.size()]));
			}

			query = FirestoreQueryUtil.filter(filters, query);
			query = FirestoreQueryUtil.sort(sorts, query);
			// The cursor resumes after the last model in the order of the requested sorts.
			query = parseCursor(cursor, query, tSettings);

			// A limit of 0 or less reads every document after the cursor, and the returned cursor
			// then points past the final document.
			if (limit > 0) {
				query = query.limit(limit);
			}
			List<T> models = new ArrayList<T>();
			List<QueryDocumentSnapshot> queryDocs = query.get().get().getDocuments();
			if (queryDocs == null) {

				return new CursorResponse<T>(models, null);
			}

			for (QueryDocumentSnapshot queryDoc : queryDocs) {
				T model = queryDoc.toObject(tSettings.getModelClass());
				if (model == null) {
					models.add(model);
					continue;
				}
				model.setSid(queryDoc.getId());
				models.add(model);
			}
			return new CursorResponse<T>(models, setCursor(tSettings, models));
		} catch (BaseEvaException e) {
			throw e;
		} catch (Exception e) {
			LOGGER.error("Error finding data for the given filter", e);
			throw new InternalException("ERROR_EXECUTING_QUERY", e);
		}

	}

	/**
	 * Takes the request's start as the offset and its page size as the limit, with the same rule
	 * that values of 0 or less are not applied.
	 */
	@Override
	public PaginationResponse findAll(PaginationRequest request, List<String> projectedFields, TableSettings<T> tSettings) {
		try {
			PaginationResponse response = new PaginationResponse(request);
			Query query = connection.get().collection(tSettings.getTableName());

			if (projectedFields != null && projectedFields.size() > 0) {
				query = query.select(projectedFields.toArray(new String[projectedFields.size()]));
			}
			query = FirestoreQueryUtil.filter(request.getFilters(), query);
			query = FirestoreQueryUtil.sort(request.getSort(), query);
			int offset = request.getStart();
			if (offset > 0) {
				query = query.offset(offset);
			}

			if (request.getPageSize() > 0) {
				query = query.limit(request.getPageSize());
			}

			LOGGER.debug("Query to get the documents::" + request.getFilters() + "," + request.getSort());

			List<T> models = new ArrayList<T>();
			List<QueryDocumentSnapshot> queryDocs = query.get().get().getDocuments();
			if (queryDocs == null) {
				response.setResults(models);
				long filtered = NumberUtils.toInt(request.getStart()) + models.size();
				response.setTotal(filtered);
				response.setFiltered(filtered);
				return response;
			}

			for (QueryDocumentSnapshot queryDoc : queryDocs) {
				T model = queryDoc.toObject(tSettings.getModelClass());
				if (model == null) {
					models.add(model);
					continue;
				}

				model.setSid(queryDoc.getId());
				models.add(model);
			}

			// No count query is run, so the total is estimated. A full page (start 20, pageSize
			// 10, 10 results) reports filtered 30 and total 31, signalling that more may follow. A
			// short page of 7 results reports 27 for both.
			response.setResults(models);
			long filtered = NumberUtils.toInt(request.getStart()) + models.size();
			long total = filtered;
			if (models.size() == request.getPageSize()) {
				total = request.getStart() + request.getPageSize() + 1;
			}
			response.setTotal(total);
			response.setFiltered(filtered);
			return response;
		} catch (BaseEvaException e) {
			throw e;
		} catch (Exception e) {
			LOGGER.error("Error finding data for the given filter", e);
			throw new InternalException("ERROR_EXECUTING_QUERY", e);
		}
	}

}
