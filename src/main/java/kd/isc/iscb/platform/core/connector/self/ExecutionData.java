/*
 * Runs platform operations on entity data and reports the outcome for each record. Operation paths
 * build an OperateOption in initOperation, which sets a "connector" variable plus any variables
 * listed for that operation in targetActionParams, then call
 * OperationServiceHelper.executeOperate. "_ENTITY_SAVE" skips operations and saves through
 * SaveServiceHelper, and "_INSERT" and "_UPDATE" run as "save". For batches, organizeResult builds
 * a map from id or bill number to either success or gathered error text, and getResponses turns
 * that map into one Response per input record.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.connector.TableAction;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Pair;

public class ExecutionData {

    /**
     * Option variable that tells the operation whether it runs on a connector thread.
     */
    private static final String PARAM_CONNECTOR = "connector";
    private static final Log LOGGER = LogFactory.getLog(ExecutionData.class);

    public static List<Response> batchDelete(String entity, List<Object> ids) {
        return batchDelete(entity, ids, Collections.<String, Object>emptyMap());
    }

    public static List<Response> batchDelete(String entity, List<Object> ids, Map<String, Object> targetActionParams) {
        if (CollectionUtils.isEmpty(ids)) {
            return new ArrayList<Response>();
        }
        try {
            long begin = System.currentTimeMillis();
            OperateOption option = initOperation(targetActionParams, "delete");
            OperationResult result = OperationServiceHelper.executeOperate("delete", entity, ids.toArray(), option);
            // Each id is paired with an empty bill number, so errors match these rows only by id:
            // organizeResult stores a number key only when at least one character comes before a
            // colon.
            ArrayList<Pair<String, Object>> bills = new ArrayList<Pair<String, Object>>(ids.size());
            for (Object id : ids) {
                bills.add(new Pair<String, Object>("", id));
            }

            LOGGER.info(String.format("实体%s执行批量删除操作成功，数据行数：%d，待删除的ID列表为%s", entity, ids.size(), Json.toString(ids)) + ".耗时：" + (System.currentTimeMillis() - begin) + "ms.");

            // A row found neither among the success ids nor among the errors gets the generic
            // unknown-error response.
            return getResponses(bills, SaveDataType.DELETE, result);
        } catch (Exception e) {
            LOGGER.warn(String.format("实体%s执行批量删除操作失败，数据行数：%d，待删除的ID列表为%s", entity, ids.size(), Json.toString(ids)));
            throw e;
        }
    }

    public static void delete(String entity, Object id) {
        delete(entity, id, Collections.<String, Object>emptyMap());
    }

    public static void delete(String entity, Object id, Map<String, Object> targetActionParams) {
        long begin = System.currentTimeMillis();
        try {
            OperateOption option = initOperation(targetActionParams, "delete");
            OperationResult result = OperationServiceHelper.executeOperate("delete", entity, new Object[]{id}, option);
            // The result goes to CommonUtil.check before success is logged; nothing is returned to
            // the caller.
            CommonUtil.check(result);
            LOGGER.info("调用实体" + entity + "删除操作后，ID：" + id + "，success:" + result.isSuccess() + ".耗时：" + (System.currentTimeMillis() - begin) + "ms.");
        } catch (Exception e) {
            LOGGER.warn("调用实体" + entity + "删除操作失败，ID：" + id);
            throw e;
        }
    }

    public static List<Response> batchExecute(String entity, List<DynamicObject> objects, SaveDataType type, String operation) {
        return batchExecute(entity, objects, type, operation, Collections.<String, Object>emptyMap());
    }

    public static List<Response> batchExecute(String entity, List<DynamicObject> objects, SaveDataType type, String operation, Map<String, Object> targetActionParams) {
        if (CollectionUtils.isEmpty(objects)) {
            return new ArrayList<Response>();
        }
        try {
            long begin = System.currentTimeMillis();
            // "_ENTITY_SAVE" ignores entity, type and targetActionParams and writes the objects
            // straight to the database.
            if ("_ENTITY_SAVE".equals(operation)) {
                return batchSaveDynamicObjects(objects);
            } else {
                OperateOption option = initOperation(targetActionParams, operation);
                return doBatchOperations(entity, objects, type, operation, begin, option);
            }
        } catch (Exception e) {
            LOGGER.warn("调用实体" + entity + "批量操作" + operation + "后出错");
            throw e;
        }
    }

    private static List<Response> batchSaveDynamicObjects(List<DynamicObject> objects) {
        Object[] result = SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
        List<Response> responses = new ArrayList<Response>(result.length);
        for (Object o : result) {
            // Each returned object gives a SAVE response keyed by its primary key as a string,
            // whatever type the caller passed; this path has no per-record errors.
            responses.add(new Response(D.s(((DynamicObject) o).getPkValue()), SaveDataType.SAVE, null));
        }
        return responses;
    }

    private static List<Response> doBatchOperations(String entity, List<DynamicObject> objects, SaveDataType type, String operation, long begin, OperateOption option) {
        DynamicObject[] dynamicObjects = new DynamicObject[objects.size()];
        OperationResult result = OperationServiceHelper.executeOperate(parseOperation(operation), entity, objects.toArray(dynamicObjects), option);
        LOGGER.info("调用实体" + entity + "批量操作" + operation + "后，success：" + result.isSuccess() + ".耗时：" + (System.currentTimeMillis() - begin) + "ms.");
        return getResponseByObjects(objects, type, result);
    }

    private static List<Response> getResponseByObjects(List<DynamicObject> objects, SaveDataType type, OperationResult result) {
        List<Pair<String, Object>> bills = new ArrayList<Pair<String, Object>>(objects.size());
        // The list is not empty here, because batchExecute returns early on an empty list.
        String numberProperty = getNumberPropertyName(objects);

        for (DynamicObject o : objects) {
            String number = o.getString(numberProperty);
            Object id = o.getPkValue();
            bills.add(new Pair<String, Object>(number, id));
        }

        return getResponses(bills, type, result);
    }

    private static String getNumberPropertyName(List<DynamicObject> objects) {
        String numberProperty;
        // Prefers "number", then "billno", then the primary key name; every object is read with
        // the first object's property.
        DataEntityPropertyCollection properties = objects.get(0).getDataEntityType().getProperties();
        if (properties.containsKey("number")) {
            numberProperty = "number";
        } else if (properties.containsKey("billno")) {
            numberProperty = "billno";
        } else {
            numberProperty = objects.get(0).getDataEntityType().getPrimaryKey().getName();
        }
        return numberProperty;
    }

    private static List<Response> getResponses(List<Pair<String, Object>> bills, SaveDataType type, OperationResult result) {
        Map<String, Object> resultMap = organizeResult(result);
        List<Response> responses = new ArrayList<Response>(bills.size());
        for (Pair<String, Object> item : bills) {
            String id = D.s(item.getValue());
            // Map values are Boolean.TRUE for success or a StringBuilder of messages, so only an
            // exact TRUE counts as success.
            Object state = resultMap.get(id);

            if (Boolean.TRUE.equals(state)) {
                responses.add(new Response(id, type, null));
            } else {
                handleError(resultMap, responses, item, id, state);
            }
        }

        return responses;
    }

    private static void handleError(Map<String, Object> resultMap, List<Response> responses, Pair<String, Object> item, String id, Object state) {
        String error = compositeErrorMessage(resultMap, item, state);
        // A null error means neither the id nor the bill number had any message.
        if (error != null) {
            responses.add(new Response(id, error));
        } else {
            String unknownError = ResManager.loadKDString("错误原因未知，批量接口返回的错误信息无法与单据建立关联，请单独执行本行数据获取详细错误信息。", "ExecutionData_9", "isc-iscb-platform-core", new Object[0]);
            responses.add(new Response(id, unknownError));
        }
    }

    private static String compositeErrorMessage(Map<String, Object> resultMap, Pair<String, Object> item, Object state) {
        String id = D.s(item.getValue());
        String billno = item.getKey();
        String error = toString(state);
        String billno_error = toString(resultMap.get(billno));
        // Example: id text "E1" with number text "E2" not inside it gives the two-reason message
        // with id and number. If "E2" is already inside "E1", the message carries only the id and
        // "E1". With no id text, "E2" is returned as is.
        if (billno_error != null) {
            if (error == null) {
                error = billno_error;
            } else if (!error.contains(billno_error)) {
                error = String.format(ResManager.loadKDString("单据ID[%1$s]，编码[%2$s]执行业务出错，原因如下：%3$s；%4$s", "ExecutionData_24", "isc-iscb-platform-core", new Object[0]), id, billno, error, billno_error);
            } else {
                error = String.format(ResManager.loadKDString("单据ID[%1$s]执行业务出错，原因如下：%2$s", "ExecutionData_25", "isc-iscb-platform-core", new Object[0]), id, error);
            }
        }
        return error;
    }

    private static String toString(Object s) {
        if (s == null) {
            return null;
        } else {
            return s.toString();
        }
    }

    private static Map<String, Object> organizeResult(OperationResult result) {
        // Each message is filed both under the record's primary key and under the text before its
        // first colon, so it can match by id or by bill number.
        Map<String, Object> errorMap = new HashMap<String, Object>(16);
        List<IOperateInfo> errorOrValidateInfo = result.getAllErrorOrValidateInfo();
        for (IOperateInfo info : errorOrValidateInfo) {
            String message = info.getMessage();
            String pk = D.s(info.getPkValue());
            // A null or "0" key identifies no record, so it is skipped.
            if (pk != null && !"0".equals(pk)) {
                addErrorMessage(errorMap, pk, message);
            }

            // "BILL-001: amount required" is also filed under "BILL-001". A colon at position 0,
            // or no colon, adds no entry.
            int i = message.indexOf(':');
            if (i > 0) {
                String number = message.substring(0, i);
                addErrorMessage(errorMap, number, message);
            }
        }

        // Success ids are written last, so Boolean.TRUE replaces any message gathered under the
        // same key.
        for (Object id : result.getSuccessPkIds()) {
            String s = D.s(id);
            errorMap.put(s, Boolean.TRUE);
        }
        return errorMap;
    }

    private static boolean isEndExpr(String str) {
        // Trimming first means trailing spaces or line breaks don't hide the final mark. ASCII and
        // full-width marks both count.
        str = str.trim();
        if (str.length() == 0) {
            return false;
        }
        char c = str.charAt(str.length() - 1);
        switch (c) {
            case ';':
            case '.':
            case '!':
            case '；':
            case '。':
            case '！':
                return true;
            default:
                return false;
        }
    }

    private static void addErrorMessage(Map<String, Object> errorMap, String key, String message) {
        StringBuilder description = (StringBuilder) errorMap.get(key);
        if (description != null) {
            // "\r\nA" plus "B" becomes "\r\nA;\r\nB", while "\r\nA." plus "B" becomes
            // "\r\nA.\r\nB".
            if (!isEndExpr(description.toString())) {
                description.append(';');
            }
            description.append("\r\n").append(message);
        } else {
            description = new StringBuilder();
            // Every message, the first included, is preceded by a CRLF.
            description.append("\r\n").append(message);
            errorMap.put(key, description);
        }
    }

    public static Object execute(String entity, DynamicObject object, String operation, Map<String, Object> targetActionParams) {
        if ("_ENTITY_SAVE".equals(operation)) {
            // A direct save uses no operation options and returns the primary key of the first
            // saved object.
            Object[] result = SaveServiceHelper.save(new DynamicObject[]{object});
            Object id = ((DynamicObject) result[0]).getPkValue();
            LOGGER.info("调用实体的数据库保存操作后，ID是：" + id);
            return id;
        } else {
            OperateOption option = initOperation(targetActionParams, operation);
            return doOperations(entity, object, operation, option);
        }
    }

    @SuppressWarnings("unchecked")
    private static OperateOption initOperation(Map<String, Object> targetActionParams, String operation) {
        Map<String, String> map;
        // targetActionParams maps an operation name to a map of variable names and values. A
        // missing map or entry leaves only the connector flag.
        if (targetActionParams != null && targetActionParams.get(operation) != null) {
            map = (Map<String, String>) targetActionParams.get(operation);
        } else {
            map = Collections.emptyMap();
        }
        try {
            OperateOption option = OperateOption.create();
            option.setVariableValue(PARAM_CONNECTOR, String.valueOf(Util.isConnectorThread()));
            // A key or value that is not a String fails inside this loop and is rethrown as
            // IscBizException naming the expected format.
            for (Map.Entry<String, String> entry : map.entrySet()) {
                option.setVariableValue(entry.getKey(), entry.getValue());
            }
            return option;
        } catch (Exception e) {
            throw new IscBizException(ResManager.loadKDString("操作传送的值格式不正确，应为{\"操作\"：[\"key\":\"value\"]}形式", "ExecutionData_14", "isc-iscb-platform-core", new Object[0]), e);
        }
    }

    public static Object execute(String entity, DynamicObject object, String operation) {
        // This overload adds no custom variables and always runs a platform operation, even for
        // "_ENTITY_SAVE".
        OperateOption option = OperateOption.create();
        option.setVariableValue(PARAM_CONNECTOR, String.valueOf(Util.isConnectorThread()));
        return doOperations(entity, object, operation, option);
    }

    private static Object doOperations(String entity, DynamicObject object, String operation, OperateOption option) {
        try {
            long begin = System.currentTimeMillis();
            OperationResult result = OperationServiceHelper.executeOperate(parseOperation(operation), entity, new DynamicObject[]{object}, option);

            CommonUtil.check(result);
            List<Object> successPkIds = result.getSuccessPkIds();
            // The result is the first success primary key, or null when the operation failed or
            // listed no success ids.
            Object id = result.isSuccess() && !CollectionUtils.isEmpty(successPkIds) ? successPkIds.get(0) : null;
            LOGGER.info("调用实体" + entity + "操作" + operation + "后，ID：" + object.get("id") + "，success:" + result.isSuccess() + "，result_succ_pk：" + id + ".耗时：" + (System.currentTimeMillis() - begin) + "ms.");
            return id;
        } catch (Exception e) {
            LOGGER.warn("调用实体" + entity + "操作" + operation + "出错", e);
            throw e;
        }
    }

    public static Object execute(DynamicObject object, String operation) {
        return execute(object.getDataEntityType().getName(), object, operation);
    }

    public static Object execute(DynamicObject object, String operation, OperateOption option) {
        // The caller's option is used as given, with no connector flag added.
        return doOperations(object.getDataEntityType().getName(), object, operation, option);
    }

    private static String parseOperation(String operation) {
        // The match is on enum names: "_UPDATE" becomes "save", and "audit" passes through
        // unchanged.
        if (operation.equals(TableAction._INSERT.name())) {
            return "save";
        }
        if (operation.equals(TableAction._UPDATE.name())) {
            return "save";
        }
        return operation;
    }

}
