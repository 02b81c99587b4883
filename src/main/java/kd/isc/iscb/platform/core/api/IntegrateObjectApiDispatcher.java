/*
 * Exposes saved integrate-object API definitions as one platform web API. The caller names an API
 * by number, and each call runs the same steps: the API record and its schema are looked up and
 * checked, the call is logged and traced, a connection to the schema's data source is opened, and
 * the work is sent to a handler for the schema kind (table, entity, view, service, query or event
 * source). Table saves and deletes can come as batches. Batches are split into new rows and
 * existing rows by candidate keys, then run as batched SQL, and each split group is reported as a
 * Response. Query results are read into lists of at most max_count rows before the connection
 * closes. A static initializer registers the open API service record when the class loads.
 */
package kd.isc.iscb.platform.core.api;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.Assert;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.apic.IscApicUtil;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchemaApi;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.apic.doc.meta.MetaApiDocBuilder;
import kd.isc.iscb.platform.core.connector.ischub.HubApiService;
import kd.isc.iscb.platform.core.connector.self.ExecutionData;
import kd.isc.iscb.platform.core.dc.e.ServiceUtil;
import kd.isc.iscb.platform.core.dc.e.p.ViewUtil;
import kd.isc.iscb.platform.core.dc.e.v.ExprEvaluator;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.sf.runtime.n.DataRetrieverApplication;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.platform.core.trace.TraceUtil;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.connector.TableAction;
import kd.isc.iscb.util.connector.TableUtil;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.Schema;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.script.data.ValueRange;
import kd.isc.iscb.util.trace.TraceTask;

/**
 * 集成对象API转发
 */
public class IntegrateObjectApiDispatcher implements IBillWebApiPlugin {

    /**
     * Property names shared by the API's filter_entries rows and by the filter maps built for
     * entity queries, so both use the same keys.
     */
    private static final String FILTER_LINK = "filter_link";
    private static final String FILTER_RIGHT_BRACKET = "filter_right_bracket";
    private static final String FILTER_COMPARE = "filter_compare";
    private static final String FILTER_COLUMN = "filter_column";
    private static final String FILTER_VALUE = "filter_value";
    private static final String FILTER_LEFT_BRACKET = "filter_left_bracket";
    private static final String FILTER_ENTRIES = "filter_entries";
    /**
     * Row limit read from the API record. A value that reads as 0 means 1000 in every handler, and
     * getResult rejects anything over 10000.
     */
    private static final String FIELD_MAX_COUNT = "max_count";
    private static final String FIELD_TABLE_NAME = "table_name";

    /**
     * Only the static initializer writes to it, when registration fails.
     */
    private static final Log LOG = LogFactory.getLog(IntegrateObjectApiDispatcher.class);
    /**
     * Entity that holds integrate-object schemas. getMetaEntities reads entry sub-schemas from it
     * by group and number.
     */
    private static final String META_ENTITY = "isc_metadata_schema";
    /**
     * Entity of the API definitions. It is used as the trace key prefix and as the entity name for
     * the caller check and the call log.
     */
    private static final String API_META_ENTITY = "isc_apic_by_meta_schema";
    /**
     * Query-string parameter that carries the API number. It is also named in the error message
     * when the parameter is missing.
     */
    private static final String API_META_ID = "apiMetaNumber";
    private static final String FULL_NAME = "full_name";
    private static final String NUMBER_STR = "number";
    private static final String OUTPUTS = "outputs";
    private static final String OUTPUT_FIELD = "output_field";
    private static final String OUTPUT_DATA_TYPE = "output_data_type";
    /**
     * Query-string parameter naming the caller, which invokeApi passes to IscApicUtil.checkCaller.
     */
    private static final String CALLER = "caller";
    /**
     * URL format stored on the open API service record that registerApiService creates.
     */
    private static final String ISC_OBJECT_API_SERVICE_URL = "/app/iscb/IntegrateObjectApiDispatcher";

    static {
        // Runs once, when the class loads. Any exception is only logged as a warning, so a failed
        // registration never stops the class from loading.
        try {
            registerApiService();
        } catch (Exception e) {
            LOG.warn("init integrate object api dispatcher failed.");
        }
    }

    /**
     * Web API entry point. The request body and query string can each be null, and an empty map
     * replaces either one so that handle never receives null data.
     */
    @Override
    public ApiResult doCustomService(WebApiContext ctx) {
        final Map<String, Object> data = ctx.getData();
        final Map<String, Object> query = ctx.getQueryString();

        // 取参
        Map<String, Object> _data = data;
        if (_data == null) {
            _data = new HashMap<>(1);
        }
        Map<String, Object> _query = query;
        if (_query == null) {
            _query = new HashMap<>(1);
        }
        // The API number stays an Object here. handle turns it into a string only after the null
        // check.
        final Object apiMetaId = _query.get(API_META_ID);
        final String caller = D.s(_query.get(CALLER));
        return handle(apiMetaId, caller, _data);
    }

    /**
     * Checks run in this order: the number is present, the API record exists, it is enabled, and
     * its schema exists. Each failed check returns a failure ApiResult rather than throwing. Only
     * the invocation itself goes through the call log and tracing, and any exception it throws
     * becomes an error result through IscApiResult.ex.
     */
    public static ApiResult handle(Object apiNumber, final String caller, final Map<String, Object> data) {

        if (apiNumber == null) {
            return ApiResult.fail(String.format(ResManager.loadKDString("%s不能为空", "IntegrateObjectApiDispatcher_26", "isc-iscb-platform-core"), API_META_ID));
        }

        DynamicObject metaApi = MetaDataSchemaApi.getByNumber(D.s(apiNumber));
        if (metaApi == null) {
            return ApiResult.fail(ResManager.loadKDString("集成对象API不存在", "IntegrateObjectApiDispatcher_1", "isc-iscb-platform-core"));
        }

        // The enable flag must be the exact string "1". Any other value, null included, counts as
        // disabled.
        if (!"1".equals(metaApi.get("enable"))) {
            return ApiResult.fail(ResManager.loadKDString("集成对象API已禁用，禁止访问", "IntegrateObjectApiDispatcher_2", "isc-iscb-platform-core"));
        }

        final String operation = metaApi.getString("operation");

        final DynamicObject meta = MetaDataSchema.get(metaApi.getLong("metadata_id"));
        if (meta == null) {
            return ApiResult.fail(ResManager.loadKDString("集成对象不存在", "IntegrateObjectApiDispatcher_3", "isc-iscb-platform-core"));
        }
        final String type = meta.getString("type");
        // MetaType.valueOf needs the stored type to match a constant name exactly. This runs
        // before the try block, so a mismatch throws instead of returning an ApiResult.
        final MetaType metaType = MetaType.valueOf(type);
        // Output fields are resolved before the connection opens. Query handlers use the keys of
        // this map as the columns to select.
        final Map<String, Object> outputMap = getOutputParams(metaApi, operation, metaType);
        final DynamicObject metaApi1 = metaApi;
        // A non-null log record means this call is being logged. The branch below then traces
        // against that record (EXE_APIL). Otherwise it traces by the key
        // "isc_apic_by_meta_schema/<number>" and the API id (EXE_APIF).
        DynamicObject log = IscApicUtil.invokeBegin(metaApi, API_META_ENTITY, caller, data);
        try {
            Object result;
            if (null == log){
                final Object finalApiNumber = apiNumber;
                result = TraceStack.run(TraceType.EXE_APIF, API_META_ENTITY + "/" + finalApiNumber, metaApi.getLong("id"),new TraceTask() {
                    public Object invoke() {
                        return invokeApi(caller, data, metaApi1, operation, meta, type, metaType, outputMap);
                    }
                });
            } else {
                result = TraceStack.run(TraceType.EXE_APIL, log,new TraceTask() {
                    @Override
                    public Object invoke() {
                        return invokeApi(caller, data, metaApi1, operation, meta, type, metaType, outputMap);
                    }
                });
            }
            ApiResult apiResult = ApiResult.success(result);
            // The call log is closed with the result before the success result is returned. The
            // catch block closes it with the exception instead, so every path that reaches the try
            // ends the log entry.
            IscApicUtil.invokeEnd(log, result, metaApi1);
            return apiResult;
        }catch (Exception e){
            IscApicUtil.invokeEnd(log, e, metaApi1);
            return IscApiResult.ex(e);
        }
    }

    /**
     * Runs inside the trace. The trace-disable check, the caller check and the input check all run
     * before handleInvoke opens any connection, so a rejected call never touches the data source.
     */
    private static Object invokeApi(String caller, Map<String, Object> data, DynamicObject metaApi,
                                           String operation, DynamicObject meta, String type,
                                           MetaType metaType, Map<String, Object> outputMap) {
        TraceUtil.checkDisableTrace(metaApi);
        // 校验主叫
        IscApicUtil.checkCaller(metaApi, API_META_ENTITY, caller);
        CheckApiParamUtil.checkMetaInput(metaApi, data);
        Object result = handleInvoke(data, metaApi, operation, meta, type, metaType, outputMap);
        return result;
    }

    /**
     * try-with-resources closes the connection as soon as the handler returns. Every handler must
     * therefore finish reading its results first, which is why query handlers use getResult to
     * copy rows into a list.
     */
    private static Object handleInvoke(Map<String, Object> data, DynamicObject metaApi, String operation, DynamicObject meta, String type, MetaType metaType, Map<String, Object> outputMap) {
        try (ConnectionWrapper cn = createConnection(meta)) {
            ConnectionFactory factory = cn.getFactory();
            switch (metaType) {
                case TABLE:
                    return handleTable(metaApi, operation, data, meta, cn, factory, outputMap);
                case ENTITY:
                    return handleEntity(metaApi, operation, data, meta, cn, factory, outputMap);
                case VIEW:
                    return handleView(metaApi, operation, data, meta, cn, outputMap);
                case SERVICE:
                    return handleExecute(metaApi, cn, operation, data, meta, MetaType.SERVICE);
                case QUERY:
                    return handleExecute(metaApi, cn, operation, data, meta, MetaType.QUERY);
                case EVT_RSC:
                    // Event sources only raise an event. The connection opened above is not used
                    // on this path.
                    return handleRaiseUserDefinedEvent(meta, operation, data);
                default:
                    throw new IscBizException(String.format(ResManager.loadKDString("不支持的类型：%s", "IntegrateObjectApiDispatcher_27", "isc-iscb-platform-core"), type));
            }
        }
    }

    /**
     * Only schemas whose full_name starts with "isc_user_defined_event/" are accepted. The event
     * name is the rest of the string: "isc_user_defined_event/orderPaid" raises "orderPaid" with
     * the given operation and input data.
     */
    private static Object handleRaiseUserDefinedEvent(DynamicObject meta, String operation, Map<String, Object> data) {
        String fullName = meta.getString(FULL_NAME);
        if (!fullName.startsWith("isc_user_defined_event/")) {
            throw new IscBizException(ResManager.loadKDString("只有自定义的事件源对象才允许API触发", "IntegrateObjectApiDispatcher_5", "isc-iscb-platform-core"));
        }
        return HubApiService.raiseEvent(fullName.substring("isc_user_defined_event/".length()), operation, data);
    }

    /**
     * Builds the output field to data type map from the API's outputs rows. An entity QUERY lets
     * MetaApiDocBuilder.existInputsOrOutputs fill the map. Every other case copies output_field to
     * output_data_type directly, and a repeated field name keeps the last row's type.
     */
    private static Map<String, Object> getOutputParams(DynamicObject metaApi, String operation, MetaType metaType) {
        final DynamicObjectCollection outputs = metaApi.getDynamicObjectCollection(OUTPUTS);
        Map<String, Object> outputMap = new HashMap<String, Object>(outputs.size());
        if (OPERATION.QUERY.name().equals(operation) && MetaType.ENTITY.equals(metaType)) {
            MetaApiDocBuilder.existInputsOrOutputs(outputs, outputMap, OUTPUT_DATA_TYPE, OUTPUT_FIELD);
        } else {
            for (DynamicObject output : outputs) {
                outputMap.put(output.getString(OUTPUT_FIELD), output.getString(OUTPUT_DATA_TYPE));
            }
        }
        return outputMap;
    }

    /**
     * Maps the API operation onto a table action. SQL_EXECUTE_R becomes a read handled by doQuery.
     * SQL_EXECUTE_CU becomes _SAVE and SQL_EXECUTE_D becomes _DELETE. Any other operation throws.
     */
    private static Object handleTable(DynamicObject metaApi, String operation, Map<String, Object> data, DynamicObject meta, ConnectionWrapper cn, ConnectionFactory factory, Map<String, Object> outputMap) {
        String tableName = meta.getString(FIELD_TABLE_NAME);
        Table table = ConnectionManager.getTable(cn, tableName);

        int maxCount = D.i(metaApi.get(FIELD_MAX_COUNT));
        if (0 == maxCount) {
            maxCount = 1000;
        }

        TableAction action;
        if (OPERATION.SQL_EXECUTE_CU.name().equals(operation)) {
            action = TableAction._SAVE;
        } else if (OPERATION.SQL_EXECUTE_R.name().equals(operation)) {
            return doQuery(metaApi, data, meta, cn, outputMap, tableName, table, maxCount);
        } else if (OPERATION.SQL_EXECUTE_D.name().equals(operation)) {
            action = TableAction._DELETE;
        } else {
            throw new IscBizException(ResManager.loadKDString("不支持的数据表操作类型", "IntegrateObjectApiDispatcher_6", "isc-iscb-platform-core"));
        }

        // A batch request has to fit within maxCount rows, or the call fails before any SQL runs.
        // Batches are split into inserts and updates here, by candidate key. A single record goes
        // to the connection factory together with its entry tables and judge keys.
        if (isBatch(metaApi, data)) {
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> batch = (List<Map<String, Object>>) data.get("data");
            if (batch.size() > maxCount) {
                throw new KDBizException(ResManager.loadKDString("批量数据超过行数限制", "IntegrateObjectApiDispatcher_7", "isc-iscb-platform-core"));
            }
            return doBatchDataAction(cn, batch, getMetaApiJudgeKey(metaApi), table, action);
        } else {
            return factory.doDataAction(cn, data, table, getMetaEntryTables(cn, meta),
                    getMetaApiJudgeKey(metaApi), Collections.singletonList(action.name()));
        }
    }

    /**
     * A request is a batch only when its body has exactly one key, "data", and that value is a
     * List. For example {"data":[...]} is a batch, while {"data":[...],"x":1} is handled as a
     * single record.
     */
    public static boolean isBatch(DynamicObject api, Map<String, Object> data) {
        return data.get("data") instanceof List && data.size() == 1;
    }

    /**
     * Without configured filter entries, the query selects the output columns and adds an equality
     * condition for each non-ignored input value. With filter entries, it uses the general filter
     * builder in handleSqlQuery.
     */
    private static Object doQuery(DynamicObject metaApi, Map<String, Object> data, DynamicObject meta,
                                  ConnectionWrapper cn, Map<String, Object> outputMap,
                                  String tableName, Table table, int maxCount) {
        DynamicObjectCollection filterEntries = metaApi.getDynamicObjectCollection(FILTER_ENTRIES);
        if (filterEntries == null || filterEntries.isEmpty()) {
            StringBuilder sql = new StringBuilder("select ");
            boolean first = true;
            // outputMap is a HashMap, so the select columns follow its iteration order, not the
            // order the outputs were configured in.
            for (String key : outputMap.keySet()) {
                if (first) {
                    first = false;
                } else {
                    sql.append(", ");
                }
                Column c = table.getField(key);
                sql.append(c.getBinding());
            }
            sql.append(" from ").append(table.getQuotedName());
            // The count of non-null inputs only sizes the parameter lists. generateSelectSQL may
            // still skip values that isIgnoredFilterItem rejects.
            int size = (int) data.values().stream().filter(Objects::nonNull).count();
            List<Integer> types = new ArrayList<>(size);
            List<Object> values = new ArrayList<>(size);
            generateSelectSQL(data, table, sql, types, values);
            ObjectReader<DataRow> reader = cn.executeQuery(sql.toString(), values, types);
            return getResult(reader, maxCount);
        } else {
            return handleSqlQuery(cn, meta, metaApi, data, outputMap);
        }
    }

    /**
     * Appends one "binding = ?" term per input, joined by " and ", and only the first term adds "
     * where ". Each value is unwrapped and then narrowed to the column's type. The JDBC type comes
     * from the column, so values and types stay in the same order. For example
     * {"a":1,"b":null,"c":"x"} gives " where A = ?  and C = ? " with values [1,"x"].
     */
    private static void generateSelectSQL(Map<String, Object> data, Table table, StringBuilder sql,
                                          List<Integer> types, List<Object> values) {
        boolean first = true;
        for (Entry<String, Object> entry : data.entrySet()) {
            if (entry.getValue() == null || DataRetrieverApplication.isIgnoredFilterItem(entry.getValue())) {
                continue;
            }
            if (first) {
                first = false;
                sql.append(" where ");
            } else {
                sql.append(" and ");
            }
            Column c = table.getField(entry.getKey());
            sql.append(c.getBinding()).append(" = ? ");
            values.add(c.narrow(c.unwrap(entry.getValue())));
            types.add(getType(table, entry.getKey()));
        }
    }

    /**
     * Shared by tables and views that have filter entries. A table is queried by its quoted name.
     * Any other schema type wraps the view's SQL as the subquery "(...) ISC_SOURCE_VIEW", and the
     * view's schema provides the columns. Results are capped by max_count, with 1000 used when it
     * reads as 0.
     */
    private static Object handleSqlQuery(ConnectionWrapper cn, DynamicObject metaSchema,
                                         DynamicObject metaApi, Map<String, Object> inputMap, Map<String, Object> outputMap) {
        String metaType = metaSchema.getString("type");
        int maxCount = D.i(metaApi.get(FIELD_MAX_COUNT));
        if (0 == maxCount) {
            maxCount = 1000;
        }
        String tableName;
        Schema schema;
        if (MetaType.TABLE.name().equals(metaType)) {
            tableName = D.s(metaSchema.get(FIELD_TABLE_NAME));
            schema = ConnectionManager.getTable(cn, tableName);
            tableName = schema.getQuotedName();
        } else {
            schema = ViewUtil.getSchema(metaSchema, cn);
            tableName = "(" + ViewUtil.getSQL(metaSchema) + ") ISC_SOURCE_VIEW ";
        }
        String select = createSelect(schema, outputMap);
        List<Integer> types = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        String filter = createFilter(schema, types, values, inputMap, metaApi);
        // The empty third argument passes no extra clause to getSqlStr.
        String sql = DataRetrieverApplication.getSqlStr(select, filter, "", tableName);
        ObjectReader<DataRow> execute = cn.executeQuery(sql, values, types);
        return getResult(execute, maxCount);
    }

    /**
     * Turns the filter_entries rows into a WHERE expression, adding parameters to values and types
     * as it goes. Each row's filter_value names an input key, and that input value is evaluated
     * with ExprEvaluator.calc.
     */
    private static String createFilter(Schema schema, List<Integer> types, List<Object> values,
                                       Map<String, Object> inputMap, DynamicObject metaApi) {
        StringBuilder filter = new StringBuilder();
        DynamicObjectCollection filterEntries = metaApi.getDynamicObjectCollection(FILTER_ENTRIES);
        for (int i = 0; i < filterEntries.size(); i++) {
            DynamicObject obj = (DynamicObject) filterEntries.get(i);
            Object filterLeftBracket = obj.get(FILTER_LEFT_BRACKET);
            filter.append(filterLeftBracket == null ? "" : filterLeftBracket);
            String fieldName = FILTER_VALUE;
            String filterValueName = obj.getString(fieldName);
            Object value = inputMap.get(filterValueName);
            value = ExprEvaluator.calc(value, null, null, null);
            // An ignored value becomes " 1=1 " instead of dropping the row, so the row's brackets
            // and link stay in the expression and it stays balanced.
            if (DataRetrieverApplication.isIgnoredFilterItem(value)) {//空值过滤掉
                filter.append(" 1=1 ");
            } else {
                Column field = DataRetrieverApplication.getFilterField(schema, D.s(obj.get(FILTER_COLUMN)));
                filter.append(field.getBinding());
                if (value instanceof List) {
                    DataRetrieverApplication.handleListTypeParam(filter, values, field, (List) value, types, D.s(obj.get(FILTER_COMPARE)));
                } else if (DataRetrieverApplication.isArray(value)) {
                    List<?> list = JSON.parseObject(value.toString(), List.class);
                    DataRetrieverApplication.handleListTypeParam(filter, values, field, list, types, D.s(obj.get(FILTER_COMPARE)));
                } else {
                    DataRetrieverApplication.handleBaseTypeParam(filter, values, obj.getString(FILTER_COMPARE), field, value, types);
                }
            }
            Object filterRightBracket = obj.get(FILTER_RIGHT_BRACKET);
            filter.append(filterRightBracket == null ? "" : filterRightBracket);
            // No link follows the last row. Every other row links with " OR " only when
            // filter_link is exactly "OR", and with " AND " otherwise. For example, rows r1 (left
            // "(", link OR) and r2 (right ")") give "( <r1> OR <r2>)" before trimming.
            if (i >= filterEntries.size() - 1) {
                continue;
            }
            filter.append("OR".equals(obj.get(FILTER_LINK)) ? " OR " : " AND ");
        }
        return filter.toString().trim();
    }

    /**
     * Selects the output fields of the master table. Keys that are null or contain a dot are
     * skipped. The primary key is always added when the schema has one, and the same fieldSet is
     * passed to every append call.
     */
    private static String createSelect(Schema schema, Map<String, Object> outputMap) {
        StringBuilder select = new StringBuilder();
        Set<String> fieldSet = new HashSet<>();
        outputMap.forEach((k, v) -> {
            if (k == null || k.indexOf('.') >= 0) {
                return;
            }
            DataRetrieverApplication.appendColumnFormMasterTable(schema, select, fieldSet, k);
        });
        String primaryKeyName = schema.getPrimaryKeyName();
        if (primaryKeyName != null) {
            DataRetrieverApplication.appendColumnFormMasterTable(schema, select, fieldSet, primaryKeyName);
        }
        return select.toString();
    }

    /**
     * Takes the JDBC type from the table's column metadata. Used when binding values against a
     * known table.
     */
    private static int getType(Table table, String columnField) {
        Column field = table.getField(columnField);
        return field.getSqlType();
    }


    /**
     * Maps a Java value's class to a JDBC type for view queries, where no column metadata is
     * available. BigInteger maps to BIGINT like Long. Any other class, and null, maps to VARCHAR.
     */
    public static int getType(Object v) {
        if (v instanceof Integer) {
            return Types.INTEGER;
        }
        if (v instanceof Long) {
            return Types.BIGINT;
        }
        if (v instanceof BigDecimal) {
            return Types.DECIMAL;
        }
        if (v instanceof Double) {
            return Types.DOUBLE;
        }
        if (v instanceof Float) {
            return Types.FLOAT;
        }

        if (v instanceof BigInteger) {
            return Types.BIGINT;
        }
        if (v instanceof Byte) {
            return Types.TINYINT;
        }
        if (v instanceof Short) {
            return Types.SMALLINT;
        }
        // 其他类型都是varchar
        return Types.VARCHAR;
    }

    /**
     * QUERY builds a filter list and asks the connection factory for up to maxCount rows. Any
     * other operation name is sent to the factory unchanged, as a batch business action when
     * isBatch holds and as a single one otherwise.
     */
    private static Object handleEntity(DynamicObject metaApi, String operation, Map<String, Object> data,
                                       DynamicObject meta, ConnectionWrapper cn, ConnectionFactory factory, Map<String, Object> outputMap) {

        String entity = meta.getString(FULL_NAME);

        int maxCount = D.i(metaApi.get(FIELD_MAX_COUNT));
        if (0 == maxCount) {
            maxCount = 1000;
        }

        if (OPERATION.QUERY.name().equals(operation)) {
            // 查询；
            DynamicObjectCollection filterEntries = metaApi.getDynamicObjectCollection(FILTER_ENTRIES);
            List<Map<String, Object>> filter = new ArrayList<>();
            if (filterEntries == null || filterEntries.isEmpty()) {
                //单层过滤
                handleSimpleEntityFilter(data, filter);
            } else {
                //复杂查询
                handleGeneralEntityFilter(data, filterEntries, filter);
            }
            // Ignored items are removed after the filter list is built, so both the simple and the
            // general filter paths go through the same cleanup.
            DataRetrieverApplication.removeIgnoredItems(filter);
            ObjectReader<Map<String, Object>> reader = factory.query(cn, entity, outputMap, filter, Collections.emptyList());
            return getResult(reader, maxCount);

        } else if (isBatch(metaApi, data)) {
            // 批量操作
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> batch = (List<Map<String, Object>>) data.get("data");
            if (batch.size() > maxCount) {
                throw new KDBizException(ResManager.loadKDString("批量数据超过行数限制", "IntegrateObjectApiDispatcher_7", "isc-iscb-platform-core"));
            }
            // getPrimaryKey may return null when the inputs mark several different top-level
            // primary keys.
            return factory.doBatchBizAction(cn, entity, batch, getPrimaryKey(metaApi), getMetaApiJudgeKey(metaApi),operation, null);
        } else {
            // 单条操作
            return factory.doBizAction(cn, entity, data, getMetaApiJudgeKey(metaApi), Collections.singletonList(operation), null);
        }
    }

    /**
     * Input rows without a filter_column are skipped. Each remaining row takes its value from the
     * input named by filter_value, evaluates it and validates it. A ValueRange becomes two bounded
     * conditions. Any other value becomes one item that keeps the row's compare, brackets and
     * link.
     */
    private static void handleGeneralEntityFilter(Map<String, Object> data, DynamicObjectCollection filterEntries, List<Map<String, Object>> filter) {
        for (DynamicObject entry : filterEntries) {
            // 支持复杂组合查询
            Object filterColumn = entry.get(FILTER_COLUMN);
            if (filterColumn == null) {
                continue;
            }
            Object compare = entry.get(FILTER_COMPARE);
            String filterValueName = entry.getString(FILTER_VALUE);
            Object filterValue = data.get(filterValueName);
            filterValue = ExprEvaluator.calc(filterValue, null, null, null);
            DataRetrieverApplication.checkFilterValue(filterColumn, compare, filterValue);
            if (filterValue instanceof ValueRange) {
                handleValueRange(filter, entry, filterColumn, (ValueRange) filterValue);
            } else {
                Map<String, Object> item = new HashMap<>();
                item.put(FILTER_LEFT_BRACKET, entry.get(FILTER_LEFT_BRACKET));
                item.put(FILTER_COLUMN, filterColumn);
                item.put(FILTER_COMPARE, compare);
                item.put(FILTER_VALUE, filterValue);
                item.put(FILTER_RIGHT_BRACKET, entry.get(FILTER_RIGHT_BRACKET));
                item.put(FILTER_LINK, entry.get(FILTER_LINK));
                filter.add(item);
            }
        }
    }

    /**
     * Each input entry becomes a "column = value" condition, with the input key used as the
     * column. Entries that isIgnoredFilterItem rejects are left out.
     */
    private static void handleSimpleEntityFilter(Map<String, Object> data, List<Map<String, Object>> filter) {
        for (Entry<String, Object> entry : data.entrySet()) {
            if (DataRetrieverApplication.isIgnoredFilterItem(entry.getValue())) {
                continue;
            }
            Map<String, Object> f = new HashMap<>(3);
            f.put(FILTER_COLUMN, entry.getKey());
            f.put(FILTER_COMPARE, "=");
            f.put(FILTER_VALUE, entry.getValue());
            filter.add(f);
        }
    }

    /**
     * Views support only QUERY. Without filter entries, the output keys are joined directly into
     * the select list over the view's SQL, which is aliased "v". With filter entries,
     * handleSqlQuery builds the filter.
     */
    private static Object handleView(DynamicObject metaApi, String operation, Map<String, Object> data,
                                     DynamicObject meta, ConnectionWrapper cn, Map<String, Object> outputMap) {
        int maxCount = D.i(metaApi.get(FIELD_MAX_COUNT));
        if (0 == maxCount) {
            maxCount = 1000;
        }
        if (OPERATION.QUERY.name().equals(operation)) {
            final DynamicObjectCollection filterEntries = metaApi.getDynamicObjectCollection(FILTER_ENTRIES);
            if (filterEntries == null || filterEntries.isEmpty()) {
                StringBuilder sql = new StringBuilder("select ").append(String.join(",", outputMap.keySet())).append(" from (").append(ViewUtil.getSQL(meta)).append(") v ");
                int size = (int) data.values().stream().filter(Objects::nonNull).count();
                List<Integer> types = new ArrayList<>(size);
                List<Object> values = new ArrayList<>(size);
                // generateViewQuerySQL fills types from the Java class of each value, because this
                // path has no column metadata for the view.
                generateViewQuerySQL(sql, data, types, values);
                ObjectReader<DataRow> reader = cn.executeQuery(sql.toString(), values, types);
                return getResult(reader, maxCount);
            } else {
                return handleSqlQuery(cn, meta, metaApi, data, outputMap);
            }
        } else {
            throw new IscBizException(ResManager.loadKDString("不支持的视图操作类型", "IntegrateObjectApiDispatcher_8", "isc-iscb-platform-core"));
        }
    }

    /**
     * Adds " where v.col = ? " for the first kept input and " and v.col = ? " for each one after
     * it. Null and ignored values are skipped. For example {"code":"A01","qty":5} binds ["A01",5]
     * with the types VARCHAR and INTEGER, in map iteration order.
     */
    private static void generateViewQuerySQL(StringBuilder sql, Map<String, Object> data, List<Integer> types,
                                             List<Object> values) {
        boolean first = true;
        for (Entry<String, Object> entry : data.entrySet()) {
            if (entry.getValue() == null || DataRetrieverApplication.isIgnoredFilterItem(entry.getValue())) {
                continue;
            }
            String column = entry.getKey();
            // 列名直接拼入SQL，只允许普通标识符
            if (column == null || !column.matches("[A-Za-z_][A-Za-z0-9_]*")) {
                throw new IscBizException("Invalid column name: " + column);
            }
            if (first) {
                first = false;
                sql.append(" where ");
            } else {
                sql.append(" and ");
            }
            sql.append("v.").append(column).append(" = ? ");
            values.add(entry.getValue());
            types.add(getType(entry.getValue()));
        }
    }

    /**
     * Services and queries support only EXECUTE. A result that is an ObjectReader is read into a
     * list capped at max_count, because the connection closes when this returns. Any other result
     * is returned as it is. metaType is used only in the error message.
     */
    private static Object handleExecute(DynamicObject metaApi, ConnectionWrapper cn, String operation, Map<String, Object> data, DynamicObject meta, final MetaType metaType){
        if (OPERATION.EXECUTE.name().equals(operation)) {
            Object result = ServiceUtil.callService(cn, meta, data, null);
            if (result instanceof ObjectReader) {
                int maxCount = D.i(metaApi.get(FIELD_MAX_COUNT));
                if (0 == maxCount) {
                    maxCount = 1000;
                }
                ObjectReader reader = (ObjectReader) result;
                result = getResult(reader, maxCount);
            }
            return result;
        } else {
            throw new IscBizException(String.format(ResManager.loadKDString("不支持的%s操作类型", "IntegrateObjectApiDispatcher_28", "isc-iscb-platform-core"),metaType.name()));
        }

    }

    /**
     * Reads at most maxCount rows into a list and always closes the reader. maxCount above 10000
     * fails the assertion before any read. Trace with maxCount 2 over three rows: r1 is added
     * (count 2), r2 is added (count 3), then the loop stops with [r1, r2] after r3 was read.
     */
    public static <T> Object getResult(ObjectReader<T> reader, int maxCount) {

        int count = 1;
        Assert.isTrue(maxCount <= 10000, ResManager.loadKDString("最大取数行数不超过10000行", "IntegrateObjectApiDispatcher_11", "isc-iscb-platform-core"));
        try {
            List<T> rowList = new ArrayList<>();
            T row = reader.read();
            while (row != null && count <= maxCount) {
                rowList.add(row);
                row = reader.read();
                count++;
            }
            return rowList;
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    /**
     * Version string reported to the web API framework.
     */
    @Override
    public String getVersion() {
        return "1.1";
    }

    /**
     * Expands a range condition into two filter items: "col >= lower" linked by AND, and "col <=
     * upper" linked by the entry's own link. Extra brackets keep the pair together. If the entry
     * has left "(" and link OR, the result reads "((col >= lb AND col <= ub) OR". A null bracket
     * from D.s gives just "(" or ")".
     */
    public static void handleValueRange(List<Map<String, Object>> filter, DynamicObject entry, Object filterColumn, ValueRange primaryValue) {
        // 处理区间的情况；
        ValueRange range = primaryValue;

        Map<String, Object> item = new HashMap<>(5);
        String leftBracket = D.s(entry.get(FILTER_LEFT_BRACKET));
        String rightBracket = D.s(entry.get(FILTER_RIGHT_BRACKET));
        item.put(FILTER_LEFT_BRACKET, leftBracket == null ? "(" : "(" + leftBracket);
        item.put(FILTER_COLUMN, filterColumn);
        item.put(FILTER_COMPARE, ">=");
        item.put(FILTER_VALUE, range.getLBound());
        item.put(FILTER_LINK, "AND");
        filter.add(item);

        item = new HashMap<>(5);
        item.put(FILTER_COLUMN, filterColumn);
        item.put(FILTER_COMPARE, "<=");
        item.put(FILTER_VALUE, range.getUBound());
        item.put(FILTER_RIGHT_BRACKET, rightBracket == null ? ")" : rightBracket + ")");
        item.put(FILTER_LINK, entry.get(FILTER_LINK));
        filter.add(item);
    }

    /**
     * The schema's license flag is pushed only while the connection is acquired. The finally block
     * pops it even when the data source lookup or the connection fails, so the license stack stays
     * balanced. The data source comes from the schema's group_id.
     */
    public static ConnectionWrapper createConnection(DynamicObject meta) {
        ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense(meta));
        try {
            long dataSourceId = meta.getLong("group_id");
            final DataSource dataSource = DataSource.get(dataSourceId);
            return ConnectionManager.getConnection(dataSource.getDbLink());
        } finally {
            ConnectionManager.popResLicense();
        }
    }

    /**
     * Maps each entries sub-schema's full_name to its table and the fixed link column "fmasterid".
     * The connection factory uses this map to save entry rows for table records.
     */
    private static Map<String, Pair<Table, String>> getMetaEntryTables(ConnectionWrapper cn, DynamicObject meta) {
        Collection<DynamicObject> metaEntities = getMetaEntities(meta, getMetaEntityNumbers(meta));
        Map<String, Pair<Table, String>> entryTables = new HashMap<>(metaEntities.size());
        for (DynamicObject metaEntity : metaEntities) {
            Table entityTable = ConnectionManager.getTable(cn, metaEntity.getString(FIELD_TABLE_NAME));
            entryTables.put(metaEntity.getString(FULL_NAME), new Pair<Table, String>(entityTable, "fmasterid"));
        }
        return entryTables;
    }

    /**
     * Returns the single top-level input marked as primary key. Dotted sub-entry fields are
     * ignored, and the same name listed twice still counts as one key. The result is null when no
     * input is marked, or when two different names are.
     */
    private static String getPrimaryKey(DynamicObject metaApi) {
        DynamicObjectCollection inputs = metaApi.getDynamicObjectCollection("inputs");
        String pk = null;
        for (DynamicObject input : inputs) {
            if (input.getBoolean("input_is_pk")) {
                String inputField = input.getString("input_field");
                if (inputField.contains(".")) {
                    // 子单据主键忽略
                    continue;
                }
                if (pk == null) {
                    pk = inputField;
                } else if (!inputField.equals(pk)) {
                    // 有多个主键时返回null
                    return null;
                }
            }
        }
        return pk;
    }

    /**
     * Groups the candidate-key inputs by their path before the last dot, and puts top-level fields
     * under "$". For example "code" goes to "$":[code], and "entry.line.no" goes to
     * "entry.line":[no]. Batch table actions read only the "$" group.
     */
    private static Map<String, List<String>> getMetaApiJudgeKey(DynamicObject metaApi) {
        Map<String, List<String>> judgeMap = new HashMap<>();
        DynamicObjectCollection inputs = metaApi.getDynamicObjectCollection("inputs");
        for (DynamicObject input : inputs) {
            if (input.getBoolean("input_is_judge_key")) {
                String inputField = input.getString("input_field");
                String key = "$";
                String value = inputField;
                if (inputField.contains(".")) {
                    int lastIndexOf = inputField.lastIndexOf('.');
                    key = inputField.substring(0, lastIndexOf);
                    value = inputField.substring(lastIndexOf + 1);
                }
                List<String> judgeList = judgeMap.get(key);
                if (judgeList == null) {
                    judgeList = new ArrayList<>();
                    judgeList.add(value);
                    judgeMap.put(key, judgeList);
                } else {
                    judgeList.add(value);
                }
            }
        }
        return judgeMap;
    }

    /**
     * Collects the data_schema numbers of property rows whose data_type is exactly "ENTRIES".
     * These name the schemas of the record's entry tables.
     */
    private static List<String> getMetaEntityNumbers(DynamicObject meta) {
        DynamicObjectCollection collection = meta.getDynamicObjectCollection("prop_entryentity");
        List<String> entityNumberList = new ArrayList<>();
        for (DynamicObject item : collection) {
            if ("ENTRIES".equals(item.getString("data_type"))) {
                entityNumberList.add(item.getString("data_schema"));
            }

        }
        return entityNumberList;
    }

    /**
     * Loads the sub-schemas in two steps. First it queries the ids of schemas in the same group
     * whose number is in the list. Then it loads the full records from cache by those ids. An
     * empty list or no match returns an empty collection without a cache load.
     */
    private static Collection<DynamicObject> getMetaEntities(DynamicObject meta, List<String> numberList) {
        if (numberList.isEmpty()) {
            return Collections.emptyList();
        }
        QFilter qFilter = new QFilter("group", "=", meta.getLong("group_id")).and("number", "in", numberList);
        DynamicObject[] objList = BusinessDataServiceHelper.load(META_ENTITY, "id", new QFilter[]{qFilter});
        if (objList != null && objList.length > 0) {
            List<Object> pkList = new ArrayList<>(objList.length);
            for (DynamicObject obj : objList) {
                pkList.add(obj.get("id"));
            }
            Map<Object, DynamicObject> map = BusinessDataServiceHelper
                    .loadFromCache(pkList.toArray(), META_ENTITY);
            return map.values();
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * The constant names are the operation strings stored on API records, matched with
     * name().equals. desc holds only the localized display label.
     */
    @SuppressWarnings("unused")
    public enum OPERATION {
        QUERY(new MultiLangEnumBridge("查询", "IntegrateObjectApiDispatcher_32", "isc-iscb-platform-core")),
        EXECUTE(new MultiLangEnumBridge("执行", "IntegrateObjectApiDispatcher_33", "isc-iscb-platform-core")),
        SQL_EXECUTE_R(new MultiLangEnumBridge("读取", "IntegrateObjectApiDispatcher_34", "isc-iscb-platform-core")),
        SQL_EXECUTE_CU(new MultiLangEnumBridge("保存", "IntegrateObjectApiDispatcher_35", "isc-iscb-platform-core")),
        SQL_EXECUTE_D(new MultiLangEnumBridge("删除", "IntegrateObjectApiDispatcher_36", "isc-iscb-platform-core"));

        private final MultiLangEnumBridge desc;

        OPERATION(MultiLangEnumBridge desc) {
            this.desc = desc;
        }

        public String getDesc() {
            return desc.loadKDString();
        }
    }

    /**
     * A batch table action needs at least one top-level candidate key. Rows are split into
     * for_insert (key not found) and for_update (key found). One key uses chunked IN queries, and
     * several keys use the connection's classify.
     */
    private static Object doBatchDataAction(ConnectionWrapper cn,
                                            List<Map<String, Object>> batch, Map<String, List<String>> judgeFieldMap,
                                            Table table, TableAction action) {
        List<String> judgeFields = judgeFieldMap.get("$");
        if (CollectionUtils.isEmpty(judgeFields)) {
            throw new KDBizException( ResManager.loadKDString("候选键不能为空", "IntegrateObjectApiDispatcher_17", "isc-iscb-platform-core"));
        } else {
            List<Map<String, Object>> for_insert = new ArrayList<>();
            List<Map<String, Object>> for_update = new ArrayList<>();
            if (judgeFields.size() == 1) {
                handleOneKey(for_insert, for_update, judgeFields.get(0), table, batch, cn);
            } else {
                handleMultiKey(for_insert, for_update, judgeFields, table, batch, cn);
            }
            // The update column set is the first row's keys, so every row in the batch is treated
            // as having the same fields.
            return doBatchAction(for_insert, for_update, action, table, cn, judgeFields,
                    batch.get(0).keySet());
        }

    }

    /**
     * Builds a key-to-row map, which rejects duplicates, then checks existence in chunks of 500
     * keys. For example, 1200 rows give sum 3 and chunks of 500, 500 and 200. Exactly 1000 rows
     * also give sum 3, and the empty third chunk is skipped.
     */
    private static void handleOneKey(List<Map<String, Object>> for_insert, List<Map<String, Object>> for_update,
                                     String key_field, Table table, List<Map<String, Object>> batch, ConnectionWrapper cn) {
        Column key_column = table.getField(key_field);
        Map<Object, Map<String, Object>> id_mapping = constructKeyMapping(key_field, key_column, batch);
        // 简单单值优化版本
        List<Map.Entry<Object, Map<String, Object>>> list = new ArrayList<>(id_mapping.entrySet());
        int total = list.size();
        int max = 500;
        int sum = total / max + 1;
        for (int i = 0; i < sum; i++) {
            int toIndex;
            if (i + 1 == sum) {
                toIndex = total;
            } else {
                toIndex = (i + 1) * max;
            }
            List<Entry<Object, Map<String, Object>>> batchData = list.subList(i * max, toIndex);
            if (batchData.isEmpty()) {
                continue;
            }
            Map<Object, Map<String, Object>> batchMap = new HashMap<>(batchData.size());

            for (Entry<Object, Map<String, Object>> entry : batchData) {
                batchMap.put(entry.getKey(), entry.getValue());
            }
            spiltHandleOneKey(for_insert, for_update, table, cn, key_column, batchMap);
        }
    }

    /**
     * Each key found in the table is removed from the chunk map and its row goes to for_update.
     * The keys left over go to for_insert. The lookup uses the value returned in column 0, so it
     * must equal the narrowed key built in constructKeyMapping. This method empties the map passed
     * in.
     */
    private static void spiltHandleOneKey(List<Map<String, Object>> for_insert, List<Map<String, Object>> for_update,
                                          Table table, ConnectionWrapper cn,  Column key_column, Map<Object, Map<String, Object>> id_mapping) {

        ObjectReader<DataRow> reader = queryExistsKeys(id_mapping, table, key_column, cn);
        try {
            DataRow item = reader.read();
            while (item != null) {
                Map<String, Object> data = id_mapping.remove(item.getValue(0));
                if (data != null) {
                    for_update.add(data);
                }
                item = reader.read();
            }
            for_insert.addAll(id_mapping.values());
        } finally {
            reader.close();
        }
    }

    /**
     * With several candidate keys, the connection compares the rows to the table itself and fills
     * both lists.
     */
    private static void handleMultiKey(List<Map<String, Object>> for_insert, List<Map<String, Object>> for_update,
                                       List<String> judgeFields, Table table, List<Map<String, Object>> batch, ConnectionWrapper cn) {
        List<Column> fields = getJudgeFields(table, judgeFields);
        cn.classify(table, batch, fields, for_insert, for_update);
    }

    /**
     * For _SAVE, new rows are inserted and then existing rows are updated. For _DELETE, only
     * existing rows are deleted, and rows that were not found are reported as ignored. Every step
     * adds its own Response entries to the same list.
     */
    private static List<Response> doBatchAction(final List<Map<String, Object>> for_insert,
                                                final List<Map<String, Object>> for_update, TableAction tableAction,
                                                final Table table, ConnectionWrapper cn, List<String> judgeFields, Set<String> inputFields) {
        List<Response> responses = new ArrayList<>(for_insert.size() + for_update.size());

        switch (tableAction) {
            case _SAVE:
                batchInsert(for_insert, table, cn, responses, judgeFields);
                batchUpdate(for_update, table, cn, judgeFields, inputFields, responses);
                break;
            case _DELETE:
                batchDelete(for_update, table, cn, judgeFields, responses);
                batchIgnore(for_insert, responses, table, judgeFields);
                break;
            default:
                throw new IscBizException(String.format(ResManager.loadKDString("不支持的类型：%s", "IntegrateObjectApiDispatcher_27", "isc-iscb-platform-core"), tableAction));
        }
        return responses;
    }

    /**
     * Rows to delete that were not found in the table are reported as NOP. setResponse also writes
     * a "$reason" message into each of those input maps.
     */
    private static void batchIgnore(List<Map<String, Object>> ignoreDataList, List<Response> responses, Table table, List<String> judgeFields) {
        if (ignoreDataList.size() == 0) {
            return;
        }
        List<Column> judgeFieldList = getJudgeFields(table, judgeFields);
        // 单独处理，附加$reason
        setResponse(ignoreDataList, responses, judgeFieldList, SaveDataType.NOP);
    }

    /**
     * One candidate key deletes with IN lists in chunks. Several keys delete row by row with a
     * batched statement that requires every key column to match.
     */
    private static void batchDelete(List<Map<String, Object>> for_delete, Table table, ConnectionWrapper cn, List<String> judgeFields, List<Response> responses) {
        if (for_delete.size() == 0) {
            return;
        }
        List<Column> judgeFieldList = getJudgeFields(table, judgeFields);
        if (judgeFieldList.size() == 1) {
            oneKeyDel(for_delete, table, cn, judgeFields.get(0), responses, judgeFieldList.get(0));

        } else {
            // 多键情况
            multiKeyDel(for_delete, table, cn, judgeFields, responses, judgeFieldList);
        }
    }

    /**
     * Deletes in chunks of 500, with the same chunk count as handleOneKey. A failed chunk adds its
     * own error Response listing that chunk's keys and does not stop the later chunks. The keys of
     * every chunk that succeeds are merged into one DELETE response at the end.
     */
    private static void oneKeyDel(List<Map<String, Object>> for_update, Table table, ConnectionWrapper cn, String key_field, List<Response> responses, Column key_column) {
        int total = for_update.size();
        int max = 500;
        int sum = total / max + 1;
        List<Object> values;
        List<Object> success = new ArrayList<>(total);
        for (int i = 0; i < sum; i++) {
            int toIndex;
            if (i + 1 == sum) {
                toIndex = total;
            } else {
                toIndex = (i + 1) * max;
            }
            List<Map<String, Object>> batchData = for_update.subList(i * max, toIndex);
            if (batchData.isEmpty()) {
                continue;
            }
            values = null;
            try {
                // If batchDel throws, values is still null, so the catch block recomputes the
                // chunk's keys for the error response.
                values = batchDel(batchData, table, cn, key_field, key_column);
                success.addAll(values);
            } catch (Exception e) {
                responses.add(new Response(values == null ? getColumnValue(batchData, key_field, key_column).toString() : values.toString(), e));
            }
        }

        if (!success.isEmpty()) {
            responses.add(new Response(success.toString(), SaveDataType.DELETE, null));
        }
    }

    /**
     * generateJudgeDelSQL adds one placeholder type per row, and getColumnValue gives one narrowed
     * key per row in the same order, so the parameters line up with the IN list.
     */
    private static List<Object> batchDel(List<Map<String, Object>> for_update, Table table,
                                         ConnectionWrapper cn, String key_field, Column key_column) {
        List<Integer> types = new ArrayList<>(for_update.size());
        String sql = generateJudgeDelSQL(table, key_column, for_update, types);
        List<Object> values = getColumnValue(for_update, key_field, key_column);

        cn.executeUpdate(sql, values, types);
        return values;
    }

    /**
     * Narrows each row's key value to the column type. A row without the key adds the narrowed
     * form of null.
     */
    private static List<Object> getColumnValue(List<Map<String, Object>> for_update, String key_field, Column key_column) {
        List<Object> values = new ArrayList<>(for_update.size());
        for (Map<String, Object> data : for_update) {
            Object value = data.get(key_field);
            values.add(key_column.narrow(value));
        }
        return values;
    }

    /**
     * Builds one placeholder per row and adds the column's SQL type for each. For three rows this
     * gives "delete from T where K in (  ? , ? , ? )".
     */
    private static String generateJudgeDelSQL(Table tar_table, Column key_column, List<Map<String, Object>> for_delete, List<Integer> types) {
        StringBuilder sb = new StringBuilder();
        sb.append("delete from ");
        sb.append(tar_table.getQuotedName());
        sb.append(" where ");
        sb.append(key_column.getBinding());
        sb.append(" in ( ");
        for (int i = 0; i < for_delete.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            types.add(key_column.getSqlType());
            sb.append(" ? ");
        }
        sb.append(')');
        return sb.toString();
    }

    /**
     * Builds one DELETE with a single equality or an AND of all key equalities, then runs it as a
     * batch with one parameter row per input map. Parameter values come from TableUtil.getValue in
     * the same column order as the WHERE clause.
     */
    private static void multiKeyDel(List<Map<String, Object>> for_update, Table table, ConnectionWrapper cn, List<String> judgeFields, List<Response> responses, List<Column> judgeFieldList) {
        Column judgeField = table.findField(judgeFields.size() == 1 ? judgeFields.get(0) : null);
        String sql = prepareDeleteSQL(judgeFieldList, judgeField, table);
        List<Column> params = new ArrayList<>(judgeFieldList.size());
        if (judgeField != null) {
            params.add(judgeField);
        } else {
            params.addAll(judgeFieldList);
        }
        // 填充数据
        List<List<Object>> batch = new ArrayList<>(for_update.size());
        for (Map<String, Object> data : for_update) {
            List<Object> row = new ArrayList<>(params.size());
            for (Column f : params) {
                Object value = TableUtil.getValue(data, f);
                row.add(value);
            }
            batch.add(row);
        }
        // 注意参数的数据类型
        List<Integer> types = new ArrayList<>(params.size());
        for (Column f : params) {
            types.add(f.getSqlType());
        }

        // 执行删除
        cn.executeBatch(sql, batch, types);
        setResponse(for_update, responses, judgeFieldList, SaveDataType.DELETE);
    }

    /**
     * Updates only the input fields that are neither candidate keys nor table primary keys. For
     * example, inputs {id, code, name, qty} with key [code] and primary key id give "SET
     * name=?,qty=? WHERE code=?". When no such field remains, nothing runs and these rows get no
     * Response entry.
     */
    private static void batchUpdate(List<Map<String, Object>> for_update, Table table, ConnectionWrapper cn, final List<String> judgeFields, final Set<String> inputFields, List<Response> responses) {
        if (for_update.size() == 0) {
            // 无需更新
            return;
        }
        // 剔除候选键和主键字段
        Set<String> columns = new HashSet<>(inputFields);
        columns.removeAll(judgeFields);
        removePrimaryKeys(columns, table);
        if (columns.size() == 0) {
            // 无需更新
            return;
        }
        List<Column> judgeFieldList = getJudgeFields(table, judgeFields);
        Column judgeField = table.findField(judgeFields.size() == 1 ? judgeFields.get(0) : null);
        String[] fields = columns.toArray(new String[columns.size()]);
        String sql = prepareUpdateSQL(judgeFieldList, judgeField, fields, table);
        // 设置参数
        List<Column> params = new ArrayList<>(fields.length + judgeFieldList.size());
        for (String field : fields) {
            Column f = table.getField(field);
            params.add(f);
        }
        if (judgeField != null) {
            params.add(judgeField);
        } else {
            params.addAll(judgeFieldList);
        }
        // 填充数据
        List<List<Object>> batch = new ArrayList<>(for_update.size());
        for (Map<String, Object> data : for_update) {
            List<Object> row = new ArrayList<>(params.size());
            for (Column f : params) {
                Object value = TableUtil.getValue(data, f);
                row.add(value);
            }
            batch.add(row);
        }
        // 注意参数的数据类型
        List<Integer> types = new ArrayList<>(params.size());
        for (Column f : params) {
            types.add(f.getSqlType());
        }

        // 开始更新
        cn.executeBatch(sql, batch, types);
        setResponse(for_update, responses, judgeFieldList, SaveDataType.UPDATE);
    }

    /**
     * Uses "col=?" for the single key column when one is given. Otherwise it joins every judge
     * column with " and ", for example "DELETE FROM T WHERE A=? and B=?".
     */
    private static String prepareDeleteSQL(List<Column> judgeFields, Column judgeField, Table table) {
        StringBuilder sql = new StringBuilder();
        sql.append("DELETE FROM ").append(table.getQuotedName()).append(" WHERE ");
        if (judgeField != null) {
            sql.append(judgeField.getBinding()).append("=?");
        } else {
            for (int i = 0; i < judgeFields.size(); i++) {
                if (i > 0) {
                    sql.append(" and ");
                }
                sql.append(judgeFields.get(i).getBinding()).append("=?");
            }
        }
        return sql.toString();
    }

    /**
     * Writes the SET list in the order of fields and then the key condition. For example, fields
     * [name, qty] and key code give "UPDATE T SET NAME=?,QTY=? WHERE CODE=?", using each column's
     * binding.
     */
    private static String prepareUpdateSQL(List<Column> judgeFields, Column judgeField, String[] fields, Table tar_table) {
        // 生成 SQL 语句
        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE ").append(tar_table.getQuotedName()).append(" SET ");
        for (int i = 0; i < fields.length; i++) {
            String name = fields[i];
            Column c = tar_table.getField(name);
            if (i > 0) {
                sql.append(',');
            }
            sql.append(c.getBinding()).append("=?");
        }
        sql.append(" WHERE ");
        if (judgeField != null) {
            sql.append(judgeField.getBinding()).append("=?");
        } else {
            for (int i = 0; i < judgeFields.size(); i++) {
                if (i > 0) {
                    sql.append(" and ");
                }
                sql.append(judgeFields.get(i).getBinding()).append("=?");
            }
        }
        return sql.toString();
    }

    /**
     * Removes the name of every primary-key column of the table from the set. Names not in the set
     * are left alone.
     */
    private static void removePrimaryKeys(Set<String> columns, Table table) {
        for (int i = 0; i < table.getFieldCount(); i++) {
            Column c = table.getField(i);
            if (c.isPrimaryKey()) {
                columns.remove(c.getName());
            }
        }
    }

    /**
     * Inserts every table column, in table order, taking each value from the row through
     * TableUtil.getValue. A table primary key that is missing or null in any row stops the whole
     * batch before the insert runs. The response lists the new rows by their candidate-key values.
     */
    private static void batchInsert(List<Map<String, Object>> for_insert, Table table, ConnectionWrapper cn, List<Response> responses, List<String> judgeFields) {
        if (for_insert.size() == 0) {
            return;
        }
        String sql = TableUtil.prepareInsertSQL(table);
        // 设置参数
        List<Column> params = new ArrayList<>(table.getFieldCount());
        List<Integer> types = new ArrayList<>(table.getFieldCount());
        for (int i = 0; i < table.getFieldCount(); i++) {
            Column f = table.getField(i);
            params.add(f);
            types.add(f.getSqlType());
        }

        List<List<Object>> batch = new ArrayList<>(for_insert.size());
        for (Map<String, Object> data : for_insert) {
            List<Object> row = new ArrayList<>(params.size());
            for (Column f : params) {
                String pkName = table.getPrimaryKeyName();
                if (pkName != null && data.get(pkName) == null) {
                    throw new IscBizException(String.format(ResManager.loadKDString("主键%s未赋值", "IntegrateObjectApiDispatcher_29", "isc-iscb-platform-core"), pkName));
                }
                Object value = TableUtil.getValue(data, f);
                row.add(value);
            }
            batch.add(row);
        }
        // 开始插入
        cn.executeBatch(sql, batch, types);
        // 设置返回值
        List<Column> judgeFieldList = getJudgeFields(table, judgeFields);
        setResponse(for_insert, responses, judgeFieldList, SaveDataType.INSERT);
    }

    /**
     * Adds one Response per call that covers every row. Each row is identified by its key values
     * joined with '|', so rows (A,2) and (B,1) give "[A|2, B|1]". For NOP, each input map also
     * gets a "$reason" entry.
     */
    private static void setResponse(List<Map<String, Object>> dataList, List<Response> responses, List<Column> judgeFieldList, SaveDataType saveDataType) {
        List<String> ids = new ArrayList<>(judgeFieldList.size());
        for (Map<String, Object> data : dataList) {
            StringBuilder sb = new StringBuilder();
            for (Column f : judgeFieldList) {
                if (sb.length() > 0) {
                    sb.append('|');
                }
                sb.append((Object) TableUtil.getValue(data, f));
            }
            if (saveDataType == SaveDataType.NOP) {
                data.put("$reason", ResManager.loadKDString("待删除的数据在目标中不存在，故忽略。", "IntegrateObjectApiDispatcher_40", "isc-iscb-platform-core"));
            }
            ids.add(sb.toString());
        }
        responses.add(new Response(ids.toString(), saveDataType, null));
    }

    /**
     * Resolves candidate key names to table columns in the given order. An unknown name throws
     * with both the field and the table named, so no SQL is built for a bad key.
     */
    private static List<Column> getJudgeFields(Table table, List<String> judgeFields) {
        ArrayList<Column> fields = new ArrayList<>();
        for (String name : judgeFields) {
            Column field = table.getField(name);
            if (field != null) {
                fields.add(field);
            } else {
                throw new IscBizException(String.format(ResManager.loadKDString("候选键字段（%1$s）在数据表（%2$s）中不存在！", "IntegrateObjectApiDispatcher_30", "isc-iscb-platform-core")
                        , name, table));
            }
        }
        return fields;
    }

    /**
     * The map key is the narrowed value, so keys match the values read back from the database. Two
     * rows whose narrowed keys are equal fail the whole batch before any query, and the error
     * names the key field.
     */
    private static Map<Object, Map<String, Object>> constructKeyMapping(String key_field, Column key_column, List<Map<String, Object>> batch) {
        Map<Object, Map<String, Object>> id_mapping = new HashMap<>(batch.size());
        for (Map<String, Object> data : batch) {
            Object value = data.get(key_field);
            // 使用narrow 保证精度一致；
            Object dup = id_mapping.put(key_column.narrow(value), data);
            if (dup != null) {
                throw new IscBizException(String.format(ResManager.loadKDString("根据字段（%s）对入参数据进行唯一性检查，发现其中存在重复值。", "IntegrateObjectApiDispatcher_31", "isc-iscb-platform-core"), key_field));
            }
        }
        return id_mapping;
    }

    /**
     * Parameters come from the map's key set, and generateJudgeSQL adds one placeholder and one
     * type per map entry. Every type is the same column type, so the counts match whatever order
     * the keys are in.
     */
    private static ObjectReader<DataRow> queryExistsKeys(Map<Object, Map<String, Object>> id_mapping, Table tar_table,
                                                         Column key_column, ConnectionWrapper cn) {
        List<Integer> types = new ArrayList<>(id_mapping.size());
        List<Object> values = new ArrayList<>(id_mapping.keySet());
        String sql = generateJudgeSQL(tar_table, key_column, id_mapping, types);
        return cn.executeQuery(sql, values, types);
    }

    /**
     * Selects only the key column, so the caller reads each match from column 0. For two keys this
     * gives "select K from T where K in (  ? , ? )".
     */
    private static String generateJudgeSQL(Table tar_table, Column key_column, Map<Object, Map<String, Object>> id_mapping, List<Integer> types) {
        StringBuilder sb = new StringBuilder();
        sb.append("select ");
        sb.append(key_column.getBinding());
        sb.append(" from ");
        sb.append(tar_table.getQuotedName());
        sb.append(" where ");
        sb.append(key_column.getBinding());
        sb.append(" in ( ");
        for (int i = 0; i < id_mapping.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            types.add(key_column.getSqlType());
            sb.append(" ? ");
        }
        sb.append(')');
        return sb.toString();
    }

    /**
     * Does nothing if an open_apiservice record numbered "IntegrateObjectApiDispatcher" already
     * exists, so running it again on each class load is harmless. Otherwise it creates an enabled
     * service record for ISC_OBJECT_API_SERVICE_URL.
     */
    public static void registerApiService() {
        QFilter filter = new QFilter("number", "=", "IntegrateObjectApiDispatcher");
        DynamicObject svc = BusinessDataServiceHelper.loadSingle("open_apiservice",
                "id", new QFilter[]{filter});
        if (svc != null) {
            return;
        }
        svc = BusinessDataServiceHelper.newDynamicObject("open_apiservice");
        svc.set("number", "IntegrateObjectApiDispatcher");
        svc.set("name", ResManager.loadKDString("集成对象API转发", "IntegrateObjectApiDispatcher_25", "isc-iscb-platform-core"));
        svc.set("appid", "TV3/VDJ86RC");
        svc.set("apiservicetype", 2);
        svc.set("enable", 1);
        svc.set("status", "C");
        svc.set("urlformat", ISC_OBJECT_API_SERVICE_URL);
        svc.set("reqtype", 0);
        svc.set("reptype", 0);
        svc.set("httpmethod", 1);
        svc.set("contenttype", 0);
        svc.set("creator", 1);
        svc.set("createtime", new Timestamp(System.currentTimeMillis()));
        // The plugin JSON names this class as the service's enabled plugin, so calls to the
        // registered URL reach doCustomService.
        String plugin = "[{\"Type\":0,\"_Type_\":\"Plugin\",\"ClassName\":\"" + IntegrateObjectApiDispatcher.class.getName() + "\",\"Enabled\":true,\"rowKey\":null}]";
        svc.set("plugin", plugin);
        // The record is saved through the "save" operation rather than written directly.
        ExecutionData.execute(svc, "save");
    }
}
