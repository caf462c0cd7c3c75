/*
 * Unchecked exception for parameter errors that carries only a message.
 */
package com.jalderix.common.exception;

/**
 * 参数异常
 */
public class ParamException extends RuntimeException {

    public ParamException(String message) {
        super(message);
    }
}
