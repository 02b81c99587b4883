/*
 * Keeps the manual value mappings between source IDs and target IDs for each value-conversion
 * rule, stored in isc_mapping_data. recordMapppingValue inserts or updates the row keyed by rule
 * and source, and deleteMappingValue removes an exact rule/source/target row. getMappingValue
 * looks a target up from a source and findMappingReverse looks a source up from a target. A failed
 * forward lookup throws IscBizException with guidance text, unless the rule config has a
 * default_value; in that case null is returned.
 */
package kd.isc.iscb.platform.core.util;

import java.sql.Timestamp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class MappingDataUtil {
    private static final String FIELD_ID = "id";
    private static final String ISC_MAPPING_DATA = "isc_mapping_data";
    private static final String FIELD_TARGET_ID = "target_id";
    private static final String FIELD_SOURCE_ID = "source_id";
    private static final String FIELD_MAPPING_RULE = "mapping_rule";

    public static void recordMapppingValue(long ruleId, String source_id, String target_id) {
        // 根据值转换规则和源单ID查询已有的映射数据
        QFilter qFilter = new QFilter(FIELD_MAPPING_RULE, "=", ruleId);
        qFilter.and(FIELD_SOURCE_ID, "=", source_id);

        // This first load fetches only the id, just to test whether a row exists for this rule and
        // source.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ISC_MAPPING_DATA, FIELD_ID,
                new QFilter[]{qFilter});
        if (dynamicObject != null) {// 若已存在，修改目标单ID
            // The row is reloaded by primary key before target_id is changed and the row is saved.
            dynamicObject = BusinessDataServiceHelper.loadSingle(dynamicObject.get(FIELD_ID), ISC_MAPPING_DATA);
            dynamicObject.set(FIELD_TARGET_ID, target_id);
        } else {// 若不存在，则新增一条数据
            // createtime is set only on insert, so an updated row keeps its original creation time
            // and source.
            dynamicObject = BusinessDataServiceHelper.newDynamicObject(ISC_MAPPING_DATA);
            dynamicObject.set(FIELD_MAPPING_RULE, ruleId);
            dynamicObject.set(FIELD_SOURCE_ID, source_id);
            dynamicObject.set(FIELD_TARGET_ID, target_id);
            dynamicObject.set("createtime", new Timestamp(System.currentTimeMillis()));
        }
        // Both branches end with status "C", enable "1" and a fresh modifytime, so an updated row
        // has the same flags as a new one.
        dynamicObject.set("status", "C");
        dynamicObject.set("enable", "1");
        dynamicObject.set("modifytime", new Timestamp(System.currentTimeMillis()));
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    public static Object getMappingValue(String value, DynamicObject ruleConfig) {
        // The rule id comes from the config's id field; value is treated as the source ID.
        long ruleId = ruleConfig.getLong(FIELD_ID);
        return D.s(findMapping(ruleId, ruleConfig, value));
    }

    /**
     * 根据目标单据id查询源单据id（FIELD_SOURCE_ID）
     * @param ruleId 值转换规则
     * @param value  目标单据id
     * @return       源单据id
     */
    public static Object findMappingReverse(long ruleId, String value){
        QFilter mapDataFilter = new QFilter(FIELD_MAPPING_RULE, "=", ruleId);
        mapDataFilter.and(FIELD_TARGET_ID, "=", value);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(ISC_MAPPING_DATA, FIELD_SOURCE_ID, new QFilter[]{mapDataFilter});
        // Returns null when no row has this rule and target ID.
        if (dynamicObject == null) {
            return null;
        }
        return dynamicObject.get(FIELD_SOURCE_ID);
    }

    private static Object findMapping(long ruleId, DynamicObject cfg, String value) {
        QFilter mapDataFilter = new QFilter(FIELD_MAPPING_RULE, "=", ruleId);
        mapDataFilter.and(FIELD_SOURCE_ID, "=", value);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(ISC_MAPPING_DATA, FIELD_TARGET_ID, new QFilter[]{mapDataFilter});
        // A missing row and a row with an empty target ID give different reason texts. In both
        // cases showCustomMsg decides whether to throw.
        if (dynamicObject == null) {
            showCustomMsg(cfg, value, String.format(ResManager.loadKDString("不存在源单ID为\"%s\"的数据行。",
                    "MappingDataUtil_9","isc-iscb-platform-core", new Object[0
                    ]),value)+"\n");
            return null;
        }
        Object tar_id = D.s(dynamicObject.get(FIELD_TARGET_ID));
        // When the row exists but its target is empty and the rule has a default, null is
        // returned.
        if (tar_id == null) {
            showCustomMsg(cfg, value, String.format(ResManager.loadKDString("源单ID为\"%s\"的数据行对应的目标单ID为空。",
                    "MappingDataUtil_10","isc-iscb-platform-core", new Object[0
                    ]),value)+"\n");
        }
        return tar_id;
    }

    private static void showCustomMsg(DynamicObject cfg, String value, String tips) {
        // A non-empty default_value on the rule suppresses the exception, so the caller gets null
        // instead. The message joins four localized parts: the source value, the reason tips, the
        // rule number to filter by, and a documentation reference.
        if (D.s(cfg.get("default_value")) == null) {
            String msg = String.format(ResManager.loadKDString("源字段的值为\"%s\"，到目标字段转换失败。",
                    "MappingDataUtil_11","isc-iscb-platform-core", new Object[0]),value)
                    + String.format(ResManager.loadKDString("失败原因：在人工映射匹配结果中，%s",
                    "MappingDataUtil_12","isc-iscb-platform-core", new Object[0]),tips)
                    + String.format(ResManager.loadKDString("解决办法：请通过\"数据集成-值转换规则\"菜单路径，打开值转换规则列表，使用编码\"%s\"过滤出本次转换失败的规则，在数据“匹配结果”中维护源数据和目标数据的映射关系。",
                    "MappingDataUtil_13","isc-iscb-platform-core", new Object[0]),D.s(cfg.get("number")))
                    + ResManager.loadKDString("产品功能文档：https://developer.example/article/13838?productLineId=29&isKnowledge=2",
                    "MappingDataUtil_14", "isc-iscb-platform-core", new Object[0]);
            throw new IscBizException(msg);
        }
    }

    public static void deleteMappingValue(long ruleId, String source_id, String target_id) {
        // All three conditions must match; if the stored target differs from target_id, nothing is
        // deleted.
        QFilter qFilter = new QFilter(FIELD_MAPPING_RULE, "=", ruleId);
        qFilter.and(FIELD_SOURCE_ID, "=", source_id);
        qFilter.and(FIELD_TARGET_ID, "=", target_id);
        DeleteServiceHelper.delete(ISC_MAPPING_DATA, new QFilter[]{qFilter});
    }
}
