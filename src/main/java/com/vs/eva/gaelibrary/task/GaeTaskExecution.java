/*
 * Submits tasks to the queue. Inside an active transaction, the task joins that thread's QUEUE
 * transaction and is sent when that transaction commits; otherwise a standalone QueueTransaction
 * saves and commits it at once.
 */
package com.vs.eva.gaelibrary.task;

import com.eva.base.dal.providers.PersistenceType;
import com.eva.base.tasks.Task;
import com.eva.base.tasks.logic.IExecutionHandler;
import com.eva.base.tasks.logic.IExecutionManager;
import com.eva.base.transaction.ITransactionManager;
import com.eva.base.transaction.TransactionManager;
import com.vs.eva.gaelibrary.queue.connection.QueueTransaction;

public class GaeTaskExecution implements IExecutionManager {

	public void submit(Task task) {
		TransactionManager txnMgr = TransactionManager.getInstance();
		// A null manager, or one with no active transaction, falls through to immediate
		// submission.
		if (null != txnMgr && txnMgr.isActive()) {
			ITransactionManager<QueueTransaction> queueTxn = txnMgr
					.getTxnManager(PersistenceType.QUEUE);
			queueTxn.getOrStartTransaction().save(null, task);
		} else {
			submitImmediatly(task);
		}
	}

	public void submitImmediatly(Task task) {
		QueueTransaction txn = new QueueTransaction();
		txn.save(null, task);
		txn.commit();
	}

	public IExecutionHandler handler() {
		return new GaeTaskExecutionHandler();
	}

}
