/*
 * Registers the mappers in the package that holds SerialNoMapper with the Spring context when this
 * registrar is imported, so the application using it needs no scan of its own for them. Spring
 * hands over the environment before it calls registerBeanDefinitions. That method builds a
 * tk.mybatis mapper scanner over the registry, applies mapper properties from the environment,
 * installs the scanner's filters and scans that one package.
 */
package com.jalderix.common.annotation;

import com.jalderix.common.dao.SerialNoMapper;

import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotationMetadata;

import tk.mybatis.spring.mapper.ClassPathMapperScanner;

/**
 * 注册发号器的通用Mapper，使用方无需扫描本包
 */
public class SerialNoRegistrar implements ImportBeanDefinitionRegistrar, EnvironmentAware {

    private Environment environment;

    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    @Override
    public void registerBeanDefinitions(AnnotationMetadata importingClassMetadata, BeanDefinitionRegistry registry) {
        ClassPathMapperScanner scanner = new ClassPathMapperScanner(registry);
        scanner.setMapperProperties(environment);
        scanner.registerFilters();
        scanner.doScan(SerialNoMapper.class.getPackage().getName());
    }
}
