/*
 * Defers a CallBackAction until the surrounding Spring transaction commits or rolls back, by
 * registering a synchronization with the transaction bound to the calling thread. Both methods
 * throw when no transaction is active.
 */
package com.jalderix.common.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * 只能用于当前线程
 */
public class TransactionCallBackService {

    private static final Logger log = LoggerFactory.getLogger(TransactionCallBackService.class);

    /**
     * The action runs only after a successful commit, never on rollback.
     */
    public void afterCommit(CallBackAction action) {
        if (TransactionSynchronizationManager.isActualTransactionActive()) {
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
                @Override
                public void afterCommit() {
                    log.info("事务提交后执行");
                    action.callback();
                }
            });
        } else {
            throw new RuntimeException("当前没有事务");
        }
    }

    public void afterRollback(CallBackAction action) {

        if (TransactionSynchronizationManager.isActualTransactionActive()) {
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
                @Override
                public void afterCompletion(int status) {
                    // afterCompletion also fires after commits and unknown outcomes, so this
                    // status check limits the action to rollbacks.
                    if (STATUS_ROLLED_BACK == status) {
                        log.info("事务回滚后执行");
                        action.callback();
                    }
                }
            });
        } else {
            throw new RuntimeException("当前没有事务");
        }
    }

}
