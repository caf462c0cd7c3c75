package com.jalderix.common.lock;

/**
 * 分布式锁
 */
public interface DistributedLock {

    /**
     * 默认超时时间，毫秒
     */
    long TIMEOUT_MILLIS = 10000;

    /**
     * 默认重试次数
     */
    int RETRY_TIMES = 5;

    /**
     * 默认休眠时间，毫秒
     */
    long SLEEP_MILLIS = 2000;

    /**
     * 尝试获取锁
     */
    boolean lock(String key);

    /**
     * 尝试获取锁
     */
    boolean lock(String key, int retryTimes);

    /**
     * 尝试获取锁
     */
    boolean lock(String key, int retryTimes, long sleepMillis);

    /**
     * 尝试获取锁
     */
    boolean lock(String key, long expire);

    /**
     * 尝试获取锁
     */
    boolean lock(String key, long expire, int retryTimes);

    /**
     * 尝试获取锁
     */
    boolean lock(String key, long expire, int retryTimes, long sleepMillis);

    /**
     * 释放锁
     */
    boolean releaseLock(String key);
}
