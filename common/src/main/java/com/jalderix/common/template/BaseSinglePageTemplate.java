/*
 * Runs a paged query through the subclass's callInner, then wraps the returned list, the total and
 * the computed page count in a success response; any exception from the query or the page math
 * goes to ExceptionUtils.handle instead.
 */
package com.jalderix.common.template;

import com.github.pagehelper.PageSerializable;
import com.jalderix.common.api.request.CommonQueryPageRequest;
import com.jalderix.common.api.response.CommonQueryPageResponse;
import com.jalderix.common.util.ExceptionUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Desc 分页模板
 **/
public abstract class BaseSinglePageTemplate<Request, DATA> {

    private static final Logger log = LoggerFactory.getLogger(BaseSinglePageTemplate.class);

    public CommonQueryPageResponse<DATA> call(CommonQueryPageRequest<Request> request) {
        try {
            PageSerializable<DATA> pageInfo = callInner(request);
            return CommonQueryPageResponse.success(pageInfo.getList(), pageInfo.getTotal() ,getPages(pageInfo.getTotal(), request));
        } catch (Exception e) {
            return ExceptionUtils.handle(request, e);
        }
    }

    public int getPages(long total, CommonQueryPageRequest request) {
        int pageSize = request.getPageSize();
        // Rounds up: a total of 25 with pageSize 10 gives 2 + 1 = 3 pages; a pageSize of 0 throws
        // ArithmeticException.
        return (int) (total / pageSize + ((total % pageSize == 0) ? 0 : 1));
    }

    protected abstract PageSerializable<DATA> callInner(CommonQueryPageRequest<Request> request) throws Exception;
}
