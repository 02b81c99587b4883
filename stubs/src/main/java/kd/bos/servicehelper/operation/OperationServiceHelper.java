package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.impl.OrmEngine;

/**
 * 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.servicehelper.operation.OperationServiceHelper，
 * 执行实体操作：save、delete，以及改状态的 submit/audit/unaudit（billstatus B/C/A）和 enable/disable（enable 1/0）。
 * 成功后依次调用实体定义登记的操作插件（endOperationTransaction）。失败不抛异常，记在 OperationResult 里。
 */
public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityName, DynamicObject[] objects,
            OperateOption option) {
        OperationResult result = new OperationResult();
        try {
            if ("delete".equals(operationKey)) {
                List<Object> ids = new ArrayList<>();
                for (DynamicObject o : objects) {
                    ids.add(o.getPkValue());
                }
                OrmEngine.delete(entityName, ids);
            } else {
                for (DynamicObject o : objects) {
                    changeState(operationKey, entityName, o);
                }
                OrmEngine.save(objects);
            }
            for (DynamicObject o : objects) {
                result.getSuccessPkIds().add(o.getPkValue());
            }
            // Only endOperationTransaction is raised, and only after the write. The host also
            // raises the plugin's earlier operation events, such as
            // beforeExecuteOperationTransaction, and runs validators. A plugin that depends on
            // those events sees none of them here, and the option argument is not read.
            runPlugins(operationKey, entityName, objects);
        } catch (RuntimeException e) {
            fail(result, operationKey, entityName, objects.length == 1 ? objects[0].getPkValue() : null, e);
        }
        return result;
    }

    /** 宿主在操作事务结束时调用实体登记的操作插件 */
    private static void runPlugins(String operationKey, String entityName, DynamicObject[] objects) {
        for (String className : EntityMetadataCache.getOperationPlugins(entityName)) {
            AbstractOperationServicePlugIn plugin;
            try {
                plugin = (AbstractOperationServicePlugIn) Class.forName(className).newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("操作插件不可用：" + className, e);
            }
            plugin.endOperationTransaction(new EndOperationTransactionArgs(operationKey, objects));
        }
    }

    public static OperationResult executeOperate(String operationKey, String entityName, Object[] pks,
            OperateOption option) {
        if ("delete".equals(operationKey)) {
            OperationResult result = new OperationResult();
            try {
                List<DynamicObject> objects = OrmEngine.load(entityName, Arrays.asList(pks));
                OrmEngine.delete(entityName, Arrays.asList(pks));
                result.getSuccessPkIds().addAll(Arrays.asList(pks));
                runPlugins(operationKey, entityName, objects.toArray(new DynamicObject[0]));
            } catch (RuntimeException e) {
                fail(result, operationKey, entityName, pks.length == 1 ? pks[0] : null, e);
            }
            return result;
        }
        List<DynamicObject> objects = OrmEngine.load(entityName, Arrays.asList(pks));
        return executeOperate(operationKey, entityName, objects.toArray(new DynamicObject[0]), option);
    }

    public static OperationResult executeOperate(String operationKey, String entityName, Object[] pks) {
        return executeOperate(operationKey, entityName, pks, null);
    }

    private static void changeState(String operationKey, String entityName, DynamicObject o) {
        String prop;
        Object value;
        switch (operationKey) {
            case "save":
                return;
            case "submit":
                prop = "billstatus";
                value = "B";
                break;
            case "audit":
                prop = "billstatus";
                value = "C";
                break;
            case "unaudit":
                prop = "billstatus";
                value = "A";
                break;
            case "enable":
                prop = "enable";
                value = "1";
                break;
            case "disable":
                prop = "enable";
                value = "0";
                break;
            default:
                throw new IllegalArgumentException("操作[" + operationKey + "]在实体[" + entityName + "]上不受支持。");
        }
        if (!o.getDataEntityType().getProperties().containsKey(prop)) {
            throw new IllegalArgumentException("操作[" + operationKey + "]在实体[" + entityName + "]上不受支持。");
        }
        o.set(prop, value);
    }

    private static void fail(OperationResult result, String operationKey, String entityName, Object pk,
            RuntimeException e) {
        result.setSuccess(false);
        String message = e.getMessage() == null ? e.toString() : e.getMessage();
        result.setMessage(message);
        result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(pk, entityName + " " + operationKey, message));
    }
}
