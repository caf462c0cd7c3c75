package com.jalderix.common;

import com.jalderix.common.annotation.EnableMybatisUserInject;
import com.jalderix.common.annotation.EnableSerialNo;
import com.jalderix.common.mybatis.TestRecordMapper;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;

import tk.mybatis.spring.annotation.MapperScan;

/**
 * A service as it would use this library: its own mapper, serial numbers and user inject.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
@EnableSerialNo
@EnableMybatisUserInject
@MapperScan(basePackageClasses = TestRecordMapper.class)
public class TestApplication {
}
