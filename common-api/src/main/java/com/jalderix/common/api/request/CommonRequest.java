/*
 * Wraps one payload of any type as a serializable request; build creates the wrapper and sets its
 * payload.
 */
package com.jalderix.common.api.request;

import java.io.Serializable;

import lombok.Data;

/**
 * 通用请求
 */
@Data
public class CommonRequest<T> implements Serializable {

    private T request;

    public static <T> CommonRequest<T> build(T request) {
        CommonRequest<T> commonRequest = new CommonRequest<>();
        commonRequest.setRequest(request);
        return commonRequest;
    }
}
