/*
 * Supplies the App Engine SearchService for the SEARCH persistence type, and fetches the
 * transaction manager registered for that type from the shared TransactionManager.
 */
package com.vs.eva.gaelibrary.search.connection;

import com.eva.base.dal.providers.PersistenceType;
import com.eva.base.dal.providers.connection.Connection;
import com.eva.base.factory.SingletonGenerator;
import com.eva.base.transaction.ITransactionManager;
import com.eva.base.transaction.TransactionManager;
import com.google.appengine.api.search.SearchService;
import com.google.appengine.api.search.SearchServiceConfig;
import com.google.appengine.api.search.SearchServiceFactory;

public class SearchConnection implements Connection<SearchService> {
	@Override
	public SearchService get() {
		// Creation goes through SingletonGenerator under the name SearchService. The lambda, which
		// builds a service from a default SearchServiceConfig, is only the factory handed to it.
		return SingletonGenerator.getSingleton(holder, "SearchService",
				clazz -> {
					SearchServiceConfig config = SearchServiceConfig
							.newBuilder().build();
					return SearchServiceFactory.getSearchService(config);
				});
	}

	public ITransactionManager<?> txnManager() {
		TransactionManager txnMgr = TransactionManager.getInstance();
		return txnMgr.getTxnManager(PersistenceType.SEARCH);
	}
}
