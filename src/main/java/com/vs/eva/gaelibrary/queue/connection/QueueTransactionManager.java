/*
 * Keeps one QueueTransaction in a SingletonGenerator.ThreadSingleton and runs its lifecycle.
 * getOrStartTransaction builds a transaction through the lambda when none is held. commit and
 * rollback finish it and clear the holder, so the next call starts a fresh one.
 */
package com.vs.eva.gaelibrary.queue.connection;

import com.eva.base.factory.SingletonGenerator;
import com.eva.base.logger.Logger;
import com.eva.base.logger.LoggerFactory;
import com.eva.base.transaction.ITransactionManager;

public class QueueTransactionManager implements ITransactionManager<QueueTransaction> {

    private static final Logger LOGGER = LoggerFactory.getLogger(QueueTransactionManager.class);

    private final SingletonGenerator.ThreadSingleton<QueueTransaction> singleton = new SingletonGenerator.ThreadSingleton<>();

    @Override
    public QueueTransaction getOrStartTransaction() {
        return SingletonGenerator.getSingleton(singleton, batch -> {
            LOGGER.info("Starting Queue Transaction");
            return new QueueTransaction();
        });
    }

    @Override
    public QueueTransaction commit() {
        QueueTransaction transaction = current();
        // With no open transaction, commit and rollback do nothing and return null.
        if (null == transaction) return null;
        transaction.commit();
        singleton.clear();
        return transaction;
    }

    @Override
    public QueueTransaction rollback() {
        QueueTransaction transaction = current();
        if (null == transaction) return null;
        transaction.rollback();
        singleton.clear();
        return transaction;
    }

    public void close() {
        // close always commits, so buffered tasks are submitted, not discarded.
        if(null == current()) return;
        commit();
    }

    @Override
    public QueueTransaction current() {
        return singleton.get();
    }
}
