/*
 * Turns an exception from request handling into a failed paged response, after logging the request
 * together with the exception.
 */
package com.jalderix.common.util;

import com.jalderix.common.api.enums.ResponseEnum;
import com.jalderix.common.api.response.CommonQueryPageResponse;
import com.jalderix.common.exception.BizException;
import com.jalderix.common.exception.ParamException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DuplicateKeyException;

/**
 * 异常转换为失败应答
 */
public class ExceptionUtils {

    private static final Logger log = LoggerFactory.getLogger(ExceptionUtils.class);

    public static <T> CommonQueryPageResponse<T> handle(Object request, Exception e) {
        log.error("请求处理异常:{}", request, e);
        // List, total and pages stay at their defaults: null, 0 and 0.
        CommonQueryPageResponse<T> response = new CommonQueryPageResponse<>();
        // Checks run in this order, so an exception matching two types gets the earlier code.
        // Parameter and business errors keep their own message, while duplicate keys and all other
        // exceptions get the fixed enum message.
        if (e instanceof ParamException) {
            response.setRetCode(ResponseEnum.PARAM_ERROR.getCode());
            response.setRetMsg(e.getMessage());
        } else if (e instanceof BizException) {
            response.setRetCode(ResponseEnum.BIZ_ERROR.getCode());
            response.setRetMsg(e.getMessage());
        } else if (e instanceof DuplicateKeyException) {
            response.setRetCode(ResponseEnum.DUPLICATE_ERROR.getCode());
            response.setRetMsg(ResponseEnum.DUPLICATE_ERROR.getMessage());
        } else {
            response.setRetCode(ResponseEnum.SYSTEM_ERROR.getCode());
            response.setRetMsg(ResponseEnum.SYSTEM_ERROR.getMessage());
        }
        return response;
    }
}
