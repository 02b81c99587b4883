/*
 * Keeps application parameters in the ISCB table T_ISC_APP_PARAMS and serves them through a
 * per-account local memory cache. Reads go through getParameterFromCache or
 * getAllParametersFromCache. On a miss, either one loads the whole table into one map and stores
 * it under the APPID key. Writes open an ISCB connection, insert or update each row, close the
 * connection and then clear the current account's cache, so the next read reloads from the
 * database. The static initializer warms the cache when the class is loaded.
 */
package kd.isc.iscb.platform.core.app;

import java.sql.Connection;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.Assert;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

public class AppParameterServiceHelper {
    private static final String T_ISC_APP_PARAMS = "T_ISC_APP_PARAMS";
    /**
     * Key under which the whole parameter map is stored in the account cache; getAppParam also
     * uses it as the app id.
     */
    private static final String APPID = "TV3/VDJ86RC";
    private static Log logger = LogFactory.getLog(AppParameterServiceHelper.class);

    static {
        // Warms the cache at class load. A failure is only logged, and later reads still load from
        // the database on a cache miss.
        try {
            getAllParameters();
        } catch (Exception e) {
            logger.warn("unable to load config from T_ISC_APP_PARAMS.", e);
        }
    }

    /**
     * 加载应用参数，并放入缓存
     * @return 应用参数
     */
    public static Map<String, Object> getAllParameters() {
        // Returns the freshly read map. On a cold cache, putAppParametersToCache reads the table
        // once more before merging these values in.
        Map<String, Object> result = loadFromDB();
        putAppParametersToCache(result);
        return result;
    }

    /**
     * 从数据库加载应用参数
     * @return 应用参数
     */
    private static Map<String, Object> loadFromDB() {
        return DB.query(DBRoute.of("ISCB"), "SELECT FID, FVALUE FROM " + T_ISC_APP_PARAMS, null, rs -> {
            // Keys are FID and values are FVALUE, both read as strings. An empty table yields an
            // empty map, which is still cached and so is not reloaded until the cache is cleared.
            Map<String, Object> params = new HashMap<>(16);
            while (rs.next()) {
                params.put(rs.getString(1), rs.getString(2));
            }
            return params;
        });
    }

    /**
     * 保存应用参数
     *
     * @param params 参数
     */
    public static void putAppParameters(Map<String, Object> params) {
        // All entries share one connection. If updateRecord throws, the finally block still closes
        // the connection, but clearCache is not reached.
        Connection cn = TX.getConnection("ISCB", false);
        try {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                updateRecord(cn, entry.getKey(), entry.getValue());
            }
        } finally {
            DbUtil.close(cn, true);
        }
        // The cache is cleared only after every row is written, so the next read picks up the full
        // new table.
        clearCache();
    }

    public static void putAppParameter(String key, String value) {
        Connection cn = TX.getConnection("ISCB", false);
        try {
            updateRecord(cn, key, value);
        } finally {
            DbUtil.close(cn, true);
        }
        clearCache();
    }

    /**
     * 清除缓存
     */
    private static void clearCache() {
        // Clears everything cached for the current account, not just the changed keys.
        LocalMemoryCache cache = getLocalCache(RequestContext.get().getAccountId());
        cache.clear();
    }

    /**
     * 删除参数
     *
     * @param key key
     */
    public static void removeAppParameter(String key) {
        // Runs through DB.execute on the ISCB route rather than a TX connection, then clears the
        // cache like the other writers.
        DB.execute(DBRoute.of("ISCB"), "DELETE FROM " + T_ISC_APP_PARAMS + " WHERE FID = ?", new String[]{key});
        clearCache();
    }

    /**
     * 更新记录
     *
     * @param cn    连接
     * @param id    id
     * @param value 值
     */
    private static void updateRecord(Connection cn, String id, Object value) {
        // A null key or value fails this assertion before any SQL runs.
        Assert.isTrue(id != null && value != null, ResManager.loadKDString("配置字段和值不能为空。", "AppParameterServiceHelper_0", "isc-iscb-platform-core"));
        Object count = DbUtil.executeScalar(cn, "SELECT count(*) FROM " + T_ISC_APP_PARAMS + " WHERE FID = ?",
                                            Collections.singletonList(id), Collections.singletonList(Types.VARCHAR));
        // Upsert done as a count followed by an insert or an update. Both branches stamp the
        // current user id and the current time, and the value is written as VARCHAR.
        if (D.l(count) == 0) {
            List<Object> values = Arrays.asList(id, D.s(value), D.l(RequestContext.get().getUserId()), D.t(System.currentTimeMillis()));
            List<Integer> types = Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.BIGINT, Types.TIMESTAMP);
            DbUtil.executeUpdate(cn, "INSERT INTO " + T_ISC_APP_PARAMS + " (FID, FVALUE, FMODIFIER, FMODIFIED_TIME) VALUES(?,?,?,?)", values, types);
        } else {
            List<Object> values = Arrays.asList(D.s(value), D.l(RequestContext.get().getUserId()), D.t(System.currentTimeMillis()), id);
            List<Integer> types = Arrays.asList(Types.VARCHAR, Types.BIGINT, Types.TIMESTAMP, Types.VARCHAR);
            DbUtil.executeUpdate(cn, "UPDATE " + T_ISC_APP_PARAMS + " SET FVALUE = ?, FMODIFIER =?, FMODIFIED_TIME = ? where FID = ?", values, types);
        }
    }

    /**
     * 从缓存中获取参数值
     * @param key key
     * @return 参数值
     */
    public static Object getParameterFromCache(String key) {
        LocalMemoryCache cache = getLocalCache(RequestContext.get().getAccountId());
        Object data = cache.get(APPID);
        // On a miss the whole table is loaded and cached, so one lookup fills every key for later
        // calls.
        if (data == null) {
            Map<String, Object> params = loadFromDB();
            cache.put(APPID, params);
            return params.get(key);
        } else if (data instanceof Map) {
            return ((Map<?, ?>) data).get(key);
        }
        // A cached value that is not a Map yields null instead of triggering a reload.
        return null;
    }

    /**
     * 从缓存中获取所有参数
     *
     * @return 所有参数
     */
    public static Map<String, Object> getAllParametersFromCache() {
        LocalMemoryCache cache = getLocalCache(RequestContext.get().getAccountId());
        // Unchecked cast. putAppParametersToCache writes its entries into the map returned here.
        Map<String, Object> data = (Map<String, Object>)cache.get(APPID);
        if (data == null) {
            data = loadFromDB();
            cache.put(APPID, data);
        }
        return data;
    }

    /**
     * 新增或者更新参数到缓存
     *
     * @param params 参数
     */
    private static void putAppParametersToCache(Map<String, Object> params) {
        Map<String, Object> data = getAllParametersFromCache();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            data.put(entry.getKey(), entry.getValue());
        }
    }

    public static boolean isEnableControl() {
        try {
            // True only for the exact string "yes". A missing value, or any exception while
            // reading, gives false.
            return "yes".equals(getParameterFromCache("enable_control"));
        } catch (Exception e) {
            logger.warn("get enable_control param value failed", e);
            return false;
        }
    }

    private static LocalMemoryCache getLocalCache(String acctId) {
        // Built on every access and passed to $getOrCreateLocalMemoryCache, keyed by the account
        // id and the name ISC_APP_PARAMETER, with a timeout setting of 43200 and a max memory size
        // of 10000.
        CacheConfigInfo info = new CacheConfigInfo();
        info.setTimeout(43200);
        info.setMaxMemSize(10000);
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(acctId, "ISC_APP_PARAMETER", info);
    }

    /**
     * 获取系统参数配置的id和org字段
     *
     * @return 参数
     */
    public static AppParam getAppParam() {
        AppParam apm = new AppParam();
        apm.setAppId(APPID);
        // The org is always the root org id from OrgUnitServiceHelper.
        apm.setOrgId(OrgUnitServiceHelper.getRootOrgId());
        return apm;
    }
}
