// Stand-in for the com.eva.base framework (the maker's base library; no registry serves it):
// the registry of each store's transaction manager, and the framework transaction of each thread, which
// commits (or rolls back) the stores' transactions in PersistenceType order: DB, SEARCH, QUEUE.
package com.eva.base.transaction;

import com.eva.base.dal.providers.PersistenceType;
import com.eva.base.exception.InternalException;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

public final class TransactionManager {
	private static final TransactionManager INSTANCE = new TransactionManager();
	private static final Map<PersistenceType, ITransactionManager<?>> MANAGERS = new EnumMap<>(PersistenceType.class);

	private final ThreadLocal<Transaction> transaction = new ThreadLocal<>();
	private final ThreadLocal<Set<Object>> finishing = ThreadLocal.withInitial(HashSet::new);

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
		finish(true);
	}

	public void rollback() {
		finish(false);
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

	private void finish(boolean commit) {
		end();
		for (ITransactionManager<?> manager : managers()) {
			Object current = manager.current();
			// A store whose commit is under way, and writes through the framework as it commits, is
			// left to finish that commit.
			if (current != null && finishing.get().add(current)) {
				try {
					if (commit) {
						manager.commit();
					} else {
						manager.rollback();
					}
				} finally {
					finishing.get().remove(current);
				}
			}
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
