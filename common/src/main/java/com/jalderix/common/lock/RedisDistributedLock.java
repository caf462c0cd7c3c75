/*
 * Implements a lock over Redis keys: a key is set only if absent, with an expiry in milliseconds.
 * Its value names the holder as this instance's random id plus the current thread id. lock tries
 * once, then retries up to retryTimes more times with a sleep between tries. releaseLock deletes
 * the key through a Lua script only while its value still equals this holder, so another instance
 * or thread cannot free it.
 */
package com.jalderix.common.lock;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.data.redis.core.script.RedisScript;

/**
 * 基于Redis的分布式锁
 */
public class RedisDistributedLock extends AbstractDistributedLock {

    private static final Logger log = LoggerFactory.getLogger(RedisDistributedLock.class);

    /**
     * 仅当锁仍属于当前持有者时删除，判断与删除为一次原子操作
     */
    private static final RedisScript<Long> RELEASE_SCRIPT = new DefaultRedisScript<>(
            "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end", Long.class);

    /**
     * 持有者标识由实例和线程组成，同一线程嵌套获取不同的锁时互不覆盖
     */
    private final String instanceId = UUID.randomUUID().toString();

    private final StringRedisTemplate redisTemplate;

    public RedisDistributedLock(StringRedisTemplate redisTemplate) {
        log.info("初始化组件:[分布式锁]");
        this.redisTemplate = redisTemplate;
    }

    @Override
    public boolean lock(String key, long expire, int retryTimes, long sleepMillis) {
        boolean result = setLock(key, expire);
        // Example: retryTimes 2 gives at most three tries and two sleeps; zero or a negative value
        // gives a single try.
        while (!result && retryTimes-- > 0) {
            try {
                Thread.sleep(sleepMillis);
            } catch (InterruptedException e) {
                log.error("获取锁休眠出现异常", e);
                // An interrupt during the sleep ends the attempt with false and no further try.
                return false;
            }
            result = setLock(key, expire);
        }
        return result;
    }

    @Override
    public boolean releaseLock(String key) {
        Long result = redisTemplate.execute(RELEASE_SCRIPT, Collections.singletonList(key), holder());
        // The script returns 1 when it deleted the key and 0 when the key is missing or belongs to
        // another holder.
        return result != null && result > 0;
    }

    private boolean setLock(String key, long expire) {
        return Boolean.TRUE.equals(redisTemplate.opsForValue().setIfAbsent(key, holder(), expire, TimeUnit.MILLISECONDS));
    }

    private String holder() {
        return instanceId + ":" + Thread.currentThread().getId();
    }
}
