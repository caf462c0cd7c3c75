/*
 * Reads the userId, userType and chineseName attachments of the current Dubbo RPC context, one
 * getter each; a missing attachment yields null.
 */
package com.jalderix.common.util;

import org.apache.dubbo.rpc.RpcContext;

/**
 * 读取调用方放入Dubbo上下文的用户信息，不存在时为null
 */
public class RpcContextUtils {

    public static String getUserId() {
        return RpcContext.getContext().getAttachment("userId");
    }

    public static String getUserType() {
        return RpcContext.getContext().getAttachment("userType");
    }

    public static String getChineseName() {
        return RpcContext.getContext().getAttachment("chineseName");
    }
}
