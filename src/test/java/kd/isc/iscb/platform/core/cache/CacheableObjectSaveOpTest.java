/*
 * Creates a database link and reads its name through the ConnectionConfig cache. It then renames
 * the link through the host's save operation and checks that the cached name follows. A rename
 * made between beginImporting and endImporting must leave the old cached name in place until
 * endImporting runs.
 */
package kd.isc.iscb.platform.core.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.cache.data.ConnectionConfig;

/**
 * 宿主执行保存操作后由操作插件清理集成云的对象缓存；导入期间不清理，导入结束时清理。
 */
public class CacheableObjectSaveOpTest extends HostTestBase {

    /**
     * Reads through the ConnectionConfig cache, not the database, so a stale entry shows up here.
     */
    static String cachedName(long id) {
        return ConnectionConfig.getConfig(id).getString("name");
    }

    /**
     * Saves through the "save" operation rather than a direct save, and asserts success so a
     * failed save can't pass for a stale cache.
     */
    static void rename(long id, String name) {
        DynamicObject o = BusinessDataServiceHelper.loadSingle(id, "isc_database_link");
        o.set("name", name);
        assertTrue(OperationServiceHelper.executeOperate("save", "isc_database_link", new DynamicObject[] {o},
                OperateOption.create()).isSuccess());
    }

    @Test
    public void saveOperationRefreshesCachedObject() {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("isc_database_link");
        o.set("number", "t1_cache_" + System.nanoTime());
        o.set("name", "v1");
        o.set("database_type", "PostgreSQL");
        // A direct save; the first cachedName call then loads "v1".
        SaveServiceHelper.save(new DynamicObject[] {o});
        long id = o.getLong("id");
        assertEquals("v1", cachedName(id));

        rename(id, "v2");
        assertEquals("v2", cachedName(id));

        CacheableObjectSaveOp.beginImporting();
        try {
            rename(id, "v3");
            // The database now holds "v3", but the cache keeps "v2" while importing.
            assertEquals("v2", cachedName(id));
        } finally {
            // Ended in finally so a failing assertion doesn't leave importing switched on for
            // later tests.
            CacheableObjectSaveOp.endImporting();
        }
        assertEquals("v3", cachedName(id));
    }
}
