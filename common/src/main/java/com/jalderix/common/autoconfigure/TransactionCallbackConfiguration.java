/*
 * Spring configuration that logs a startup message when the container builds it and exposes a
 * single TransactionCallBackService bean, created with its no-argument constructor, for other
 * beans to inject.
 */
package com.jalderix.common.autoconfigure;

import com.jalderix.common.service.TransactionCallBackService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class TransactionCallbackConfiguration {

    private static final Logger log = LoggerFactory.getLogger(TransactionCallbackConfiguration.class);

    public TransactionCallbackConfiguration() {
        log.info("初始化组件:[事务回调器]");
    }

    @Bean
    public TransactionCallBackService transactionCallBackService() {
        return new TransactionCallBackService();
    }
}
