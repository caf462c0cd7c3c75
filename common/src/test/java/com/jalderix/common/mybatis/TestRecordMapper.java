/*
 * Mapper for TestRecord with the common single-row methods plus batch insert.
 */
package com.jalderix.common.mybatis;

import tk.mybatis.mapper.common.Mapper;
import tk.mybatis.mapper.common.special.InsertListMapper;

public interface TestRecordMapper extends Mapper<TestRecord>, InsertListMapper<TestRecord> {
}
