package com.jalderix.common.annotation;

import com.jalderix.common.service.SerialNoService;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * 开启序列号功能
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import({SerialNoService.class, SerialNoRegistrar.class})
@EnableDistributedLock
public @interface EnableSerialNo {
}
