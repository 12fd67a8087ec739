/*
 * Stores models of type T as documents in one App Engine Search index named "GlobalSearch" and
 * reads them back, keeping each model's type in an "objectType" field so several model types can
 * share the index. A write turns a model into a Document by reflecting over its persistable
 * fields, recursing into nested types with the field name as prefix. A read rebuilds the model the
 * same way in reverse and converts collections of enums by hand. Single saves and updates go
 * through the current transaction, while batch writes and deletes call the index directly. Queries
 * join the caller's filters with an objectType filter and page either by offset, capped at 1000,
 * or by a web-safe cursor, and every static helper opens the index by name on one connection
 * created at class load.
 */
package com.vs.eva.gaelibrary.search;

import com.eva.base.annotations.Searchable;
import com.eva.base.dal.Filter;
import com.eva.base.dal.SimpleFilter;
import com.eva.base.dal.Sort;
import com.eva.base.dal.TableSettings;
import com.eva.base.dal.providers.PersistenceType;
import com.eva.base.dal.providers.connection.ConnectionManager;
import com.eva.base.exception.BaseEvaException;
import com.eva.base.exception.InternalException;
import com.eva.base.factory.TransformerFactory;
import com.eva.base.logger.Logger;
import com.eva.base.logger.LoggerFactory;
import com.eva.base.model.BaseModel;
import com.eva.base.model.CursorResponse;
import com.eva.base.model.ITransformer;
import com.eva.base.model.PaginationRequest;
import com.eva.base.model.PaginationResponse;
import com.eva.base.transaction.Transaction;
import com.eva.base.transformer.EnumTransformer;
import com.eva.base.util.NumberUtils;
import com.eva.base.util.ReflectionUtil;
import com.google.appengine.api.search.Document;
import com.google.appengine.api.search.GetRequest;
import com.google.appengine.api.search.GetResponse;
import com.google.appengine.api.search.Index;
import com.google.appengine.api.search.IndexSpec;
import com.google.appengine.api.search.PutException;
import com.google.appengine.api.search.Query;
import com.google.appengine.api.search.QueryOptions;
import com.google.appengine.api.search.Results;
import com.google.appengine.api.search.ScoredDocument;
import com.google.appengine.api.search.SortExpression;
import com.google.appengine.api.search.SortOptions;
import com.google.appengine.api.search.StatusCode;
import com.vs.eva.gaelibrary.AbstractBaseGaeDal;
import com.vs.eva.gaelibrary.exception.SearchOffsetLimitExceedsException;
import com.vs.eva.gaelibrary.exception.SearchTextExceedsException;
import com.vs.eva.gaelibrary.search.connection.SearchConnection;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.FieldUtils;

/**
 * Subclasses can extend the mapping through the two protected hooks, setCustomFieldsToSearch and
 * setCustomFieldsToModel, which run after the reflective pass over the model's fields.
 */
public class BaseGAESearchDal<T extends BaseModel> extends AbstractBaseGaeDal<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(BaseGAESearchDal.class);
    /**
     * Number of documents sent in one put by saveBatch and updateBatch; for example, 450 models
     * are written as puts of 200, 200 and 50.
     */
    private static final int BATCH_SIZE = 200;
    /**
     * Created once in the static block and shared by every instance and every static helper; each
     * helper calls get() on it to reach the search service.
     */
    private static final SearchConnection connection;

    static {
        // A failure here escapes the static initializer, so the class cannot be loaded. Framework
        // exceptions pass through as they are, and any other exception is logged and wrapped in an
        // InternalException.
        try {
            connection = new SearchConnection();
            ConnectionManager.register(PersistenceType.SEARCH, connection);
        } catch (BaseEvaException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.error("Error initializing the firestore connection", e);
            throw new InternalException("FIRESTORE_INITIALIZATION_FAILED", e);
        }
    }

    /**
     * Tells the base DAL that this instance works with the SEARCH persistence type, the key under
     * which the connection was registered above.
     */
    public BaseGAESearchDal() {
        super(PersistenceType.SEARCH);
    }

    @Override
    public T findById(Object id, TableSettings<T> tSettings) {
        // Always reads from "GlobalSearch" by the id's string form, whatever tSettings names. A
        // null id becomes the id "null". An id not in the index gives null.
        Document doc = retrieveDocument("GlobalSearch", Objects.toString(id));
        return null == doc ? null : convertSearchToModel(doc, tSettings);
    }

    @Override
    public T findByField(String field, Object value, TableSettings<T> tSettings) {
        // TODO implement this method
        return null;
    }

    @Override
    public List<T> findAll(List<Filter> filters, List<Sort> sorts, TableSettings<T> tSettings) {
        // Adds the objectType filter, so only documents written for this model type can match.
        List<Filter> updatedFilters = addObjectTypeFilter(tSettings, filters);
        // Fixed offset 0 and limit 1000, so at most 1000 matching documents are returned and any
        // further matches are dropped without notice.
        Results<ScoredDocument> results = retrieveDocuments("GlobalSearch", GAESearchUtil.getSearchTextFromFilters(updatedFilters), 0, 1000, sorts);
        List<T> modelList = new ArrayList<>();
        for (ScoredDocument doc : results) {
            modelList.add(convertSearchToModel(doc, tSettings));
        }
        return modelList;
    }

    @Override
    public List<T> findAll(List<Filter> filters, List<Sort> sorts, int page, int pageSize, TableSettings<T> tSettings) {
        List<Filter> updatedFilters = addObjectTypeFilter(tSettings, filters);
        // The offset is page times pageSize, so pages start at 0. For example, page 3 with
        // pageSize 20 reads from offset 60, while page 51 with pageSize 20 gives offset 1020 and
        // throws the offset-limit exception.
        Results<ScoredDocument> results = retrieveDocuments("GlobalSearch", GAESearchUtil.getSearchTextFromFilters(updatedFilters), page * pageSize, pageSize, sorts);
        List<T> modelList = new ArrayList<>();
        for (ScoredDocument doc : results) {
            modelList.add(convertSearchToModel(doc, tSettings));
        }
        return modelList;
    }

    @Override
    public PaginationResponse findAll(PaginationRequest request, TableSettings<T> tSettings) {
        List<Filter> filters = addObjectTypeFilter(tSettings, request.getFilters());
        PaginationResponse response = new PaginationResponse(request);
        // Paging here uses page and pageSize from the request. The start value is used only below,
        // to work out the totals.
        Results<ScoredDocument> results = retrieveDocuments("GlobalSearch", GAESearchUtil.getSearchTextFromFilters(filters), request.getPage() * request.getPageSize(), request.getPageSize(), request.getSort());
        List<T> modelList = new ArrayList<>();
        for (ScoredDocument doc : results) {
            modelList.add(convertSearchToModel(doc, tSettings));
        }
        response.setResults(modelList);

        // The search gives no count of matches, so the totals are estimates. filtered is start
        // plus the rows returned. When a full page comes back, total is set one past the page,
        // which signals that another page may exist. For example, start 20, pageSize 10 and 10
        // rows give filtered 30 and total 31; 4 rows give 24 for both.
        long filtered = NumberUtils.toInt(request.getStart()) + modelList.size();
        long total = filtered;
        if (modelList.size() == request.getPageSize()) {
            total = request.getStart() + request.getPageSize() + 1;
        }
        response.setTotal(total);
        response.setFiltered(filtered);
        return response;
    }
    
    @Override
    public T save(T model, TableSettings<T> tSettings) {
        try {
            // The document is built before the transaction is fetched, so a mapping error fails
            // the call before anything is handed to the transaction.
            Document document = convertModelToSearch(model, tSettings);
            Transaction transaction = this.getCurrentTransaction();
            // The document is handed to the current transaction rather than written to the index
            // here.
            transaction.save(PersistenceType.SEARCH, tSettings, document);
            return model;
        } catch (BaseEvaException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.error("Exception in save", e);
            // Any exception that is not a framework exception is logged and rethrown as
            // InternalException with the cause, its message and the table name.
            throw new InternalException("ERROR_PERSISTING_OBJECT_IN_TRANSACTION", e, e.getMessage(), tSettings.getTableName());
        }
    }

    /**
     * The document id is the string form of the model's sid, so saving a model with the same sid
     * gives a document with the same id. The objectType field goes first, and then the reflected
     * fields.
     */
    private Document convertModelToSearch(T model, TableSettings<T> tSettings) {
        Document.Builder builder = Document.newBuilder().setId(Objects.toString(model.getSid()));
        builder.addField(com.google.appengine.api.search.Field.newBuilder().setName("objectType").setText(getObjectType(tSettings)));
        // A null prefix means the top-level fields are named by the field name alone.
        setFieldsToSearch(model, null, builder);

        // The subclass hook runs last, so it can add fields after the reflected ones.
        setCustomFieldsToSearch(model, tSettings, builder);
        return builder.build();
    }

    /**
     * Walks every field of the value's class, including inherited ones. It skips fields that are
     * not persistable and fields whose Searchable annotation sets index to false, and it adds one
     * or more search fields for each of the rest.
     */
    private void setFieldsToSearch(Object modelValue, String prefixFieldName, Document.Builder builder) {

        // Stops the walk for a null value; this also covers nested objects, so a null nested field
        // adds nothing to the document.
        if (modelValue == null) {
            return;
        }
        Class<?> modelClazz = modelValue.getClass();
        java.lang.reflect.Field[] fields = FieldUtils.getAllFields(modelClazz);
        for (java.lang.reflect.Field field : fields) {
            if (!ReflectionUtil.isPersistableField(field)) {
                LOGGER.info("Not persistable field :" + field.getName());
                continue;
            }
            Searchable searchAnnotation = field.getAnnotation(Searchable.class);
            if (searchAnnotation != null && !searchAnnotation.index()) {
                LOGGER.debug("Field marked as not to be indexed " + field.getName());
                continue;
            }
            // The value is read through the field's getter via ReflectionUtil, not by direct field
            // access.
            Object value = ReflectionUtil.getterValue(modelValue, field);

            Class<? extends ITransformer> mapperClass = null;
            // Without an annotation the data type is the field type's simple name, and no mapper
            // is set.
            String dataType = field.getType().getSimpleName();
            if (searchAnnotation != null) {
                mapperClass = searchAnnotation.mapper();
                dataType = searchAnnotation.dataType();
            }
            // Nested types in CUSTOM_MULTI_FIELD_TYPES are flattened into the same document. Their
            // fields are named with this field's name as prefix, and only this name is passed on,
            // so a deeper level is prefixed with its own parent field's name alone.
            if (SearchFieldTransformer.CUSTOM_MULTI_FIELD_TYPES.contains(field.getType())) {
                setFieldsToSearch(value, field.getName(), builder);
            } else {
                // A value goes through a transformer when an annotation supplies a mapper and
                // declares a data type other than "String", or when ReflectionUtil treats the
                // field and value as a custom object. The transformer's toDb result replaces the
                // value.
                if ((mapperClass != null && !String.class.getSimpleName().equals(dataType)) || ReflectionUtil.isCustomObject(field, value)) {
                    value = TransformerFactory.getTransformer(field.getType(), mapperClass, field).toDb(value);
                }
                // SearchFieldTransformer decides how many search fields a value becomes. A null
                // result adds nothing and is only logged at debug level.
                List<com.google.appengine.api.search.Field> searchFields = SearchFieldTransformer.setField(searchAnnotation, field, value, prefixFieldName);
                if (searchFields != null) {
                    searchFields.forEach(searchField -> {
                        builder.addField(searchField);
                    });
                } else {
                    LOGGER.debug("Search Field is not framed for :" + field.getName());
                }
            }
        }
    }

    /**
     * The model class comes from tSettings, not from the document, so the objectType field of the
     * document is not checked here.
     */
    private T convertSearchToModel(Document doc, TableSettings<T> tSettings) {
        Class<T> modelClazz = tSettings.getModelClass();
        // The unchecked cast holds because setFieldsToModel builds an instance of the class it is
        // given.
        T model = (T) setFieldsToModel(doc, modelClazz, null);
        // The subclass hook runs after reflection, so it can overwrite values that reflection has
        // set.
        setCustomFieldsToModel(model, tSettings, doc);
        return model;
    }

    /**
     * Mirrors setFieldsToSearch: it creates a new instance and sets each persistable, indexed
     * field through its setter from the document field of the same name, with the prefix applied
     * when one is given.
     */
    private Object setFieldsToModel(Document doc, Class<?> modelClazz, String prefixFieldName) {
        Object model = ReflectionUtil.getObjectInstance(modelClazz);
        java.lang.reflect.Field[] fields = FieldUtils.getAllFields(modelClazz);

        for (java.lang.reflect.Field field : fields) {
            if (!ReflectionUtil.isPersistableField(field)) {
                LOGGER.info("Custom object " + field.getName());
                continue;
            }
            Searchable searchAnnotation = field.getAnnotation(Searchable.class);
            if (searchAnnotation != null && !searchAnnotation.index()) {
                continue;
            }

            // The setter is looked up through ReflectionUtil, so a field is filled only by way of
            // its setter method.
            Method method = ReflectionUtil.setterMethod(modelClazz, field);
            Class customClazz = field.getType();
            if (Collection.class.isAssignableFrom(customClazz)) {
                System.out.println(field.getName() + " " + ((ParameterizedType)field.getGenericType()).getActualTypeArguments()[0] + field.getGenericType().getClass());
            } else if (Map.class.isAssignableFrom(customClazz)) {
                System.out.println(field.getName() + " " + field.getGenericType());
            }
         
            // A nested type is always rebuilt as a new instance and set, even when the document
            // holds none of its fields, so such a field is never left null after a read.
            if (SearchFieldTransformer.CUSTOM_MULTI_FIELD_TYPES.contains(field.getType())) {
                Object customModelValue = setFieldsToModel(doc, customClazz, field.getName());
                ReflectionUtil.setValue(model, method, customModelValue);
            } else {
                Object value = getValueByFieldType(doc, field, searchAnnotation, prefixFieldName);
                // A null value skips the setter, so the field keeps the value the new instance
                // gave it; projected queries rely on this for fields that were not returned.
                if (value != null) {
                    ReflectionUtil.setValue(model, method, value);
                }
            }
        }
        return model;
    }
    
    /**
     * Chooses one of three read paths and passes each result through handleListData, so enum
     * collections are converted on every path.
     */
    private Object getValueByFieldType(Document doc, java.lang.reflect.Field field, Searchable searchAnnotation, String prefixFieldName) {
        Class<? extends ITransformer> mapperClass = null;
        Object value = null;
        if (searchAnnotation != null) {
            mapperClass = searchAnnotation.mapper();
        }

        // An Object-typed field with no mapper, or only the ITransformer default, is read as the
        // raw search value, with no transformer.
        if ((mapperClass == null || ITransformer.class.equals(mapperClass)) && Object.class.equals(field.getType())) {
            value = SearchFieldTransformer.getField(doc, field.getName(), prefixFieldName, field.getType());
            return handleListData(value, field);
        }
        
        // With a mapper on a field that is not a String, or for a custom object type, the raw
        // value goes through the transformer's fromDb. This reverses the toDb step in
        // setFieldsToSearch.
        if ((mapperClass != null && !String.class.getSimpleName().equals(field.getType().getSimpleName())) || ReflectionUtil.isCustomObject(field) ) {
            value = TransformerFactory.getTransformer(field.getType(), mapperClass, field).fromDb(SearchFieldTransformer.getField(doc, field.getName(), prefixFieldName, field.getType()));
            return handleListData(value, field);
        }
        // Plain fields are read as SearchFieldTransformer returns them for the field's declared
        // type.
        value = SearchFieldTransformer.getField(doc, field.getName(), prefixFieldName, field.getType());
        return handleListData(value, field);
    }
        
    
    /**
     * Turns a collection of strings back into enums when the field's generic element type is a
     * custom enum. A List becomes an ArrayList and a Set becomes a HashSet. Every other value is
     * returned unchanged.
     */
    public Object handleListData(Object value, java.lang.reflect.Field field) {
    	if(value instanceof Collection<?>) {
    		// The element type is taken from the field's declared generic type by name and then
    		// loaded with Class.forName.
    		String parameterType = ((ParameterizedType)field.getGenericType()).getActualTypeArguments()[0].getTypeName();
    		System.out.println(parameterType);
    		try {
				Class parameterClazz = Class.forName(parameterType);
				// only collections of custom enum types are converted
				if(ReflectionUtil.isCustomObject(parameterClazz) && Enum.class.isAssignableFrom(parameterClazz)) {
					// Each element is read as a String and mapped by EnumTransformer.fromDb; the
					// list keeps the order of the stored values.
					if(value instanceof List<?>) {
						List<?> listData = (List<?>)value;
						List<Enum> newList = new ArrayList<Enum>();
						EnumTransformer enumTransformer = new EnumTransformer(parameterClazz);
						listData.forEach(data -> {
							Enum enumType = enumTransformer.fromDb((String)data);
							newList.add(enumType);
						});
						return newList;
					}
					else if (value instanceof Set<?>){
						Collection<?> listData = (Collection<?>)value;
						Set<Enum> newSet = new HashSet<Enum>();
						EnumTransformer enumTransformer = new EnumTransformer(parameterClazz);
						listData.forEach(data -> {
							Enum enumType = enumTransformer.fromDb((String)data);
							newSet.add(enumType);
						});
						return newSet;
					}
					
				}
				
			} catch (ClassNotFoundException e) {
				// When the element class cannot be loaded, only the error is logged and the raw
				// collection is returned.
				LOGGER.error("Exception while getting class :" + parameterType);
			}
    		
    	}
    	// Reached for values that are not collections, for collections whose element type is not a
    	// custom enum, and for collections that are neither a List nor a Set.
    	return value;
    }

	@Override
    public List<T> saveBatch(List<T> model, TableSettings<T> tSettings) {
        List<Document> docList = new ArrayList<>();
        for (T modelObj : model) {
            Document document = convertModelToSearch(modelObj, tSettings);
            docList.add(document);
            // A full group is sent and the list is cleared, so no put ever holds more than
            // BATCH_SIZE documents.
            if (docList.size() == BATCH_SIZE) {
                indexDocuments("GlobalSearch", docList);
                docList.clear();
            }
        }
        // Sends what is left after the last full group. An empty input list sends nothing.
        if (docList.size() > 0) {
            indexDocuments("GlobalSearch", docList);
            docList.clear();
        }
        return model;
    }

    @Override
    public T update(T model, TableSettings<T> tSettings) {
        try {
            Document document = convertModelToSearch(model, tSettings);
            Transaction transaction = this.getCurrentTransaction();
            transaction.update(PersistenceType.SEARCH, tSettings, document);
            return model;
        } catch (BaseEvaException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.error("Exception in save", e);
            throw new InternalException("ERROR_PERSISTING_OBJECT_IN_TRANSACTION", e.getMessage(), tSettings.getTableName());
        }
    }

    @Override
    public List<T> updateBatch(List<T> model, TableSettings<T> tSettings) {
        List<Document> docList = new ArrayList<>();
        for (T modelObj : model) {
            Document document = convertModelToSearch(modelObj, tSettings);
            docList.add(document);
            if (docList.size() == BATCH_SIZE) {
                indexDocuments("GlobalSearch", docList);
                docList.clear();
            }
        }
        if (docList.size() > 0) {
            indexDocuments("GlobalSearch", docList);
            docList.clear();
        }
        return model;
    }

    @Override
    public boolean delete(T model, TableSettings<T> tSettings) {
        deleteDocumentFromIndex("GlobalSearch", Objects.toString(model.getSid()));
        return true;
    }

    @Override
    public boolean delete(String id, TableSettings<T> tSettings) {
        deleteDocumentFromIndex("GlobalSearch", id);
        return true;
    }

/************************** SEARCH UTILITY METHODS ***********************************/

    public static void indexDocument(String indexName, Document document) {
        indexDocument(indexName, document, 0);
    }

    /**
     * Opens the index by name on each call. The recursive retry builds it again, so each attempt
     * goes through the shared connection afresh.
     */
    public static void indexDocument(String indexName, Document document, int retryCount) {
        // Building a GAE Search index
        IndexSpec indexSpec = IndexSpec.newBuilder().setName(indexName).build();
        Index index = connection.get().getIndex(indexSpec);
        try {
            index.put(document);
        } catch (PutException e) {
            // Only transient errors are retried, immediately and with no pause. The first call
            // passes 0 and the throw happens at retryCount 5, so there are at most six attempts.
            // Any other error is thrown at once.
            if (StatusCode.TRANSIENT_ERROR.equals(e.getOperationResult().getCode())) {
                if (retryCount > 4) {
                    throw e;
                }
                indexDocument(indexName, document, retryCount + 1);
            } else {
                throw e;
            }
        }
    }

    public static void indexDocuments(String indexName, List<Document> documents) {
        indexDocuments(indexName, documents, 0);
    }

    /**
     * Same retry rule as indexDocument: up to six attempts for transient errors only, with the
     * whole list sent again on each retry.
     */
    public static void indexDocuments(String indexName, List<Document> documents, int retryCount) {
        // Building a GAE Search index
        IndexSpec indexSpec = IndexSpec.newBuilder().setName(indexName).build();
        Index index = connection.get().getIndex(indexSpec);
        try {
            index.put(documents);
        } catch (PutException e) {
            if (StatusCode.TRANSIENT_ERROR.equals(e.getOperationResult().getCode())) {
                if (retryCount > 4) {
                    throw e;
                }
                indexDocuments(indexName, documents, retryCount + 1);
            } else {
                throw e;
            }
        }
    }

    /**
     * Returns the document with that id, or null when the index holds none, as findById expects.
     */
    public static Document retrieveDocument(String indexName, String documentId) {
        // Building a GAE Search index
        IndexSpec indexSpec = IndexSpec.newBuilder().setName(indexName).build();
        Index index = connection.get().getIndex(indexSpec);

        //Get a Document
        return index.get(documentId);
    }

    /**
     * Unlike the other query forms, this one does not check the offset and sets no query options,
     * so the library's default limit and order apply.
     */
    public static Results<ScoredDocument> retrieveDocuments(String indexName, String searchText) {
        if (searchText.length() > 2000) {
            LOGGER.info(" Error with this search string " + searchText);
            throw new SearchTextExceedsException(String.valueOf(searchText.length()));
        }
        // Building a GAE Search index
        IndexSpec indexSpec = IndexSpec.newBuilder().setName(indexName).build();
        Index index = connection.get().getIndex(indexSpec);

        //Execute the query and get results
        return index.search(searchText);
    }


    /**
     * Searches text longer than 2000 characters are rejected before any call to the index.
     */
    public static Results<ScoredDocument> retrieveDocuments(String indexName, String searchText, int offset, int limit) {
        if (searchText.length() > 2000) {
            LOGGER.info(" Error with this search string " + searchText);
            throw new SearchTextExceedsException(String.valueOf(searchText.length()));
        }
        // Offsets up to and including 1000 are allowed, and 1001 and above throw.
        if (offset > 1000)
            throw new SearchOffsetLimitExceedsException("SEARCH_OFFSET_LIMIT_EXCEEDED", String.valueOf(offset));
        QueryOptions options = QueryOptions.newBuilder()
                .setOffset(offset)
                .setLimit(limit)
                .build();

        Query query = Query.newBuilder().setOptions(options).build(searchText);
        // Building a GAE Search index
        IndexSpec indexSpec = IndexSpec.newBuilder().setName(indexName).build();
        Index index = connection.get().getIndex(indexSpec);

        //Execute the query and get results
        return index.search(query);
    }


    public static void deleteDocumentFromIndex(String indexName, String documentId) {
        deleteDocumentFromIndex(indexName, documentId, 0);
    }

    /**
     * Any exception is retried, not only transient errors. The throw comes when retryCount reaches
     * 5, so a call started with 0 makes at most six attempts.
     */
    public static void deleteDocumentFromIndex(String indexName, String documentId, int retryCount) {
        // Building a GAE Search index
        IndexSpec indexSpec = IndexSpec.newBuilder().setName(indexName).build();
        Index index = connection.get().getIndex(indexSpec);
        try {
            index.delete(documentId);
            return;
        } catch (Exception e) {
            if (retryCount >= 5)
                throw e;
            deleteDocumentFromIndex(indexName, documentId, retryCount + 1);
        }
    }

    /**
     * Follows the retry rule of deleteDocumentFromIndex, but has no overload without a count, so
     * callers pass the starting retryCount themselves, normally 0.
     */
    public static void deleteDocumentListFromIndex(String indexName, List<String> documentIds, int retryCount) {
        // Building a GAE Search index
        IndexSpec indexSpec = IndexSpec.newBuilder().setName(indexName).build();
        Index index = connection.get().getIndex(indexSpec);
        try {
            index.delete(documentIds);
        } catch (Exception e) {
            if (retryCount >= 5)
                throw e;
            deleteDocumentListFromIndex(indexName, documentIds, retryCount + 1);
        }
    }

    /**
     * Empties the index by repeatedly fetching one range of ids, deleting them and waiting two
     * seconds, until a fetch comes back empty. It blocks the calling thread for the whole run.
     */
    public static void deleteAllDocumentFromIndex(String indexName) {
        // Building a GAE Search index
        IndexSpec indexSpec = IndexSpec.newBuilder().setName(indexName).build();
        Index index = connection.get().getIndex(indexSpec);

        while (true) {
            List<String> docIds = new ArrayList<String>();
            // Only ids are fetched, because the delete needs nothing more.
            GetRequest request = GetRequest.newBuilder().setReturningIdsOnly(true).build();
            GetResponse<Document> response = index.getRange(request);
            // An empty range is the only way out of the loop apart from an interrupt or an
            // exception.
            if (response.getResults().isEmpty()) {
                break;
            }
            for (Document doc : response) {
                docIds.add(doc.getId());
            }
            index.delete(docIds);
            try {
                Thread.sleep(2000); // pause before fetching the next range
            } catch (InterruptedException e) {
                // An interrupt stops the deletion, and the thread keeps its interrupt flag.
                Thread.currentThread().interrupt();
                return;
            }

        }
    }

    /**
     * Deletes a single range of ids and pauses two seconds, leaving the loop to the caller. An
     * index that is already empty throws InternalException.
     */
    public static void deleteBatchOfDocumentsFromIndex(String indexName) {
        // Building a GAE Search index
        IndexSpec indexSpec = IndexSpec.newBuilder().setName(indexName).build();
        Index index = connection.get().getIndex(indexSpec);

        List<String> docIds = new ArrayList<String>();
        GetRequest request = GetRequest.newBuilder().setReturningIdsOnly(true).build();
        GetResponse<Document> response = index.getRange(request);
        if (response.getResults().isEmpty()) {
            throw new InternalException("No data exists");
        }
        LOGGER.info("Deleting " + response.getResults().size() + " records from " + indexName);
        for (Document doc : response) {
            docIds.add(doc.getId());
        }
        index.delete(docIds);
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            // The interrupt flag is set again and the method then returns normally, since the
            // delete has already been made.
            Thread.currentThread().interrupt();
        }

    }


    /**
     * Sorts by a single field expression only when columnName is not empty. sortOrder must then be
     * non-null, and any value other than exactly "ASC" sorts descending.
     */
    public static Results<ScoredDocument> retrieveDocuments(String indexName, String searchText, int offset, int limit, String columnName, String sortOrder) {
        if (searchText.length() > 2000) {
            LOGGER.info(" Error with this search string " + searchText);
            throw new SearchTextExceedsException(String.valueOf(searchText.length()));
        }
        if (offset > 1000) {
            throw new SearchOffsetLimitExceedsException("SEARCH_OFFSET_LIMIT_EXCEEDED", String.valueOf(offset));
        }

        QueryOptions.Builder queryOptionBuilder = QueryOptions.newBuilder().setOffset(offset).setLimit(limit);

        if (StringUtils.isNotEmpty(columnName)) {
            queryOptionBuilder.setSortOptions(createSortOptions(columnName, sortOrder));
        }
        QueryOptions options = queryOptionBuilder.build();
        Query query = Query.newBuilder().setOptions(options).build(searchText);
        // Building a GAE Search index
        IndexSpec indexSpec = IndexSpec.newBuilder().setName(indexName).build();
        Index index = connection.get().getIndex(indexSpec);

        //Execute the query and get results
        return index.search(query);
    }

    /**
     * Like the column-sort form, but only the named fields come back in each document. A rebuilt
     * model therefore leaves all other fields at their defaults.
     */
    public static Results<ScoredDocument> retrieveDocuments(String indexName, String searchText, String[] resultant_fields_list, int offset, int limit, String columnName, String sortOrder) {
        if (searchText.length() > 2000) {
            LOGGER.info(" Error with this search string " + searchText);
            throw new SearchTextExceedsException(String.valueOf(searchText.length()));
        }
        if (offset > 1000) {
            throw new SearchOffsetLimitExceedsException("SEARCH_OFFSET_LIMIT_EXCEEDED", String.valueOf(offset));
        }
        QueryOptions.Builder queryOptionBuilder = QueryOptions.newBuilder()
                .setOffset(offset)
                .setLimit(limit).setFieldsToReturn(resultant_fields_list);
        if (StringUtils.isNotEmpty(columnName)) {
            queryOptionBuilder.setSortOptions(createSortOptions(columnName, sortOrder));
        }
        QueryOptions options = queryOptionBuilder.build();
        Query query = Query.newBuilder().setOptions(options).build(searchText);
        // Building a GAE Search index
        IndexSpec indexSpec = IndexSpec.newBuilder().setName(indexName).build();
        Index index = connection.get().getIndex(indexSpec);

        //Execute the query and get results
        return index.search(query);

    }

    /**
     * Returns matching documents with ids only and no fields, which suits callers that need ids to
     * delete or fetch.
     */
    public static Results<ScoredDocument> retrieveDocumentIds(String indexName, String searchText, int offset, int limit, String columnName, String sortOrder) {
        if (searchText.length() > 2000) {
            LOGGER.info(" Error with this search string " + searchText);
            throw new SearchTextExceedsException(String.valueOf(searchText.length()));
        }
        if (offset > 1000)
            throw new SearchOffsetLimitExceedsException("SEARCH_OFFSET_LIMIT_EXCEEDED", String.valueOf(offset));
        QueryOptions.Builder queryOptionBuilder = QueryOptions.newBuilder().setOffset(offset)
                .setLimit(limit);
        if (StringUtils.isNotEmpty(columnName)) {
            queryOptionBuilder.setSortOptions(createSortOptions(columnName, sortOrder));
        }
        QueryOptions options = queryOptionBuilder.setReturningIdsOnly(true).build();
        Query query = Query.newBuilder().setOptions(options).build(searchText);
        // Building a GAE Search index
        IndexSpec indexSpec = IndexSpec.newBuilder().setName(indexName).build();
        Index index = connection.get().getIndex(indexSpec);

        //Execute the query and get results
        return index.search(query);

    }

    /**
     * The match against "ASC" is case-sensitive, so "asc" sorts descending. Sorting covers at most
     * 10000 matching documents.
     */
    private static SortOptions createSortOptions(String columnName, String sortOrder) {
        return SortOptions.newBuilder().addSortExpression(SortExpression.newBuilder()
                .setExpression(columnName)
                .setDirection(sortOrder.equals("ASC") ? SortExpression.SortDirection.ASCENDING : SortExpression.SortDirection.DESCENDING))
                .setLimit(10000)
                .build();
    }


    /**
     * Sort options are always set, even for a null or empty list, in which case no sort
     * expressions are added and only the 10000 sort limit is set.
     */
    public static Results<ScoredDocument> retrieveDocuments(String indexName, String searchText, int offset, int limit, List<Sort> sortList) {
        if (searchText.length() > 2000) {
            LOGGER.info(" Error with this search string " + searchText);
            throw new SearchTextExceedsException(String.valueOf(searchText.length()));
        }
        if (offset > 1000)
            throw new SearchOffsetLimitExceedsException("SEARCH_OFFSET_LIMIT_EXCEEDED", String.valueOf(offset));
        QueryOptions options = QueryOptions.newBuilder().setOffset(offset)
                .setLimit(limit).setSortOptions(createSortOptions(sortList))
                .build();
        Query query = Query.newBuilder().setOptions(options).build(searchText);
        // Building a GAE Search index
        IndexSpec indexSpec = IndexSpec.newBuilder().setName(indexName).build();
        Index index = connection.get().getIndex(indexSpec);

        //Execute the query and get results
        return index.search(query);
    }
    
    /**
     * Combines the list sort with field projection. Unlike the other query helpers, this method is
     * an instance method rather than static.
     */
    public Results<ScoredDocument> retrieveDocuments(String indexName, String searchText, String[] resultant_fields_list, int offset, int limit, List<Sort> sortList) {
        if (searchText.length() > 2000) {
            LOGGER.info(" Error with this search string " + searchText);
            throw new SearchTextExceedsException(String.valueOf(searchText.length()));
        }
        if (offset > 1000) {
            throw new SearchOffsetLimitExceedsException("SEARCH_OFFSET_LIMIT_EXCEEDED", String.valueOf(offset));
        }
        QueryOptions options = QueryOptions.newBuilder()
                .setOffset(offset)
                .setLimit(limit).setFieldsToReturn(resultant_fields_list).setSortOptions(createSortOptions(sortList))
                .build();
        Query query = Query.newBuilder().setOptions(options).build(searchText);
        // Building a GAE Search index
        IndexSpec indexSpec = IndexSpec.newBuilder().setName(indexName).build();
        Index index = connection.get().getIndex(indexSpec);

        //Execute the query and get results
        return index.search(query);

    }

    private static SortOptions createSortOptions(List<Sort> sortList) {
        SortOptions.Builder builder = SortOptions.newBuilder();
        // A null list adds no expressions, so the search uses its own order.
        if (sortList != null) {
            for (Sort sDetail : sortList) {
                builder.addSortExpression(SortExpression.newBuilder()
                        .setExpression(sDetail.getProperty())
                        .setDirection(Sort.Direction.ASC.equals(sDetail.getDirection()) ? SortExpression.SortDirection.ASCENDING : SortExpression.SortDirection.DESCENDING));
            }
        }
        builder.setLimit(10000);
        return builder.build();
    }

    /**
     * Pages by cursor instead of offset, so there is no 1000 offset cap. The cursor string passed
     * in should be the one returned by an earlier call.
     */
    public static Results<ScoredDocument> retrieveDocuments(String indexName, String searchText, String cursor, int limit, List<Sort> sortList) {
        com.google.appengine.api.search.Cursor cursorObj = null;

        if (searchText.length() > 2000) {
            LOGGER.info(" Error with this search string " + searchText);
            throw new SearchTextExceedsException(String.valueOf(searchText.length()));
        }
        // An empty or null cursor builds a new cursor that starts at the first result and lets the
        // response carry a cursor for the next page.
        if (StringUtils.isNotEmpty(cursor)) {
            cursorObj = com.google.appengine.api.search.Cursor.newBuilder().build(cursor);
        } else {
            cursorObj = com.google.appengine.api.search.Cursor.newBuilder().build();
        }
        QueryOptions options = QueryOptions.newBuilder().setCursor(cursorObj)
                .setLimit(limit).setSortOptions(createSortOptions(sortList))
                .build();
        Query query = Query.newBuilder().setOptions(options).build(searchText);
        // Building a GAE Search index
        IndexSpec indexSpec = IndexSpec.newBuilder().setName(indexName).build();
        Index index = connection.get().getIndex(indexSpec);
        return index.search(query);
    }
    
    
    public static Results<ScoredDocument> retrieveDocuments(String indexName, String searchText, String[] resultant_fields_list, String cursor, int limit, List<Sort> sortList) {
        com.google.appengine.api.search.Cursor cursorObj = null;

        if (searchText.length() > 2000) {
            LOGGER.info(" Error with this search string " + searchText);
            throw new SearchTextExceedsException(String.valueOf(searchText.length()));
        }
        if (StringUtils.isNotEmpty(cursor)) {
            cursorObj = com.google.appengine.api.search.Cursor.newBuilder().build(cursor);
        } else {
            cursorObj = com.google.appengine.api.search.Cursor.newBuilder().build();
        }
        QueryOptions options = QueryOptions.newBuilder().setCursor(cursorObj)
                .setLimit(limit).setFieldsToReturn(resultant_fields_list).setSortOptions(createSortOptions(sortList))
                .build();
        Query query = Query.newBuilder().setOptions(options).build(searchText);
        // Building a GAE Search index
        IndexSpec indexSpec = IndexSpec.newBuilder().setName(indexName).build();
        Index index = connection.get().getIndex(indexSpec);
        return index.search(query);
    }
    
    
    /**
     * Delegates with null projected fields, so whole documents are returned.
     */
    @Override
    public CursorResponse<T> findAll(List<Filter> filters, List<Sort> sorts, String cursor, int limit, TableSettings<T> tSettings) {
        return this.findAll(filters, sorts, cursor, limit, null, tSettings);
    }

    /**
     * Empty by default, and called after reflection has filled the model, so an override sees and
     * can change every reflected value.
     */
    protected void setCustomFieldsToModel(T model, TableSettings<T> tSettings, Document doc) {

    }

    /**
     * Empty by default, and called after the reflected fields have been added, just before the
     * document is built.
     */
    protected void setCustomFieldsToSearch(T model, TableSettings<T> tSettings, Document.Builder builder) {

    }
    
    @Override
    public List<T> findAll(List<Filter> filters, List<Sort> sorts, int page, int pageSize, List<String> projectedFields, TableSettings<T> tSettings) {
        // This overload and the cursor one below read "GlobalSearch" with the objectType filter, as
        // the other forms do.
        filters = addObjectTypeFilter(tSettings, filters);
        Results<ScoredDocument> results = null;
        // A non-null projection list, even an empty one, takes the projected query.
        if(projectedFields != null) {
        	results = retrieveDocuments("GlobalSearch", GAESearchUtil.getSearchTextFromFilters(filters), projectedFields.toArray(new String[projectedFields.size()]),  page * pageSize, pageSize, sorts);
        }
        else {
        	results = retrieveDocuments("GlobalSearch", GAESearchUtil.getSearchTextFromFilters(filters),  page * pageSize, pageSize, sorts);
        }
        List<T> modelList = new ArrayList<>();
        for (ScoredDocument doc : results) {
            modelList.add(convertSearchToModel(doc, tSettings));
        }
        return modelList;
    }

    @Override
    public CursorResponse<T> findAll(List<Filter> filters, List<Sort> sorts, String cursor, int limit, List<String> projectedFields, TableSettings<T> tSettings) {
    	filters = addObjectTypeFilter(tSettings, filters);
    	Results<ScoredDocument> results = null;
        if(projectedFields != null) {
        	results = retrieveDocuments("GlobalSearch", GAESearchUtil.getSearchTextFromFilters(filters), projectedFields.toArray(new String[projectedFields.size()]), cursor, limit, sorts);
        }
        else {
        	results = retrieveDocuments("GlobalSearch", GAESearchUtil.getSearchTextFromFilters(filters),  cursor, limit, sorts);
        }
        List<T> modelList = new ArrayList<>();
        for (ScoredDocument doc : results) {
            modelList.add(convertSearchToModel(doc, tSettings));
        }
        // The next cursor is the web-safe string from the results, or null when the search returns
        // no cursor; passing that string back as the cursor argument continues from where this
        // page ended.
        return new CursorResponse<T>(modelList, results.getCursor()!=null?results.getCursor().toWebSafeString():null);
    }

    @Override
    public PaginationResponse findAll(PaginationRequest request, List<String> projectedFields, TableSettings<T> tSettings) {
    	// Same flow and totals as the other PaginationRequest form, with the option to limit which
    	// fields come back.
    	List<Filter> filters = addObjectTypeFilter(tSettings, request.getFilters());
        PaginationResponse response = new PaginationResponse(request);
        Results<ScoredDocument> results = null;
        if(projectedFields != null) {
        	results = retrieveDocuments("GlobalSearch", GAESearchUtil.getSearchTextFromFilters(filters), projectedFields.toArray(new String[projectedFields.size()]), request.getPage() * request.getPageSize(), request.getPageSize(), request.getSort());
        }
        else {
        	results = retrieveDocuments("GlobalSearch", GAESearchUtil.getSearchTextFromFilters(filters), request.getPage() * request.getPageSize(), request.getPageSize(), request.getSort());
        }
        List<T> modelList = new ArrayList<>();
        for (ScoredDocument doc : results) {
            modelList.add(convertSearchToModel(doc, tSettings));
        }
        response.setResults(modelList);

        // The estimate works as above: for example, start 40, pageSize 20 and 20 rows give
        // filtered 60 and total 61.
        long filtered = NumberUtils.toInt(request.getStart()) + modelList.size();
        long total = filtered;
        if (modelList.size() == request.getPageSize()) {
            total = request.getStart() + request.getPageSize() + 1;
        }
        response.setTotal(total);
        response.setFiltered(filtered);
        return response;
    }
    
    /**
     * Adds the objectType filter to the list passed in, not to a copy, so the caller's list gains
     * the filter. A null list is replaced by a new one holding only this filter.
     */
    private List<Filter> addObjectTypeFilter(TableSettings<T> tSettings, List<Filter> filters) {
        if (filters == null) {
            filters = new ArrayList<>();
        }
        filters.add(new SimpleFilter("objectType", getObjectType(tSettings)));
        return filters;
    }

    /**
     * A blank search index name falls back to the table name. The same value is written when
     * saving and matched when querying, so the two must agree for documents to be found.
     */
    private String getObjectType(TableSettings<T> tSettings) {
        return StringUtils.isNotBlank(tSettings.getSearchIndexName()) ? tSettings.getSearchIndexName() : tSettings.getTableName();
    }
}
