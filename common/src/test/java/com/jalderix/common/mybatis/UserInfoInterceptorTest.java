/*
 * Runs against the Spring context with user inject enabled. It checks that inserts and updates
 * through the mapper get their user and time columns filled from the Dubbo client attachments set
 * before each test. Values the caller sets itself are kept, and updates by example and batch
 * inserts are covered too. After each test the attachments are removed and the rows are deleted
 * through an empty record.
 */
package com.jalderix.common.mybatis;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.LocalDateTime;
import java.util.Arrays;

import org.apache.dubbo.rpc.RpcContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import tk.mybatis.mapper.entity.Example;

@SpringBootTest
class UserInfoInterceptorTest {

    @Autowired
    private TestRecordMapper mapper;

    @BeforeEach
    void setUser() {
        // Set before each test, so every insert and update in it sees the same user.
        RpcContext.getClientAttachment().setAttachment("userId", "u1");
        RpcContext.getClientAttachment().setAttachment("userType", "staff");
        RpcContext.getClientAttachment().setAttachment("chineseName", "张三");
    }

    @AfterEach
    void clean() {
        RpcContext.removeClientAttachment();
        mapper.delete(new TestRecord());
    }

    @Test
    void insertAndUpdateCarryTheUserAndTime() {
        TestRecord record = new TestRecord();
        record.setName("job");
        mapper.insert(record);
        TestRecord stored = mapper.selectByPrimaryKey(record.getId());
        assertThat(stored.getCreateUser()).isEqualTo("u1");
        assertThat(stored.getCreateUsertype()).isEqualTo("staff");
        assertThat(stored.getCreateName()).isEqualTo("张三");
        assertThat(stored.getCreateTime()).isAfter(LocalDateTime.now().minusMinutes(1));
        // An insert fills only the create columns; the update columns stay null until an update.
        assertThat(stored.getUpdateUser()).isNull();

        TestRecord update = new TestRecord();
        update.setId(record.getId());
        // The update record carries only the id, so any update columns written come from the
        // inject, not from the caller.
        mapper.updateByPrimaryKeySelective(update);
        stored = mapper.selectByPrimaryKey(record.getId());
        assertThat(stored.getUpdateUser()).isEqualTo("u1");
        assertThat(stored.getUpdateName()).isEqualTo("张三");
        assertThat(stored.getUpdateTime()).isAfter(LocalDateTime.now().minusMinutes(1));
    }

    @Test
    void callerValuesWinAndExampleAndListAreFilled() {
        TestRecord own = new TestRecord();
        own.setName("own");
        own.setCreateUser("caller");
        mapper.insert(own);
        // A create user set by the caller is kept over the attachment value.
        assertThat(mapper.selectByPrimaryKey(own.getId()).getCreateUser()).isEqualTo("caller");

        TestRecord change = new TestRecord();
        change.setName("changed");
        Example byId = new Example(TestRecord.class);
        byId.createCriteria().andEqualTo("id", own.getId());
        mapper.updateByExampleSelective(change, byId);
        assertThat(mapper.selectByPrimaryKey(own.getId()).getUpdateUser()).isEqualTo("u1");

        // Both batch rows have no name, which is how the query below finds exactly these two.
        mapper.insertList(Arrays.asList(new TestRecord(), new TestRecord()));
        Example unnamed = new Example(TestRecord.class);
        unnamed.createCriteria().andIsNull("name");
        assertThat(mapper.selectByExample(unnamed)).hasSize(2)
                .allMatch(r -> "u1".equals(r.getCreateUser()) && r.getCreateTime() != null);
    }
}
