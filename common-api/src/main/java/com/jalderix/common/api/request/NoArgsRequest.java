/*
 * An empty, serializable payload that lets parameterless calls travel wrapped in a CommonRequest.
 */
package com.jalderix.common.api.request;

import java.io.Serializable;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * 通用请求,无参数
 */
@NoArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
public class NoArgsRequest implements Serializable {

    /**
     * The constructor is package-private, so outside code obtains instances through the builder,
     * as done here.
     */
    public static CommonRequest<NoArgsRequest> buildCommonRequest(){
        return CommonRequest.build(NoArgsRequest.builder().build());
    }
}
