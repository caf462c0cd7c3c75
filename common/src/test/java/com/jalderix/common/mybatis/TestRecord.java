/*
 * Test entity mapped to the test_record table, with a database-generated id and the create and
 * update user and time columns that the user-inject tests read back.
 */
package com.jalderix.common.mybatis;

import java.time.LocalDateTime;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Table(name = "test_record")
public class TestRecord {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String name;
    private String createUser;
    private String createUsertype;
    private String createName;
    private LocalDateTime createTime;
    private String updateUser;
    private String updateName;
    private LocalDateTime updateTime;
}
