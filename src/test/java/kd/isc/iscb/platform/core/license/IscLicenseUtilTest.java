/*
 * Checks license decisions while the license service used by the host refuses everything. link and
 * mq save connection records of a given type, and the tests refresh the license cache after
 * creating them. The first test points the mc.server.url system property at a local stub server
 * for one refresh and then restores it; the others check which connection and resource types still
 * pass.
 */
package kd.isc.iscb.platform.core.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.license.n.TenantInfo;
import kd.isc.iscb.util.except.IscBizException;
import stubs.mc.McLicenseServer;

/**
 * 宿主的许可服务一律拒绝——需要许可的连接与资源被拒绝，免许可的连接按产品自己的规则放行。
 */
public class IscLicenseUtilTest extends HostTestBase {

    /**
     * Saves a database link of the given type with fixed connection fields; the number carries the
     * type and a nanoTime suffix so it stays unique.
     */
    static long link(String type) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("isc_database_link");
        o.set("number", "t1_lic_" + type + "_" + System.nanoTime());
        o.set("name", "lic " + type);
        o.set("database_type", type);
        o.set("server_ip", "127.0.0.1");
        o.set("server_port", "55432");
        o.set("sql_database", "isc_t1");
        o.set("user", "isc");
        o.set("password", "isc");
        o.set("createtime", new Timestamp(System.currentTimeMillis()));
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o.getLong("id");
    }

    static long mq(String type) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("isc_mq_server");
        o.set("number", "t1_lic_" + type + "_" + System.nanoTime());
        o.set("name", "lic " + type);
        o.set("type", type);
        o.set("createtime", new Timestamp(System.currentTimeMillis()));
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o.getLong("id");
    }

    @Test
    public void mcLicenceServerIsAskedAndRefuses() throws Exception {
        // Port 0 lets the stub take a free port, which is read back from its address.
        com.sun.net.httpserver.HttpServer mc = McLicenseServer.start(0);
        String url = System.getProperty("mc.server.url");
        System.setProperty("mc.server.url", "http://127.0.0.1:" + mc.getAddress().getPort() + "/");
        // The counter is read before the refresh, so the check below only needs it to rise,
        // whatever earlier tests left in it.
        int asked = McLicenseServer.ASKED.get();
        try {
            IscLicenseUtil.refreshCache();
        } finally {
            System.setProperty("mc.server.url", url);
            mc.stop(0);
        }
        assertTrue(McLicenseServer.ASKED.get() > asked);
        assertFalse(IscLicenseUtil.getTenantLicenseInfo().hasValidLicense());
    }

    @Test
    public void freeConnectionsPassAndOthersAreRefused() {
        long pg = link("PostgreSQL");
        long self = link("self");
        long internal = mq("InternalRabbit");
        long rabbit = mq("RabbitMQ");
        // The refresh comes after the links are saved, so the cache read by hasLicense includes
        // them.
        IscLicenseUtil.refreshCache();
        TenantInfo tenant = IscLicenseUtil.getTenantLicenseInfo();
        assertFalse(tenant.hasValidLicense());
        assertFalse(IscLicenseUtil.hasUnusedLicenseCount());

        assertFalse(IscLicenseUtil.hasLicense(pg));
        // Types self and InternalRabbit pass without a valid license, while PostgreSQL and
        // RabbitMQ do not.
        assertTrue(IscLicenseUtil.hasLicense(self));
        assertTrue(IscLicenseUtil.mqHasLicense(internal));
        assertFalse(IscLicenseUtil.mqHasLicense(rabbit));
        // 连接的类型或编码与许可缓存中的不一致
        assertThrows(IscBizException.class, () -> IscLicenseUtil.hasLicense(self, "x", "other", "self"));
        // 新建的连接在许可缓存中没有时刷新缓存后再判断；仍然没有则报错
        long pg2 = link("PostgreSQL");
        // pg2 was saved after the refresh, yet the call returns false instead of throwing; an id
        // offset by 1000003, which no saved link was given here, throws IllegalArgumentException.
        assertFalse(IscLicenseUtil.hasLicense(pg2));
        assertThrows(IllegalArgumentException.class, () -> IscLicenseUtil.hasLicense(pg2 + 1000003));
    }

    @Test
    public void whiteListItemWithForgedSignIsRefused() {
        DynamicObject w = BusinessDataServiceHelper.newDynamicObject("isc_white_list");
        // nanoTime gives a unique resource id, stored as text in spk.
        long resId = System.nanoTime();
        w.set("number", "t1_wl_" + resId);
        w.set("type", "isc_service_flow");
        w.set("spk", String.valueOf(resId));
        w.set("hash", "abc");
        w.set("sign", "12345678901234567890");
        w.set("state", "NORMAL");
        SaveServiceHelper.save(new DynamicObject[] {w});

        // A record with this sign is refused, and its state is expected to change from NORMAL to
        // INVALID.
        assertFalse(IscLicenseUtil.resHasLicense("isc_service_flow", resId));
        DynamicObject row = QueryServiceHelper.queryOne("isc_white_list", "state",
                new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("spk", "=", String.valueOf(resId))});
        assertEquals("INVALID", row.getString("state"));
        // 没有白名单记录的资源
        assertFalse(IscLicenseUtil.resHasLicense("isc_service_flow", resId + 1));
    }
}
