/*
 * Spring configuration that logs a startup message when the container builds it and registers one
 * TemplateUtils bean, created with its no-argument constructor.
 */
package com.jalderix.common.autoconfigure;

import com.jalderix.common.util.TemplateUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class TemplateConfiguration {

    private static final Logger log = LoggerFactory.getLogger(TemplateConfiguration.class);

    public TemplateConfiguration() {
        log.info("初始化组件:[模板组件]");
    }

    @Bean
    public TemplateUtils templateUtils() {
        return new TemplateUtils();
    }
}
