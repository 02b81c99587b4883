/*
 * Tests Kingdee-product connections against in-process HTTP stubs started on a free port. For each
 * product, a correctly configured link must pass ConnectionManager.test, and one with a wrong
 * password must fail with the connector's own message. Metadata sync must then list the stub's
 * objects with a known field, and the speed test must report its timed rounds. The k3cloud test
 * has no speed check. The EAS links are remotely deployed before testing, and the ierp and
 * database-proxy cases need extra setup: a login property for ierp, a key file for the proxy.
 */
package kd.isc.iscb.platform.core.meta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.RemoteDb;
import kd.isc.iscb.platform.core.connector.db_proxy.Util;
import kd.isc.iscb.platform.core.dc.DataCopyOpenApi;
import kd.isc.iscb.platform.core.factory.FactoryManager;
import kd.isc.iscb.platform.core.network.NetSpeedTestUtil;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.network.CheckResult;
import stubs.kingdee.DbProxy;
import stubs.kingdee.Eas;
import stubs.kingdee.Ierp;
import stubs.kingdee.K3Cloud;

/**
 * 金蝶产品的连接（星空、EAS、另一苍穹、数据库代理）对进程内启动的替身（stubs.kingdee）：
 * 连接测试通过，密码错误时报连接器自己的错，元数据同步列出替身的对象及其字段，网速测试报各次耗时（星空不支持）。
 */
public class KingdeeConnectionsTest extends HostTestBase {

    @Test
    public void k3cloud() throws Exception {
        // Port 0 lets the system choose a free port, which link then reads from the server
        // address.
        HttpServer http = K3Cloud.start(0);
        try {
            DynamicObject good = link("k3cloud", http, null, K3Cloud.USER, K3Cloud.PASSWORD, "data_center", K3Cloud.DATA_CENTER,
                    "web_app", "/k3cloud/");
            ConnectionManager.test(good.getLong("id"));
            DynamicObject bad = link("k3cloud", http, null, K3Cloud.USER, "wrong", "data_center", K3Cloud.DATA_CENTER,
                    "web_app", "/k3cloud/");
            // Each listed fragment must appear somewhere in the cascaded exception message.
            assertRefused(bad, "调用星空WEBAPI登录接口失败", "用户名或密码错误");
            // Three objects are expected, including BD_MATERIAL and BD_Customer, and BD_MATERIAL
            // must expose FNumber.
            assertSynced(good, 3, "BD_MATERIAL", "FNumber", "BD_Customer");
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void eas() throws Exception {
        HttpServer http = Eas.start(0);
        try {
            // The link is deployed to the EAS stub before it is tested, and the proxy user is the
            // current user.
            DynamicObject good = deploy(link("eas", http, null, Eas.USER, Eas.PASSWORD, "data_center", Eas.DATA_CENTER,
                    "ierp_proxy_user", proxyUser()));
            ConnectionManager.test(good.getLong("id"));
            DynamicObject bad = deploy(link("eas", http, null, Eas.USER, "wrong", "data_center", Eas.DATA_CENTER,
                    "ierp_proxy_user", proxyUser()));
            assertRefused(bad, "Test: {error_code=401", "用户名或密码错误");
            assertSynced(good, 2, "com.kingdee.eas.basedata.master.material.app.Material", "number",
                    "com.kingdee.eas.basedata.master.cssp.app.Customer");
            assertSpeedTested(good);
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void ierp() throws Exception {
        HttpServer http = Ierp.start(0);
        // 对方苍穹不支持免密登录：代理用户登录时带上密码（连接的 newpwd）
        System.setProperty("login_api_is_support_non_password", "false");
        try {
            Object[] cfg = { "web_app", "/ierp", "account", Ierp.ACCOUNT_ID, "tenant", Ierp.TENANT, "appid", Ierp.APP_ID,
                    "appsecret", Ierp.APP_SECRET, "ierp_proxy_user", proxyUser() };
            DynamicObject good = link("ierp", http, null, Ierp.USER, null, cfg);
            // The ierp password goes in newpwd rather than the link's password, so the link is
            // saved again before testing.
            good.set("newpwd", Ierp.PASSWORD);
            SaveServiceHelper.save(new DynamicObject[] { good });
            ConnectionManager.test(good.getLong("id"));
            DynamicObject bad = link("ierp", http, null, Ierp.USER, null, cfg);
            bad.set("newpwd", "wrong");
            SaveServiceHelper.save(new DynamicObject[] { bad });
            assertRefused(bad, "登录失败，请检查集成云“连接配置”上登记的代理用户或密码是否正确", Ierp.ACCOUNT_NAME);
            assertSynced(good, 2, "bd_material", "modelnum", "bd_customer");
            assertSpeedTested(good);
        } finally {
            System.clearProperty("login_api_is_support_non_password");
            http.stop(0);
        }
    }

    @Test
    public void dbProxy() throws Exception {
        // The proxy stub reads its accepted access keys from this file, so the file exists before
        // the server starts and is deleted in finally.
        Path keys = Files.createTempFile("dbproxy-keys", ".txt");
        HttpServer http = DbProxy.start(0, keys.toString());
        try {
            String url = RemoteDb.url();
            // The database name is the last path segment of the URL. For example, ".../5432/iscb"
            // gives "iscb".
            String db = url.substring(url.lastIndexOf('/') + 1);
            DynamicObject good = link("db_proxy", http, db, DbProxy.USER, DbProxy.PASSWORD);
            DynamicObject bad = link("db_proxy", http, db, DbProxy.USER, "wrong");
            // 集成云给出的访问键配置到数据库代理
            Files.write(keys, Arrays.asList(Util.getDbProxyAccessKey(good), Util.getDbProxyAccessKey(bad)),
                    StandardCharsets.UTF_8);
            // Testing has to wait until both access keys are written. The bad link's key is
            // present too, so its failure comes from the password check.
            ConnectionManager.test(good.getLong("id"));
            assertRefused(bad, "Test: {error_code=401", "用户名或密码错误");
            assertSynced(good, 2, "t5r_customer", "fnumber", "t5r_order");
            assertSpeedTested(good);
        } finally {
            http.stop(0);
            Files.delete(keys);
        }
    }

    /**
     * The extra arguments are key/value pairs set on the link. A trailing unpaired key is skipped
     * by the i + 1 < more.length bound. The link is reloaded after saving so callers get the
     * stored record with its id.
     */
    private static DynamicObject link(String type, HttpServer http, String db, String user, String password, Object... more) {
        DynamicObject link = RemoteDb.link(type, "127.0.0.1", http.getAddress().getPort(), db, user, password);
        link.set("http_protocal", "http");
        for (int i = 0; i + 1 < more.length; i += 2) {
            link.set((String) more[i], more[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] { link });
        return BusinessDataServiceHelper.loadSingle(link.getPkValue(), "isc_database_link");
    }

    /** 代理用户：当前用户，要有用户名 */
    private static DynamicObject proxyUser() {
        DynamicObject user = RemoteDb.currentUser();
        // The user is given a user name only when it has none, and is saved then.
        if (StringUtil.isEmpty(user.getString("username"))) {
            user.set("username", "administrator");
            SaveServiceHelper.save(new DynamicObject[] { user });
        }
        return user;
    }

    /** 从集成云远程部署连接器到 EAS（以 EAS 管理员密码） */
    private static DynamicObject deploy(DynamicObject link) {
        Map<String, Object> req = new HashMap<String, Object>();
        req.put("number", link.getString("number"));
        // Together with the EAS admin password and PROXY_USER mode, this forms the deployment
        // request. The test fails unless the API reports success.
        req.put("ierpUrl", "http://127.0.0.1/ierp");
        req.put("password", Eas.ADMIN_PASSWORD);
        req.put("permissionMode", "PROXY_USER");
        Map<String, Object> result = DataCopyOpenApi.deployConnection(req);
        assertEquals(Boolean.TRUE, result.get("success"), result.toString());
        return link;
    }

    private static void assertRefused(DynamicObject link, String... parts) {
        Exception e = assertThrows(Exception.class, () -> ConnectionManager.test(link.getLong("id")));
        // The cascaded message collects causes as well, so parts raised deep in the connector can
        // be found.
        String m = StringUtil.getCascadeMessage(e);
        for (String part : parts) {
            assertTrue(m.contains(part), m);
        }
    }

    /** 同步元数据后列出替身的对象（count 个），对象 first 的字段中有 field */
    private static void assertSynced(DynamicObject link, int count, String first, String field, String second) throws Exception {
        DynamicObject ds = RemoteDb.dataSource(link);
        // start returns false when a sync cannot be started, so true is asserted before polling.
        assertTrue(SyncMetaListTask.start(ds.getLong("id"), false, null));
        Map<String, DynamicObject> m = SyncMetaListTaskTest.waitSynced(ds, count);
        assertTrue(m.keySet().containsAll(Arrays.asList(first, second)), m.keySet().toString());
        DynamicObject meta = BusinessDataServiceHelper.loadSingle(m.get(first).getPkValue(), "isc_metadata_schema");
        // is_init stays false when the object failed to load, and error_stack then explains why.
        assertTrue(meta.getBoolean("is_init"), meta.getString("error_stack"));
        StringBuilder props = new StringBuilder();
        for (DynamicObject p : meta.getDynamicObjectCollection("prop_entryentity")) {
            props.append(p.getString("prop_name")).append(',');
        }
        // Each name is followed by a comma, so "FNumber," does not match a longer name such as
        // "FNumberX".
        assertTrue(props.toString().contains(field + ","), props.toString());
    }

    private static void assertSpeedTested(DynamicObject link) {
        CheckResult r = NetSpeedTestUtil.speedTest(link.getLong("id"));
        // The message must reach the fifth timed round.
        assertTrue(r.isSuccess() && r.getMsg().contains("第 5 次"), r.getMsg());
    }
}
