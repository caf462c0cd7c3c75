/*
 * Unchecked business exception that can carry an arbitrary payload; getData returns null after the
 * message-only constructor.
 */
package com.jalderix.common.exception;

/**
 * 业务异常,可携带数据对象
 */
public class BizException extends RuntimeException {

    private Object data;

    public BizException(String message, Object data) {
        super(message);
        this.data = data;
    }

    public BizException(String message) {
        super(message);
    }

    public Object getData() {
        return data;
    }
}
