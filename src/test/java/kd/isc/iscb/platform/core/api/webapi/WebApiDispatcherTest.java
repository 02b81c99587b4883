/*
 * Starts an HTTP server on a free loopback port that counts requests to /echo. It saves a
 * connection type, a database link and a data source pointing at that server, then saves WebAPI
 * definitions under the data source. One test runs the API through WebApiDispatcher and expects a
 * licence refusal. The other builds the default invoke script from the definition and derives an
 * example HttpItem from it. Both tests require the shared counter to stay at 0, so neither test
 * may send a request.
 */
package kd.isc.iscb.platform.core.api.webapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.api.quick.HttpItem;
import kd.isc.iscb.platform.core.apic.ApicFixture;
import kd.isc.iscb.platform.core.connector.DatabaseType;
import kd.isc.iscb.platform.core.connector.webapi.WebApiConnectionFactory;
import kd.isc.iscb.util.except.IscBizException;

/**
 * WebAPI 经 WebAPI 连接调用本机 HTTP 服务（连接无许可时被拒绝）。
 */
public class WebApiDispatcherTest extends HostTestBase {
    /**
     * Shared by every test in the class: it is started once before all tests and stopped after
     * them.
     */
    static HttpServer server;
    /**
     * This counter is never reset between tests, so one request from either test would break the
     * zero check in both.
     */
    static final AtomicInteger requests = new AtomicInteger();

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the tests read it back from getAddress() for
        // the link and the expected URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", ex -> {
            requests.incrementAndGet();
            // A length of -1 means the reply has no body, so closing the exchange completes the
            // response.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    /**
     * Saves the type, then the link, then the data source, in that order because each record
     * refers to the one before it. The ApicFixture tag is unique, so each call creates a fresh
     * chain.
     */
    static DynamicObject webApiDataSource() {
        String tag = ApicFixture.number("t4w");
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("isc_connection_type");
        type.set("number", tag);
        type.set("name", tag);
        type.set("enable", "1");
        // Ties the type to WebApiConnectionFactory; its login script returns the constant
        // 'session'.
        type.set("factory_class", WebApiConnectionFactory.class.getName());
        type.set("login_script_tag", "return 'session';");
        type.set("invoke_script_tag", "return null;");
        type.set("test_script_tag", "return true;");
        SaveServiceHelper.save(new DynamicObject[] { type });
        // Has to run after the type is saved and before the link names it as its database_type.
        DatabaseType.resetEnvironment(); // 连接类型页面的“刷新环境”
        DynamicObject link = BusinessDataServiceHelper.newDynamicObject("isc_database_link");
        link.set("number", tag);
        link.set("name", tag);
        link.set("database_type", tag);
        link.set("connection_type", type);
        link.set("http_protocal", "http");
        link.set("server_ip", "127.0.0.1");
        link.set("server_port", String.valueOf(server.getAddress().getPort()));
        link.set("enable", "1");
        link.set("status", "C");
        link.set("createtime", new Timestamp(System.currentTimeMillis()));
        SaveServiceHelper.save(new DynamicObject[] { link });
        DynamicObject ds = BusinessDataServiceHelper.newDynamicObject("isc_data_source");
        ds.set("number", tag);
        ds.set("name", tag);
        ds.set("dblink", link);
        ds.set("enable", "1");
        SaveServiceHelper.save(new DynamicObject[] { ds });
        return ds;
    }

    static String echoApi(DynamicObject ds) {
        // Builds the URL from $website, $urlPath and the URL parameter k, POSTs the body as JSON
        // in UTF-8 with a 5000 ms timeout, and returns the result.
        return echoApi(ds, "return HttpAccess($website + $urlPath + '?k=' + $urlParam.k, 'POST', "
                + "String.FormatJson($body), 'UTF-8', 'application/json', null, 5000).result;");
    }

    /**
     * Saves a POST /echo WebAPI in the data source's group and returns its generated number. It
     * has one Content-Type header, a required body parameter "name" with example "ex", a body
     * parameter "from" with the fixed value "t4", and a URL parameter "k".
     */
    static String echoApi(DynamicObject ds, String invokeScript) {
        DynamicObject api = BusinessDataServiceHelper.newDynamicObject("isc_apic_webapi");
        String number = ApicFixture.number("t4w");
        api.set("number", number);
        api.set("name", number);
        api.set("enable", "1");
        api.set("status", "C");
        api.set("group", ds);
        api.set("method", "POST");
        api.set("url_path", "/echo");
        api.set("invoke_script_tag", invokeScript);
        api.set("timeout", 5000);
        DynamicObject h = api.getDynamicObjectCollection("web_req_header").addNew();
        h.set("req_h_param_name", "Content-Type");
        h.set("req_h_param_type", "string");
        h.set("req_h_param_value", "application/json");
        DynamicObjectCollection body = api.getDynamicObjectCollection("web_req_body");
        DynamicObject p = body.addNew();
        p.set("req_b_param_name", "name");
        p.set("req_b_param_type", "string");
        p.set("req_b_param_required", true);
        p.set("req_b_param_example", "ex");
        DynamicObject fixed = body.addNew();
        fixed.set("req_b_param_name", "from");
        fixed.set("req_b_param_type", "string");
        fixed.set("req_b_param_value", "t4");
        // The URL parameter k has neither a value nor an example, so the tests only check that the
        // URL contains "?k=" and nothing after it.
        DynamicObject q = api.getDynamicObjectCollection("web_url_params").addNew();
        q.set("url_param_name", "k");
        q.set("url_param_type", "string");
        SaveServiceHelper.save(new DynamicObject[] { api });
        return number;
    }

    /** WebAPI 连接按许可收费：宿主许可服务不给许可时，调用被拒绝，请求不发出。 */
    @Test
    public void callOverUnlicensedConnectionIsRefused() {
        String number = echoApi(webApiDataSource());
        // The one-entry map is copied into a HashMap, so the body handed to execute is mutable.
        Map<String, Object> body = new HashMap<String, Object>(Collections.singletonMap("name", "abc"));
        IscBizException e = assertThrows(IscBizException.class, () -> WebApiDispatcher.execute(number, body));
        assertTrue(e.getMessage().contains("许可"), e.getMessage());
        // Zero requests shows that the refusal happened before any HTTP call.
        assertEquals(0, requests.get());
    }

    /** 按定义（地址、URL参数、请求头、请求体固定值与示例值）生成默认调用脚本，按它生成的请求不发出。 */
    @Test
    public void exampleRequestIsBuiltFromDefinition() {
        DynamicObject ds = webApiDataSource();
        // The first API is saved only to read the invoke script generated from its definition,
        // since its own script is just "return null;".
        String script = WebApi.getByNumber(echoApi(ds, "return null;")).getInvokeScript();
        // A second API is saved with the generated script, and the example request is built from
        // it.
        HttpItem item = WebApi.getByNumber(echoApi(ds, script)).generateHttpItemByExampleData();
        // The script is passed as the failure message, so a mismatch prints the generated script.
        assertEquals("application/json", item.getHeaders().get("Content-Type"), script);
        assertEquals("POST", item.getHttpMethod());
        assertTrue(item.getUrl().startsWith("http://127.0.0.1:" + server.getAddress().getPort() + "/echo?k="), item.getUrl());
        // "from" takes its fixed value and "name" takes its example value.
        assertEquals("t4", item.getDataMap().get("from"));
        assertEquals("ex", item.getDataMap().get("name"));
        assertEquals(0, requests.get());
    }
}
