/*
 * Turns a WebAPI-invocation node's configuration into a WebApiApplication attached to the node.
 * parse reads the webapi_config map from the node item, resolves the WebAPI alias to a resource id
 * and loads that API's stored configuration. It then builds four ordered maps: value getters for
 * URL parameters, request headers and request body fields, and setters that write response body
 * fields into flow variables. Each getter map prefers a fixed value over a variable expression and
 * keeps a null entry when neither is set. The body map is also filtered against the API's own body
 * definition.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.api.webapi.WebApi;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ExprGetter;
import kd.isc.iscb.platform.core.sf.ExprSetter;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.runtime.n.WebApiApplication;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.FlowBuilder;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 解析执行WebAPI
 */
public class WebApiInvokerParser implements NodeParser, Const{

    @Override
    public void parse(NodeBuilder node, Map<String, Object> item) {
        // The node title is used only to name the node in error messages.
        String title = node.getTitle();
        Map<String, Object> webapiConfig = (Map<String, Object>) item.get("webapi_config");
        // A missing webapi_config means the node was never configured in the diagram, so parsing
        // stops here with a business error.
        if (webapiConfig == null) {
            throw new IscBizException(
                    String.format(ResManager.loadKDString("WebAPI调用节点配置信息不完整，请打开流程图检查[%s]节点。", "WebApiInvokerParser_4", "isc-iscb-platform-core", new Object[0]), title));
        }
        String webapiAlias = D.s(webapiConfig.get("webapi"));
        checkWebapi(title, webapiAlias);
        FlowBuilder flowBuilder = node.getFlowBuilder();
        // The alias is resolved against the resources declared for this flow; the title is passed
        // along for error reporting.
        Resource resource = ServiceFlowParser.getResource(flowBuilder, webapiAlias, title);
        long id = resource.getId();
        WebApi webApi = WebApi.get(id);
        // getReqBody needs the WebAPI's own stored configuration to decide which body fields the
        // flow may supply.
        DynamicObject obj = webApi.getCfg();
        Map<String, ExprGetter> urlParams = getUrlParams(node, webapiConfig);
        Map<String, ExprGetter> reqHeader = getReqHeader(node, webapiConfig);
        Map<String, ExprGetter> reqBody = getReqBody(node, webapiConfig,obj);
        Map<String, ExprSetter> respBody = getRespBody(node, webapiConfig);

        // All four maps keep config order because they are LinkedHashMaps; the application
        // receives the resource id, not the WebApi object.
        WebApiApplication app = new WebApiApplication(id, urlParams, reqHeader, reqBody, respBody);
        node.biz(app);
    }

    private void checkWebapi(String title, String webapi) {
        if (StringUtil.isEmpty(webapi)) {
            throw new IscBizException(
                    String.format(ResManager.loadKDString("WebAPI调用节点[%s]的WebAPI为必填项。", "WebApiInvokerParser_5", "isc-iscb-platform-core", new Object[0]), title));
        }
    }

    /**
     * Builds getters for URL parameters, keeping an entry only when D.x accepts its param_need
     * flag. If an entry has param_fixed_value "abc" and a param_var, the fixed "abc" wins. If both
     * are empty, the key maps to null, so the parameter name still reaches the application.
     */
    private Map<String, ExprGetter> getUrlParams(NodeBuilder node, Map<String, Object> webapiConfig) {
        Map<String, Object> params = (Map<String, Object>) webapiConfig.get("urlParams");
        Map<String, ExprGetter> result = new LinkedHashMap<>(params.size());
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            Map<String, String> values = (Map<String, String>) entry.getValue();
            if (!D.x(values.get("param_need"))) {
                continue;
            }
            String fixed = values.get("param_fixed_value");
            String var = values.get("param_var");
            if (!StringUtil.isEmpty(fixed)) {
                result.put(entry.getKey(), new ExprGetter(fixed, null));
            } else if (!StringUtil.isEmpty(var)) {
                result.put(entry.getKey(), ServiceFlowParser.parseExprGetter(node.getFlowBuilder(), var));
            } else {
                result.put(entry.getKey(), null);
            }
        }
        return result;
    }

    /**
     * Applies the same rules as getUrlParams, using the header_ keys of each reqHeader entry.
     */
    private Map<String, ExprGetter> getReqHeader(NodeBuilder node, Map<String, Object> webapiConfig) {
        Map<String, Object> params = (Map<String, Object>) webapiConfig.get("reqHeader");
        Map<String, ExprGetter> result = new LinkedHashMap<>(params.size());
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            Map<String, String> values = (Map<String, String>) entry.getValue();
            if (!D.x(values.get("header_need"))) {
                continue;
            }
            String fixed = values.get("header_fixed_value");
            String var = values.get("header_var");
            if (!StringUtil.isEmpty(fixed)) {
                result.put(entry.getKey(), new ExprGetter(fixed, null));
            } else if (!StringUtil.isEmpty(var)) {
                result.put(entry.getKey(), ServiceFlowParser.parseExprGetter(node.getFlowBuilder(), var));
            } else {
                result.put(entry.getKey(), null);
            }
        }
        return result;
    }

    /**
     * Body entries are not filtered by a flag in the node config, unlike the URL and header maps.
     * needBuildGetter checks them against the API's web_req_body rows instead, so a body field the
     * API already fixes is left out entirely.
     */
    private Map<String, ExprGetter> getReqBody(NodeBuilder node, Map<String, Object> webapiConfig,DynamicObject obj) {
        DynamicObjectCollection webReqBodyEntries = obj.getDynamicObjectCollection("web_req_body");
        Map<String, Object> params = (Map<String, Object>) webapiConfig.get("reqBody");
        Map<String, ExprGetter> result = new LinkedHashMap<>(params.size());
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            Map<String, String> values = (Map<String, String>) entry.getValue();
            if(!needBuildGetter(entry.getKey(),webReqBodyEntries)){
                continue;
            }
            String fixed = values.get("body_fixed_value");
            String var = values.get("body_var");
            if (!StringUtil.isEmpty(fixed)) {
                result.put(entry.getKey(), new ExprGetter(fixed, null));
            } else if (!StringUtil.isEmpty(var)) {
                result.put(entry.getKey(), ServiceFlowParser.parseExprGetter(node.getFlowBuilder(), var));
            } else {
                result.put(entry.getKey(), null);
            }
        }
        return result;
    }

    /**
     * Returns true only when some web_req_body row with the same req_b_param_name has a
     * req_b_param_value that D.s turns into null and a pid of 0, that is, a top-level row with no
     * preset value. A name with no matching row yields false, so the node's config for it is
     * ignored. Every row is scanned, and one qualifying match is enough.
     */
    private boolean needBuildGetter(String name,DynamicObjectCollection webReqBodyEntries) {
        boolean flag = false;
        for (DynamicObject e : webReqBodyEntries) {
            if(e.getString("req_b_param_name").equals(name)){
                String value = D.s(e.get("req_b_param_value"));
                // 如果编辑了固定值，就不需要在工作流里编辑了
                if(value == null && D.l(e.get("pid")) == 0 ){
                    flag = true;
                }
            }
        }
        return flag;
    }

    /**
     * Response fields need no enable flag: every respBody entry is kept, with a setter parsed from
     * resp_body_var, or null when no variable is given.
     */
    private Map<String, ExprSetter> getRespBody(NodeBuilder node, Map<String, Object> webapiConfig) {
        Map<String, Object> params = (Map<String, Object>) webapiConfig.get("respBody");
        Map<String, ExprSetter> result = new LinkedHashMap<>(params.size());
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            Map<String, String> values = (Map<String, String>) entry.getValue();
            String var = values.get("resp_body_var");
            if (StringUtil.isEmpty(var)) {
                result.put(entry.getKey(), null);
            } else {
                result.put(entry.getKey(), ServiceFlowParser.parseExprSetter(node.getFlowBuilder(), var));
            }
        }
        return result;
    }
}
