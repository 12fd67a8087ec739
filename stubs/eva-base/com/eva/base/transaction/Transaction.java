// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// the framework transaction of one thread: each write or delete goes to the transaction of its store, started on
// first use; TransactionManager commits them all together.
package com.eva.base.transaction;

import com.eva.base.dal.TableSettings;
import com.eva.base.dal.providers.PersistenceType;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class Transaction {
	private boolean active = true;

	public boolean isActive() {
		return active;
	}

	void end() {
		active = false;
	}

	public Object save(TableSettings<?> settings, Object object) {
		return save(PersistenceType.DB, settings, object);
	}

	public Object save(PersistenceType type, TableSettings<?> settings, Object object) {
		return store(type).save(settings, object);
	}

	public Object update(TableSettings<?> settings, Object object) {
		return update(PersistenceType.DB, settings, object);
	}

	public Object update(PersistenceType type, TableSettings<?> settings, Object object) {
		return store(type).update(settings, object);
	}

	public Object delete(TableSettings<?> settings, Object object) {
		return store(PersistenceType.DB).delete(settings, object);
	}

	private ITransaction store(PersistenceType type) {
		return TransactionManager.getInstance().getTxnManager(type).getOrStartTransaction();
	}
}
