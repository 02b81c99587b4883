/*
 * Runs one bill query against the K3 Cloud WebAPI. It builds a single parameter map from the form
 * id, the field keys and the filter, then posts it to the given URL with the session cookie cached
 * for this connection. The raw response goes to CheckResult, which validates and unwraps it into
 * rows.
 */
package kd.isc.iscb.platform.core.connector.k3cloud;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.k3cloud.cookie.CookieCache;
import kd.isc.iscb.platform.core.connector.k3cloud.metadata.K3CloudUtil;
import kd.isc.iscb.util.misc.NetUtil;

/**
 * 调用星空单据查询接口（ExecuteBillQuery），按过滤条件查询指定字段
 */
public class K3CloudQueryBillObject {

    private final K3CloudProxyContext ctx;
    private final String formId;
    private final String url;
    private final Object fieldKeys;
    private final Object filter;

    public K3CloudQueryBillObject(K3CloudProxyContext ctx, String formId, String url, Object fieldKeys, Object filter) {
        this.ctx = ctx;
        this.formId = formId;
        this.url = url;
        this.fieldKeys = fieldKeys;
        this.filter = filter;
    }

    /**
     * @return 查询结果，每行为按 FieldKeys 顺序排列的字段值
     */
    @SuppressWarnings("unchecked")
    public List<List<Object>> invoke() {
        Map<String, Object> param = new HashMap<>(3);
        param.put("FormId", formId);
        // String.valueOf turns a null field list or filter into the text "null" instead of leaving
        // the entry out.
        param.put("FieldKeys", String.valueOf(fieldKeys));
        param.put("FilterString", String.valueOf(filter));
        // The request body is a list of arguments, so the one parameter map is wrapped in a
        // single-element list. The same list is passed to CheckResult.
        List<Object> params = Collections.<Object>singletonList(param);
        Object response = NetUtil.asyncHttpInvoke(url, K3CloudUtil.getRequestParams(params), CookieCache.get(ctx.getConfig()));
        Object result = new CheckResult(ctx, params, url).check(response);
        // A null result becomes an empty list, so callers never receive null. The cast only checks
        // that the result is a List; the element types are not checked until rows are read.
        return result == null ? Collections.<List<Object>>emptyList() : (List<List<Object>>) result;
    }
}
