/*
 * Tests serial-number generation on a live context with a database and Redis. Each test inserts a
 * configuration row, generates codes and checks the code text, the stored row or the Redis keys. A
 * code reads as the prefix, the formatted date and the number left-padded to the row's length. The
 * lock bean is a spy, so one test can run a second generation inside the reset lock to act as
 * another node.
 */
package com.jalderix.common.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;

import com.alibaba.fastjson.JSON;

import com.jalderix.common.dao.SerialNoMapper;
import com.jalderix.common.entity.SerialNo;
import com.jalderix.common.lock.DistributedLock;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.SpyBean;
import org.springframework.data.redis.core.StringRedisTemplate;

@SpringBootTest
class SerialNoServiceTest {

    @Autowired
    private SerialNoService serialNoService;

    @Autowired
    private SerialNoMapper serialNoMapper;

    @Autowired
    private StringRedisTemplate redisTemplate;

    @SpyBean
    private DistributedLock distributedLock;

    @AfterEach
    void clean() {
        for (String type : new String[]{"T_DAY", "T_FOREVER", "T_YESTERDAY", "T_LONG", "T_CLEAR", "T_RACE"}) {
            serialNoService.clearCode(type);
            serialNoMapper.deleteByPrimaryKey(type);
        }
    }

    /**
     * Every row gets prefix T and pattern %Y%m%d, which the tests compare against T followed by
     * today's basic ISO date.
     */
    private void insertRow(String type, String rule, int padLength, Long seqNo, LocalDate lastestDate) {
        SerialNo row = new SerialNo();
        row.setSeqCode(type);
        row.setSeqPrefix("T");
        row.setFormatPattern("%Y%m%d");
        row.setSeqLpadLength(padLength);
        row.setSeqNoResetRule(rule);
        row.setSeqNo(seqNo);
        row.setLastestDate(lastestDate);
        row.setVersion(0L);
        serialNoMapper.insert(row);
    }

    @Test
    void generatesNumbersFromTheRowAndRedis() {
        insertRow("T_DAY", "DAY", 8, null, null);
        String today = "T" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);

        assertThat(serialNoService.generateCode("T_DAY")).isEqualTo(today + "00000001");
        assertThat(serialNoService.generateCode("T_DAY")).isEqualTo(today + "00000002");
        assertThat(serialNoService.generateCode("T_DAY")).isEqualTo(today + "00000003");
        SerialNo row = serialNoMapper.selectByPrimaryKey("T_DAY");
        // The row's number stands at 1000 after three codes, and in the next test 2600 becomes
        // 3600, so the tests expect the row to hold the upper bound of a block of 1000 numbers.
        assertThat(row.getSeqNo()).isEqualTo(1000L);
        assertThat(row.getVersion()).isGreaterThan(0L);
    }

    @Test
    void foreverRowGoesOnFromItsStoredBound() {
        insertRow("T_FOREVER", "FOREVER", 8, 2600L, LocalDate.now().minusYears(1));

        // A FOREVER row is not reset by a past date: it goes on after the stored 2600 and raises
        // the bound by 1000.
        assertThat(serialNoService.generateCode("T_FOREVER")).endsWith("00002601");
        assertThat(serialNoMapper.selectByPrimaryKey("T_FOREVER").getSeqNo()).isEqualTo(3600L);
    }

    @Test
    void dayRowOfYesterdayRestartsAtOne() {
        insertRow("T_YESTERDAY", "DAY", 8, 5000L, LocalDate.now().minusDays(1));

        // A DAY row whose last date is yesterday restarts at 1 despite its stored 5000.
        assertThat(serialNoService.generateCode("T_YESTERDAY")).endsWith("00000001");
    }

    @Test
    void numberLongerThanPadFailsAndDropsTheCachedConfig() {
        // 99 already fills a pad length of 2, so the next number, 100, has three digits and must
        // fail.
        insertRow("T_LONG", "FOREVER", 2, 99L, null);

        assertThatThrownBy(() -> serialNoService.generateCode("T_LONG")).hasMessageContaining("超过限制长度");
        // The failure must also leave no cached config under this Redis key.
        assertThat(redisTemplate.hasKey("GENERATE_NO:SEQ_NO_CONF_PREFIX:T_LONG")).isFalse();
    }

    @Test
    void unknownTypeFailsNamingIt() {
        assertThatThrownBy(() -> serialNoService.generateCode("T_UNKNOWN")).hasMessageContaining("T_UNKNOWN");
    }

    @Test
    void clearCodeReportsTheKeysOfAGeneration() {
        insertRow("T_CLEAR", "DAY", 8, null, null);
        serialNoService.generateCode("T_CLEAR");

        Map<String, Boolean> cleared = serialNoService.clearCode("T_CLEAR");
        // Only keys that existed report true: after one generation the current number and the
        // config exist while the init key does not; five key kinds are reported in all.
        assertThat(cleared).containsEntry("CUR_SEQ_NO_PREFIX", true).containsEntry("SEQ_NO_CONF_PREFIX", true)
                .containsEntry("INIT_SEQ_NO_PREFIX", false).hasSize(5);
    }

    @Test
    void staleConfigTakesTheResetAnotherNodeMadeFirst() {
        insertRow("T_RACE", "DAY", 8, null, null);
        serialNoService.generateCode("T_RACE");
        // the row and the cached config of yesterday, as just before the period rollover
        LocalDate yesterday = LocalDate.now().minusDays(1);
        SerialNo row = serialNoMapper.selectByPrimaryKey("T_RACE");
        row.setLastestDate(yesterday);
        serialNoMapper.updateByPrimaryKey(row);
        String confKey = "GENERATE_NO:SEQ_NO_CONF_PREFIX:T_RACE";
        SerialNo conf = JSON.parseObject(redisTemplate.opsForValue().get(confKey), SerialNo.class);
        conf.setLastestDate(yesterday);
        redisTemplate.opsForValue().set(confKey, JSON.toJSONString(conf));
        // another node resets between this call's read of the config and its own reset
        String[] other = new String[1];
        // The first lock on the reset key runs a full generation before the real lock; the flag is
        // set before that nested call, so the nested call's own lock passes straight to the real
        // method.
        doAnswer(call -> {
            if (other[0] == null) {
                other[0] = "";
                other[0] = serialNoService.generateCode("T_RACE");
            }
            return call.callRealMethod();
        }).when(distributedLock).lock(eq("GENERATE_NO:REST_SEQ_NO_PREFIX:T_RACE"), anyLong(), anyInt());

        String today = "T" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        // The nested call resets and takes 1, so this call, still holding yesterday's config, must
        // take 2 instead of resetting again.
        assertThat(serialNoService.generateCode("T_RACE")).isEqualTo(today + "00000002");
        assertThat(other[0]).isEqualTo(today + "00000001");
    }
}
