/*
 * Calls a configured Web API from a flow node, using values computed from the running execution,
 * and writes the response back into flow variables. On each invoke it reads the API's stored
 * configuration and checks that the URL, header and body parameters bound in the flow match it.
 * The response parameters are checked too when result formatting is on. It then evaluates every
 * input getter, dispatches the call and routes the result through the response setters.
 * Mismatches, dispatch failures and assignment failures all surface as IscBizException, and the
 * WebApi looked up in the constructor is reused by every invocation.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.api.webapi.WebApi;
import kd.isc.iscb.platform.core.api.webapi.WebApiDispatcher;
import kd.isc.iscb.platform.core.sf.ExprGetter;
import kd.isc.iscb.platform.core.sf.ExprSetter;
import kd.isc.iscb.platform.core.sf.util.ExprUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;

public class WebApiApplication implements Application {
    private static final Log logger = LogFactory.getLog(WebApiApplication.class);

    private final long id;
    /**
     * Parameter name to the expression that supplies its value; the same shape is used for headers
     * and body.
     */
    private final Map<String, ExprGetter> urlParams;
    private final Map<String, ExprGetter> reqHeader;
    private final Map<String, ExprGetter> reqBody;
    /**
     * Response parameter name to the setter that stores it, or the single key "$result" when the
     * raw result is assigned whole.
     */
    private final Map<String, ExprSetter> respBody;

    private final WebApi webApi;

    public WebApiApplication(long id, Map<String, ExprGetter> urlParams, Map<String, ExprGetter> reqHeader, Map<String, ExprGetter> reqBody, Map<String, ExprSetter> respBody) {
        this.id = id;
        // Resolved once here, so each later invoke works against this same WebApi instance and
        // re-reads only its configuration.
        this.webApi = WebApi.get(this.id);
        this.urlParams = urlParams;
        this.reqHeader = reqHeader;
        this.reqBody = reqBody;
        this.respBody = respBody;
    }

    @Override
    public void compile(VariableScope scope) {

    }

    @Override
    public void invoke(Execution e) {
        DynamicObject cfg = webApi.getCfg();

        // All four checks run before any getter is evaluated, so a stale binding fails before
        // expressions run or a request is sent.
        checkUrlParams(cfg);
        checkReqHeader(cfg);
        checkReqBody(cfg);
        checkRespBody(cfg);

        Map<String, Object> body = getInputMap(e,reqBody);
        Map<String, Object> head = getInputMap(e,reqHeader);
        Map<String, Object> queryParam = getInputMap(e,urlParams);

        Object result;
        try {
            // Any Throwable from the dispatch is wrapped, and the message carries the API's number
            // so the failing configuration can be found.
            result = WebApiDispatcher.execute(webApi, body, head, queryParam);
        } catch (Throwable t) {
            String err = String.format(ResManager.loadKDString("调用WebAPI时发生异常，请检查编码为：[%s]的WebAPI数据","WebApiApplication_16","isc-iscb-platform-core",new Object[0]),cfg.getString("number"));
            throw new IscBizException(err,t);
        }

        try {
            // The same need_format_result flag decides both whether checkRespBody ran and how the
            // result is assigned here.
            setRuntimeVar(e,result,D.x(cfg.get("need_format_result")));
        }catch (Throwable t){
            // The message embeds the raw result, because an assignment failure usually stems from
            // an unexpected response shape.
            String err = String.format(ResManager.loadKDString("WebAPI节点 给响应结果赋值时发生异常，原始结果是：%s","WebApiApplication_17","isc-iscb-platform-core",new Object[0]),result);
            throw new IscBizException(err,t);
        }

    }

    /**
     * With formatting on, the result must be a Map and is spread over the named setters. Otherwise
     * the whole result goes to the "$result" setter, and nothing is assigned if no such setter is
     * bound.
     */
    private void setRuntimeVar(Execution e,Object result,boolean formatResult){
        if(formatResult){
            if(!(result instanceof Map)){
                throw new IscBizException(String.format(ResManager.loadKDString("WebAPI设置了格式化响应结果，但是返回的值不是Map结构，暂不支持赋值。返回值是：%s","WebApiApplication_18","isc-iscb-platform-core",new Object[0]),result));
            }
            varValueSetter(e,(Map<String,Object>)result);
        }else {
            ExprSetter s = respBody.get("$result");
            if(s != null){
                s.set(e,result);
            }
        }

    }

    /**
     * Each setter receives the result entry under its own name. A name absent from the result
     * yields null from Map.get and is still assigned, overwriting the variable.
     */
    private void varValueSetter(Execution e,Map<String, Object> result){
        for (Map.Entry<String, ExprSetter> entry : this.respBody.entrySet()) {
            ExprSetter s = entry.getValue();
            if(s != null){
                s.set(e,result.get(entry.getKey()));
            }
        }
    }

    private Map<String, Object> getInputMap(Execution e,Map<String, ExprGetter> params) {
        // LinkedHashMap keeps the flow's parameter order for the dispatcher, and it is presized to
        // the number of getters.
        Map<String, Object> map = new LinkedHashMap<String, Object>(params.size());
        for (Map.Entry<String, ExprGetter> entry : params.entrySet()) {
            map.put(entry.getKey(), ExprUtil.evalAssignValue(e, entry.getValue()));
        }
        return map;
    }

    private void checkUrlParams(DynamicObject webapi) {
        DynamicObjectCollection collection = webapi.getDynamicObjectCollection("web_url_params");
        Map<String, Object> names = new HashMap<String, Object>(collection.size());
        // only parameters without a fixed value have to be supplied by the flow
        for (DynamicObject dynamicObject : collection) {
            if (D.s(dynamicObject.get("url_param_value")) != null) {
                continue;
            }
            // The value 1 is only a placeholder and just the keys matter; duplicate names collapse
            // into one key, so the count can be below the row count.
            names.put(dynamicObject.getString("url_param_name"), 1);
        }

        // The size comparison runs first so the error can report both counts before the name
        // comparison.
        if (names.size() != this.urlParams.size()) {
            throw new IscBizException(String.format(ResManager.loadKDString("配置的URL参数与实际WebAPI的URL参数不匹配，可能是由于引用的WebAPI做出了修改而没有重新配置流程导致。WebAPI的URL参数个数：%1$s，流程中配置的URL参数个数是：%2$s","WebApiApplication_19","isc-iscb-platform-core",new Object[0]),names.size(),this.urlParams.size()));
        }

        if (!isAllContains(names, urlParams)) {
            throw new IscBizException(ResManager.loadKDString("配置的URL参数与实际WebAPI的URL参数不匹配，可能是由于引用的API做出了修改而没有重新配置流程导致。","WebApiApplication_6","isc-iscb-platform-core",new Object[0]));
        }
    }

    private void checkReqHeader(DynamicObject webapi) {
        DynamicObjectCollection collection = webapi.getDynamicObjectCollection("web_req_header");
        Map<String, Object> names = new HashMap<String, Object>(collection.size());
        for (DynamicObject dynamicObject : collection) {
            // Header rows carrying a fixed value are excluded, exactly as for URL parameters.
            if (D.s(dynamicObject.get("req_h_param_value")) != null) {
                continue;
            }
            names.put(dynamicObject.getString("req_h_param_name"), 1);
        }

        if (names.size() != this.reqHeader.size()) {
            throw new IscBizException(String.format(ResManager.loadKDString("配置的请求头参数与实际WebAPI的请求头参数不匹配，可能是由于引用的WebAPI做出了修改而没有重新配置流程导致。WebAPI的请求头参数个数：%1$s，流程中配置的请求头参数个数是：%2$s","WebApiApplication_20","isc-iscb-platform-core",new Object[0]),names.size(),this.reqHeader.size()));
        }

        if (!isAllContains(names, reqHeader)) {
            throw new IscBizException(ResManager.loadKDString("配置的请求头参数与实际WebAPI的请求头参数不匹配，可能是由于引用的WebAPI做出了修改而没有重新配置流程导致。","WebApiApplication_9","isc-iscb-platform-core",new Object[0]));
        }
    }

    private void checkReqBody(DynamicObject webapi){
        DynamicObjectCollection collection = webapi.getDynamicObjectCollection("web_req_body");
        Map<String, Object> names = new HashMap<String, Object>(collection.size());
        // only top-level parameters without a fixed value are counted
        for (DynamicObject dynamicObject : collection) {
            String name = D.s(dynamicObject.get("req_b_param_name"));
            String value = D.s(dynamicObject.get("req_b_param_value"));
            // Rows with a non-zero pid are excluded, so only entries with pid 0 and no fixed value
            // must be bound by the flow.
            if (value != null || D.l(dynamicObject.get("pid")) != 0) {
                continue;
            }
            names.put(name, 1);
        }

        if (names.size() != this.reqBody.size()) {
            throw new IscBizException(String.format(ResManager.loadKDString("配置的请求体参数与实际WebAPI的请求体参数不匹配，可能是由于引用的WebAPI做出了修改而没有重新配置流程导致。WebAPI的请求体参数个数：%1$s，流程中配置的请求体参数个数是：%2$s","WebApiApplication_21","isc-iscb-platform-core",new Object[0]),names.size(),this.reqBody.size()));
        }

        if (!isAllContains(names, reqBody)) {
            throw new IscBizException(ResManager.loadKDString("配置的请求体参数与实际WebAPI的请求体参数不匹配，可能是由于引用的WebAPI做出了修改而没有重新配置流程导致。","WebApiApplication_12","isc-iscb-platform-core",new Object[0]));
        }
    }

    private void checkRespBody(DynamicObject webapi){
        // With formatting off, only "$result" is used, so the named response parameters are not
        // compared.
        if (!D.x(webapi.get("need_format_result"))){
            return ;
        }

        DynamicObjectCollection collection = webapi.getDynamicObjectCollection("web_resp_body");
        Map<String, Object> names = new HashMap<String, Object>(collection.size());
        for (DynamicObject dynamicObject : collection) {
            String name = D.s(dynamicObject.get("resp_b_param_name"));
            // Response rows have no fixed-value column here, so the pid filter is the only
            // exclusion.
            if (D.l(dynamicObject.get("pid")) != 0) {
                continue;
            }
            names.put(name, 1);
        }

        if (names.size() != this.respBody.size()) {
            throw new IscBizException(String.format(ResManager.loadKDString("配置的响应结果参数与实际WebAPI的响应结果参数不匹配，可能是由于引用的WebAPI做出了修改而没有重新配置流程导致。WebAPI的响应结果参数个数：%1$s，流程中配置的响应结果参数个数是：%2$s","WebApiApplication_22","isc-iscb-platform-core",new Object[0]),names.size(),this.respBody.size()));
        }

        if (!isAllContainsOut(names, respBody)) {
            throw new IscBizException(ResManager.loadKDString("配置的响应结果参数与实际WebAPI的响应结果参数不匹配，可能是由于引用的WebAPI做出了修改而没有重新配置流程导致。","WebApiApplication_15","isc-iscb-platform-core",new Object[0]));
        }
    }

    /**
     * Counts how many flow keys appear among the configured names and requires that count to equal
     * the configured size. For example, configured {a,b} with flow {a,c} gives a count of 1, not
     * 2, and fails. Combined with the earlier equal-size check, this means the two name sets are
     * identical.
     */
    private boolean isAllContains(Map<String, Object> map, Map<String, ExprGetter> maps){
        int count = 0;
        for(Map.Entry<String,ExprGetter> entry : maps.entrySet()){
            if (map.containsKey(entry.getKey())){
                count++;
            }
        }
        return count == map.size();
    }

    /**
     * Same comparison as isAllContains, for the setter map used by the response parameters.
     */
    private boolean isAllContainsOut(Map<String, Object> map, Map<String, ExprSetter> maps){
        int count = 0;
        for(Map.Entry<String,ExprSetter> entry : maps.entrySet()){
            if (map.containsKey(entry.getKey())){
                count++;
            }
        }
        return count == map.size();
    }

}
