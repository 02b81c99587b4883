/*
 * Decides whether a resource recorded in an import log table should be skipped instead of applied
 * to the current tenant. isOmitted loads the log row through loadImportResource, resolves the
 * entity name and primary key, reads the incoming "source_trace" from the JSON content and passes
 * all of these to checkImportResource. An insert is skipped when the record already exists. Other
 * operations compare the local and incoming data traces: the incoming trace must start with the
 * local one, and it may still be blocked when it passes through the current tenant, unless the
 * reverse import parameter allows it. Each check returns a reason message to skip, or null to
 * proceed.
 */
package kd.isc.iscb.platform.core.permission;

import java.sql.Connection;
import java.sql.Types;
import java.util.Collections;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.isc.iscb.platform.core.imp.FileResourceUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

/**
 * 资源导入验证控制器
 *
 */
public class ImportController {

    /**
     * 判断导入记录是否被忽略
     *
     * @param table   LOG表
     * @param entryId 记录id
     * @return true忽略 反之不忽略
     */
    public static boolean isOmitted(String table, long entryId) {
        DataRow resource = loadImportResource(table, entryId);
        String entityTitle = D.s(resource.get("ftype"));
        String entityName = FileResourceUtil.getEntityName(entityTitle);
        String operation = D.s(resource.get("foperation"));
        String pk = D.s(resource.get("fres_pk"));
        Object id = FileResourceUtil.parseResPK(pk, entityName);
        // Only the "source_trace" entry of the stored JSON content is used from here on.
        Map<String, Object> importResource = (Map<String, Object>) Json.toObject(D.s(resource.get("fcontent")));
        String importSourceTrace = D.s(importResource.get("source_trace"));
        String omittedMsg = checkImportResource(operation, entityName, id, importSourceTrace);//检查资源
        // The reason text itself is discarded; only whether one was produced matters.
        return omittedMsg != null;
    }

    public static String checkImportResource(String operation, String entityName, Object id, String importSourceTrace) {
        if ("INSERT".equals(operation)) {
            if (QueryServiceHelper.exists(entityName, id)) {//新增资源验证是否已经存在
                return ResManager.loadKDString("该资源导入方式为“关联”模式，并且系统内已存在该资源，则忽略导入；详细介绍请看导入方式的Tips信息。", "ImportController_0", "isc-iscb-platform-core");
            }
            return null;
        } else {//修改和删除的情况要判断数据标识
            if (hasSourceTraceProp(entityName)) {
                return checkResult(entityName, id, importSourceTrace);
            }
        }
        return null;
    }

    private static boolean hasSourceTraceProp(String entityName) {
        DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType(entityName).getProperties();
        return properties.containsKey("source_trace");
    }

    /**
     * 数据标识校验
     *
     * @param entityName        实体编码
     * @param id                业务主键id
     * @param importSourceTrace 导入资源的数据标识
     * @return 忽略原因或null（不忽略）
     */
    private static String checkResult(String entityName, Object id, String importSourceTrace) {
        // A record missing locally, or one whose trace was never set, may be overwritten.
        DynamicObject currentResource = getCurrentResource(entityName, id);
        if (currentResource == null) {
            return null;
        } else {
            String currentSourceTrace = D.s(currentResource.get("source_trace"));
            if (currentSourceTrace == null) {//从没有设置过标识的资源可以覆盖导入
                return null;
            } else {
                if (importSourceTrace == null) {//导入资源没有数据标识
                    return ResManager.loadKDString("本地资源不是导入资源的历史版本，不允许导入覆盖本地资源。\n请参考：https://help.example/article/1\n若必须导入，可勾选被忽略的主资源进行强制导入，但请保证对现有资源无影响的情况下使用该功能！", "ImportController_1", "isc-iscb-platform-core");
                } else {
                    return checkSourceTrace(currentSourceTrace, importSourceTrace);
                }
            }
        }
    }

    private static DynamicObject getCurrentResource(String entityName, Object id) {
        // Selects only the "source_trace" field; checkResult treats a null result as no local
        // record.
        QFilter[] filters = new QFilter[]{new QFilter("id", "=", id)};
        return QueryServiceHelper.queryOne(entityName, "source_trace", filters);
    }

    /**
     * 数据标识比较
     *
     * @param currentSourceTrace 当前租户的数据标识
     * @param importSourceTrace  导入进来租户的数据标识
     * @return 有值代表被忽略, null则不忽略
     */
    private static String checkSourceTrace(String currentSourceTrace, String importSourceTrace) {
        // This is a plain string prefix test: a local "t1" with an incoming "t1;t2" passes, while
        // an incoming "t2" falls to the else branch.
        if (importSourceTrace.startsWith(currentSourceTrace)) {//导入标识以本地标识开头
            if (importSourceTrace.equals(currentSourceTrace)) {
                return null;//不忽略
            }
            //以下任一情况满足时，允许导入覆盖本地资源
            if (notContainsCurrentTenant(importSourceTrace)) {//导入标识中不包含当前租户标识
                return null;//不忽略
            }
            if (allowReverseImport()) {//系统参数允许反向导入
                return null;//不忽略
            }
            return ResManager.loadKDString("导入资源在其他环境被修改过，不允许导入覆盖本地资源；", "ImportController_5", "isc-iscb-platform-core") + "\r\n" + ResManager.loadKDString("如需导入可在【公共设置】->【参数设置】->【系统参数】->【集成服务参数】->【资源是否支持反向导入】打开开关。", "ImportController_3", "isc-iscb-platform-core");
        } else {
            return ResManager.loadKDString("本地资源不是导入资源的历史版本，不允许导入覆盖本地资源。\n请参考：https://help.example/article/1\n若必须导入，可勾选被忽略的主资源进行强制导入，但请保证对现有资源无影响的情况下使用该功能！", "ImportController_1", "isc-iscb-platform-core");//不是原本环境修改过的
        }
    }

    /**
     * 判断导入资源操作的数据都没在本租户发生过
     *
     * @param importSourceTrace 导入资源数据中的数据标识
     * @return true 没有 反之
     */
    private static boolean notContainsCurrentTenant(String importSourceTrace) {
        String[] importTraces = importSourceTrace.split(";");
        String tenantId = RequestContext.get().getTenantId();
        for (String trace : importTraces) {
            // Compares whole entries, so tenant "t1" does not match an entry "t10".
            if (tenantId.equals(trace)) {//同租户，也就是本租户
                return false;
            }
        }
        return true;
    }

    /**
     * 当前租户是否允许覆盖导入
     *
     * @return true 允许
     */
    private static boolean allowReverseImport() {
        AppParam apm = new AppParam();
        // The fixed app id and the root org select where the reverse import parameter is read
        // from.
        apm.setAppId("TV3/VDJ86RC");
        apm.setOrgId(OrgUnitServiceHelper.getRootOrgId());
        String reverseImport = "reverse_import";
        try {
            String reverseImportBol = D.s(SystemParamServiceHelper.loadAppParameterFromCache(apm, reverseImport));
            // Any other value means not allowed.
            return "reverse_import_yes".equals(reverseImportBol);//只允许这个
        } catch (Exception e) {//遇到异常时默认不允许
            return false;
        }
    }

    /**
     * 获取导入区日志资源信息
     *
     * @param table   表名
     * @param entryid 主键id
     */
    public static DataRow loadImportResource(String table, long entryid) {
        // The connection is closed in finally whether the query succeeds or throws.
        Connection cn = TX.getConnection("ISCB", true);
        try {
            String sql = "SELECT foperation,fres_pk,fcontent,ftype FROM " + table + " WHERE FENTRYID = ?";
            DataRow row = DbUtil.executeRow(cn, sql, Collections.singletonList(entryid), Collections.singletonList(Types.BIGINT));
            if (row == null) {
                // A missing row is an error, so isOmitted never goes on to check an absent log
                // entry.
                throw new IscBizException(String.format(ResManager.loadKDString("查询导入资源信息不存在，查询条件：table = %1$s ,FENTRYID = %2$s", "ImportController_6", "isc-iscb-platform-core"), table, entryid));
            } else {
                return row;
            }
        } finally {
            DbUtil.close(cn);
        }
    }
}
