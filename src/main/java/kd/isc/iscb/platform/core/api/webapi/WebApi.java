/*
 * Runtime model of one isc_apic_webapi record, built from its DynamicObject and cached through
 * CacheableObjectManager with the factory registered in the static block. The constructor reads
 * the settings, compiles the invoke script, and builds the URL, header, body and response helpers
 * plus a map of resource functions. An invocation resolves a data source, opens a connection and
 * evaluates head, body and URL parameters with the connection context merged in. It then runs the
 * script with those values and the resource functions, optionally formatting the result. License
 * state is pushed before, and popped after, each invoke entry point. The class also renders a
 * template script text and can dry-run the script on example body data to capture an HttpItem.
 */
package kd.isc.iscb.platform.core.api.webapi;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.api.quick.HttpItem;
import kd.isc.iscb.platform.core.api.quick.HttpRecorder;
import kd.isc.iscb.platform.core.cache.CacheableObjectFactory;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.webapi.ReloginFunction;
import kd.isc.iscb.platform.core.connector.webapi.WebApiConnectionFactory;
import kd.isc.iscb.platform.core.fn.ScriptFunction;
import kd.isc.iscb.platform.core.fn.ScriptFunctionManager;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;
import kd.isc.iscb.util.script.Script;

public class WebApi implements Const, ObjectSizeIgnored {
    private DynamicObject cfg;

    private long id;
    //url
    private String urlScript;
    private String charset;
    private String orginalWebSite;
    private String urlPath;
    private int timeout;
    private boolean omitEmptyParams;
    //返回信息是否需要格式化
    private boolean needFormatResult;

    private String method;

    //url参数
    private WebUrlParam webUrlParams;

    //请求头
    private WebReqHeader webReqHeader;

    //请求正文
    private WebReqBody webReqBody;

    //响应正文
    private WebRespBody webRespBody;
    //资源

    private Map<String, ScriptFunction> functions;
    //数据源ID
    private long dsId;

    /**
     * webApi调用脚本代码
     */
    private String invokeScriptTxt;

    /**
     * Compiled once in the constructor; the example run compiles its own copy with stub HTTP
     * functions.
     */
    private Script invokeScript;

    static {
        // Runs when the class loads, which any call to get or getByNumber triggers, so the cache
        // can build instances from isc_apic_webapi records.
        CacheableObjectManager.registerFactory(new CacheableObjectFactory<WebApi>() {
            @Override
            public String entityType() {
                return "isc_apic_webapi";
            }

            @Override
            public WebApi create(DynamicObject cfg) {
                return new WebApi(cfg);
            }

            @Override
            public Class<WebApi> target() {
                return WebApi.class;
            }
        });
    }

    /**
     * Delegates to the cache by id; unlike getByNumber, there is no null check here.
     */
    public static WebApi get(long id) {
        return CacheableObjectManager.get(WebApi.class, id);
    }

    /**
     * A cache miss becomes an IscBizException that names the number.
     */
    public static WebApi getByNumber(String number) {
        WebApi webApi = CacheableObjectManager.getByNumber(WebApi.class, number);
        if (webApi != null) {
            return webApi;
        } else {
            throw new IscBizException(String.format(ResManager.loadKDString("没有找到编码为【%s】的WebApi对象。","WebApi_3", "isc-iscb-platform-core"), number));
        }
    }

    public WebApi(DynamicObject dynamicObject) {
        this.cfg = dynamicObject;

        this.id = D.l(dynamicObject.get("id"));
        this.method = D.s(dynamicObject.get("method"));
        this.orginalWebSite = D.s(dynamicObject.get("url_prefix"));
        this.urlPath = D.s(dynamicObject.get("url_path"));
        this.dsId = D.l(dynamicObject.get("group_id"));
        this.timeout = D.i(dynamicObject.get("timeout"));
        String charset = D.s(dynamicObject.get("charset"));
        // Falls back to "UTF-8" when the record has no charset.
        this.charset = charset != null ? charset : "UTF-8";
        this.omitEmptyParams = D.x(dynamicObject.get("omit_empty_params"));
        this.needFormatResult = D.x(dynamicObject.get("need_format_result"));
        this.invokeScriptTxt = D.s(dynamicObject.get("invoke_script_tag"));
        this.invokeScript = Script.compile(invokeScriptTxt);


        this.webUrlParams = new WebUrlParam(dynamicObject.getDynamicObjectCollection("web_url_params"));

        // Must run after webUrlParams and urlPath are set, because generateUrlScript reads both.
        initUrl();
        this.webReqHeader = new WebReqHeader(dynamicObject.getDynamicObjectCollection("web_req_header"));
        this.webReqBody = new WebReqBody(dynamicObject.getDynamicObjectCollection("web_req_body"));
        this.webRespBody = new WebRespBody(dynamicObject.getDynamicObjectCollection("web_resp_body"));
        this.functions = initWebResource(dynamicObject);
    }

    public WebApi() {
    }


    /**
     * Maps each resource alias to the ScriptFunction found by res_ref.id. A duplicate alias keeps
     * the last one.
     */
    private Map<String, ScriptFunction> initWebResource(DynamicObject dynamicObject) {
        DynamicObjectCollection resources = dynamicObject.getDynamicObjectCollection("resources");
        Map<String, ScriptFunction> functionMap = new HashMap<String, ScriptFunction>(resources.size());
        for (DynamicObject resource : resources) {
            ScriptFunction fn = ScriptFunctionManager.getFunction(resource.getLong("res_ref.id"));
            functionMap.put(resource.getString("res_alias"), fn);
        }
        return functionMap;
    }


    private void initUrl() {
        urlScript = this.webUrlParams.generateUrlScript(urlPath);
    }

    public long getId() {
        return id;
    }

    public DynamicObject getCfg() {
        return cfg;
    }


    /**
     * The connection comes from the data source's dbLink and is closed by try-with-resources once
     * the script returns or throws.
     */
    private Object invoke(Script invokeScript, Map<String, Object> body, Map<String, Object> head, Map<String, Object> queryParam, String realDataSourceNumber) {
        DataSource dataSource = getRealDataSource(realDataSourceNumber);
        long dbLink = dataSource.getDbLink();
        try (ConnectionWrapper conwrap = ConnectionManager.getConnection(dbLink)) {
            return invokeWithConnection(invokeScript, body, head, queryParam, conwrap);
        }

    }

    private Object invokeWithConnection(Script invokeScript, Map<String, Object> body, Map<String, Object> head, Map<String, Object> queryParam, ConnectionWrapper conwrap) {
        Map<String, Object> map = new HashMap<>();
        Map<String, Object> cnCtx = genCtx(conwrap);
        // Each of head, body and URL params is evaluated on the caller's map merged with the
        // connection context.
        map.put("$head", this.webReqHeader.eval(mergeParamAndContext(head, cnCtx)));
        map.put("$body", this.webReqBody.eval(mergeParamAndContext(body, cnCtx), omitEmptyParams));
        map.put("$urlParam", this.webUrlParams.eval(mergeParamAndContext(queryParam, cnCtx)));
        // Later puts win. The connection context can replace $head, $body or $urlParam, and a
        // resource alias can shadow any earlier variable.
        map.putAll(cnCtx);
        map.put("$connection", cnCtx.get("this"));
        map.putAll(functions);
        Object eval = invokeScript.eval(map);
        // When formatting is off, the raw script result is returned unchanged.
        if (needFormatResult) {

            return this.webRespBody.eval(eval);
        } else {
            return eval;
        }
    }

    private DataSource getRealDataSource(String realDataSourceNumber) {
        DataSource dataSource;
        // A blank data source number falls back to the one configured in group_id.
        if (StringUtil.isEmpty(realDataSourceNumber)) {
            dataSource = DataSource.get(this.dsId);

        } else {
            dataSource = DataSource.get(realDataSourceNumber);
        }
        return dataSource;
    }

    /**
     * The license flag is popped in finally so the push/pop stack stays balanced even when
     * invocation throws.
     */
    Object invoke(Map<String, Object> body, Map<String, Object> head, Map<String, Object> queryParam, String realDataSourceNumber) {
        ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense(cfg));
        try {
            return invoke(invokeScript, body, head, queryParam, realDataSourceNumber);
        } finally {
            ConnectionManager.popResLicense();
        }
    }

    /**
     * Uses a connection owned by the caller, which is not closed here.
     */
    Object invokeWithConnection(Map<String, Object> body, Map<String, Object> head, Map<String, Object> queryParam, ConnectionWrapper connectionWrapper) {
        ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense(cfg));
        try {
            return invokeWithConnection(this.invokeScript, body, head, queryParam, connectionWrapper);
        } finally {
            ConnectionManager.popResLicense();
        }
    }

    public HttpItem generateHttpItemByExampleData() {
        // Pushes true whatever the real license state is, so example generation runs without a
        // resource license.
        ConnectionManager.pushResLicense(true);
        try {
            return this.innerGenerateHttpItem();
        } finally {
            ConnectionManager.popResLicense();
        }
    }

    /**
     * Header and URL params are empty maps and the body is the example map. Passing a null number
     * uses the configured data source, so a real connection is still opened while the stubbed
     * script runs.
     */
    private HttpItem innerGenerateHttpItem() {
        Map<String, Object> body = this.webReqBody.getExampleParamMap();
        HashMap<String, Object> ctx = Util.replaceHttpFunction();
        Script exampleScript = Script.compile(invokeScriptTxt, ctx);
        try {
            HttpRecorder.openRecording();
            invoke(exampleScript, body, new HashMap<>(), new HashMap<>(), null);
            return HttpRecorder.getHttpItem();
        } finally {
            HttpRecorder.closeRecording();
        }

    }

    /**
     * Only WebApiConnectionFactory connections are accepted. Relogin and $urlPath are added to the
     * context it generates. Any other factory leads to a connection-type lookup, used only for the
     * error message, followed by an IllegalArgumentException.
     */
    private Map<String, Object> genCtx(ConnectionWrapper conwrap) {
        ConnectionFactory factory = conwrap.getFactory();

        if (factory instanceof WebApiConnectionFactory) {
            WebApiConnectionFactory webApiConnectionFactory = (WebApiConnectionFactory) factory;
            Map<String, Object> ctx = webApiConnectionFactory.generateCtx(conwrap.getConfig());
            ctx.put("Relogin", new ReloginFunction(conwrap));
            ctx.put("$urlPath", urlPath);
            return ctx;

        }

        DynamicObject connType = Util.queryConnTypeByConn(conwrap.getConfig());
        throw new IllegalArgumentException(String.format(ResManager.loadKDString("只允许选择WebAPI连接类型的数据源，而当前连接类型【%1$s（%2$s）】","WebApi_4", "isc-iscb-platform-core"),
                connType.get("name"), connType.get("number")));
    }

    /**
     * Caller values go in first, so connection context keys with the same name override them. A
     * null map is allowed.
     */
    private Map<String, Object> mergeParamAndContext(Map<String, Object> map, Map<String, Object> cnCtx) {
        Map<String, Object> mergeCtx = new HashMap<>();
        if (map != null) {
            mergeCtx.putAll(map);
        }
        mergeCtx.putAll(cnCtx);
        mergeCtx.put("$connection", cnCtx.get("this"));
        return mergeCtx;
    }

    /**
     * Builds template script text in a fixed order: variable comments, URL, head, body formatting,
     * then the return statement.
     */
    public String getInvokeScript() {
        StringBuilder sb = new StringBuilder();
        appendComment(sb);
        appendUrl(sb);
        appendHeadScript(sb);
        appendFormatBodyScript(sb);
        appendInvokeScript(sb);
        return sb.toString();
    }

    private void appendHeadScript(StringBuilder sb) {
        sb.append("//head \t");
        sb.append(ResManager.loadKDString("请求头变量","WebApi_6", "isc-iscb-platform-core"));
        sb.append('\n');

        sb.append("var head = {\n");
        sb.append(this.webReqHeader.getHeaderString());
        sb.append("\n};\n");
    }

    private void appendComment(StringBuilder sb) {
        sb.append("//$body\t");
        sb.append(ResManager.loadKDString("请求体","WebApi_7", "isc-iscb-platform-core"));
        sb.append('\n');

        sb.append("//$head\t");
        sb.append(ResManager.loadKDString("请求头","WebApi_8", "isc-iscb-platform-core"));
        sb.append('\n');

        sb.append("//$urlParam\t");
        sb.append(ResManager.loadKDString("URL参数","WebApi_9", "isc-iscb-platform-core"));
        sb.append('\n');
        sb.append("//$connection\t");
        sb.append(ResManager.loadKDString("连接配置对象","WebApi_10", "isc-iscb-platform-core"));
        sb.append('\n');
        sb.append("//$session\t");
        sb.append(ResManager.loadKDString("会话信息","WebApi_11", "isc-iscb-platform-core"));
        sb.append('\n');
        sb.append("//$website\t");
        sb.append(ResManager.loadKDString("网站地址","WebApi_12", "isc-iscb-platform-core"));
        sb.append('\n');
        sb.append("//$urlPath\t");
        sb.append(ResManager.loadKDString("请求路径","WebApi_13", "isc-iscb-platform-core"));
        sb.append('\n');
    }

    private void appendFormatBodyScript(StringBuilder sb) {
        Map<String, Object> head = this.webReqHeader.getExampleParamMap();
        FormatType formatType;
        // With no body entries the default format is used; otherwise the format follows the
        // example header's content type.
        if (this.webReqBody.isEmpty()) {
            formatType = FormatType.DEFAULT;
        } else {
            formatType = this.webReqHeader.getFormatType(Util.getContentType(head));
        }
        sb.append(formatType.genScript()).append('\n');
    }

    private void appendInvokeScript(StringBuilder sb) {
        sb.append(ResManager.loadKDString("//调用并返回结果body字符串","WebApi_5", "isc-iscb-platform-core"));
        sb.append('\n');

        // The statement references url, dataStr and head, so the earlier fragments must define
        // them. E.g. method "POST", charset "UTF-8" and timeout 30 give: return HttpAccess(url,
        // "POST", dataStr, "UTF-8", null, head, 30).result;
        String returnStr = "return HttpAccess(url, \"%s\", dataStr, \"%s\", null, head, %d).result;";
        sb.append(String.format(returnStr, this.method, this.charset, this.timeout));
    }

    private void appendUrl(StringBuilder sb) {
        sb.append("//url \t");
        String tips = String.format(ResManager.loadKDString("该API的访问地址，其中原始网站的地址为 %s","WebApi_14", "isc-iscb-platform-core"), this.orginalWebSite);
        sb.append(tips);
        sb.append('\n');
        sb.append(this.getUrlScript());
    }

    /**
     * Built once in the constructor from urlPath and the URL parameters.
     */
    public String getUrlScript() {
        return urlScript;
    }


    public Map<String, Object> getBodyExample() {
        return this.webReqBody.getExampleParamMap();
    }

}
