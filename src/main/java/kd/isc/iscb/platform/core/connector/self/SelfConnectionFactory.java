/*
 * Exposes the platform's own data and services through the JDBC connector contract, so the rest of
 * the system can treat the local system like any other connected system. `create` wraps a
 * `SelfConnection`. The data-access methods first call `ConnectionWrapper.ensureFluidControl` on
 * the wrapper they are given, then delegate to helpers such as `MetaList`, `RetrieveData`,
 * `DoDataAction`, `DoBizAction`, `EventUtil`, `ServiceInfo`, `AttachmentUtil` and `ExecuteWfUtil`.
 * Most of them pass a failure to `ConnectionWrapper.rewrite` and then rethrow the same exception.
 * Every `Connection` opened here is closed in a `finally` block. The static entry points raise the
 * `Util` connector-thread flag around their work and always lower it afterwards, while the
 * event-binding methods compare and rewrite rows keyed by the hub `"{self}"`.
 */
package kd.isc.iscb.platform.core.connector.self;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.io.File;
import java.io.FileNotFoundException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.openapi.common.util.OpenApiSdkUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.Assert;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.JdbcConnectionFactory;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.platform.core.connector.WorkflowInfo;
import kd.isc.iscb.platform.core.connector.self.serviceEvent.AccountEventUtil;
import kd.isc.iscb.platform.core.params.MicroService;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.ConnectionUtil;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.bean.BatchTriggerInfo;
import kd.isc.iscb.util.bean.EachTriggerInfo;
import kd.isc.iscb.util.connector.EventBindingCache;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.connector.InitResult;
import kd.isc.iscb.util.connector.InitStatus;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.connector.server.TargetDataHandler;
import kd.isc.iscb.util.connector.server.e.GetIndexInfo;
import kd.isc.iscb.util.connector.server.e.GetTable;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Index;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.err.CommonError;
import kd.isc.iscb.util.err.DatabaseError;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.AbstractInputStream;
import kd.isc.iscb.util.io.AbstractOutputStream;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.ReflectionUtil;
import kd.isc.iscb.util.misc.StringUtil;

public final class SelfConnectionFactory implements JdbcConnectionFactory {

    @Override
    public JdbcConnectionWrapper create(DynamicObject cfg) {
        // The config is handed to `Util.setDynamicCfg` before the wrapper is built, so it is
        // registered even though the wrapper also keeps its own reference.
        Util.setDynamicCfg(cfg);
        // Anonymous subclass so that `ROOT_ORG_ID` is answered live from `OrgUnitServiceHelper` on
        // every `get`; every other property falls through to the normal wrapper lookup.
        return new JdbcConnectionWrapper(new SelfConnection(), this, cfg) {
            @Override
            public Object get(String property) {
                if ("ROOT_ORG_ID".equals(property))
                    return OrgUnitServiceHelper.getRootOrgId();
                return super.get(property);
            }
        };
    }

    /**
     * Empty body: testing this connector performs no check and never throws.
     */
    @Override
    public void test(ConnectionWrapper cn) {
    }

    @Override
    public boolean supportsTransaction() {
        return false;
    }

    /**
     * The same space character is passed as the quote char when `getTable` builds its `Table`, so
     * both stay consistent.
     */
    @Override
    public char getQuot() {
        return ' ';
    }

    /**
     * Splits `rows` into `for_insert` and `for_update` using the shared JDBC classification over a
     * fresh `SelfConnection`, not the caller's wrapper. The local connection is closed even when
     * classification fails.
     */
    @Override
    public void classify(JdbcConnectionWrapper cn, Table table, List<Map<String, Object>> rows, List<Column> judgeFields, List<Map<String, Object>> for_insert, List<Map<String, Object>> for_update) {
        ConnectionWrapper.ensureFluidControl(cn);

        SelfConnection lcn = new SelfConnection();
        try {
            kd.isc.iscb.platform.core.connector.jdbc.Util.classify(lcn, table, rows, judgeFields, for_insert, for_update);
        } catch (Exception e) {
            ConnectionWrapper.rewrite(e, cn);
            throw e;
        } finally {
            DbUtil.close(lcn);
        }
    }

    @Override
    public Map<String, MetaType> getMetaList(ConnectionWrapper cn) {
        ConnectionWrapper.ensureFluidControl(cn);
        return MetaList.get();
    }

    @Override
    public Table getTable(JdbcConnectionWrapper vcn, String fullname) {
        ConnectionWrapper.ensureFluidControl(vcn);
        return getTable(fullname);
    }

    /**
     * Opens a connection chosen by the full name, but looks up metadata by the bare table name.
     * The returned `Table` keeps the full name, including any `@` suffix, together with the field
     * list and primary keys.
     */
    public static Table getTable(String fullname) {
        Connection cn = ConnectionUtil.getTableConnection(fullname);
        try {
            DatabaseMetaData meta = cn.getMetaData();
            String catalog = cn.getCatalog();
            String schema = Table.getSchema(meta);
            // Example: `"t_a@x"` gives index 1, so the bare name is `"t_a"`. A name without `@`
            // gives -1 and is used whole.
            int i = fullname.indexOf('@');
            String table_name = i < 0 ? fullname : fullname.substring(0, i);
            List<Map<String, Object>> fields = GetTable.getTableFields(meta, table_name, catalog, schema);
            List<String> pks = GetTable.getPrimaryKeyFields(meta, table_name, catalog, schema);
            return new Table(fullname, ' ', fields, pks);
        } catch (SQLException e) {
            // Only a `SQLException` is converted to `META_QUERY_FAILURE`; other runtime errors
            // propagate unchanged, and the connection is closed either way.
            throw DatabaseError.META_QUERY_FAILURE.wrap(e);
        } finally {
            DbUtil.close(cn);
        }
    }

    /**
     * Strips an `@` suffix the same way `getTable` does. Each raw index entry is cast to a `Map`
     * and wrapped in an `Index`, under the same key.
     */
    @Override
    public Map<String, Index> getIndexInfo(JdbcConnectionWrapper vcn, String fullname) {
        ConnectionWrapper.ensureFluidControl(vcn);
        Connection cn = ConnectionUtil.getTableConnection(fullname);
        try {
            int i = fullname.indexOf('@');
            String table_name = i < 0 ? fullname : fullname.substring(0, i);
            Map<String, Object> indices = GetIndexInfo.get(cn, table_name);
            // Presized to the raw index count, since the result has exactly one entry per raw
            // entry.
            Map<String, Index> data = new HashMap<String, Index>(indices.size());
            for (Map.Entry<String, Object> entry : indices.entrySet()) {
                data.put(entry.getKey(), new Index((Map<String, Object>) entry.getValue()));
            }
            return data;
        } finally {
            DbUtil.close(cn);
        }
    }

    @Override
    public List<Map<String, Object>> getEntityInfo(ConnectionWrapper cn, String name) {
        ConnectionWrapper.ensureFluidControl(cn);
        return EntityInfo.getEntityInfoList(name);
    }

    @Override
    public Map<String, Object> getEnumInfo(ConnectionWrapper cn, String name) {
        ConnectionWrapper.ensureFluidControl(cn);
        return EnumInfo.get(name);
    }

    @Override
    public Map<String, Object> getTableInfo(JdbcConnectionWrapper cn, String name) {
        ConnectionWrapper.ensureFluidControl(cn);
        return TableInfo.get(name);
    }

    /**
     * Retrieval is delegated to `RetrieveData`. Failures are passed to `rewrite` and rethrown as
     * the same exception object.
     */
    @Override
    public ObjectReader<Map<String, Object>> query(ConnectionWrapper cn, String entity, Map<String, Object> requires, List<Map<String, Object>> filter, List<Map<String, String>> orderBy) {
        ConnectionWrapper.ensureFluidControl(cn);
        try {
            return RetrieveData.get(entity, requires, filter, orderBy);
        } catch (Exception e) {
            ConnectionWrapper.rewrite(e, cn);
            throw e;
        }
    }

    /**
     * Derives the table name from the SQL text and opens that table's connection. Any failure,
     * whether parsing or connecting, is rethrown through `D.e`.
     */
    static Connection getConnection(String sql) {
        try {
            String table_name = kd.isc.iscb.util.connector.server.Util.getTableName(sql);
            return ConnectionUtil.getTableConnection(table_name);
        } catch (Exception e) {
            throw D.e(e);
        }
    }

    /**
     * Writes run on a fresh `SelfConnection` that is closed afterwards, not on the caller's
     * wrapper.
     */
    @Override
    public Response doDataAction(ConnectionWrapper cn, Map<String, Object> data, Table mainTable, Map<String, Pair<Table, String>> entryTables, Map<String, List<String>> judgeFields, List<String> actions) {
        ConnectionWrapper.ensureFluidControl(cn);
        Connection lcn = new SelfConnection();
        try {
            return DoDataAction.execute(lcn, data, mainTable, entryTables, judgeFields, actions);
        } catch (Exception e) {
            ConnectionWrapper.rewrite(e, cn);
            throw e;
        } finally {
            DbUtil.close(lcn);
        }
    }

    @Override
    public Response callDataHandler(ConnectionWrapper cn, String targetDataHandler, Map<String, Object> data, Map<String, List<String>> judgeFields, String proxy_user) {
        ConnectionWrapper.ensureFluidControl(cn);
        try {
            return callDataHandler(targetDataHandler, data, judgeFields, proxy_user);
        } catch (Exception e) {
            ConnectionWrapper.rewrite(e, cn);
            throw e;
        }
    }

    /**
     * Raises the connector-thread flag for the whole call; the outer `finally` lowers it even if
     * switching the request context fails.
     */
    public static Response callDataHandler(String targetDataHandler, Map<String, Object> data, Map<String, List<String>> judgeFields, String proxy_user) {
        try {
            Util.setConnectorThread(true);
            RequestContext current = RequestContext.get();
            RequestContext new_rc = null;
            try {
                // With a proxy user, a request context for that user is created and installed, so
                // the handler runs as that user.
                if (!StringUtil.isEmpty(proxy_user)) {
                    new_rc = ProxyUserUtil.createRequestContext(current, proxy_user);
                    RequestContextCreator.restoreForMQ(new_rc);
                }
                // A handler whose name starts with `"msvc"` is invoked as a microservice. `data`
                // and `judgeFields` are packed into one map, which becomes the single call
                // argument.
                if (targetDataHandler.startsWith("msvc")) {
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("data", data);
                    params.put("judgeFields", judgeFields);
                    Object result = invokeService(targetDataHandler, new Object[]{params});
                    // The microservice result is normalised into a `Response` by `getResponse`.
                    return getResponse(result);
                }

                // Any other handler string is treated as a class name, instantiated reflectively
                // and cast to `TargetDataHandler`. A class of a different type fails here with a
                // cast error.
                TargetDataHandler h = (TargetDataHandler) ReflectionUtil.newInstance(targetDataHandler);
                return h.exec(new SelfContext(), data, judgeFields, proxy_user);
            } finally {
                // The original context is restored only when a proxy context was installed above.
                if (new_rc != null)
                    RequestContextCreator.restoreForMQ(current);
            }
        } finally {
            Util.setConnectorThread(false);
        }

    }

    /**
     * A null result becomes a `Response` whose id and error are both the text `"null"`. A `Map` is
     * used as is; anything else is parsed from its `toString()` as a JSON object.
     */
    private static Response getResponse(Object result) {
        if (result == null) {
            return new Response("null", "null");
        }
        Map<String, Object> response = (result instanceof Map ? (Map<String, Object>) result : JSON.parseObject(result.toString(), new TypeReference<Map<String, Object>>() {
        }, new Feature[0]));
        String error = D.s(response.get("errorMessage"));
        // A missing or null `errorMessage` means success, and `type` selects the save type.
        // Example: `{"id":"7","errorMessage":"bad"}` yields a failure `Response` with id `"7"` and
        // error `"bad"`.
        if (error == null) {
            return new Response(D.s(response.get("id")), getSaveDataType(D.s(response.get("type"))), null);
        } else {
            return new Response(D.s(response.get("id")), error);
        }
    }

    /**
     * `valueOf` throws for null or unknown names. Any such failure maps to `UNKNOWN`, so a result
     * without `type` still produces a success `Response`.
     */
    private static SaveDataType getSaveDataType(String type) {
        try {
            return SaveDataType.valueOf(type);
        } catch (Exception e) {
            return SaveDataType.UNKNOWN;
        }
    }

    @Override
    public Response doBizAction(ConnectionWrapper cn, String entity, Map<String, Object> data, Map<String, List<String>> judgeFields, List<String> actions, String proxy_user) {
        // Convenience overload that supplies an empty, immutable action-parameter map.
        return doBizAction(cn, entity, data, judgeFields, actions, Collections.<String, Object>emptyMap(), proxy_user);
    }

    @Override
    public Response doBizAction(ConnectionWrapper cn, String entity, Map<String, Object> data, Map<String, List<String>> judgeFields, List<String> actions, Map<String, Object> targetActionParams, String proxy_user) {
        ConnectionWrapper.ensureFluidControl(cn);
        try {
            return doBizAction(entity, data, judgeFields, actions, targetActionParams, proxy_user);
        } catch (Exception e) {
            ConnectionWrapper.rewrite(e, cn);
            throw e;
        }
    }

    /**
     * The connector-thread flag brackets the whole `DoBizAction` run and is cleared in `finally`,
     * including when it throws.
     */
    public static Response doBizAction(String entity, Map<String, Object> data, Map<String, List<String>> judgeFields, List<String> actions, Map<String, Object> targetActionParams, String proxy_user) {
        try {
            Util.setConnectorThread(true);
            return DoBizAction.execute(entity, data, judgeFields, actions, targetActionParams, proxy_user);
        } finally {
            Util.setConnectorThread(false);
        }
    }

    @Override
    public List<Response> doBatchBizAction(ConnectionWrapper cn, String entity, List<Map<String, Object>> batch, String pk, Map<String, List<String>> judgeFields, String action, String proxy_user) {
        // Same as the single-record overload: an empty, immutable map stands in for the absent
        // action parameters.
        return doBatchBizAction(cn, entity, batch, pk, judgeFields, action, Collections.<String, Object>emptyMap(), proxy_user);
    }

    @Override
    public List<Response> doBatchBizAction(ConnectionWrapper cn, String entity, List<Map<String, Object>> batch, String pk, Map<String, List<String>> judgeFields, String action, Map<String, Object> targetActionParams, String proxy_user) {
        ConnectionWrapper.ensureFluidControl(cn);
        try {
            return doBatchBizAction(entity, batch, pk, judgeFields, action, targetActionParams, proxy_user);
        } catch (Exception e) {
            ConnectionWrapper.rewrite(e, cn);
            throw e;
        }
    }

    /**
     * The single `action` is wrapped in a one-element list, because the batch executor takes a
     * list of actions.
     */
    public static List<Response> doBatchBizAction(String entity, List<Map<String, Object>> batch, String pk, Map<String, List<String>> judgeFields, String action, Map<String, Object> targetActionParams, String proxy_user) {
        try {
            Util.setConnectorThread(true);
            return DoBizAction.batchExecute(entity, batch, pk, judgeFields, Collections.singletonList(action), targetActionParams, proxy_user);
        } finally {
            Util.setConnectorThread(false);
        }
    }

    @Override
    public boolean supportsBizBatchAction(ConnectionWrapper cn) {
        return true;
    }

    /**
     * The hub passed to `EventUtil` is always the literal `"{self}"`, the same key `checkBindings`
     * filters on; the `iscHub` argument is not passed on.
     */
    @Override
    public void detachEvents(ConnectionWrapper cn, String iscHub, EventBindingUtil.TriggerType type, long triggerId, String entity) {
        ConnectionWrapper.ensureFluidControl(cn);
        Connection lcn = new SelfConnection();
        try {
            EventUtil.detachEvents(lcn, "{self}", type, triggerId, entity);
        } catch (Exception e) {
            ConnectionWrapper.rewrite(e, cn);
            throw e;
        } finally {
            DbUtil.close(lcn);
        }
    }

    /**
     * Events are attached through a fresh local connection under the fixed hub `"{self}"`.
     * `requires` is forwarded unchanged.
     */
    @Override
    public void attachEvents(ConnectionWrapper cn, String iscHub, EventBindingUtil.TriggerType type, long triggerId, String entity, String[] events, Map<String, Object> requires) {
        ConnectionWrapper.ensureFluidControl(cn);
        Connection lcn = new SelfConnection();
        try {
            EventUtil.attachEvents(lcn, "{self}", type, triggerId, entity, events, requires);
        } catch (Exception e) {
            ConnectionWrapper.rewrite(e, cn);
            throw e;
        } finally {
            DbUtil.close(lcn);
        }
    }

    /**
     * Accepts only SQL that starts with all-lowercase `"select"` or all-uppercase `"SELECT"`;
     * `"Select ..."` is rejected. Example: `("select a from t", 5)` gives `"SELECT TOP 5  a from
     * t"`, because the text after the first six characters keeps its leading space.
     */
    @Override
    public String topSQL(JdbcConnectionWrapper cn, String sql, int topN) {
        if (!(sql.startsWith("select") || sql.startsWith("SELECT"))) {
            throw new IllegalArgumentException(sql);
        }
        return "SELECT TOP " + topN + " " + sql.substring("SELECT".length());
    }

    @Override
    public Map<String, Object> getServiceInfo(ConnectionWrapper cn, String service_name) {
        ConnectionWrapper.ensureFluidControl(cn);
        return ServiceInfo.get(service_name);
    }

    @Override
    public List<Map<String, Object>> getServiceInfoX(ConnectionWrapper cn, String service_name) {
        ConnectionWrapper.ensureFluidControl(cn);
        return ServiceInfo.getX(service_name);
    }

    @Override
    public boolean supportsEvent() {
        return true;
    }

    /**
     * A null or empty id list returns before any connection is opened. After rows are re-pushed,
     * `PushDataJobHandler.dataArrived()` is called so pushing picks them up; errors here are not
     * passed through `rewrite`.
     */
    @Override
    public void rePushEventData(ConnectionWrapper cn, List<Object> ids) {
        if (CollectionUtils.isEmpty(ids))
            return;
        ConnectionWrapper.ensureFluidControl(cn);
        Connection lcn = new SelfConnection();
        try {
            EventBindingUtil.repush(lcn, ids);
            PushDataJobHandler.dataArrived();
        } finally {
            DbUtil.close(lcn);
        }

    }

    /**
     * Only `"Bindings"` is actually checked. `"Autoritys"` and `"EventLog"` are always reported as
     * needing no initialisation, and `adminPassword` and `cn` are not read.
     */
    @Override
    public Map<String, InitResult> checkInitState(ConnectionWrapper cn, Map<String, Object> data, String adminPassword) {
        Map<String, InitResult> checkResult = new HashMap<>(3);

        checkResult.put("Autoritys", new InitResult(InitStatus.NEED_NOT_INIT, null));

        checkResult.put("EventLog", new InitResult(InitStatus.NEED_NOT_INIT, null));

        checkResult.put("Bindings", checkBindings(data));

        return checkResult;
    }

    /**
     * 校验事件监听配置与isc中配置
     */
    public InitResult checkBindings(Map<String, Object> data) {

        // Starts as `NEED_NOT_INIT`; the `EventUtil` checks below may change the status on this
        // same object.
        InitResult result = new InitResult(InitStatus.NEED_NOT_INIT, null);
        // Rows are ordered by `ftrigger_id` so their order is stable when they are compared with
        // the supplied triggers.
        String sql = "select ftrigger_id,fisc_hub,fevents,frequired_fields from T_ISCB_CON_EVT_BND WHERE fisc_hub = ? order by ftrigger_id";
        List<Object> values = Collections.<Object>singletonList("{self}");
        List<Integer> types = Collections.singletonList(Types.VARCHAR);

        Connection cn = TX.getConnection("ISCB", true);
        try {
            List<Map<String, Object>> bindTriggers = new ArrayList<>(10);
            for (DataRow row : DbUtil.executeList(cn, sql, values, types)) {
                Map<String, Object> item = row.toMap();
                bindTriggers.add(item);
            }

            // `data` must hold a `BatchTriggerInfo` under `"Bindings"`; if the key is absent,
            // `getTriggers` throws a `NullPointerException`.
            BatchTriggerInfo batchTrigger = ((BatchTriggerInfo) data.get("Bindings"));
            List<EachTriggerInfo> triggers = batchTrigger.getTriggers();
            // A count mismatch is marked immediately, and the content is compared only when both
            // sides have the same number of triggers.
            if (triggers.size() != bindTriggers.size()) {
                EventUtil.markTriggerCountNotEqual(result);
            } else {
                EventUtil.checkTriggerContent(result, batchTrigger, triggers, bindTriggers);
            }
        } finally {
            DbUtil.close(cn);
        }
        return result;
    }

    /**
     * Mirrors `checkInitState`. Only the bindings are ever initialised; the other two entries are
     * fixed at `NEED_NOT_INIT`.
     */
    @Override
    public Map<String, InitResult> initEnv(ConnectionWrapper cn, Map<String, Object> data, String adminPassword) {

        Map<String, InitResult> initResult = new HashMap<>(3);

        initResult.put("Autoritys", new InitResult(InitStatus.NEED_NOT_INIT, null));

        initResult.put("EventLog", new InitResult(InitStatus.NEED_NOT_INIT, null));

        initResult.put("Bindings", initBindings(data));

        return initResult;
    }

    /**
     * Re-runs the check and rewrites the listeners only when it returns `NEED_INIT`. Any other
     * check status leaves this result at `NEED_NOT_INIT`.
     */
    private InitResult initBindings(Map<String, Object> data) {

        InitResult result = new InitResult(InitStatus.NEED_NOT_INIT, null);
        try {

            // 1.校验所有事件订阅
            InitResult checkResult = checkBindings(data);

            // 2.初始事件监听
            if (checkResult.getStatus() == InitStatus.NEED_INIT) {
                initEventListeners(data);
                result.setStatus(InitStatus.INIT_COMPLETE);
            }
        } catch (Throwable e) {
            result.setStatus(InitStatus.INIT_ERROR);
            result.setErrorStack(StringUtil.toString(e));
        }
        return result;
    }

    /**
     * Answers by type alone; `metaFullname` is not looked up. An unknown type name makes
     * `MetaType.valueOf` throw, while the other valid types return false.
     */
    @Override
    public boolean hasMetaData(String metaFullname, String type, ConnectionWrapper cn) {

        switch (MetaType.valueOf(type)) {
            case ENTITY:
            case ENUM:
            case TABLE:
            case VIEW:
            case SERVICE:
                return true;
            default:
                return false;
        }
    }

    /**
     * Order matters: every `"{self}"` binding row is deleted, the new triggers are saved, the
     * binding cache for the current account is rebuilt, and only then are the events registered.
     */
    private void initEventListeners(Map<String, Object> data) throws Exception {
        BatchTriggerInfo batchTrigger = ((BatchTriggerInfo) data.get("Bindings"));
        List<Object> values = Collections.<Object>singletonList("{self}");
        List<Integer> types = Collections.singletonList(Types.VARCHAR);
        String sql = "delete from T_ISCB_CON_EVT_BND where fisc_hub = ?";
        Connection cn = TX.getConnection("ISCB", false);
        try {
            DbUtil.executeUpdate(cn, sql, values, types);
            EventUtil.saveTriggerInfo(batchTrigger, cn);
            RequestContext rc = RequestContext.get();
            // The cache is rebuilt through the same connection that just deleted and saved the
            // rows, so it reads the new bindings.
            EventBindingCache.init(rc.getAccountId(), cn);
            EventUtil.eventRegister(batchTrigger, rc);
        } finally {
            DbUtil.close(cn, true);
        }
    }

    @Override
    public void raiseEvent(ConnectionWrapper cn, String handler, Map<String, Object> data) {

        // A missing handler fails before flow control is applied.
        if (D.s(handler) == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("未定义事件处理器!", "SelfConnectionFactory_0", "isc-iscb-platform-core", new Object[0]));
        }
        ConnectionWrapper.ensureFluidControl(cn);
        try {
            if (handler.startsWith("msvc://")) {
                invokeService(handler, new Object[]{data});
            } else {
                // Any other handler must have the form `region.queue_name`. For example, `"fi.q1"`
                // publishes to region `"fi"`, queue `"q1"`, while `"a.b.c"` or `"q1"` are
                // rejected.
                String[] mqHandler = handler.split("\\.");
                if (mqHandler.length != 2) {
                    throw new IllegalArgumentException(ResManager.loadKDString("发布到苍穹的消息队列名称的格式不正确，应为region.queue_name形式。", "SelfConnectionFactory_1", "isc-iscb-platform-core", new Object[0]));
                }
                MessagePublisher pub = MQFactory.get().createSimplePublisher(mqHandler[0], mqHandler[1]);
                try {
                    pub.publish(data);
                } finally {
                    // The publisher is closed even when `publish` fails.
                    pub.close();
                }
            }
        } catch (Exception e) {
            // Every failure, including the format error above, is wrapped in an `IscBizException`
            // that names the handler and the original message.
            IscBizException e2 = new IscBizException(String.format(ResManager.loadKDString("调用苍穹端[任务编排->事件处理]失败，事件处理器：%1$s，原因：%2$s", "SelfConnectionFactory_10", "isc-iscb-platform-core", new Object[0]), handler, e.getMessage()), e);
            ConnectionWrapper.rewrite(e2, cn);
            throw e2;
        }
    }

    @Override
    public Object callService(ConnectionWrapper cn, String service, Map<String, Object> params, String proxyUser) {
        ConnectionWrapper.ensureFluidControl(cn);
        RequestContext current = RequestContext.get();
        RequestContext new_rc = null;
        try {
            // Switches to the proxy user's context when one is returned. The original is restored
            // in `finally` only if `new_rc` is non-null.
            new_rc = ContextUtil.restoreAndGetContext(current, proxyUser);
            if (service.startsWith("account_event://")) {
                return AccountEventUtil.invokeEvent(params);
            }
            Assert.isTrue(service.startsWith("mservice://") ||
                            service.startsWith("xapi://") ||
                            service.startsWith("openapi_query://") ||
                            service.startsWith("openapi_invoke://"),
                    ResManager.loadKDString("服务URL参数不正确，应以 mservice:// 开头（通过集成对象定义）或 xapi://开头（通过外部API定义）" +
                            "或 以openapi_query:// 开头（OpenAPI） 或 openapi_invoke://开头（OpenAPI）", "SelfConnectionFactory_2", "isc-iscb-platform-core", new Object[0]));
            if (service.startsWith("openapi_query://") || service.startsWith("openapi_invoke://")) {
                return handleOpenAPI(service, params);
            }
            Object[] values = castParams(cn, service, params);
            return invokeService(service, values);
        } catch (Exception e) {
            IscBizException e2 = new IscBizException(String.format(ResManager.loadKDString("调用服务%1$s失败，原因：%2$s", "SelfConnectionFactory_11", "isc-iscb-platform-core", new Object[0]), service, e.getMessage()), e);
            ConnectionWrapper.rewrite(e2, cn);
            throw e2;
        } finally {
            if (new_rc != null)
                RequestContextCreator.restoreForMQ(current);
        }
    }

    /**
     * 处理OpenAPI的调用和分页查询
     */
    private static Object handleOpenAPI(String service, Map<String, Object> params) {
        if (service.startsWith("openapi_invoke://")) {
            String openApi = service.substring(service.indexOf("//") + 1);
            return JSON.toJSON(OpenApiSdkUtil.invoke(openApi, params));
        } else {
            String openApi = service.substring(service.indexOf("//") + 1);
            // Paging defaults to a page size of 10 and page 1. The `"data"` entry must be a `Map`
            // or null because of the cast.
            int pageSize = params.get("pageSize") == null ? 10 : D.i(params.get("pageSize"));
            int pageNo = params.get("pageNo") == null ? 1 : D.i(params.get("pageNo"));
            return JSON.toJSON(OpenApiSdkUtil.query(openApi, (Map<String, Object>) params.get("data"), pageSize, pageNo));
        }
    }

    /**
     * `"bos"` is checked before `isIsv`, so a `"bos"` service takes the BOS route even if it is
     * also ISV, and no cloud id is passed on that route.
     */
    public static Object invokeService(String service, Object[] params) {
        MicroService s = ServiceInfo.parseService(service);
        if ("bos".equals(s.getCloudId())) {
            return DispatchServiceHelper.invokeBOSService(s.getAppId(), s.getServiceName(), s.getMethodName(), params);
        }
        if (s.isIsv()) {
            return DispatchServiceHelper.invokeService(s.getCloudId(), s.getAppId(), s.getServiceName(), s.getMethodName(), params);
        }
        return DispatchServiceHelper.invokeBizService(s.getCloudId(), s.getAppId(), s.getServiceName(), s.getMethodName(), params);
    }


    /**
     * With a configured connection and a non-`xapi` service, the integration object is found by
     * dblink id, `full_name` and type `SERVICE` or `QUERY`. Each declared parameter becomes one
     * argument in entry order, taken by `param_number` and converted by `param_type`.
     */
    private Object[] castParams(ConnectionWrapper cn, String service, Map<String, Object> params) {
        //service:xapi://(外部API)

        if (cn != null && cn.getConfig() != null && !service.startsWith("xapi")) {
            QFilter filter = new QFilter("group.dblink_id", "=", cn.getConfig().getPkValue())
                    .and("full_name", "=", service)
                    .and(new QFilter("type", "in", Arrays.asList("SERVICE", "QUERY")));
            DynamicObject meta = MetaDataSchema.getOneByFilter(filter);
            if (meta == null) {
                throw new IscBizException(String.format(ResManager.loadKDString("未找到服务（%s）的集成对象.",
                        "SelfConnectionFactory_12", "isc-iscb-platform-core", new Object[0]), service));
            }
            //根据元数据的参数类型，动态匹配
            DynamicObjectCollection paramEntries = meta.getDynamicObjectCollection("param_entryentity");
            Object[] objects = new Object[paramEntries.size()];
            for (int i = 0; i < paramEntries.size(); i++) {
                DynamicObject item = (DynamicObject) paramEntries.get(i);
                String field = item.getString("param_number");
                // Lower-casing lets `"String"` and `"STRING"` match the lowercase names used in
                // `castValue`.
                String type = item.getString("param_type").toLowerCase();
                // Declared parameters missing from `params` become null arguments, and undeclared
                // keys in `params` are ignored.
                Object value = params.get(field);
                objects[i] = castValue(type, value);
            }
            return objects;
        } else {
            //将params顺序转化为数组传出
            Map<String, Object> map = new LinkedHashMap<>(params);
            map.remove("$action");
            return map.values().toArray();
        }
    }

    /**
     * A null value returns null before the type is examined, so even an unsupported type with a
     * null value does not throw.
     */
    private Object castValue(String type, Object value) {
        if (value == null)
            return null;
        if ("string".equals(type)) {
            value = D.s(value);
        } else if ("int".equals(type)) {
            value = D.i(value);
        } else if ("long".equals(type)) {
            value = D.l(value);
        } else if ("boolean".equals(type)) {
            value = D.x(value);
        } else if ("date".equals(type) || "datetime".equals(type)) {
            value = D.t(value);
        } else if ("object[]".equals(type)) {
            // `"object[]"` wraps the value in a one-element array: 5 becomes `[5]`.
            value = new Object[]{value};
        } else if ("object".equals(type)) {
            //保持原值
        } else if ("map".equals(type)) {
            // A string is parsed as a JSON object. A value that is neither a `String` nor a `Map`
            // is rejected.
            if (value instanceof String) {
                value = JSON.parseObject(D.s(value));
            } else if (!(value instanceof Map)) {
                throw new IllegalArgumentException(ResManager.loadKDString("参数与值类型不匹配，值应为Map类型!", "SelfConnectionFactory_8", "isc-iscb-platform-core", new Object[0]));
            }
        } else if ("list".equals(type)) {
            // Only text starting with `"["` and ending with `"]"` is parsed as a JSON array, so
            // `"[1,2]"` becomes a two-element list. Any other value, including `"1,2"`, goes
            // through `CollectionUtils.toList`.
            if (value instanceof String && ((String) value).startsWith("[") && ((String) value).endsWith("]")) {
                value = JSON.parseArray(D.s(value));
            } else {
                value = CollectionUtils.toList(value);
            }
        } else {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("不支持的类型：%s",
                    "SelfConnectionFactory_13", "isc-iscb-platform-core", new Object[0]), type));
        }
        return value;
    }

    @Override
    public boolean supportsAttachment(ConnectionWrapper cn) {
        return true;
    }

    @Override
    public boolean isAttachmentChanged(ConnectionWrapper cn, Map<String, Object> attachment, String md5Code) {
        ConnectionWrapper.ensureFluidControl(cn);
        // Whether the attachment changed is decided by `AttachmentUtil` from the attachment map
        // and the given MD5 code.
        return AttachmentUtil.isAttachmentChanged(attachment, md5Code);
    }

    @Override
    public AbstractInputStream getAttachmentReader(ConnectionWrapper cn, Map<String, Object> attachment) {
        ConnectionWrapper.ensureFluidControl(cn);
        // Reads the file at the attachment's `"srcUrl"` from the attachment file service and wraps
        // that stream.
        String url = D.s(attachment.get("srcUrl"));
        return new SelfAttachmentInputStream(FileServiceFactory.getAttachmentFileService().getInputStream(url));
    }

    @Override
    public AbstractOutputStream getAttachmentWriter(ConnectionWrapper cn, Map<String, Object> fileInfo) {
        ConnectionWrapper.ensureFluidControl(cn);
        // A temp file is created from the `"type"` in `fileInfo`, and the output stream writes
        // into it. A `FileNotFoundException` while opening it becomes `OUTPUT_WRITER_FAILURE`.
        File tempFile = AttachmentUtil.createTempFile(D.s(fileInfo.get("type")));
        try {
            return new SelfAttachmentOutputStream(tempFile, fileInfo);
        } catch (FileNotFoundException e) {
            throw CommonError.OUTPUT_WRITER_FAILURE.wrap(e);
        }
    }

    @Override
    public List<WorkflowInfo> initiateWorkflow(ConnectionWrapper cn, String entity, String operation, List<String> idList, String proxyUser, Map<String, Object> extendInfo) {
        ConnectionWrapper.ensureFluidControl(cn);
        // Starting workflows is delegated to `ExecuteWfUtil`, including the proxy user and
        // extension info.
        return ExecuteWfUtil.initiateWorkflow(entity, operation, idList, proxyUser, extendInfo);
    }

    @Override
    public List<WorkflowInfo> queryWorkflowState(ConnectionWrapper cn, String entity, String operation, List<String> idList) {
        ConnectionWrapper.ensureFluidControl(cn);
        // Status is looked up by record ids only; `entity` and `operation` are not passed on.
        return ExecuteWfUtil.getStatusByIds(idList);
    }

    @Override
    public List<WorkflowInfo> getWorkflowState(ConnectionWrapper cn, List<String> workflowInstanceIdList) {
        ConnectionWrapper.ensureFluidControl(cn);
        // Looks up status directly by workflow instance ids rather than by record ids.
        return ExecuteWfUtil.getWorkflowState(workflowInstanceIdList);
    }
}
