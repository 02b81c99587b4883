/*
 * Builds automatic value mappings between the basic-data rows of a conversion rule's source schema
 * and its target schema. It also starts refresh jobs for both of those schemas. autoMapData loads
 * both sides into memory and indexes the target rows by oid, number and name. It loads the rule's
 * existing mapping rows keyed by source id and disables them all, then updates or inserts one
 * mapping row per source row. A row is matched by exact number, then exact name, then an optional
 * substring test on names. Progress goes to the sync log through SynDataUtil and to a
 * ProgressCache, and findMappingValue converts one value through a rule using connections it opens
 * and closes itself.
 */
package kd.isc.iscb.platform.core.syndata;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.platform.core.vc.ValueConversionRule;
import kd.isc.iscb.platform.core.vc.ValueConversionRuleConfig;
import kd.isc.iscb.platform.core.vc.ValueConversionRuleFactory;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * @ClassName MapDataUtil
 * @Description 支持自动值映射的工具类
 */
public class MapDataUtil {
    /**
     * 映射数据实体
     */
    private static final String ENTITY_ISC_MAPPING_DATA = "isc_mapping_data";

    /**
     * 名称
     */
    private static final String FIELD_NAME = "name";

    /**
     * OID
     */
    private static final String FIELD_OID = "oid";

    /**
     * 更新时间
     */
    private static final String FIELD_MODIFYTIME = "modifytime";

    /**
     * 创建时间
     */
    private static final String FIELD_CREATETIME = "createtime";

    /**
     * 数据状态
     */
    private static final String FIELD_STATUS = "status";

    /**
     * 是否生效
     */
    private static final String FIELD_ENABLE = "enable";

    /**
     * 数据模型实体
     */
    private static final String ENTITY_ISC_BASE_SCHEMA = "isc_base_schema";

    /**
     * 数据方案字段
     */
    private static final String FIELD_DATA_SCHEMA = "data_schema";

    /**
     * 编码
     */
    private static final String FIELD_NUMBER = "number";

    private static Log logger = LogFactory.getLog(MapDataUtil.class);

    /**
     * Column names accepted as code fields, matched exactly and case-sensitively: "FNUMBER" is in
     * the set, "FNumbeR" is not.
     */
    private static final HashSet<String> numberList = new HashSet<>(8);

    /**
     * Column names accepted as name fields, with the same exact, case-sensitive matching as
     * numberList.
     */
    private static final HashSet<String> nameList = new HashSet<>(5);

    static {
        numberList.add("number");
        numberList.add("Number");
        numberList.add("FNumber");
        numberList.add("Fnumber");
        numberList.add("fnumber");
        numberList.add("FBillNo");
        numberList.add("billno");
        numberList.add("FNUMBER");

        nameList.add("name");
        nameList.add("Name");
        nameList.add("FName");
        nameList.add("Fname");
        nameList.add("fname");
    }

    /**
     * 判断表字段是否是编码字段
     *
     * @param number
     * @return
     */
    public static boolean existNumber(String number) {
        return numberList.contains(number);
    }

    /**
     * 判断表字段是否是名称字段
     *
     * @param name
     * @return
     */
    public static boolean existName(String name) {
        return nameList.contains(name);
    }

    /**
     * 自动值映射
     *
     * @param converRule 值映射方案
     * @param log        同步日志
     */
    public static void autoMapData(DynamicObject converRule, DynamicObject log) {
        // Uses a ProgressCache built with -1 for both arguments, so callers without a cache go
        // through the same loop.
        autoMapData(converRule, log, new ProgressCache(-1, -1));
    }

    /**
     * 自动值映射
     *
     * @param converRule 值映射方案
     * @param log        同步日志
     * @param progress   进度缓存
     */
    public static void autoMapData(DynamicObject converRule, DynamicObject log, ProgressCache progress) {
        //1、更新同步日志总量
        //1.1）取源系统数据
        DynamicObject source_data_schema = converRule.getDynamicObject("source_data_schema");
        // Reads every isc_basic_data row of the source schema into memory, with only id, oid,
        // number and name.
        DynamicObjectCollection sourceDataCollection = getDataCollection(source_data_schema);

        //1.2）取目标系统数据，并转成Map，便于映射数据
        DynamicObject target_data_schema = converRule.getDynamicObject("target_data_schema");
        DynamicObjectCollection targetDataCollection = getDataCollection(target_data_schema);
        Map<String, DynamicObject> targetOidMap = new HashMap<>();
        Map<String, DynamicObject> targetNumberMap = new HashMap<>();
        Map<String, DynamicObject> targetNameMap = new HashMap<>();
        // Rows with an empty key are left out of that map, and when two target rows share a key
        // the later row wins.
        initMap(targetDataCollection, targetOidMap, targetNumberMap, targetNameMap);

        //1.3）取已存在的映射，key是source_id
        Map<String, Long> existsMappingMap = getExistsMappingMap(converRule.getLong("id"));

        // Counts every source row, whether or not it will match.
        int totalCount = sourceDataCollection.size();
        // Saves the total and resets the executed count to 0 before any row is handled.
        SynDataUtil.updateTotalCount(log, totalCount, 0);

        //2、开始映射
        int mapCount = 0; // 映射成功的数据量
        // When there are no source rows, existing mappings keep their enable flag. Otherwise each
        // row is re-enabled only when it matches again, through setTargetInfo or the known-target
        // branch of updateOldMapData. Mappings whose source row is gone stay disabled.
        if (totalCount > 0) { // 需要先把所有数据都置为无效，后面有解析了基础数据的才会置为有效
            setAllDataInvalid(converRule.getLong("id"));
        }
        // The executed count is saved to the log at most once every 5 seconds, to limit saves. The
        // progress cache, by contrast, is refreshed after every row.
        long lastUpdateCountTime = System.currentTimeMillis();
        int execCount = 0;
        progress.refresh(totalCount, execCount);
        for (DynamicObject sourceData : sourceDataCollection) {
            // Checked before each row. Every mapping row is saved on its own, so rows handled
            // before a cancel keep their changes.
            SignalManager.checkCancelSignal();
            execCount++;
            // 拿到每一条source_data
            mapCount = handleEachSourceData(converRule, targetOidMap, targetNumberMap,
                    targetNameMap, existsMappingMap, mapCount, sourceData);
            //更新执行量
            if (System.currentTimeMillis() - lastUpdateCountTime >= 5 * 1000) {
                SynDataUtil.updateExecCount(log, execCount);
                lastUpdateCountTime = System.currentTimeMillis();
            }
            progress.refresh(totalCount, execCount);
        }
        // This method sets the final count and message only on the in-memory log and does not save
        // it afterwards.
        log.set("exec_count", execCount);

        //3、打印映射结果
        if (mapCount < totalCount) {
            String message = String.format(ResManager.loadKDString("源系统数据有%1$s条，没有匹配上的数据有%2$s条，请到值映射数据界面手动匹配,值映射方案为:%3$s",
                    "MapDataUtil_6", "isc-iscb-platform-core"), totalCount, totalCount - mapCount, converRule.getString("name"));
            logger.info(message);
            log.set("message", message);
        } else {
            String message = String.format(ResManager.loadKDString("成功匹配了%1$s条数据,值映射方案为:%2$s",
                    "MapDataUtil_7", "isc-iscb-platform-core"), totalCount, converRule.getString("name"));
            logger.info(message);
            log.set("message", message);
        }
    }

    /**
     * 同步基础数据，只是起了一个异步任务
     *
     * @param selectedId 值映射方案id
     */
    public static void syncBaseData(Object selectedId) {
        //1、构造同步参数
        DynamicObject converRule = BusinessDataServiceHelper.loadSingle(selectedId, "isc_value_conver_rule");

        //2、手动起同步任务
        startSynData(converRule.getLong("source_data_schema_id"));
        // Both sides are refreshed. Each call creates the base schema first if none exists for
        // that data schema.
        startSynData(converRule.getLong("target_data_schema_id"));
    }

    /**
     * 手动起基础数据刷新任务
     *
     * @param dataSchemaId 数据方案id
     */
    private static void startSynData(long dataSchemaId) {
        QFilter qFilter = new QFilter(FIELD_DATA_SCHEMA, "=", dataSchemaId);
        DynamicObject baseSchema = BusinessDataServiceHelper.loadSingle(ENTITY_ISC_BASE_SCHEMA, "id", new QFilter[]{qFilter});
        // Creating the schema requires the isc_metadata_schema row with this id to exist.
        if (baseSchema == null) {
            baseSchema = createBaseSchemaIfNotExists(dataSchemaId);
        }
        // SynDataUtil.startSynData runs beforeSubmit, so a non-ENUM schema without a number or
        // name field is rejected here.
        SynDataUtil.startSynData(D.l(baseSchema.getPkValue()), baseSchema.getString(FIELD_NUMBER));
    }

    /**
     * Returns the base schema bound to this data schema, creating and saving one only when the
     * query finds none.
     */
    public static DynamicObject createBaseSchemaIfNotExists(long data_schema_id) {
        QFilter qFilter = new QFilter(FIELD_DATA_SCHEMA, "=", data_schema_id);
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(ENTITY_ISC_BASE_SCHEMA, "id", new QFilter[]{qFilter});
        if (obj == null) {
            DynamicObject data_schema = BusinessDataServiceHelper.loadSingle(data_schema_id, "isc_metadata_schema");
            return createBaseSchema(data_schema);
        }
        return obj;
    }

    /**
     * Builds and saves a base schema from a metadata schema. The data source is the schema's group
     * id, and the name is the group name plus "-" plus the schema name.
     */
    private static DynamicObject createBaseSchema(DynamicObject data_schema) {
        DynamicObject newObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_ISC_BASE_SCHEMA);
        newObject.set("data_schema", data_schema.get("id"));
        DynamicObject group = data_schema.getDynamicObject("group");
        // The metadata schema must have a group, because its id and name are read without a check.
        newObject.set("data_source", group.getLong("id"));
        newObject.set("number", data_schema.get("number"));
        newObject.set("name", group.get("name") + "-" + data_schema.get("name"));

        // 设置number_field和name_field
        DynamicObjectCollection props = data_schema.getDynamicObjectCollection("prop_entryentity");
        // Only ENTITY schemas get number_field and name_field filled in here. For every other type
        // both stay unset.
        int count = 0;
        if ("ENTITY".equals(data_schema.getString("type"))) {
            for (DynamicObject prop : props) {
                String prop_name = prop.getString("prop_name");
                String number_field = newObject.getString("number_field");
                String name_field = newObject.getString("name_field");
                // A property from numberList is taken as the number field unless the current value
                // is exactly "number". Name fields follow the same rule with "name". The loop
                // stops after two assignments.
                if (existNumber(prop_name) && (number_field == null || !number_field.equals("number"))) {
                    newObject.set("number_field", prop_name);
                    count++;
                } else if (existName(prop_name) && (name_field == null || !name_field.equals("name"))) {
                    newObject.set("name_field", prop_name);
                    count++;
                }
                if (count == 2) {
                    break;
                }
            }
        }

        // New schemas are saved enabled ("1") with status "C", and both timestamps are set to now.
        newObject.set(FIELD_ENABLE, "1");
        newObject.set(FIELD_STATUS, "C");
        newObject.set(FIELD_CREATETIME, new Timestamp(System.currentTimeMillis()));
        newObject.set(FIELD_MODIFYTIME, new Timestamp(System.currentTimeMillis()));
        SaveServiceHelper.save(new DynamicObject[]{newObject});
        return newObject;
    }

    /**
     * 同步前把所有数据置为无效
     *
     * @Description 所有数据置为无效，源系统的基础数据解析之后，再置为有效
     */
    private static void setAllDataInvalid(long ruleId) {
        // Plain SQL on the mapping table disables every mapping of the rule in one statement,
        // without loading the rows.
        String sql = "update t_isc_mapping_data set fenable = ? where fmapping_rule = ? ";
        Connection cn = null;
        try {
            cn = TX.getConnection("ISCB", false, new String[0]);
            List<Object> values = Arrays.asList("0", ruleId);
            List<Integer> types = Arrays.asList(Types.VARCHAR, Types.BIGINT);
            DbUtil.executeUpdate(cn, sql, values, types);
        } finally {
            // Runs in finally, so the connection is closed even when the update throws.
            DbUtil.close(cn, true);
        }
    }

    /**
     * 初始化目标系统Map
     *
     * @param targetDataCollection
     * @param targetOidMap
     * @param targetNumberMap
     * @param targetNameMap        void
     */
    private static void initMap(DynamicObjectCollection targetDataCollection, Map<String, DynamicObject> targetOidMap,
                                Map<String, DynamicObject> targetNumberMap, Map<String, DynamicObject> targetNameMap) {
        // Fills the three lookup maps from the same rows. A target row can sit in all three.
        for (DynamicObject targetData : targetDataCollection) {
            String oid = targetData.getString(FIELD_OID);
            String number = targetData.getString(FIELD_NUMBER);
            String name = targetData.getString(FIELD_NAME);
            if (StringUtils.isNotEmpty(oid)) {
                targetOidMap.put(oid, targetData);
            }
            if (StringUtils.isNotEmpty(number)) {
                targetNumberMap.put(number, targetData);
            }
            if (StringUtils.isNotEmpty(name)) {
                targetNameMap.put(name, targetData);
            }
        }
    }

    /**
     * 逐个处理源系统的每一条数据
     *
     * @param converRule    值映射方案
     * @param targetOidMap  目标系统oid数据集
     * @param targetNumberMap  目标系统number数据集
     * @param targetNameMap  目标系统name数据集
     * @param existsMappingMap  历史已映射oid
     * @param mapCount      已映射数据量
     * @param sourceData    源系统数据
     * @return 目前映射成功的数据量
     */
    private static int handleEachSourceData(DynamicObject converRule, Map<String, DynamicObject> targetOidMap,
                                            Map<String, DynamicObject> targetNumberMap, Map<String, DynamicObject> targetNameMap,
                                            Map<String, Long> existsMappingMap, int mapCount, DynamicObject sourceData) {
        String oid = sourceData.getString(FIELD_OID);
        // Source rows already mapped under this rule are updated in place. All others get a new
        // mapping row.
        if (existsMappingMap.containsKey(oid)) {// 如果存在旧的映射数据
            mapCount = updateOldMapData(converRule, targetOidMap, targetNumberMap,
                    targetNameMap, existsMappingMap, mapCount, sourceData, oid);
        } else {
            mapCount = insertNewMapData(converRule, targetNumberMap, targetNameMap, mapCount, sourceData);
        }
        return mapCount;
    }

    /**
     * 插入新的映射数据
     *
     * @param converRule   值映射规则
     * @param targetNumberMap
     * @param targetNameMap
     * @param mapCount     映射成功数量
     * @param sourceData   源系统数据
     * @return int
     */
    private static int insertNewMapData(DynamicObject converRule, Map<String, DynamicObject> targetNumberMap,
                                        Map<String, DynamicObject> targetNameMap, int mapCount, DynamicObject sourceData) {
        DynamicObject newMappingData = BusinessDataServiceHelper
                .newDynamicObject(ENTITY_ISC_MAPPING_DATA);
        // The source number and oid are copied as they are, and the name is trimmed with a limit
        // of 100.
        newMappingData.set("mapping_rule", converRule.getLong("id"));
        newMappingData.set("source_id", sourceData.get("oid"));
        newMappingData.set("source_number", sourceData.get("number"));
        newMappingData.set("source_name", StringUtil.trim(sourceData.get("name"), 100));
        DynamicObject targetData = mapTargetData(targetNumberMap, targetNameMap, sourceData, converRule.getBoolean("isfuzzymatch"));
        // An unmatched source row is still saved, with no target and no enable flag set here, for
        // matching by hand later.
        if (targetData != null) {// 如果映射上了
            setTargetInfo(newMappingData, targetData);
            mapCount++;
        }
        // The business number is a 64-bit murmur hash of the rule id text joined to the oid. For
        // example, rule 12 with oid "A1" hashes "12A1", so the same pair always gets the same
        // number.
        String s = D.s(converRule.getLong("id")) + sourceData.get("oid");
        newMappingData.set("number", Hash.mur64(s.getBytes(StandardCharsets.UTF_8)));
        newMappingData.set(FIELD_CREATETIME, new Timestamp(System.currentTimeMillis()));
        // Each mapping row is saved on its own inside the loop.
        SaveServiceHelper.save(new DynamicObject[]{newMappingData});
        return mapCount;
    }

    /**
     * 更新旧的数据映射
     *
     * @param converRule
     * @param targetOidMap
     * @param targetNumberMap
     * @param targetNameMap
     * @param existsMappingMap
     * @param mapCount
     * @param sourceData
     * @param oid              int
     */
    private static int updateOldMapData(DynamicObject converRule, Map<String, DynamicObject> targetOidMap,
                                        Map<String, DynamicObject> targetNumberMap, Map<String, DynamicObject> targetNameMap,
                                        Map<String, Long> existsMappingMap, int mapCount, DynamicObject sourceData, String oid) {
        Long exsitsId = existsMappingMap.get(oid);
        // The mapping row is reloaded by the id found in getExistsMappingMap, and its source
        // number and name are refreshed from the current source row.
        DynamicObject oldData = BusinessDataServiceHelper.loadSingle(exsitsId, ENTITY_ISC_MAPPING_DATA);
        oldData.set("source_number", sourceData.getString("number"));
        oldData.set("source_name", StringUtil.trim(sourceData.getString("name"), 100));
        String target_id = oldData.getString("target_id");
        // A stored target is kept, not matched again. It is refreshed and re-enabled only if its
        // oid is still among the target rows. If not, the row stays disabled and is not counted.
        if (StringUtils.isNotEmpty(target_id)) {
            DynamicObject oldTargetData = targetOidMap.get(target_id);
            if (oldTargetData != null) {
                oldData.set("target_number", oldTargetData.getString("number"));
                oldData.set("target_name", StringUtil.trim(oldTargetData.getString("name"), 100));
                oldData.set(FIELD_ENABLE, "1");
                oldData.set(FIELD_MODIFYTIME, new Timestamp(System.currentTimeMillis()));
                mapCount++;
            }
        } else {
            // A mapping with no target yet gets the same number, name and fuzzy matching as a new
            // row.
            DynamicObject targetData = mapTargetData(targetNumberMap, targetNameMap, sourceData, converRule.getBoolean("isfuzzymatch"));
            if (targetData != null) {// 如果映射上了
                setTargetInfo(oldData, targetData);
                mapCount++;
            }
        }
        // Saves with the entity type taken from the metadata cache.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(ENTITY_ISC_MAPPING_DATA);
        SaveServiceHelper.save(dataEntityType, new DynamicObject[]{oldData});
        return mapCount;
    }

    /**
     * 取当前值映射方案中已映射的oid
     *
     * @param id 当前值映射方案
     * @return
     */
    private static Map<String, Long> getExistsMappingMap(long id) {
        // Maps source_id to mapping row id for this rule. If two rows share a source_id, the last
        // one read wins.
        Map<String, Long> existsMappingMap = new HashMap<>();
        QFilter ruleFilter = new QFilter("mapping_rule", "=", id);
        DynamicObjectCollection sourceIdCollection = QueryServiceHelper.query(
                ENTITY_ISC_MAPPING_DATA, "id,source_id", new QFilter[]{ruleFilter});
        for (DynamicObject dynamicObject : sourceIdCollection) {
            existsMappingMap.put(dynamicObject.getString("source_id"), dynamicObject.getLong("id"));
        }
        return existsMappingMap;
    }

    /**
     * 取基础数据
     *
     * @param data_schema
     * @return
     */
    private static DynamicObjectCollection getDataCollection(DynamicObject data_schema) {
        // The query filters on "dataschema" and selects the same four columns for both sides of
        // the mapping.
        QFilter sourceFilter = new QFilter("dataschema", "=",
                data_schema.getLong("id"));
        return QueryServiceHelper.query("isc_basic_data", "id,oid,number,name",
                new QFilter[]{sourceFilter});
    }

    /**
     * 设置目标系统信息
     *
     * @param newMappingData
     * @param targetData     void
     */
    private static void setTargetInfo(DynamicObject newMappingData, DynamicObject targetData) {
        // target_data holds the basic-data row id, while target_id holds the target oid, which
        // updateOldMapData later looks up in targetOidMap.
        newMappingData.set("target_data", targetData.getString("id"));
        newMappingData.set("target_id", targetData.getString(FIELD_OID));
        newMappingData.set("target_number", targetData.getString(FIELD_NUMBER));
        newMappingData.set("target_name", StringUtil.trim(targetData.getString(FIELD_NAME), 100));
        newMappingData.set(FIELD_ENABLE, "1");
        newMappingData.set(FIELD_MODIFYTIME, new Timestamp(System.currentTimeMillis()));
    }

    /**
     * 目标系统映射
     *
     * @return
     */
    private static DynamicObject mapTargetData(Map<String, DynamicObject> targetNumberMap, Map<String, DynamicObject> targetNameMap, DynamicObject sourceData, boolean isfuzzymatch) {
        // An empty or missing number finds nothing, because the maps never hold empty keys.
        DynamicObject targetData = targetNumberMap.get(sourceData.getString(FIELD_NUMBER));
        // 支持名称映射
        if (targetData == null) {
            targetData = targetNameMap.get(sourceData.getString(FIELD_NAME));
        }

        // 支持模糊映射，源数据名称为空时不做模糊映射
        if (targetData == null && isfuzzymatch && StringUtils.isNotEmpty(sourceData.getString(FIELD_NAME))) {
            for (Map.Entry<String, DynamicObject> entry : targetNameMap.entrySet()) {
                String targetName = entry.getKey();
                String sourceName = sourceData.getString(FIELD_NAME);
                if (targetName.contains(sourceName) || sourceName.contains(targetName)) {
                    return entry.getValue();
                }
            }
        }
        return targetData;
    }

    /**
     * Loads the conversion rule configuration by id and converts one value with it.
     */
    public static Object findMappingValue(long ruleId, String value) {
        DynamicObject cfg = ValueConversionRuleConfig.getById(ruleId);
        return findMappingValue(value, cfg);
    }

    public static Object findMappingValue(String value, DynamicObject cfg) {
        ConnectionWrapper src = null, tar = null;
        try {
            src = getConnection(cfg, "source_data_source_id");
            tar = getConnection(cfg, "target_data_source_id");
            ValueConversionRule rule = ValueConversionRuleFactory.getRule(cfg, src, tar);
            // The rule is built from the configuration and both connections, then run on the value
            // with null as its first argument.
            return ValueConversionRuleFactory.run(null, rule, value);
        } finally {
            ConnectorUtil.close(src);
            ConnectorUtil.close(tar);
        }
    }

    /**
     * Resolves the data source from the id stored in the given field of the rule, then opens a
     * connection through its db link.
     */
    private static ConnectionWrapper getConnection(DynamicObject cfg, String field) {
        long dataSourceId = cfg.getLong(field);
        DataSource dataSource = DataSource.get(dataSourceId);
        return ConnectionManager.getConnection(dataSource.getDbLink());
    }
}
