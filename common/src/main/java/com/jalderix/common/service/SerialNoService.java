/*
 * Issues formatted serial numbers per type code, using a shared Redis counter for speed and a
 * database row as the authority on how far numbers may go. Each call reads the type's config from
 * Redis, or builds it from the database under a lock. It then increments the counter and checks
 * the value against the cached upper bound. When fewer than the threshold remain, it extends the
 * bound by one batch, then joins prefix, date text and zero-padded number. The row's version field
 * works as an optimistic lock, so only one node extends or resets a block. For day, month or year
 * rules the Redis config expires at the period end, which makes the next call restart the counter.
 */
package com.jalderix.common.service;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;
import com.jalderix.common.api.enums.SerialNoRuleEnum;
import com.jalderix.common.dao.SerialNoMapper;
import com.jalderix.common.entity.SerialNo;
import com.jalderix.common.lock.DistributedLock;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.TemporalAdjusters;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

import tk.mybatis.mapper.entity.Example;

@Service
public class SerialNoService {

    private static final Logger log = LoggerFactory.getLogger(SerialNoService.class);

    private static final String FLAG_PREFIX = "GENERATE_NO";
    /**
     * 预留缓存数的阀值：低于一定的缓存数字则进行扩容获取大量新的缓存
     */
    private static final int CAPACITY_THRESHOLD = 500;
    /**
     * 没次扩容获取的数量
     */
    private static final Long BATCH_SIZE = 1000L;
    /**
     * 重试次数
     */
    private static final int RETRY_LIMIT = 3;
    /**
     * 重试休眠时间
     */
    private static final long RETRY_TIME = 3000L;

    private SerialNoMapper serialNoMapper;
    private StringRedisTemplate redisTemplate;
    private DistributedLock distributedLock;

    public SerialNoService(SerialNoMapper serialNoMapper, StringRedisTemplate redisTemplate, DistributedLock distributedLock) {
        log.info("初始化组件:[发号器]");
        this.serialNoMapper = serialNoMapper;
        this.redisTemplate = redisTemplate;
        this.distributedLock = distributedLock;
    }


    /**
     * Deletes all five Redis keys of a type, lock keys included, and reports per key name whether
     * a key was removed. The next generateCode then rebuilds the config from the database and,
     * unless a reset is due, seeds the counter with the stored upper bound, skipping the rest of
     * the old block.
     */
    public Map<String, Boolean> clearCode(String typeEnum) {
        Map<String, Boolean> maps = Maps.newHashMap();
        for (RedisKey key : RedisKey.values()) {
            boolean result = redisTemplate.delete(getRedisKey(typeEnum, key));
            maps.put(key.name(), result);
        }
        log.info("clear:[{}]", maps);
        return maps;
    }

    /**
     * NOT_SUPPORTED runs this outside any caller transaction, so the versioned database updates
     * made while allocating blocks are not tied to the caller's transaction and a caller rollback
     * does not undo them.
     */
    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public String generateCode(String typeEnum) {

        // Starts at zero; getCacheAvailableSerialNo adds one before each lookup, so retries stop
        // after the third lookup.
        int retryNum = 0;
        //获取可用配置
        SerialNo cacheSerialNo = getCacheAvailableSerialNo(typeEnum, retryNum);
        // Null here means initialisation, reset or extension could not get its lock or win its
        // update within the retries, so the call fails instead of issuing a number.
        Assert.notNull(cacheSerialNo, "系统错误，没有可用的序号");
        //生成序号
        String seqKey = getRedisKey(typeEnum, RedisKey.CUR_SEQ_NO_PREFIX);
        // INCR is atomic across nodes, so callers sharing this counter never receive the same
        // value; Redis creates a missing key at 0 and returns 1.
        Long seqNo = redisTemplate.opsForValue().increment(seqKey);
        //检查序号是否正确
        checkSeq(seqNo, cacheSerialNo, typeEnum);
        //检验扩容
        checkCapacity(seqNo, cacheSerialNo, typeEnum);
        //聚合结果
        return aggregateResult(seqNo, cacheSerialNo);
    }

    /**
     * 聚合序列结果
     * 例如:T + %Y-%m-%d + 8位 (seqPrefix + formatPattern + 序号)
     *
     * @param seqNo
     * @param cacheSerialNo
     * @return
     */
    private String aggregateResult(Long seqNo, SerialNo cacheSerialNo) {

        // Builds prefix, date text and the counter padded with leading zeros to seqLpadLength:
        // prefix T, no pattern, counter 42 and length 8 give T00000042. leftPad never truncates,
        // so checkSeq rejects over-long counters beforehand.
        StringBuilder result = new StringBuilder();
        result.append(cacheSerialNo.getSeqPrefix());
        result.append(formatPattern(cacheSerialNo.getLastestDate(), cacheSerialNo.getFormatPattern()));
        result.append(StringUtils.leftPad(seqNo.toString(), cacheSerialNo.getSeqLpadLength(), "0"));

        String resultStr = result.toString();
        log.info("generateCode:{}", resultStr);

        return resultStr;
    }

    /**
     * 格式化生成替换内容
     *
     * @param lastDate
     * @param pattern
     * @return
     */
    private String formatPattern(LocalDate lastDate, String pattern) {

        // A blank pattern contributes nothing, leaving just prefix and padded counter.
        if (StringUtils.isNotBlank(pattern)) {

            if (lastDate == null) {
                // A config never stamped with a date formats with today's date.
                lastDate = LocalDate.now();
            }

            // Only %Y, %m and %d are replaced; month and day get a leading zero (3 becomes 03),
            // the year is written in full, and other text in the pattern stays as is.
            return pattern.replace("%Y", String.valueOf(lastDate.getYear()))
                    .replace("%m", StringUtils.leftPad(String.valueOf(lastDate.getMonthValue()), 2, "0"))
                    .replace("%d", StringUtils.leftPad(String.valueOf(lastDate.getDayOfMonth()), 2, "0"));
        }

        return "";
    }

    //检查扩容
    private void checkCapacity(Long seqNo, SerialNo cacheSerialNo, String typeEnum) {
        // Numbers left in the current block: with a cached bound of 2000 and counter 1600, 400
        // remain, below 500, so extension is attempted; at counter 1400, 600 remain and nothing
        // happens.
        long size = cacheSerialNo.getSeqNo() - seqNo;
        log.info("[{}]:缓存上限:[{}],剩余数:[{}]", typeEnum, cacheSerialNo.getSeqNo(), size);
        if (size < CAPACITY_THRESHOLD) {
            //获取最新配置
            SerialNo serialNo = serialNoMapper.selectByPrimaryKey(typeEnum);
            Assert.notNull(serialNo, "获取序号配置失败，请检查数据库配置：" + typeEnum);
            //版本对比
            if (serialNo.getVersion().equals(cacheSerialNo.getVersion())) {
                // A null result (lock busy or update lost) is not an error here: the number just
                // issued is still valid and a later call tries again.
                SerialNo result = capacitySerialNo(serialNo, typeEnum);
                if (result != null) {
                    log.info("扩容完成:[{}]", typeEnum);
                }
            } else {
                log.info("版本[{}]:[{}]不一致， 不扩容", cacheSerialNo.getVersion(), serialNo.getVersion());
            }
        }
    }

    /**
     * Key kinds per type: the live counter, the cached JSON config, and three lock keys for
     * initialisation, reset and extension.
     */
    enum RedisKey {
        CUR_SEQ_NO_PREFIX,
        SEQ_NO_CONF_PREFIX,
        INIT_SEQ_NO_PREFIX,
        REST_SEQ_NO_PREFIX,
        CAPACITY_SEQ_NO_PREFIX
    }


    /**
     * 进行扩容操作
     *
     * 扩容失败可能性:获取分布式锁（并发）失败, 数据库修改失败（被其他进程修改）, 其他异常
     *
     * @param serialNo
     * @param typeEnum
     * @return
     */
    private SerialNo capacitySerialNo(SerialNo serialNo, String typeEnum) {
        //扩容获取分布式锁
        String lockKey = getRedisKey(typeEnum, RedisKey.CAPACITY_SEQ_NO_PREFIX);
        // This lock key is separate from the init and reset locks, so initSerialNo can call this
        // method while holding its own lock.
        boolean tryLock = distributedLock.lock(lockKey, 1500L, 0);
        if (tryLock) {
            log.info("开始扩容");
            try {
                Long originVersion = serialNo.getVersion();
                // A row with no stored bound counts as 0, so its first block ends at 1000.
                Long originSeqNo = serialNo.getSeqNo() == null ? 0L : serialNo.getSeqNo();
                //计算需要新增后的数字
                Long newSeqNo = originSeqNo + BATCH_SIZE;
                //修改数据[版本] 原子处理
                Example example = new Example(SerialNo.class);
                // The update matches only the version read above; if another node changed the row
                // first, count is 0 and nothing is written to Redis.
                example.createCriteria().andEqualTo("version", originVersion)
                        .andEqualTo("seqCode", serialNo.getSeqCode());
                //重置版本
                serialNo.setVersion(originVersion + 1L);
                //配置重置，便于放入Redis
                serialNo.setSeqNo(newSeqNo);
                serialNo.setLastestDate(LocalDate.now());
                serialNo.setSeqVal(aggregateResult(newSeqNo, serialNo));

                int count = serialNoMapper.updateByExample(serialNo, example);
                if (count > 0) {
                    redisTemplate.execute(new RedisCallback<List<Object>>() {
                        @Override
                        public List<Object> doInRedis(RedisConnection connection) throws DataAccessException {
                            // Both writes go in one pipeline. SETNX leaves a live counter
                            // untouched, so an extension only raises the bound; a missing counter
                            // is seeded with the old bound, and the next INCR continues above it.
                            connection.openPipeline();
                            //重置缓存序号，其他节点的序号会将小于此序号，直到最高的新序号才可用
                            connection.setNX(RedisSerializer.string().serialize(getRedisKey(typeEnum, RedisKey.CUR_SEQ_NO_PREFIX)), RedisSerializer.string().serialize(originSeqNo.toString()));
                            //缓存配置
                            setRedisConf(connection, serialNo, typeEnum);
                            return connection.closePipeline();
                        }
                    });
                    log.info("[{}]:缓存上限：[{}], 扩容完毕", serialNo.getSeqCode(), serialNo.getSeqNo());
                    return serialNo;
                } else {
                    log.error("扩容修改序号失败");
                }
            } finally {
                // Released in finally so a lost update or an exception does not leave the lock
                // held.
                distributedLock.releaseLock(lockKey);
            }
        } else {
            log.info("获锁失败，跳过扩容");
        }
        // Null covers both a busy lock and a lost version race.
        return null;
    }

    /**
     * 快速排除相关错误：
     * 1.生成序号范围不对，可能是redis清空导致的
     *
     * @param seq
     * @param serialNo
     * @param typeEnum
     */
    private void checkSeq(Long seq, SerialNo serialNo, String typeEnum) {
        // Any failed check clears the Redis config and counter before rethrowing, so the next call
        // rebuilds both from the database.
        try {
            Assert.notNull(seq, "生成序号为null");
            Assert.isTrue(seq > 0, "生成序号为负数");
            Assert.isTrue(seq <= serialNo.getSeqNo(), "生成序号超过上限");
            // Guards the padding: with seqLpadLength 4, counter 10000 has five digits and is
            // rejected rather than widening the number.
            Assert.isTrue(seq.toString().length() <= serialNo.getSeqLpadLength(), "生成序号超过限制长度");
        } catch (Exception e) {
            //清除缓存，等待重新初始化
            clearCacheSerialNo(typeEnum);
            throw e;
        }
    }

    /**
     * 初始化序号，
     * 1.获取初始化的序号配置
     * 2.判断重置，循环重试
     * 3.设置当前遍块
     *
     * @param typeEnum
     * @param retryNum
     * @return
     */
    private SerialNo initSerialNo(String typeEnum, int retryNum) {

        // Runs when Redis has no usable config. Under the init lock it reads the row and performs
        // a due reset, or else allocates a fresh block through capacitySerialNo. If the lock is
        // busy, it waits and re-reads Redis, where the holder may have stored the config.
        log.info("初始化");
        String lockKey = getRedisKey(typeEnum, RedisKey.INIT_SEQ_NO_PREFIX);
        //获取初始化锁
        boolean tryLock = distributedLock.lock(lockKey, 15000L, 0);
        if (tryLock) {
            try {
                SerialNo serialNo = serialNoMapper.selectByPrimaryKey(typeEnum);
                Assert.notNull(serialNo, "获取序号配置失败，请检查数据库配置：" + typeEnum);
                SerialNo check = checkRestGet(serialNo, typeEnum, retryNum);
                if (check != null) {
                    return check;
                }
                // capacitySerialNo may still return null if its own lock or update fails; that
                // null reaches the assertion in generateCode.
                return capacitySerialNo(serialNo, typeEnum);
            } finally {
                distributedLock.releaseLock(lockKey);
            }
        }
        //retry
        return retry(typeEnum, retryNum);
    }

    /**
     * Deletes only the config and counter, leaving lock keys, so the next lookup finds no config
     * and goes through initSerialNo.
     */
    private void clearCacheSerialNo(String typeEnum) {

        //清除当前缓存
        redisTemplate.execute(new RedisCallback<List<Object>>() {
            @Override
            public List<Object> doInRedis(RedisConnection connection) throws DataAccessException {
                connection.openPipeline();
                //清除配置，下一次获取重新初始化
                connection.del(RedisSerializer.string().serialize(getRedisKey(typeEnum, RedisKey.SEQ_NO_CONF_PREFIX)));
                //清除当前缓存序号
                connection.del(RedisSerializer.string().serialize(getRedisKey(typeEnum, RedisKey.CUR_SEQ_NO_PREFIX)));
                return connection.closePipeline();
            }
        });
    }

    /**
     * Restarts numbering for a new period: the bound goes back to BATCH_SIZE, the date to today
     * and the version up by one, and the counter is set to 0 so the next number is 1.
     */
    private SerialNo resetSerialNo(String typeEnum, int retryNum) {

        log.info("重置序号");
        //重置锁
        String lockKey = getRedisKey(typeEnum, RedisKey.REST_SEQ_NO_PREFIX);
        boolean tryLock = distributedLock.lock(lockKey, 15000L, 0);
        if (tryLock) {
            try {
                SerialNo serialNo = serialNoMapper.selectByPrimaryKey(typeEnum);
                Assert.notNull(serialNo, "获取序号配置失败，请检查数据库配置：" + typeEnum);

                Long originVersion = serialNo.getVersion();
                serialNo.setVersion(originVersion + 1);

                serialNo.setSeqNo(BATCH_SIZE);
                serialNo.setLastestDate(LocalDate.now());
                serialNo.setSeqVal(aggregateResult(BATCH_SIZE, serialNo));

                Example example = new Example(SerialNo.class);
                example.createCriteria().andEqualTo("seqCode", serialNo.getSeqCode())
                        .andEqualTo("version", originVersion);
                // Adds (lastestDate <> today OR lastestDate IS NULL) to the match, so a second
                // node arriving the same day updates no row and falls back to re-reading the
                // config the first node stored.
                example.and().andNotEqualTo("lastestDate", LocalDate.now()).orIsNull("lastestDate");

                int count = serialNoMapper.updateByExample(serialNo, example);
                if (count > 0) {
                    redisTemplate.execute(new RedisCallback<List<Object>>() {
                        @Override
                        public List<Object> doInRedis(RedisConnection connection) throws DataAccessException {
                            connection.openPipeline();
                            // Unlike the SETNX used when extending, this SET overwrites the
                            // counter, since numbering restarts for the new period.
                            connection.set(RedisSerializer.string().serialize(getRedisKey(typeEnum, RedisKey.CUR_SEQ_NO_PREFIX)), RedisSerializer.string().serialize("0"));
                            setRedisConf(connection, serialNo, typeEnum);
                            return connection.closePipeline();
                        }
                    });
                    return serialNo;
                } else {
                    // The row was already reset today or its version changed. The lock is released
                    // and the config is read again, as another node has published the new one.
                    log.info("重置序号更新数据库失败");
                }
            } finally {
                distributedLock.releaseLock(lockKey);
            }
        } else {
            // Lock held elsewhere: wait, then take the config its holder stores.
            return retry(typeEnum, retryNum);
        }
        return retry(typeEnum, retryNum);
    }

    /**
     * Stores the config as JSON; for day, month or year rules it expires at the period end, so the
     * first call after the boundary finds it missing and checks for a reset; other rules keep it
     * without expiry.
     */
    private void setRedisConf(RedisConnection connection, SerialNo serialNo, String typeEnum) {

        byte[] conf = RedisSerializer.string().serialize(JSON.toJSONString(serialNo));

        Long expire = getExpireSeconds(serialNo.getSeqNoResetRule());
        if (expire != null) {
            log.info(" rule:{},  expire:{}", serialNo.getSeqNoResetRule(), expire);
            connection.setEx(RedisSerializer.string().serialize(getRedisKey(typeEnum, RedisKey.SEQ_NO_CONF_PREFIX)), expire,
                    conf);
        } else {
            connection.set(RedisSerializer.string().serialize(getRedisKey(typeEnum, RedisKey.SEQ_NO_CONF_PREFIX)), conf);
        }
    }

    /**
     * Seconds from now to 23:59:59.999999999 of today, of the month's last day or of the year's
     * last day; at 23:00 under DAY this gives 3599, as the division truncates. Other rules and
     * unknown names give null.
     */
    private Long getExpireSeconds(String restRuleStr) {

        SerialNoRuleEnum restRule = SerialNoRuleEnum.getByName(restRuleStr);
        if (restRule != null) {
            LocalDateTime now = LocalDateTime.now();
            LocalDateTime lastDayTime = LocalDateTime.of(LocalDate.now(), LocalTime.MAX);

            LocalDateTime end = null;
            switch (restRule) {
                case DAY:
                    end = LocalDateTime.of(LocalDate.now(), LocalTime.MAX);
                    break;
                case MONTH:
                    end = lastDayTime.with(TemporalAdjusters.lastDayOfMonth());
                    break;
                case YEAR:
                    end = lastDayTime.with(TemporalAdjusters.lastDayOfYear());
                    break;
                default:
                    return null;
            }
            return Duration.between(now, end).toMillis() / 1000;
        }
        return null;
    }

    /**
     * 重试获取redis 配置
     *
     * @param typeEnum
     * @param retryNum
     * @return
     */
    private SerialNo retry(String typeEnum, int retryNum) {

        // Sleeps before checking the limit, so even the final refusal costs a 3 second wait.
        // retryNum counts lookups already made: 1 and 2 lead to another lookup, while 3 ends with
        // null, giving at most three lookups per generateCode call.
        try {
            log.info("进入休眠等待重试");
            Thread.sleep(RETRY_TIME);
            if (retryNum < RETRY_LIMIT) {
                return getCacheAvailableSerialNo(typeEnum, retryNum);
            } else {
                log.info("超过最大重试次数");
            }
        } catch (InterruptedException e) {
            // An interrupt ends the retries with null, which generateCode turns into its assertion
            // failure.
            log.error("休眠出现异常", e);
        }
        return null;
    }

    /**
     * Each call counts as one attempt: a present config is parsed and checked for a due reset, and
     * a missing one sends the work to initSerialNo.
     */
    private SerialNo getCacheAvailableSerialNo(String typeEnum, int retryNum) {

        retryNum = retryNum + 1;

        if (retryNum > 1) {
            log.info("第{}次获取配置", retryNum);
        }

        String confKey = getRedisKey(typeEnum, RedisKey.SEQ_NO_CONF_PREFIX);
        String jsonConfStr = redisTemplate.opsForValue().get(confKey);
        // Blank also covers a config key that expired at its period end.
        if (StringUtils.isBlank(jsonConfStr)) {
            //初始化进入递归
            return initSerialNo(typeEnum, retryNum);
        }
        try {
            SerialNo serialNo = JSON.parseObject(jsonConfStr, SerialNo.class);
            SerialNo check = checkRestGet(serialNo, typeEnum, retryNum);
            // checkRestGet is non-null after a reset, its own or, through a retry, another node's.
            // Otherwise no reset is due and the cached config is used as is.
            if (check == null) {
                return serialNo;
            } else {
                return check;
            }
        } catch (Exception e) {
            // Besides JSON errors, this also catches failures inside a reset, such as the
            // missing-row assertion; in each case it drops the cache and initialises again from
            // the database.
            log.error("解析序号配置异常", e);
            clearCacheSerialNo(typeEnum);
            return initSerialNo(typeEnum, retryNum);
        }
    }

    /**
     * 检查是否重置，过期等规则
     *
     * @param serialNo
     * @param typeEnum
     * @param retryNum
     * @return
     */
    private SerialNo checkRestGet(SerialNo serialNo, String typeEnum, int retryNum) {

        // Returns null when no reset is due (FOREVER or unknown rules included) and also when a
        // due reset runs out of retries. Otherwise it returns the config stored by the reset or
        // read back by a retry.
        SerialNoRuleEnum resetRule = SerialNoRuleEnum.getByName(serialNo.getSeqNoResetRule());

        if (resetRule != null) {
            LocalDate now = LocalDate.now();
            int nowYear = now.getYear();
            int nowMonth = now.getMonthValue();
            int nowDay = now.getDayOfMonth();

            switch (resetRule) {
                case FOREVER:
                    break;
                case DAY:
                    //上一次处理时间为空 或 年月日任何一个不相同，需重置
                    if (serialNo.getLastestDate() == null || (nowYear != serialNo.getLastestDate().getYear())
                            || nowMonth != serialNo.getLastestDate().getMonthValue()
                            || nowDay != serialNo.getLastestDate().getDayOfMonth()) {
                        return resetSerialNo(typeEnum, retryNum);
                    }
                    break;
                case MONTH:
                    //上一次处理时间为空 或 年月任何一个不相同，需重置
                    if (serialNo.getLastestDate() == null || (nowYear != serialNo.getLastestDate().getYear())
                            || nowMonth != serialNo.getLastestDate().getMonthValue()) {
                        return resetSerialNo(typeEnum, retryNum);
                    }
                    break;
                case YEAR:
                    //上一次处理时间为空 或 年任何一个不相同，需重置
                    if (serialNo.getLastestDate() == null || nowYear != serialNo.getLastestDate().getYear()) {
                        return resetSerialNo(typeEnum, retryNum);
                    }
                    break;
                default:
                    log.info("默认不重置");
            }
        }
        return null;
    }

    /**
     * Keys look like GENERATE_NO:CUR_SEQ_NO_PREFIX:ORDER for type ORDER, so each type has its own
     * counter, config and locks.
     */
    private String getRedisKey(String type, RedisKey redisKey) {
        return String.join(":", FLAG_PREFIX, redisKey.name(), type);
    }

}
