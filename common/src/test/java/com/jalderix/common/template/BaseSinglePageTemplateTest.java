/*
 * Unit-tests the single-page template without Spring: an anonymous subclass answers callInner from
 * a Callable, and each case checks the return code, message and paging data of the response that
 * call builds. The tests also cover the request helpers and the lookups of the response and
 * serial-number enums.
 */
package com.jalderix.common.template;

import static org.assertj.core.api.Assertions.assertThat;

import com.github.pagehelper.Page;
import com.github.pagehelper.PageSerializable;
import com.jalderix.common.api.enums.ResponseEnum;
import com.jalderix.common.api.enums.SerialNoRuleEnum;
import com.jalderix.common.api.request.CommonQueryPageRequest;
import com.jalderix.common.api.request.CommonRequest;
import com.jalderix.common.api.request.NoArgsRequest;
import com.jalderix.common.api.response.CommonQueryPageResponse;
import com.jalderix.common.exception.BizException;
import com.jalderix.common.exception.ParamException;
import com.jalderix.common.util.ReqUtils;

import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;
import org.springframework.dao.DuplicateKeyException;

class BaseSinglePageTemplateTest {

    /**
     * Always asks for page 1 of the fixed payload "query"; only the page size varies.
     */
    private static CommonQueryPageRequest<String> request(int pageSize) {
        CommonQueryPageRequest<String> request = new CommonQueryPageRequest<>();
        request.setRequest("query");
        request.setPageNum(1);
        request.setPageSize(pageSize);
        return request;
    }

    /**
     * Lets each test supply the result or exception of callInner as a lambda.
     */
    private static CommonQueryPageResponse<Integer> call(int pageSize, Callable<PageSerializable<Integer>> inner) {
        return new BaseSinglePageTemplate<String, Integer>() {
            @Override
            protected PageSerializable<Integer> callInner(CommonQueryPageRequest<String> request) throws Exception {
                return inner.call();
            }
        }.call(request(pageSize));
    }

    /**
     * Page 1 of size 10 holds 10 items out of 25 in total, so its page count is 3 (25 / 10,
     * rounded up).
     */
    private static PageSerializable<Integer> firstPage() {
        Page<Integer> page = new Page<>(1, 10);
        page.setTotal(25);
        for (int i = 0; i < 10; i++) {
            page.add(i);
        }
        return new PageSerializable<>(page);
    }

    @Test
    void callAnswersThePage() {
        CommonQueryPageResponse<Integer> response = call(10, BaseSinglePageTemplateTest::firstPage);

        assertThat(ResponseEnum.isSuccess(response.getRetCode())).isTrue();
        assertThat(response.getList()).hasSize(10);
        assertThat(response.getTotal()).isEqualTo(25);
        assertThat(response.getPages()).isEqualTo(3);
    }

    @Test
    void failuresBecomeTheirCodes() {
        CommonQueryPageResponse<Integer> param = call(10, () -> { throw new ParamException("bad page"); });
        // Parameter and business errors keep their own messages; the duplicate and unknown cases
        // are checked by code only.
        assertThat(param.getRetCode()).isEqualTo("500001");
        assertThat(param.getRetMsg()).isEqualTo("bad page");
        CommonQueryPageResponse<Integer> biz = call(10, () -> { throw new BizException("no stock"); });
        assertThat(biz.getRetCode()).isEqualTo("500003");
        assertThat(biz.getRetMsg()).isEqualTo("no stock");
        assertThat(call(10, () -> { throw new DuplicateKeyException("dup"); }).getRetCode()).isEqualTo("500002");
        assertThat(call(10, () -> { throw new IllegalStateException("boom"); }).getRetCode()).isEqualTo("999999");
        // A page size of 0 must give a failed response even though callInner returns a valid page.
        assertThat(ResponseEnum.isSuccess(call(0, BaseSinglePageTemplateTest::firstPage).getRetCode())).isFalse();
    }

    @Test
    void requestHelpersWrapTheirPayloads() {
        // converterReq is expected to carry the new payload, 42, in place of the outer request's
        // payload.
        assertThat(ReqUtils.converterReq(CommonRequest.build("outer"), 42).getRequest()).isEqualTo(42);
        assertThat(NoArgsRequest.buildCommonRequest().getRequest()).isNotNull();
    }

    @Test
    void enumsMatchOnlyExactNames() {
        // isSuccess matches only the exact code, and null gives false rather than an exception.
        assertThat(ResponseEnum.isSuccess("000000")).isTrue();
        assertThat(ResponseEnum.isSuccess("999999")).isFalse();
        assertThat(ResponseEnum.isSuccess(null)).isFalse();
        assertThat(SerialNoRuleEnum.getByName("DAY")).isEqualTo(SerialNoRuleEnum.DAY);
        // Lookup by name is case-sensitive, and null yields null.
        assertThat(SerialNoRuleEnum.getByName("day")).isNull();
        assertThat(SerialNoRuleEnum.getByName(null)).isNull();
    }
}
