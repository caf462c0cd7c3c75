package com.jalderix.common.util;

/**
 * 模板组件
 */
public class TemplateUtils {
}
