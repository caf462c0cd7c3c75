package com.jalderix.common.annotation;

import com.jalderix.common.mybatis.interceptor.UserInfoInterceptor;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * 用于数据库操作自动注入用户信息
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import({UserInfoInterceptor.class})
public @interface EnableMybatisUserInject {
}
