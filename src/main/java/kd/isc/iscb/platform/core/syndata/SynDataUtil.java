/*
 * Starts and runs basic-data sync jobs for a base schema (isc_base_schema) and keeps the
 * isc_sync_data_log rows that record their progress. startSynData and createSynJob both run
 * beforeSubmit first, then wrap the id and a localized title in a SyncDataJob. startSynData
 * submits the job itself, while createSynJob hands it back to the caller. executeSyncData picks a
 * TABLE, ENTITY or ENUM implementation from the metadata schema type and runs it with a
 * ProgressCache. Each log helper sets its fields, refreshes modify_time and saves at once.
 */
package kd.isc.iscb.platform.core.syndata;

import java.sql.Timestamp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

public class SynDataUtil {

    /**
     * 创建时间
     */
    private static final String FIELD_CREATE_TIME = "create_time";

    /**
     * 总数
     */
    private static final String FIELD_TOTAL_COUNT = "total_count";

    /**
     * 更新时间
     */
    private static final String FIELD_MODIFY_TIME = "modify_time";

    /**
     * 已执行数
     */
    private static final String FIELD_EXEC_COUNT = "exec_count";

    /**
     * 数据模型实体
     */
    private static final String ENTITY_ISC_BASE_SCHEMA = "isc_base_schema";

    /**
     * 同步基础数据
     *
     * @param id
     */
    public static void startSynData(long id) {
        // Loads the whole base schema only to read its number for the job title.
        DynamicObject baseSchema = BusinessDataServiceHelper.loadSingle(id, ENTITY_ISC_BASE_SCHEMA);
        String number = baseSchema.getString("number");
        startSynData(id, number);
    }

    public static void startSynData(final long id, final String number) {
        // Called before the try, so a validation failure reaches the caller as its own exception
        // rather than going through D.e.
        beforeSubmit(id);
        try {
            String title = String.format(ResManager.loadKDString(
                    "参照数据方案：%s", "SynDataUtil_4", "isc-iscb-platform-core"), number);
            JobEngine.submit(new SyncDataJob(id, title));
        } catch (Exception e) {
            // Errors from building the title or submitting the job are passed through D.e and
            // rethrown.
            throw D.e(e);
        }
    }

    /**
     * Validates and builds the job the same way as startSynData but does not submit it.
     */
    public static Job createSynJob(final long id, final String number) {
        beforeSubmit(id);
        String title = String.format(ResManager.loadKDString(
                "参照数据方案：%s", "SynDataUtil_4", "isc-iscb-platform-core"
                ), number);
        return new SyncDataJob(id, title);
    }

    public static void beforeSubmit(final long id) {
        // Loads only the fields the check needs. The metadata schema is then loaded by
        // data_schema_id for its type.
        DynamicObject baseSchema = BusinessDataServiceHelper.loadSingle(id, ENTITY_ISC_BASE_SCHEMA, "id,number,number_field,name_field,data_schema");
        DynamicObject metaSchema = BusinessDataServiceHelper.loadSingle(baseSchema.get("data_schema_id"), "isc_metadata_schema", "id,type");
        // ENUM schemas skip the check. Any other type needs both fields, so an ENTITY schema with
        // number_field set but name_field empty throws.
        if (!"ENUM".equals(metaSchema.getString("type")) && (StringUtil.isEmpty(baseSchema.getString("number_field")) || StringUtil.isEmpty(baseSchema.getString("name_field")))) {
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "参照数据方案(number = %s)编码字段或名称字段未填写。", "SynDataUtil_5", "isc-iscb-platform-core"
                    ), baseSchema.getString("number")));
        }
    }

    /**
     * 执行同步数据
     *
     * @param id 基础数据方案id
     */
    public static void executeSyncData(long id, ProgressCache progress) {
        // Reads the type from the metadata schema linked through data_schema_id.
        DynamicObject baseSchema = BusinessDataServiceHelper.loadSingle(id, ENTITY_ISC_BASE_SCHEMA);
        //1、取数据类型
        long dataSchemaId = baseSchema.getLong("data_schema_id");
        DynamicObject dataSchema = BusinessDataServiceHelper.loadSingle(dataSchemaId, "isc_metadata_schema");
        String type = dataSchema.getString("type");

        //2、选择服务处理
        AbstractSynData synData = getSynData(type, baseSchema);
        synData.invoke(progress);
    }

    /**
     * Unknown types throw IscBizException with the type in the message.
     */
    public static AbstractSynData getSynData(String type, DynamicObject baseSchema) {
        if ("TABLE".equals(type)) {
            return new TableSynData(baseSchema);
        } else if ("ENTITY".equals(type)) {
            return new EntitySynData(baseSchema);
        } else if ("ENUM".equals(type)) {
            return new EnumSynData(baseSchema);
        }
        throw new IscBizException(String.format(ResManager.loadKDString(
                "不支持的元数据类型,type : %s", "SynDataUtil_6", "isc-iscb-platform-core"
                ), type));
    }

    /**
     * Picks the same implementation as getSynData for each type, but passes false to its
     * constructor.
     */
    public static AbstractSynData getSynDataWithoutLog(String type, DynamicObject baseSchema) {
        if ("TABLE".equals(type)) {
            return new TableSynData(baseSchema, false);
        } else if ("ENTITY".equals(type)) {
            return new EntitySynData(baseSchema, false);
        } else if ("ENUM".equals(type)) {
            return new EnumSynData(baseSchema, false);
        }
        throw new IscBizException(String.format(ResManager.loadKDString(
                "不支持的元数据类型,type : %s", "SynDataUtil_6", "isc-iscb-platform-core"
                ), type));
    }

    /**
     * 初始化日志对象
     *
     * @return 日志实体
     */
    public static DynamicObject initLog(long id, String type) {
        // 开启日志记录
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("isc_sync_data_log");
        // The type chooses which reference is set. Any other value leaves both empty.
        if (ENTITY_ISC_BASE_SCHEMA.equals(type)) {
            log.set("base_schema_id", id);
        } else if ("mapping_rule".equals(type)) {
            log.set("mapping_rule_id", id);
        }
        log.set("status", "0");
        // Both counts start at -1 and are replaced when updateTotalCount runs.
        log.set(FIELD_TOTAL_COUNT, -1);
        log.set(FIELD_EXEC_COUNT, -1);
        log.set(FIELD_CREATE_TIME, new Timestamp(System.currentTimeMillis()));
        log.set(FIELD_MODIFY_TIME, new Timestamp(System.currentTimeMillis()));
        SaveServiceHelper.save(new DynamicObject[]{log});
        return log;
    }

    /**
     * 更新状态
     *
     * @param status
     * @return void
     */
    public static void updateStatus(DynamicObject log, String status) {
        // Saves at once, so status changes are visible while the job runs.
        log.set("status", status);
        log.set(FIELD_MODIFY_TIME, new Timestamp(System.currentTimeMillis()));
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    /**
     * 更新总量
     *
     * @param totalCount
     * @return void
     */
    public static void updateTotalCount(DynamicObject log, long totalCount, long execCount) {
        // Sets both counts together, as autoMapData does with 0 executed before its loop.
        log.set(FIELD_TOTAL_COUNT, totalCount);
        log.set(FIELD_EXEC_COUNT, execCount);
        log.set(FIELD_MODIFY_TIME, new Timestamp(System.currentTimeMillis()));
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    /**
     * 更新已执行数
     *
     * @param log
     * @param execCount
     * @return void
     */
    public static void updateExecCount(DynamicObject log, long execCount) {
        // Each call is a separate save, so callers limit how often they call it.
        log.set(FIELD_EXEC_COUNT, execCount);
        log.set(FIELD_MODIFY_TIME, new Timestamp(System.currentTimeMillis()));
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
