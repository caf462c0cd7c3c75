/*
 * Checks against a running Redis that a held key cannot be taken again until it is released, and
 * that a lock instance other than the holder cannot release it.
 */
package com.jalderix.common.lock;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;

@SpringBootTest
class RedisDistributedLockTest {

    private static final String KEY = "TEST_LOCK:key";

    @Autowired
    private DistributedLock distributedLock;

    @Autowired
    private StringRedisTemplate redisTemplate;

    @AfterEach
    void clean() {
        redisTemplate.delete(KEY);
    }

    @Test
    void heldKeyIsTakenAgainOnlyAfterRelease() {
        assertThat(distributedLock.lock(KEY, 5000L, 0)).isTrue();
        // One retry after 10 ms still finds the key held, so this returns false.
        assertThat(distributedLock.lock(KEY, 5000L, 1, 10L)).isFalse();
        assertThat(distributedLock.releaseLock(KEY)).isTrue();
        assertThat(distributedLock.lock(KEY, 5000L, 0)).isTrue();
    }

    @Test
    void anotherInstanceCannotRelease() {
        assertThat(distributedLock.lock(KEY, 5000L, 0)).isTrue();
        // A new instance has its own random id, so its holder string differs and the script leaves
        // the key in place.
        assertThat(new RedisDistributedLock(redisTemplate).releaseLock(KEY)).isFalse();
        assertThat(redisTemplate.hasKey(KEY)).isTrue();
    }
}
