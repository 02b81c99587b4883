/*
 * Defines what each connector type implements so the platform can open a connection from its
 * stored configuration and then work with the target system: metadata lookups, queries, business
 * and data actions, service calls, events, deployment, attachments, workflows and batch upserts.
 * Only create and test are abstract. Every other method has a default that throws
 * UnsupportedOperationException, returns a neutral value, or forwards to a simpler overload, so an
 * implementation overrides only what its system supports. Most methods receive as cn the
 * ConnectionWrapper that create produced, and the supports* flags report whether the optional
 * groups are available.
 */
package kd.isc.iscb.platform.core.connector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.connector.InitResult;
import kd.isc.iscb.util.connector.PermissionMode;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.TableUtil;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.io.AbstractInputStream;
import kd.isc.iscb.util.io.AbstractOutputStream;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Pair;

/**
 * 创建连接的工厂类
 */
public interface ConnectionFactory {

    /**
     * Builds the live connection from a connection configuration record; the returned wrapper is
     * what the other methods receive as cn.
     */
    ConnectionWrapper create(DynamicObject cfg);

    // 连接测试
    void test(ConnectionWrapper cn);

    // 回调地址测试
    default void callbackTest(ConnectionWrapper cn) {
        throw new UnsupportedOperationException();
    }

    // 获取元数据列表
    default Map<String, MetaType> getMetaList(ConnectionWrapper cn) {
        // Returns a new empty mutable map instead of throwing, so a connector without metadata
        // support lists no entries.
        return new HashMap<String, MetaType>();
    }

    // 获取实体定义信息
    default List<Map<String, Object>> getEntityInfo(ConnectionWrapper cn, String name) {
        throw new UnsupportedOperationException();
    }

    // 获取枚举定义信息
    default Map<String, Object> getEnumInfo(ConnectionWrapper cn, String name) {
        throw new UnsupportedOperationException();
    }

    // 获取服务详情
    default Map<String, Object> getServiceInfo(ConnectionWrapper cn, String service_name) {
        throw new UnsupportedOperationException();
    }

    // 获取服务详情集合
    default List<Map<String, Object>> getServiceInfoX(ConnectionWrapper cn, String service_name) {
        // Wraps the single-service result in an immutable one-element list; unless getServiceInfo
        // is overridden too, this throws through it.
        return Collections.singletonList(getServiceInfo(cn, service_name));
    }

    // 查询数据
    default ObjectReader<Map<String, Object>> query(ConnectionWrapper cn, String entity,
            Map<String, Object> requires, List<Map<String, Object>> filter,
            List<Map<String, String>> orderBy) {
        throw new UnsupportedOperationException();
    }

    // 业务操作
    default Response doBizAction(ConnectionWrapper cn, String entity, Map<String, Object> data,
            Map<String, List<String>> judgeFields, List<String> actions, String proxy_user) {
        throw new UnsupportedOperationException();
    }

    // 业务操作，带各操作的额外参数
    default Response doBizAction(ConnectionWrapper cn, String entity, Map<String, Object> data,
                                 Map<String, List<String>> judgeFields, List<String> actions, Map<String, Object> targetActionParams,
                                 String proxy_user) {
        // Drops targetActionParams and falls back to the overload without them, so a connector
        // that ignores per-action parameters only needs to override that one.
        return doBizAction(cn, entity, data, judgeFields, actions, proxy_user);
    }

    // 业务操作
    default Response doBizAction(ConnectionWrapper cn, String entity, Map<String, Object> data,
            Map<String, List<String>> judgeFields, String action, Map<String, Object> params, String proxy_user) {
        // Turns one action and its parameters into the multi-action form: action "save" with
        // params P becomes actions ["save"] and targetActionParams {"save": P}, which then passes
        // through the overload above.
        Map<String,Object> actionParams = new HashMap<>(1);
        actionParams.put(action,params);
        return doBizAction(cn, entity, data, judgeFields, Collections.singletonList(action), actionParams, proxy_user);
    }

    // 批量的业务操作
    default List<Response> doBatchBizAction(ConnectionWrapper cn, String entity,
            List<Map<String, Object>> batch, String pk, Map<String, List<String>> judgeFields, String action, String proxy_user) {
        throw new UnsupportedOperationException();
    }

    // 批量的业务操作,带操作的额外参数
    default List<Response> doBatchBizAction(ConnectionWrapper cn, String entity,
                                            List<Map<String, Object>> batch, String pk, Map<String, List<String>> judgeFields, String action,Map<String, Object> targetActionParams, String proxy_user) {
        // Ignores targetActionParams and delegates to the batch overload without them, which
        // throws unless overridden.
        return doBatchBizAction(cn, entity, batch, pk, judgeFields, action, proxy_user);
    }

    // 是否支持批量的业务操作
    default boolean supportsBizBatchAction(ConnectionWrapper cn) {
        // Defaults to false, reporting that this connector has no batch business action.
        return false;
    }

    // 数据库操作
    default Response doDataAction(ConnectionWrapper cn, Map<String, Object> data,
            Table mainTable, Map<String, Pair<Table, String>> entryTables,
            Map<String, List<String>> judgeFields, List<String> actions) {
        throw new UnsupportedOperationException();
    }

    // 调用服务接口
    default Object callService(ConnectionWrapper cn, String service, Map<String, Object> params, String proxyUser) {
        throw new UnsupportedOperationException();
    }

    // 调用数据处理器
    default Response callDataHandler(ConnectionWrapper cn, String targetDataHandler, Map<String, Object> data,
                                     Map<String, List<String>> judgeFields, String proxy_user) {
        throw new UnsupportedOperationException();
    }

    // 是否支持事件接收
    default boolean supportsEvent() {
        // Defaults to false, matching attachEvents and detachEvents, which throw unless
        // overridden.
        return false;
    }

    // 删除事件注册关系
    default void detachEvents(ConnectionWrapper cn, String iscHub, EventBindingUtil.TriggerType type, long triggerId,
            String entity) {
        throw new UnsupportedOperationException();
    }

    // 创建事件触发注册关系
    default void attachEvents(ConnectionWrapper cn, String iscHub, EventBindingUtil.TriggerType type, long triggerId,
            String entity, String[] events, Map<String, Object> requires) {
        throw new UnsupportedOperationException();
    }

    // 是否支持远程部署
    default boolean supportsRemoteDeploy() {
        // Defaults to false, matching deploy and undeploy, which throw unless overridden.
        return false;
    }

    // 远程部署插件
    default void deploy(ConnectionWrapper cn, String ierpServerURL, String adminPassword, PermissionMode mode) {
        throw new UnsupportedOperationException();
    }

    // 远程卸载插件
    default void undeploy(ConnectionWrapper cn, String iscHub, String ierpServerURL, String password) {
        throw new UnsupportedOperationException();
    }

    // 推送权限
    default void pushPermission(ConnectionWrapper cn, Map<Object, Object> permission, String adminPassword) {
        throw new UnsupportedOperationException();
    }

    // 重新推送事件数据
    default void rePushEventData(ConnectionWrapper cn, List<Object> data) {
        throw new UnsupportedOperationException();
    }

    // 初始化检查
    default Map<String, InitResult> checkInitState(ConnectionWrapper cn, Map<String, Object> data, String adminPassword) {
        throw new UnsupportedOperationException();
    }

    // 初始化
    default Map<String, InitResult> initEnv(ConnectionWrapper cn, Map<String, Object> data, String adminPassword) {
        throw new UnsupportedOperationException();
    }

    // 数据处理完成的回调接口
    default void invokeCallbackHandler(ConnectionWrapper cn, String callbackHandler, Map<String, Object> response){
        throw new UnsupportedOperationException();
    }

    // 该数据类型的元数据是否已存在，默认不支持同步结构类型的数据比对
    default boolean hasMetaData(String number, String type, ConnectionWrapper connectionWrapper){
        // Returns false when the STRUCT constant's name ends with type, so "STRUCT" (or a trailing
        // part of it such as "UCT") counts as not existing and any other type counts as existing.
        return !MetaType.STRUCT.name().endsWith(type);
    }

    default void raiseEvent(ConnectionWrapper cn, String handler, Map<String, Object> body){
        // Names the target system as name(number) from the connection config, or as a localized
        // label for the current account set when the config is null, and puts that name into the
        // unsupported-operation message.
        DynamicObject cfg = cn.getConfig();
        String system = cfg == null ? ResManager.loadKDString("当前账套","ConnectionFactory_0", "isc-iscb-platform-core") : cfg.get("name") + "(" + cfg.get("number") + ")";
        throw new UnsupportedOperationException(String.format(ResManager.loadKDString("“%s”不支持集成事件通知！","ConnectionFactory_6", "isc-iscb-platform-core"), system));
    }

    /**=============== 附件操作相关API ===============*/
    default boolean supportsAttachment(ConnectionWrapper cn) {
        // Throws by default rather than returning false, so calling it on a connector that does
        // not override it fails instead of answering no.
        throw new UnsupportedOperationException();
    }
    default boolean isAttachmentChanged(ConnectionWrapper cn, Map<String, Object> fileInfo, String md5Code) {
        throw new UnsupportedOperationException();
    }
    default AbstractInputStream getAttachmentReader(ConnectionWrapper cn, Map<String, Object> fileInfo) {
        throw new UnsupportedOperationException();
    }
    default AbstractOutputStream getAttachmentWriter(ConnectionWrapper cn, Map<String, Object> fileInfo) {
        throw new UnsupportedOperationException();
    }
    default List<Map<String,Object>> retrieveAttachList(ConnectionWrapper cn, Map<String, Object> invokeParam){
        // Returns null, not an empty list, by default, so callers must handle null.
        return null;
    }

    /* 日志清理*/
    default int removeLogs(ConnectionWrapper cn, Map<String,Object> params){
        // Returns -1 by default instead of throwing, so a cleanup on a connector without support
        // reports -1 rather than a removed count.
        return -1;
     }

    /* 网速测试*/
    default String netSpeedTest(ConnectionWrapper cn) {
        // Unlike most defaults here, this one carries a message naming the connection types that
        // support the speed test.
        throw new UnsupportedOperationException(ResManager.loadKDString("只有EAS、苍穹、数据库代理等连接类型支持网速测试","ConnectionFactory_2", "isc-iscb-platform-core"));
    }
    /**
     * description: 业务流程（botp）调用
     *
     * @param cn
     * @return java.util.List<java.lang.String>
     */
    default List<String> invokeBotp(ConnectionWrapper cn,String botpNumber, List<String> idList,String proxyUser, Map<String, Object> extendInfo){
        // Builds the same system label as raiseEvent and reports it in a Botp-specific unsupported
        // message.
        DynamicObject cfg = cn.getConfig();
        String system = cfg == null ? ResManager.loadKDString("当前账套","ConnectionFactory_0", "isc-iscb-platform-core") : cfg.get("name") + "(" + cfg.get("number") + ")";
        throw new UnsupportedOperationException(String.format(ResManager.loadKDString("“%s”不支持Botp调用！","ConnectionFactory_7", "isc-iscb-platform-core"),system));
    }

    /**
     * description: 触发工作流
     *
     * @return java.util.List<WorkflowInfo>
     */
    default List<WorkflowInfo> initiateWorkflow(ConnectionWrapper cn,String entity, String operationKey, List<String> idList,String proxyUser, Map<String, Object> extendInfo){
        // Builds the same system label as raiseEvent and reports it in a workflow-start
        // unsupported message.
        DynamicObject cfg = cn.getConfig();
        String system = cfg == null ? ResManager.loadKDString("当前账套","ConnectionFactory_0", "isc-iscb-platform-core") : cfg.get("name") + "(" + cfg.get("number") + ")";
        throw new UnsupportedOperationException(String.format(ResManager.loadKDString("“%s”不支持触发工作流！","ConnectionFactory_8", "isc-iscb-platform-core"),system));
    }
    /** 查询工作流实例状态
     * @param [cn, entity, operationKey, idList]
     **/
    default List<WorkflowInfo> queryWorkflowState(ConnectionWrapper cn, String entity, String operationKey, List<String> idList) {
        // Uses the same message key as getWorkflowState, so both report the same text about
        // querying workflow state.
        DynamicObject cfg = cn.getConfig();
        String system = cfg == null ? ResManager.loadKDString("当前账套","ConnectionFactory_0", "isc-iscb-platform-core") : cfg.get("name") + "(" + cfg.get("number") + ")";
        throw new UnsupportedOperationException(String.format(ResManager.loadKDString("“%s”不支持查询单据的工作流状态！","ConnectionFactory_9", "isc-iscb-platform-core"), system));
    }

    default List<WorkflowInfo> getWorkflowState(ConnectionWrapper cn,List<String> workflowInstanceIdList) {
        DynamicObject cfg = cn.getConfig();
        String system = cfg == null ? ResManager.loadKDString("当前账套","ConnectionFactory_0", "isc-iscb-platform-core") : cfg.get("name") + "(" + cfg.get("number") + ")";
        throw new UnsupportedOperationException(String.format(ResManager.loadKDString("“%s”不支持查询单据的工作流状态！","ConnectionFactory_9", "isc-iscb-platform-core"), system));
    }

    default List<Map<String,Object>> getEventSrcInfo(ConnectionWrapper cn, String name) {
        throw new UnsupportedOperationException();
    }

    /**
     * description: 批量upsert数据
     *
     * @param cn
     * @param table
     * @param fields
     * @param judge
     * @param batch
     * @return void
     */
    default void doBatchUpsert(ConnectionWrapper cn, Table table, List<Column> fields, List<String> judge, List<Map<String, Object>> batch){
        // Runs one batch statement: getUpsertSql supplies the SQL (it throws unless overridden),
        // prepareDataList one parameter row per record, and prepareTypes the SQL type of each
        // parameter, all in the order of fields.
        cn.executeBatch(getUpsertSql(table,fields), prepareDataList(batch, fields),prepareTypes(fields));
    }
    default String getUpsertSql(Table table,List<Column> fields) {
        throw  new UnsupportedOperationException();
    }

    default List<Integer> prepareTypes(List<Column> params){
        // Collects each column's SQL type in the order of params, so index i here describes index
        // i of every row that prepareDataList builds.
        List<Integer> types = new ArrayList<>(params.size());
        for(Column f : params){
            types.add(f.getSqlType());
        }
        return types;
    }

    default List<List<Object>> prepareDataList(List<Map<String, Object>> batch, List<Column> params){
        // Produces one row per record with one value per column, in column order; fields [id,
        // name] with two records give [[id1, name1], [id2, name2]], and an empty batch gives an
        // empty list.
        List<List<Object>> dataList = new ArrayList<>(batch.size());
        for (Map<String, Object> data : batch) {
            List<Object> row = new ArrayList<>(params.size());
            for (Column f : params) {
                // Adds a slot for every column even if the value is missing from the map, keeping
                // each row the same length as the type list.
                Object value = TableUtil.getValue(data,f);
                row.add(value);
            }
            dataList.add(row);
        }
        return dataList;
    }
}
