/*
 * Holds transaction-scoped state for the current thread in the map from ThreadLocalWrapper, under
 * the key constants below: the datastore Transaction, a record count, record ids per entity name,
 * search Documents to add, and document ids to remove, each grouped by a string key. Getters fall
 * back to null, 0 or an empty map when a key is absent, add methods merge into what is stored, and
 * clear methods remove keys. Most writers also hand the map back to thLocalContext after changing
 * it.
 */
package com.vs.eva.gaelibrary.transaction;

import com.eva.base.util.ThreadLocalWrapper;
import com.google.appengine.api.datastore.Transaction;
import com.google.appengine.api.search.Document;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThreadContext extends ThreadLocalWrapper {

	public static final String NESTED_TRANSACTION_FLAG = "nested_transaction";
	
	public static final String		TRANSACTION_CONTEXT	= "transaction_context";
	public static final String		RECORD_COUNT	= "record_count";
	public static final String		RECORDS_IN_TRANSACTION	= "record_in_transaction";
	public static final String		MODIFIED_SEARCH_DOCUMENT_IN_TRANSACTION	= "modified_search_docs";
	public static final String		REMOVED_SEARCH_DOCUMENT_IN_TRANSACTION	= "removed_search_docs";

	public static Transaction getTransaction() {

		Map<String, Object> threadLocalValues = ThreadLocalWrapper.getThreadLocalValues();
		return threadLocalValues.get(TRANSACTION_CONTEXT) == null ? null :  (Transaction)threadLocalValues.get(TRANSACTION_CONTEXT);
	}
	
	/**
	 * @param tx the transaction to set
	 */
	public static void setTransaction(Transaction tx) {

		Map<String, Object> threadLocalValues = ThreadLocalWrapper.getThreadLocalValues();
		threadLocalValues.put(TRANSACTION_CONTEXT, tx);
		thLocalContext.set(threadLocalValues);
	}

	/**
	 * @return the recordCount
	 */
	public static int getRecordCount() {
		// A count that was never set reads as 0.
		Map<String, Object> threadLocalValues = ThreadLocalWrapper.getThreadLocalValues();
		return threadLocalValues.get(RECORD_COUNT) == null ? 0 :  (int)threadLocalValues.get(RECORD_COUNT);
	}

	/**
	 * @param recordCount the recordCount to set
	 */
	public static void setRecordCount(int recordCount) {
		Map<String, Object> threadLocalValues = ThreadLocalWrapper.getThreadLocalValues();
		threadLocalValues.put(RECORD_COUNT, recordCount);
		thLocalContext.set(threadLocalValues);
	}
	
	/**
	 * Adds to the stored count, treating a missing count as 0; for example, a count of 3
	 * incremented by 2 becomes 5.
	 */
	public static void incrementRecordCount(int recordsCount) {
		Map<String, Object> threadLocalValues = ThreadLocalWrapper.getThreadLocalValues();
		int count = 0;
		if(threadLocalValues.get(RECORD_COUNT) != null)
		{
			count = (int)threadLocalValues.get(RECORD_COUNT);
		}
		threadLocalValues.put(RECORD_COUNT, (count+recordsCount));
	}
	
	/**
	 * When nothing is stored, the empty map returned is not kept, so changes to it are lost. When
	 * a map is stored, that same map is returned, so changes to it reach the thread's state;
	 * addRecords is the way to record ids.
	 */
	public static Map<String,List<Long>> getRecordsInTransaction() {
		Map<String, Object> threadLocalValues = ThreadLocalWrapper.getThreadLocalValues();
		return threadLocalValues.get(RECORDS_IN_TRANSACTION) == null ? new HashMap<String,List<Long>>() :  (Map<String,List<Long>>)threadLocalValues.get(RECORDS_IN_TRANSACTION);
	}
	
	public static void clearRecordsInTransaction() {
		Map<String, Object> threadLocalValues = ThreadLocalWrapper.getThreadLocalValues();
		threadLocalValues.remove(RECORDS_IN_TRANSACTION);
		thLocalContext.set(threadLocalValues);
	}
	
	/**
	 * Appends the id to the entity's list, creating the map and list on first use. Ids are not
	 * de-duplicated, so {"Order":[1]} plus ("Order", 1) gives {"Order":[1,1]}.
	 */
	public static void addRecords(String entity_name,Long record_id) {
		Map<String, Object> threadLocalValues = ThreadLocalWrapper.getThreadLocalValues();
		Map<String,List<Long>> records = new HashMap<>();
		if(threadLocalValues.get(RECORDS_IN_TRANSACTION) != null)
		{
			records = (Map<String,List<Long>>)threadLocalValues.get(RECORDS_IN_TRANSACTION);
		}
		List<Long> id_list = new ArrayList<>();
		if(records.containsKey(entity_name))
		{
			id_list=records.get(entity_name);
		}
		id_list.add(record_id);
		records.put(entity_name,id_list);
		threadLocalValues.put(RECORDS_IN_TRANSACTION,records);
		thLocalContext.set(threadLocalValues);
	}
	
	/**
	 * Follows the same rule as getRecordsInTransaction: an empty fallback is not stored, and a
	 * stored map is returned itself.
	 */
	public static Map<String,List<Document>> getModifiedSearchDocumentsInTransaction() {
		Map<String, Object> threadLocalValues = ThreadLocalWrapper.getThreadLocalValues();
		return threadLocalValues.get(MODIFIED_SEARCH_DOCUMENT_IN_TRANSACTION) == null ? new HashMap<String,List<Document>>() :  (Map<String,List<Document>>)threadLocalValues.get(MODIFIED_SEARCH_DOCUMENT_IN_TRANSACTION);
	}

	public static void clearModifiedSearchDocumentsInTransaction() {
		Map<String, Object> threadLocalValues = ThreadLocalWrapper.getThreadLocalValues();
		threadLocalValues.remove(MODIFIED_SEARCH_DOCUMENT_IN_TRANSACTION);
		thLocalContext.set(threadLocalValues);
	}

	/**
	 * Merges per key: an existing list gets the new documents appended, while a new key stores the
	 * caller's own list, so later merges append into that list too. For example, stored
	 * {"idx":[d1]} plus {"idx":[d2],"log":[d3]} gives {"idx":[d1,d2],"log":[d3]}.
	 */
	public static void addToModifiedSearchDocs(Map<String,List<Document>> doc_map) {
		Map<String, Object> threadLocalValues = ThreadLocalWrapper.getThreadLocalValues();
		Map<String,List<Document>> stored_doc_map = new HashMap<>();
		if(threadLocalValues.get(MODIFIED_SEARCH_DOCUMENT_IN_TRANSACTION) != null)
		{
			stored_doc_map = (Map<String,List<Document>>)threadLocalValues.get(MODIFIED_SEARCH_DOCUMENT_IN_TRANSACTION);
		}
		for (Map.Entry<String, List<Document>> search_doc : doc_map.entrySet()) 
		{
			if(stored_doc_map.containsKey(search_doc.getKey()))
			{
				List<Document> doc_list = stored_doc_map.get(search_doc.getKey());
				doc_list.addAll(search_doc.getValue());
				stored_doc_map.put(search_doc.getKey(),doc_list);
			}
			else
			{
				stored_doc_map.put(search_doc.getKey(),search_doc.getValue());
			}
		}
		threadLocalValues.put(MODIFIED_SEARCH_DOCUMENT_IN_TRANSACTION,stored_doc_map);
		thLocalContext.set(threadLocalValues);
	}
	
	/**
	 * Follows the same rule: an empty fallback is not stored, and a stored map is returned itself.
	 */
	public static Map<String,List<String>> getRemovedSearchDocumentsInTransaction() {
		Map<String, Object> threadLocalValues = ThreadLocalWrapper.getThreadLocalValues();
		return threadLocalValues.get(REMOVED_SEARCH_DOCUMENT_IN_TRANSACTION) == null ? new HashMap<String,List<String>>() :  (Map<String,List<String>>)threadLocalValues.get(REMOVED_SEARCH_DOCUMENT_IN_TRANSACTION);
	}

	public static void clearRemovedSearchDocumentsInTransaction() {
		Map<String, Object> threadLocalValues = ThreadLocalWrapper.getThreadLocalValues();
		threadLocalValues.remove(REMOVED_SEARCH_DOCUMENT_IN_TRANSACTION);
		thLocalContext.set(threadLocalValues);
	}

	/**
	 * Uses the same per-key merge as addToModifiedSearchDocs, applied to document ids; repeated
	 * ids are kept.
	 */
	public static void addToRemoveSearchDocs(Map<String,List<String>> doc_map) {
		Map<String, Object> threadLocalValues = ThreadLocalWrapper.getThreadLocalValues();
		Map<String,List<String>> stored_doc_map = new HashMap<>();
		if(threadLocalValues.get(REMOVED_SEARCH_DOCUMENT_IN_TRANSACTION) != null)
		{
			stored_doc_map = (Map<String,List<String>>)threadLocalValues.get(REMOVED_SEARCH_DOCUMENT_IN_TRANSACTION);
		}
		for (Map.Entry<String, List<String>> search_doc : doc_map.entrySet()) 
		{
			if(stored_doc_map.containsKey(search_doc.getKey()))
			{
				List<String> doc_list = stored_doc_map.get(search_doc.getKey());
				doc_list.addAll(search_doc.getValue());
				stored_doc_map.put(search_doc.getKey(),doc_list);
			}
			else
			{
				stored_doc_map.put(search_doc.getKey(),search_doc.getValue());
			}
		}
		threadLocalValues.put(REMOVED_SEARCH_DOCUMENT_IN_TRANSACTION,stored_doc_map);
		thLocalContext.set(threadLocalValues);
	}
	
	/**
	 * Ends a transaction's state for the thread by removing the count, the transaction and both
	 * search-document maps. Ids added through addRecords stay until clearRecordsInTransaction is
	 * called.
	 */
	public static void clearTransactionData() {
		Map<String, Object> threadLocalValues = ThreadLocalWrapper.getThreadLocalValues();
		threadLocalValues.remove(RECORD_COUNT);
		threadLocalValues.remove(TRANSACTION_CONTEXT);
		threadLocalValues.remove(MODIFIED_SEARCH_DOCUMENT_IN_TRANSACTION);
		threadLocalValues.remove(REMOVED_SEARCH_DOCUMENT_IN_TRANSACTION);
		thLocalContext.set(threadLocalValues);
		
	}
	
}
