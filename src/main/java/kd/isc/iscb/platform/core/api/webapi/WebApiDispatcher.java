/*
 * Runs a configured WebAPI and records each call around it. The public overloads turn an API
 * number into a cached WebApi, fill missing head and query maps with empty ones, and reach one of
 * two core methods: one invokes with a real data source number, the other with a connection
 * wrapper. Each core method first creates an optional log record, then checks the enable flag and
 * invokes the API inside a try. On a result or on any Throwable it updates runtime counters, the
 * log and invoke statistics in that order, then returns the result or rethrows.
 */
package kd.isc.iscb.platform.core.api.webapi;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.IDService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.IscRuntimeInfo;
import kd.isc.iscb.platform.core.apic.IscApiSetting;
import kd.isc.iscb.platform.core.apic.IscLogFactory;
import kd.isc.iscb.platform.core.apis.ApiInvokeStat;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.mq.MQUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;

public class WebApiDispatcher {

    private static final String ISC_APIC_WEBAPI = "isc_apic_webapi";

    public static Object execute(String apiNumber, Map<String, Object> data) {
        // Passes fresh empty head and query maps and a null real data source to the String-number
        // overload below.
        return execute(apiNumber, data, new HashMap<>(), new HashMap<>(), null);
    }

    /**
     * WebAPI执行
     *
     * @param apiNumber            apiNumber
     * @param data                 data
     * @param realDataSourceNumber realDataSourceNumber
     */
    public static Object execute(String apiNumber, Map<String, Object> data, String realDataSourceNumber) {
        return execute(apiNumber, data, new HashMap<>(), new HashMap<>(), realDataSourceNumber);
    }

    public static Object execute(String apiNumber, Map<String, Object> body, Map<String, Object> head,
                                 Map<String, Object> queryParam) {
        WebApi cachedApi = WebApi.getByNumber(apiNumber);
        return execute(cachedApi, body, head, queryParam, null);
    }

    /**
     * WebAPI执行
     *
     * @param apiNumber            apiNumber
     * @param body                 body
     * @param head                 head
     * @param queryParam           queryParam
     * @param realDataSourceNumber realDataSourceNumber
     */
    public static Object execute(String apiNumber, Map<String, Object> body, Map<String, Object> head,
                                 Map<String, Object> queryParam, String realDataSourceNumber) {
        WebApi cachedApi = WebApi.getByNumber(apiNumber);
        return execute(cachedApi, body, head, queryParam, realDataSourceNumber);
    }

    public static Object execute(WebApi webApi, Map<String, Object> data) {
        return execute(webApi, data, new HashMap<>(), new HashMap<>());
    }

    public static Object execute(WebApi webApi, Map<String, Object> body, Map<String, Object> head,
                                 Map<String, Object> queryParam, String realDataSourceNumber) {
        DynamicObject cfg = webApi.getCfg();
        // The log is started before the enable check, so a call rejected as disabled still gets a
        // log entry, counters and statistics, because that exception is caught below.
        DynamicObject log = loggerBegin(cfg, body, realDataSourceNumber);
        try {
            checkApiEnable(cfg);
            Object result = webApi.invoke(body, head, queryParam, realDataSourceNumber);
            invokeEnd(log, result, cfg);
            return result;
        } catch (Throwable e) {
            invokeEnd(log, e, cfg);
            throw e;
        }
    }

    public static Object executeWithConnection(WebApi webApi, Map<String, Object> body, Map<String, Object> head,
                                               Map<String, Object> queryParam, ConnectionWrapper connectionWrapper) {
        DynamicObject cfg = webApi.getCfg();
        DynamicObject link = connectionWrapper.getConfig();
        // The connection config's number is logged as the real data source, in the same place a
        // caller-given number goes in execute.
        DynamicObject log = loggerBegin(cfg, body, link.getString("number"));
        try {
            checkApiEnable(cfg);
            Object result = webApi.invokeWithConnection(body, head, queryParam, connectionWrapper);
            invokeEnd(log, result, cfg);
            return result;
        } catch (Throwable e) {
            invokeEnd(log, e, cfg);
            throw e;
        }
    }

    public static Object execute(WebApi webApi, Map<String, Object> body, Map<String, Object> head,
                                 Map<String, Object> queryParam) {
        return execute(webApi, body, head, queryParam, null);
    }

    private static void checkApiEnable(DynamicObject cfg) {
        // Throws only when the API is not enabled and the app-level enable control is on. When
        // control is off, a disabled API still runs.
        if (!D.x(cfg.get("enable"))
            && AppParameterServiceHelper.isEnableControl()) {
            throw new IscBizException(String.format(
                ResManager.loadKDString("请先启用WebAPI：%1$s（%2$s）", "WebApiDispatcher_1",
                    "isc-iscb-platform-core"),
                cfg.get("name"), cfg.get("number")));
        }
    }

    private static boolean needRecordLog(DynamicObject cfg) {
        return D.x(cfg.get("record_log"));
    }

    /**
     * Returns null when logging is off for this API. invokeEnd then skips the log update but still
     * updates counters and statistics.
     */
    private static DynamicObject loggerBegin(DynamicObject cfg, Map<String, Object> body, String realDataSourceNumber) {
        if (!needRecordLog(cfg)) {
            return null;
        }

        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("isc_apic_log");
        log.set("id", IDService.get().genLongId());
        log.set("type", ISC_APIC_WEBAPI);
        log.set("api", cfg.getPkValue());
        log.set("start_time", new Timestamp(System.currentTimeMillis()));
        // The record starts in state "R" and is saved at once, so a row exists while the call
        // runs. updateLog later fills in the outcome.
        log.set("state", "R");
        String msgContent = Json.toString(body);
        // params holds the body run through MQUtil.parseMsgDigest with the API's in_digest
        // setting. params_tag keeps the raw JSON, trimmed to the configured log size, and the
        // server id is trimmed to 100 characters.
        log.set("params", MQUtil.parseMsgDigest(msgContent, D.s(cfg.get("in_digest"))));
        log.set("params_tag", StringUtil.trim(msgContent, IscApiSetting.getApiLogParamSize()));
        log.set("server", StringUtil.trim(NetUtil.getServerId(), 100));
        log.set("caller", RequestContext.get().getUserName());
        log.set("real_data_source", realDataSourceNumber);
        IscLogFactory.getLogService().saveLog(log);
        return log;
    }

    /**
     * result is either the returned value or the caught Throwable, and its type alone decides
     * whether the call counts as failed.
     */
    private static void invokeEnd(DynamicObject log, Object result, DynamicObject apiObj) {
        refreshCounter(result);
        if (log != null) {
            IscLogFactory.getLogService().updateLog(log, result, apiObj);
        }
        refreshInvokeStat(apiObj, result);
    }

    private static void refreshInvokeStat(DynamicObject apiObj, Object result) {
        boolean failed = result instanceof Throwable;
        ApiInvokeStat.createOrUpdateInvokeStat(apiObj, failed);
    }

    /**
     * The total count always goes up, and the failed count goes up only for a Throwable. For
     * example, a call that returns a map adds 1 to the total only, while a thrown exception adds 1
     * to both.
     */
    private static void refreshCounter(Object result) {
        IscRuntimeInfo info = IscRuntimeInfo.get();
        if (result instanceof Throwable) {
            info.incApiFailedCount();
        }
        info.incApiTotalCount();
    }
}
