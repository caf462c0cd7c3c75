/*
 * Carries the answer to a paged query: a return code and message, one page of items, the total
 * item count and the page count.
 */
package com.jalderix.common.api.response;

import com.jalderix.common.api.enums.ResponseEnum;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * 通用分页应答
 */
@Data
public class CommonQueryPageResponse<T> implements Serializable {

    private String retCode;

    private String retMsg;

    private List<T> list;

    private long total;

    private int pages;

    /**
     * Code and message come from the SUCCESS entry of ResponseEnum; list, total and pages are
     * stored as given and not recomputed.
     */
    public static <T> CommonQueryPageResponse<T> success(List<T> list, long total, int pages) {
        CommonQueryPageResponse<T> response = new CommonQueryPageResponse<>();
        response.setRetCode(ResponseEnum.SUCCESS.getCode());
        response.setRetMsg(ResponseEnum.SUCCESS.getMessage());
        response.setList(list);
        response.setTotal(total);
        response.setPages(pages);
        return response;
    }
}
