/*
 * Loads the check-item catalogue from the classpath JSON once, in the static block, and serves
 * lookups over it. The block builds lookups by check-item number, by risk-item number, check items
 * by entity, entities by group, and entity query SQL. The get methods read those maps, and every
 * miss throws an IscBizException except the query-SQL lookup, which returns null. The remaining
 * methods read risk counts and check records from the ISCB database and build view-detail
 * parameters.
 */
package kd.isc.iscb.platform.core.rc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.NetUtil;

public class Util {
    private static Log logger = LogFactory.getLog(Util.class);
    /**
     * Keyed by check-item number.
     */
    private static final Map<String, CheckItem> checkItemToMap = new HashMap<String, CheckItem>(100);
    /**
     * Keyed by risk-item number; each risk item also gets a back-reference to its owning check
     * item during loading.
     */
    private static final Map<String, RiskItem> riskItemToMap = new HashMap<String, RiskItem>(100);
    /**
     * Holds one entry for every EntityEnum constant, even when no check item uses it, so a lookup
     * for a known entity yields an empty list rather than an error.
     */
    private static final Map<String, List<CheckItem>> entityToCheckItemMap = new HashMap<String, List<CheckItem>>(100);
    /**
     * Group name to the distinct entities its check items use, in the order they first appear in
     * the JSON.
     */
    private static final Map<String, List<EntityEnum>> groupToEntityMap = new HashMap<String, List<EntityEnum>>(100);
    /**
     * Entity name to the table name from EntityEnum; the copy-trigger key instead maps to a table
     * name followed by a where condition.
     */
    private static final Map<String, String> queryEntitySqlMap = new HashMap<String, String>(100);
    public static final long ONEDAY = 86400000L;

    static {
        // If reading fails with an IOException, the error is only logged, so the maps stay empty
        // and later lookups throw "not registered" errors.
        try (InputStream in = Util.class.getResourceAsStream("/iscb/checkitems.json")) {
            String jsonStr = NetUtil.readText(in);
            List<CheckItem> checkItems = JSON.parseObject(jsonStr, new TypeReference<List<CheckItem>>() {
            });
            for (CheckItem checkItem : checkItems) {
                List<RiskItem> riskItems = checkItem.getRiskItemList();
                for (RiskItem riskItem : riskItems) {
                    riskItem.setCheckItem(checkItem);
                    riskItemToMap.put(riskItem.getNumber(), riskItem);
                }
                checkItemToMap.put(checkItem.getNumber(), checkItem);
            }
            for (EntityEnum entityEnum : EntityEnum.values()) {
                List<CheckItem> list = new ArrayList<CheckItem>();
                for (CheckItem checkItem : checkItems) {
                    if (entityEnum.name().equals(checkItem.getEntityName().name())) {
                        list.add(checkItem);
                    }
                }
                entityToCheckItemMap.put(entityEnum.name(), list);
                queryEntitySqlMap.put(entityEnum.name(), entityEnum.getTableName());
            }
            for (GroupEnum value : GroupEnum.values()) {
                List<EntityEnum> list = new ArrayList<EntityEnum>();
                for (CheckItem checkItem : checkItems) {
                    GroupEnum temp = checkItem.getGroupName();
                    // The contains check keeps each entity once per group even when several check
                    // items share it.
                    if (value.name().equals(temp.name()) && !list.contains(checkItem.getEntityName())) {
                        list.add(checkItem.getEntityName());
                    }
                }
                groupToEntityMap.put(value.name(), list);
            }
            queryEntitySqlMap.put("isc_data_copy_trigger", "t_isc_data_copy_trigger where fenable='1'");
        } catch (IOException e) {
            logger.warn("从配置文件获取检测项信息失败：", e);
        }
    }

    /**
     * Counts stored check results for one risk number, with the number bound as a VARCHAR
     * parameter.
     */
    private static DataRow getRiskCount(Connection cn, String number) {
        String sql = "SELECT count(fid) as num FROM T_ISC_RES_CHECK_RESULT where  frisk_number=?";
        return DbUtil.executeRow(cn, sql, Collections.singletonList(number), Collections.singletonList(Types.VARCHAR));
    }

    /**
     * Any failure, including a missing connection, is wrapped in an IscBizException; the
     * connection is closed in finally.
     */
    public static int getRiskCount(String number) {
        Connection cn = null;
        try {
            cn = TX.getConnection("ISCB", true);
            DataRow riskCount = getRiskCount(cn, number);
            return D.i(riskCount.get("num"));
        } catch (Exception e) {
            throw new IscBizException(ResManager.loadKDString("读取检测结果失败：", "Util_20", "isc-iscb-platform-core", new Object[0]), e);
        } finally {
            DbUtil.close(cn);
        }
    }

    public static CheckItem getCheckItem(String number) {
        CheckItem item = checkItemToMap.get(number);
        if (item != null) {
            return item;
        }
        throw new IscBizException(String.format(ResManager.loadKDString("检查项（%s）未注册。", "Util_31", "isc-iscb-platform-core", new Object[0]), number));
    }

    /**
     * Returns null instead of throwing for an unknown key.
     */
    public static String getQueryEntitySql(String number) {
        return queryEntitySqlMap.get(number);
    }

    public static List<EntityEnum> getEntityEnums(String number) {
        List<EntityEnum> item = groupToEntityMap.get(number);
        if (item != null) {
            return item;
        }
        throw new IscBizException(String.format(ResManager.loadKDString("group（%s）未注册。", "Util_32", "isc-iscb-platform-core", new Object[0]), number));
    }

    public static List<CheckItem> getCheckItems(String number) {
        List<CheckItem> item = entityToCheckItemMap.get(number);
        if (item != null) {
            return item;
        }
        throw new IscBizException(String.format(ResManager.loadKDString("entity（%s）未注册。", "Util_33", "isc-iscb-platform-core", new Object[0]), number));
    }

    /**
     * Builds a new list from the per-entity map, so the order follows the map's iteration and not
     * the JSON file.
     */
    public static List<CheckItem> getAllCheckItems() {
        List<CheckItem> items = new ArrayList<CheckItem>();
        for (Map.Entry<String, List<CheckItem>> entry : entityToCheckItemMap.entrySet()) {
            items.addAll(entry.getValue());
        }
        return items;
    }

    public static RiskItem getRiskItem(String number) {
        RiskItem item = riskItemToMap.get(number);
        if (item != null) {
            return item;
        }
        throw new IscBizException(String.format(ResManager.loadKDString("风险项（%s）未注册。", "Util_34", "isc-iscb-platform-core", new Object[0]), number));
    }

    public static List<DataRow> getCheckRecord() {
        Connection cn = null;
        String sql = "SELECT fkey,fvalue FROM T_ISC_RES_CHECK_RECORD";
        try {
            cn = TX.getConnection("ISCB", true);
            return DbUtil.executeList(cn, sql, Collections.emptyList(), Collections.emptyList());
        } catch (Exception e) {
            throw new IscBizException(e);
        } finally {
            DbUtil.close(cn, false);
        }
    }

    /**
     * Reads the whole record table on each call and returns the first value whose key matches, or
     * null when none does.
     */
    public static String getRecordValue(String key) {
        List<DataRow> dataRows = getCheckRecord();
        for (DataRow dataRow : dataRows) {
            if (key.equals(dataRow.get("fkey"))) {
                return D.s(dataRow.get("fvalue"));
            }
        }
        return null;
    }

    public static RiskHandler getRiskHandler(String number) {
        return RiskHandlers.getHandler(number);
    }

    /**
     * Loads the object, takes the id of its dum_link reference and returns the config_form of the
     * matching isc_connection_type.
     */
    public static String getLinkType(String id, String entityName) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, entityName);
        QFilter qFilter = new QFilter("id", "=", D.s(dynamicObject.get("dum_link.id")));
        DynamicObject connectionType = BusinessDataServiceHelper.loadSingle("isc_connection_type", "config_form", new QFilter[]{qFilter});
        return D.s(connectionType.get("config_form"));
    }

    public static Map<String, Object> getViewDetailParams(String showType, String entity) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("showtype", showType);
        params.put("entity", entity);
        return params;
    }

    /**
     * Unlike the two-argument overload, the "entity" parameter holds the link's configuration form
     * found through getLinkType, not the entity name passed in.
     */
    public static Map<String, Object> getViewDetailParams(String showType, String entity, String id) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("showtype", showType);
        params.put("entity", getLinkType(id, entity));
        return params;
    }
}
