/*
 * Single-method callback that TransactionCallBackService runs once a transaction commits or rolls
 * back.
 */
package com.jalderix.common.service;

public interface CallBackAction {

    void callback();
}
