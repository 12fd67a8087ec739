/*
 * Buffers search Document writes during a transaction and sends them to a single search index on
 * commit. save, update and delete file each document by action, table name and document id through
 * getDocumentMap, which also remembers each table's TableSettings. commit walks the actions in
 * enum order, putting CREATE and UPDATE documents and deleting DELETE ids. It gathers every table
 * whose call failed into one retry Task. commit and rollback both return the buffered map and
 * replace it with an empty one.
 */
package com.vs.eva.gaelibrary.search.connection;

import com.eva.base.dal.TableSettings;
import com.eva.base.factory.InstanceFactory;
import com.eva.base.logger.Logger;
import com.eva.base.logger.LoggerFactory;
import com.eva.base.tasks.Task;
import com.eva.base.tasks.logic.ITaskBL;
import com.eva.base.tasks.logic.TaskBL;
import com.eva.base.transaction.ITransaction;
import com.eva.base.util.JsonUtil;
import com.google.appengine.api.search.Document;
import com.google.appengine.api.search.Index;
import com.google.appengine.api.search.IndexSpec;
import com.google.appengine.api.search.SearchService;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class SearchTransaction implements
		ITransaction<Map<SearchTransaction.Action, Map<String, Map<String, Document>>>, Document> {

	public static enum Action {
		CREATE, UPDATE, DELETE;
	}

	private static final Logger LOGGER = LoggerFactory
			.getLogger(SearchTransaction.class);
	public static final String RETRY_HANDLER = "retry_search_document_handler";
	public static final String RETRY_QUEUE = "retry-search-queue";
	public static final String SEPARATOR = "~~";

	/**
	 * Keyed by Action, then table name, then document id; inner maps are LinkedHashMaps, so the
	 * documents of one table keep the order they were first added.
	 */
	private Map<Action, Map<String, Map<String, Document>>> documents;
	private Map<String, TableSettings> tableSettings;
	private SearchService service;
	/**
	 * Set true only by the constructor and false by commit or rollback; nothing here sets it back
	 * to true.
	 */
	private boolean active = false;

	public SearchTransaction(SearchService searchService) {
		documents = new HashMap<Action, Map<String, Map<String, Document>>>();
		tableSettings = new HashMap<>();
		service = searchService;
		active = true;
	}

	@Override
	public Map<Action, Map<String, Map<String, Document>>> get() {
		return documents;
	}

	@Override
	public Document save(TableSettings settings, Document object) {
		Map<String, Document> map = getDocumentMap(settings, Action.CREATE);
		map.put(object.getId(), object);
		return object;
	}

	@Override
	public Document update(TableSettings settings, Document object) {
		Map<String, Document> map = getDocumentMap(settings, Action.CREATE);
		String id = object.getId();
		// A document still pending as CREATE stays a create with its new content: save of id 7 and
		// then update of id 7 leaves one entry under CREATE and none under UPDATE.
		if (map.containsKey(id)) {
			map.put(object.getId(), object);
			return object;
		}

		map = getDocumentMap(settings, Action.UPDATE);
		map.put(object.getId(), object);
		return object;
	}

	@Override
	public Document delete(TableSettings settings, Document object) {
		Map<String, Document> map = getDocumentMap(settings, Action.CREATE);
		String id = object.getId();
		// Pending create and update entries are dropped so commit does not write a document it is
		// about to delete; the id is still queued for deletion even if it was only created in this
		// transaction.
		if (map.containsKey(id)) {
			map.remove(id);
		}

		map = getDocumentMap(settings, Action.UPDATE);
		if (map.containsKey(id)) {
			map.remove(id);
		}

		map = getDocumentMap(settings, Action.DELETE);
		map.put(id, object);
		return object;
	}

	public Map<String, Document> getDocumentMap(TableSettings settings,
			Action action) {
		// Every call records the settings under their table name, so getFailedDocumentKey can
		// resolve any table that has passed through here; a later call with the same name
		// overwrites the entry.
		tableSettings.put(settings.getTableName(), settings);
		Map<String, Map<String, Document>> searchDocument = documents
				.get(action);
		if (null == searchDocument) {
			searchDocument = new HashMap<>();
			documents.put(action, searchDocument);
		}
		Map<String, Document> map = searchDocument.get(settings.getTableName());
		if (null == map) {
			map = new LinkedHashMap<>();
			searchDocument.put(settings.getTableName(), map);
		}
		return map;
	}

	@Override
	public Map<Action, Map<String, Map<String, Document>>> commit() {
		active = false;
		Map<Action, Map<String, Set<String>>> failed = new HashMap<>();
		// Action.values() yields CREATE, UPDATE, DELETE in that order, so all puts run before any
		// deletes.
		for (Action action : Action.values()) {
			Map<String, Map<String, Document>> searchDocument = documents
					.get(action);

			if (null == searchDocument || searchDocument.isEmpty()) {
				continue;
			}
			if (action == Action.DELETE) {
				deleteDocumentsFromIndexes(searchDocument.entrySet(), failed);
			} else {
				for (Map.Entry<String, Map<String, Document>> entry : searchDocument.entrySet()) {
					String tableName = entry.getKey();
					Map<String, Document> indexItems = entry.getValue();
					// A failing table does not stop the others; its document ids are recorded
					// under the key built by getFailedDocumentKey.
					if (!indexDocuments(tableName, indexItems)) {
						// collect failures of every table for this action
						failed.computeIfAbsent(action, key -> new HashMap<>())
								.put(getFailedDocumentKey(tableName),
										indexItems.keySet());
					}
				}
			}
		}
		// Failures are queued before the buffer is swapped out; unlike rollback, commit keeps
		// tableSettings.
		submitForRetryOnTask(failed);
		Map<Action, Map<String, Map<String, Document>>> doc = documents;
		documents = new HashMap<Action, Map<String, Map<String, Document>>>();
		return doc;
	}

	public String getFailedDocumentKey(String tableName) {
		TableSettings settings = tableSettings.get(tableName);
		// Joins the logic class name and the model class name with ~~. The table must already have
		// gone through getDocumentMap, because the lookup result is used without a null check.
		return settings.getLogicClass().getName() + SEPARATOR
				+ settings.getModelClass().getName();
	}

	private void submitForRetryOnTask(Map<Action, Map<String, Set<String>>> failed) {
		if (null == failed || failed.size() == 0) {
			return;
		}
		ITaskBL taskBl = InstanceFactory.getInstance(TaskBL.class,
				new Object[]{Task.class});
		Task task = new Task();
		task.setCreatedVia("Search Transaction failure");
		Map<String, Object> payload = new HashMap<>();
		// The whole failure map is serialised as JSON, shaped as action to failure key to set of
		// document ids, and saved as one Task on RETRY_QUEUE with type RETRY_HANDLER.
		payload.put("data", JsonUtil.toJson(failed));
		task.setPayload(payload);
		task.setQueueName(RETRY_QUEUE);
		task.setType(RETRY_HANDLER);
		taskBl.save(task);
	}

	private void deleteDocumentsFromIndexes(
			Set<Map.Entry<String, Map<String, Document>>> tableEntrySet,
			Map<Action, Map<String, Set<String>>> failed) {
		for (Map.Entry<String, Map<String, Document>> entry : tableEntrySet) {
			String tableName = entry.getKey();
			Map<String, Document> indexItems = entry.getValue();
			Collection<String> searchDocuments = indexItems.keySet();
			if (!deleteDocuments(tableName, searchDocuments)) {
				// collect failures of every table
				failed.computeIfAbsent(Action.DELETE, key -> new HashMap<>())
						.put(getFailedDocumentKey(tableName),
								indexItems.keySet());
			}
		}
	}

	public boolean indexDocuments(String tableName,
			Map<String, Document> indexItems) {
		try {
			Collection<Document> searchDocuments = indexItems.values();
			// Every table writes to the single index named GlobalSearch; tableName appears only in
			// the log message.
			IndexSpec indexSpec = IndexSpec.newBuilder().setName("GlobalSearch")
					.build();
			Index index = service.getIndex(indexSpec);
			index.put(searchDocuments);
			return true;
		} catch (Exception e) {
			LOGGER.warn("Error persisting objects to index for object type::"
					+ tableName, e);
		}
		return false;
	}

	public boolean deleteDocuments(String tableName,
			Collection<String> searchDocuments) {
		try {
			IndexSpec indexSpec = IndexSpec.newBuilder().setName("GlobalSearch")
					.build();
			Index index = service.getIndex(indexSpec);
			index.delete(searchDocuments);
			return true;
		} catch (Exception e) {
			LOGGER.warn("Error persisting objects to index for object type::"
					+ tableName, e);
		}
		return false;
	}

	@Override
	public Map<Action, Map<String, Map<String, Document>>> rollback() {
		// Nothing reaches the index; the discarded writes are handed back to the caller.
		active = false;
		Map<Action, Map<String, Map<String, Document>>> doc = documents;
		documents = new HashMap<Action, Map<String, Map<String, Document>>>();
		tableSettings = new HashMap<>();
		return doc;
	}

	public void close() {
		// Closing commits, so pending writes are sent rather than dropped.
		commit();
		documents = new HashMap<Action, Map<String, Map<String, Document>>>();
		tableSettings = new HashMap<>();
	}

	public boolean isActive() {
		return active;
	}
}
