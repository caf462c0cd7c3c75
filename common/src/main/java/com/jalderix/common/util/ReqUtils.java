/*
 * Builds a new CommonRequest whose only field set here is the given payload req.
 */
package com.jalderix.common.util;

import com.jalderix.common.api.request.CommonRequest;

public class ReqUtils {
    public static <T> CommonRequest<T> converterReq(CommonRequest request, T req) {
        CommonRequest<T> commonRequest = new CommonRequest<>();
        commonRequest.setRequest(req);
        return commonRequest;
    }
}
