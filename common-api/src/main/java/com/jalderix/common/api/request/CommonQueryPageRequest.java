/*
 * Adds a page number and a page size to a generic request payload for paged queries.
 */
package com.jalderix.common.api.request;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 通用分页请求
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class CommonQueryPageRequest<T> extends CommonRequest<T> {

    private int pageNum;

    private int pageSize;
}
