// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// the registry of each store's transaction manager, and the framework transaction of each thread, which
// commits (or rolls back) the stores' transactions in PersistenceType order: DB, SEARCH, QUEUE.
package com.eva.base.transaction;

import com.eva.base.dal.providers.PersistenceType;
import com.eva.base.exception.InternalException;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Supplier;

public final class TransactionManager {
	private static final TransactionManager INSTANCE = new TransactionManager();
	private static final Map<PersistenceType, ITransactionManager<?>> MANAGERS = new EnumMap<>(PersistenceType.class);

	private final ThreadLocal<Transaction> transaction = new ThreadLocal<>();

	private TransactionManager() {
	}

	public static TransactionManager getInstance() {
		return INSTANCE;
	}

	public static synchronized void register(PersistenceType type, ITransactionManager<?> manager) {
		MANAGERS.put(type, manager);
	}

	@SuppressWarnings("unchecked")
	public <T extends ITransaction<?, ?>> ITransactionManager<T> getTxnManager(PersistenceType type) {
		synchronized (TransactionManager.class) {
			return (ITransactionManager<T>) MANAGERS.get(type);
		}
	}

	public Transaction current() {
		Transaction current = transaction.get();
		return current != null && current.isActive() ? current : null;
	}

	public boolean isActive() {
		return current() != null;
	}

	public Transaction begin() {
		if (isActive()) {
			throw new InternalException("ANOTHER_TRANSACTION_INPROGRESS");
		}
		Transaction started = new Transaction();
		transaction.set(started);
		return started;
	}

	public void commit() {
		end();
		for (ITransactionManager<?> manager : managers()) {
			if (manager.current() != null) {
				manager.commit();
			}
		}
	}

	public void rollback() {
		end();
		for (ITransactionManager<?> manager : managers()) {
			if (manager.current() != null) {
				manager.rollback();
			}
		}
	}

	/**
	 * Runs the work in the active transaction, or else in a new one that is committed after it, or
	 * rolled back when it throws.
	 */
	public <R> R execute(Supplier<R> work) {
		if (isActive()) {
			return work.get();
		}
		begin();
		try {
			R result = work.get();
			commit();
			return result;
		} catch (RuntimeException e) {
			rollback();
			throw e;
		}
	}

	private void end() {
		Transaction current = transaction.get();
		transaction.remove();
		if (current != null) {
			current.end();
		}
	}

	private static synchronized ITransactionManager<?>[] managers() {
		return MANAGERS.values().toArray(new ITransactionManager<?>[0]);
	}
}
