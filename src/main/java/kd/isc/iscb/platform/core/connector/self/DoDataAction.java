/*
 * Applies one data row to a target entity inside a new transaction, driven by an ordered list of
 * action names. If the first action contains ".delete", the row's id is found through the "$"
 * candidate fields and the record is deleted through ExecutionData. Otherwise the first action is
 * passed to TableUtil.doAction, and each later "entity.operation" action runs on the saved record.
 * Any throwable marks the transaction for rollback before it is rethrown, so no partial save or
 * follow-up operation is kept.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.connector.TableAction;
import kd.isc.iscb.util.connector.TableUtil;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Pair;

public class DoDataAction {

    public static Response execute(Connection cn, Map<String, Object> data, Table mainTable, Map<String, Pair<Table, String>> entryTables,
                                   Map<String, List<String>> judgeFields, List<String> actions) {

        try (TXHandle handler = TX.requiresNew()) {
            try {
                String first = actions.get(0);
                // Only the first action picks the path. A delete path never runs any later
                // actions.
                if (first.contains(".delete")) {

                    return deleteAction(cn, mainTable, data, first, judgeFields);

                } else {

                    // For the non-delete path, the first action must be a TableAction constant
                    // name, or valueOf throws and the transaction rolls back.
                    Response res = TableUtil.doAction(cn, data, mainTable, entryTables, judgeFields, TableAction.valueOf(first));
                    // NOP and DELETE results leave no saved record to run operations on, so
                    // follow-up actions are skipped.
                    if (res.getType() == SaveDataType.NOP || res.getType() == SaveDataType.DELETE)
                        return res;

                    Object id = res.getId();
                    doFollowActions(actions, id, first);

                    return res;

                }
            } catch (Throwable e) {
                handler.markRollback();
                throw e;
            }
        }
    }

    private static Response deleteAction(Connection cn, Table mainTable, Map<String, Object> data, String firstAction, Map<String, List<String>> judgeFields) {

        //获取主表主键id
        Object id = TableUtil.queryPrimaryKey(data, mainTable, null, judgeFields.get("$"), cn);
        if(id == null){
            // A row with no matching target record is skipped, not treated as an error. The reason
            // is recorded on the row itself.
            data.put("$reason", ResManager.loadKDString("待删除的数据在目标中不存在，故忽略。", "K3CloudBizAction_52", "isc-iscb-platform-core"));
            return new Response(null, SaveDataType.NOP, null);
        }
        int i = firstAction.indexOf('.');
        // The entity code is the text before the first dot, so "e.delete" deletes from entity "e".
        String entity = firstAction.substring(0, i);
        ExecutionData.delete(entity, D.s(id));
        return new Response(D.s(id), SaveDataType.DELETE, null);
    }

    private static void doFollowActions(List<String> actions, Object id, String first) {
        DynamicObject obj = null;
        for(String action : actions) {
            // Entries equal to the first action, and entries without a dot, are skipped.
            if(!first.equals(action) && action.contains(".")) {
                int i = action.indexOf('.');
                String entity = action.substring(0, i);
                String operation = action.substring(i + 1);
                // A second save or delete after the first action is rejected. This throws inside
                // the transaction and rolls back the first action's save.
                if("save".equals(operation) || "delete".equals(operation)) {
                    throw new IscBizException(String.format(ResManager.loadKDString("%1$s操作之后不应该再操作%2$s，请调整方案.", "DoDataAction_2", "isc-iscb-platform-core"), actions.get(0), action));
                }
                // The record is reloaded only when the entity changes. For "e.submit" then
                // "e.audit", e is loaded once and the same object is passed to both operations.
                if (obj == null || !obj.getDataEntityType().getName().equals(entity)) {
                    obj = BusinessDataServiceHelper.loadSingle(id, entity);
                }
                ExecutionData.execute(obj, operation);
            }
        }
    }

}
