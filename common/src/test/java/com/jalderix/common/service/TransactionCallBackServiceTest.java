/*
 * Checks inside programmatic transactions that afterCommit callbacks run only after a commit and
 * afterRollback callbacks only after a rollback, and that registering either one outside a
 * transaction throws.
 */
package com.jalderix.common.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.jalderix.common.util.TemplateUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.support.TransactionTemplate;

@SpringBootTest
class TransactionCallBackServiceTest {

    @Autowired
    private TransactionCallBackService callBackService;

    @Autowired
    private TemplateUtils templateUtils;

    @Autowired
    private TransactionTemplate transactionTemplate;

    private final List<String> ran = new ArrayList<>();

    @Test
    void afterCommitRunsOnceCommitted() {
        transactionTemplate.executeWithoutResult(status -> {
            callBackService.afterCommit(() -> ran.add("commit"));
            // Nothing runs while the transaction is still open.
            assertThat(ran).isEmpty();
        });
        assertThat(ran).containsExactly("commit");
        // TemplateUtils has no members; this only shows that it is a bean in the context.
        assertThat(templateUtils).isNotNull();
    }

    @Test
    void eachCallbackRunsOnlyForItsOutcome() {
        transactionTemplate.executeWithoutResult(status -> {
            callBackService.afterCommit(() -> ran.add("commit"));
            callBackService.afterRollback(() -> ran.add("rollback"));
            // Marking rollback-only makes the template roll back, so only the rollback callback
            // runs.
            status.setRollbackOnly();
        });
        assertThat(ran).containsExactly("rollback");

        ran.clear();
        transactionTemplate.executeWithoutResult(status -> callBackService.afterRollback(() -> ran.add("rollback")));
        // A committed transaction runs no rollback callback.
        assertThat(ran).isEmpty();

        // With no transaction active, registration throws instead of running or dropping the
        // callback.
        assertThatThrownBy(() -> callBackService.afterCommit(() -> ran.add("commit"))).isInstanceOf(RuntimeException.class);
        assertThatThrownBy(() -> callBackService.afterRollback(() -> ran.add("rollback"))).isInstanceOf(RuntimeException.class);
    }
}
