/*
 * Generic tk.mybatis mapper giving standard CRUD operations on SerialNo rows.
 */
package com.jalderix.common.dao;

import com.jalderix.common.entity.SerialNo;

import tk.mybatis.mapper.common.Mapper;

public interface SerialNoMapper extends Mapper<SerialNo> {
}
