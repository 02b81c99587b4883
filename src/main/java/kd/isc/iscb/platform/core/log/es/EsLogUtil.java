/*
 * Routes integration log records to and from Elasticsearch through LogHandler objects, one per
 * entity, and reads the switches and limits for that storage. A static block loads the handlers
 * from the classpath resource /iscb/loginfos.json, keyed by metadata number, and wraps the
 * isc_sf_proc_inst handler in a ProcInstHandler. Save, migrate, dependency and revert calls all
 * look up this map. A revert rebuilds a log object through its handler and saves it, together with
 * the dependent objects recorded during the rebuild, in one new transaction.
 */
package kd.isc.iscb.platform.core.log.es;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.logorm.datasource.dc.MCApi;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;

public class EsLogUtil {
    private static Log logger = LogFactory.getLog(EsLogUtil.class);
    private static final String ISC_SF_PROC_INST = "isc_sf_proc_inst";
    /**
     * Written only by the static block. If the JSON cannot be read or parsed, the error is only
     * logged and the map keeps whatever entries were added before it.
     */
    private static final Map<String, LogHandler> metaToLogHandlerMap = new HashMap<>();
    private static long MAX_ES_BATCH_SIZE;
    static{
        try (InputStream in = EsLogUtil.class.getResourceAsStream("/iscb/loginfos.json")){
            String jsonStr = NetUtil.readText(in);
            List<LogHandler> logHandlers = JSON.parseObject(jsonStr, new TypeReference<List<LogHandler>>() {}, new Feature[0]);
            for(LogHandler logHandler : logHandlers){
                metaToLogHandlerMap.put(logHandler.getMetaNumber(), logHandler);
            }
            //添加特殊的流程实例表处理器
            metaToLogHandlerMap.put(ISC_SF_PROC_INST, new ProcInstHandler(metaToLogHandlerMap.get(ISC_SF_PROC_INST)));
        }catch (Exception e){
            logger.warn("解析日志信息JSON文件出错", e);
        }
        // The system property max_es_batch_size overrides the default. A value that is not
        // positive, or one whose conversion throws, falls back to 100000000.
        try {
            MAX_ES_BATCH_SIZE = D.l(System.getProperty("max_es_batch_size", "100000000"));
            if (MAX_ES_BATCH_SIZE <= 0) {
                MAX_ES_BATCH_SIZE = 100000000L;
            }
        } catch (Throwable e) {
            logger.error("初始化ES日志分批大小异常：" + e);
            MAX_ES_BATCH_SIZE = 100000000L;
        }
    }
     public static long getMaxEsBatchSize() {
         return MAX_ES_BATCH_SIZE;
    }
    public static void saveLogToEs(DynamicObject log) {
        String entityName = log.getDataEntityType().getName();
        // Throws UnsupportedOperationException when no handler is registered for the record's
        // entity name.
        LogHandler logHandler = getHandlerByEntity(entityName);
        logHandler.save(log);
    }

    /**
     * Unlike saveLogToEs, this silently ignores an entity that has no handler.
     */
    public static void migrateDynamicObjToEs(String entityName, List<Object> ids) {
        LogHandler logHandler = metaToLogHandlerMap.get(entityName);
        if (logHandler != null) {
            logHandler.migrateDynamicObjToEs(ids);
        }
    }

    public static LogHandler getHandlerByEntity(String entity){
        LogHandler logHandler = metaToLogHandlerMap.get(entity);
        if (logHandler == null) {
            throw new UnsupportedOperationException(String.format(ResManager.loadKDString("不支持ES存取的单据类型：%s", "EsLogUtil_7", "isc-iscb-platform-core"), entity));
        }
        return logHandler;
    }

    /**
     * Returns true only when srcMeta has a handler whose depend-meta list contains tarMeta. An
     * unknown srcMeta or an empty list gives false.
     */
    public static boolean hasDependency(String srcMeta, String tarMeta){
        LogHandler logHandler = metaToLogHandlerMap.get(srcMeta);
        if (logHandler != null){
            List<String> dependMetas = logHandler.getDependMetas();
            if(CollectionUtils.isEmpty(dependMetas)){
                return false;
            }
            return dependMetas.contains(tarMeta);
        }

        return false;
    }
    /**
     * Requires both the MC switch for the tenant and account and the enable_isc_es application
     * parameter. Both are evaluated and logged before they are combined.
     */
    public static boolean isElasticEnabled() {
        boolean isMCEsEnabled = isMCEsEnabled();
        boolean isIscEsEnabled = isIscEsLogEnabled();

        logger.info("MC es配置开关："+isMCEsEnabled+"，集成云es配置开关："+isIscEsEnabled);

        return isMCEsEnabled && isIscEsEnabled;
    }

    public static boolean shouldSaveLogToEs(){
        // Reads a per-tenant system property named with the tenant id followed by _saveLogToEs.
        // Because of short-circuit evaluation, the MC switch is queried only when D.x turns that
        // property into true.
        return D.x(System.getProperty(RequestContext.get().getTenantId() + "_saveLogToEs")) && isMCEsEnabled();
    }
    public static boolean isMCEsEnabled() {
        RequestContext ctx = RequestContext.get();
        boolean isMCEsEnabled = MCApi.create().enableElastic(ctx.getTenantId(), ctx.getAccountId());
        logger.info("MC es配置开关："+isMCEsEnabled);
        return isMCEsEnabled;
    }
    private static boolean isIscEsLogEnabled(){
        try{
            Object enableIscEs = AppParameterServiceHelper.getParameterFromCache("enable_isc_es");
            logger.info("get 'enable_isc_es' parameter,return " + enableIscEs);
            // Only the exact string true enables the feature; a lookup failure is logged and
            // counts as disabled.
            return "true".equals(enableIscEs);
        }catch (Exception e){
            logger.warn("failed to get 'enable_isc_es' parameter.", e);
        }

        return false;
    }
    public static int getDbLogMaxExistedDays(){
        try{
            int maxEsExistDays = D.i(AppParameterServiceHelper.getParameterFromCache("max_db_exist_days"));
            // Keeps the value between 1 and 7 days. For example, 0, -3 or 10 become 7 while 5
            // stays 5, and a failed lookup also gives 7.
            if(maxEsExistDays <=0 || maxEsExistDays >7){
                maxEsExistDays = 7;
            }
            return maxEsExistDays;
        }catch (Exception e){
            logger.warn("failed to get 'getDbLogMaxExistedDays' parameter.", e);
        }
        return 7;
    }
    public static DynamicObject queryIDAndType(Object pkValue) {
        QFilter qFilter = new QFilter("id","=",pkValue);
        // Reads only billid and billtype from the isc_es_log_item row with the matching id. When
        // no row is found, it throws IscBizException.
        DynamicObjectCollection collection =  LogORM.create().query("isc_es_log_item","billid,billtype",new QFilter[]{qFilter},1,0);
        if(collection.size()>0){
            return collection.get(0);
        }
        throw new IscBizException(String.format(ResManager.loadKDString("es中找不到id为[%s]的日志记录", "EsLogUtil_8", "isc-iscb-platform-core"), pkValue));
    }
    public static void revertObjAndSave(String billType, long billId) {
        LogHandler logHandler = getHandlerByEntity(billType);
        try {
            // Recording is switched on before the rebuild so that objects created along the way
            // are collected. It is switched off in finally even when the revert fails.
            RecordDependencySwith.openRecordDependObjs();
            innerRevert(billId, logHandler);
        } finally {
            RecordDependencySwith.closeRecordDependObjs();
        }
    }
    private static void innerRevert(long billId, LogHandler logHandler){
        DynamicObject mainObj = logHandler.revertToLogObj(billId);
        // The main object is appended after the recorded dependencies, so the dependencies are
        // saved first and the main object last.
        LinkedList<DynamicObject> list = RecordDependencySwith.getDependObjs();
        list.addLast(mainObj);
        // All saves and state updates share one new transaction. Any failure marks it for rollback
        // and is rethrown with the cascaded message, so a partial revert is never committed.
        TXHandle handler = TX.requiresNew();
        try {
            while(list.size() >0) {
                DynamicObject obj = list.removeFirst();
                ConnectorUtil.save(obj);
                // A missing isc_es_log_item row with the saved object's id makes this throw, which
                // rolls back the whole batch.
                updateRevertState(obj.getLong("id"));
            }
            handler.commit();
        } catch (Throwable e) {
            handler.markRollback();
            String message = String.format(ResManager.loadKDString("还原es日志出错，原因是：%s", "EsLogUtil_9", "isc-iscb-platform-core"), StringUtil.getCascadeMessage(e));
            throw new IscBizException(message, e);
        } finally {
            handler.close();
        }
    }

    /**
     * Rebuilds the object without saving it. A handler failure is wrapped with the id and the
     * entity name, while an unknown billType throws from getHandlerByEntity before the try block.
     */
    public static DynamicObject revertObj(String billType, long billId) {
        LogHandler logHandler = getHandlerByEntity(billType);
        try {
            return logHandler.revertToLogObj(billId);
        } catch (Throwable e) {
            throw new IscBizException(String.format(ResManager.loadKDString("还原ES中id为[%1$s]的%2$s出错,原因是：%3$s",
                    "EsLogUtil_10", "isc-iscb-platform-core"), billId, EntityMetadataCache.getDataEntityType(billType).getName(),
                    StringUtil.getCascadeMessage(e)),e);
        }
    }
    public static void updateRevertState(long billId) {
        QFilter qFilter = new QFilter("id","=",billId);
        DynamicObjectCollection collection =  LogORM.create().query("isc_es_log_item","id,billtype,opdate,revertstate",new QFilter[]{qFilter},1,0);
        if(collection.size()>0){
            DynamicObject object = collection.get(0);
            object.set("revertstate","S");
            LogORM.create().update(collection);
        }else{
            throw new IscBizException(String.format(ResManager.loadKDString("es中找不到id为[%s]的日志记录", "EsLogUtil_8", "isc-iscb-platform-core"), billId));
        }
    }
}
