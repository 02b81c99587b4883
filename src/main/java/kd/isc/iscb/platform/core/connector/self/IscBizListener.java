/*
 * Operation plugin that, when an operation's transaction ends, hands the processed objects to
 * RegisterOpActionQueue if the entity and operation are registered for the account. init reloads
 * EventBindingCache and EventRegister from T_ISCB_CON_EVT_BND and then marks the account
 * initialized. The listener calls it lazily whenever CacheManager reports the account as not
 * initialized.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.sql.Connection;
import java.util.Collections;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.isc.iscb.util.connector.EventBindingCache;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 苍穹业务操作的监听插件：实体操作提交前，把订阅了该操作的事件数据写入事件队列（RegisterOpActionQueue）。
 * init 加载当前数据中心的事件订阅并登记被监听的实体操作。
 */
public class IscBizListener extends AbstractOperationServicePlugIn {

    public static void init() {
        RequestContext rc = RequestContext.get();
        String accountId = rc.getAccountId();
        Connection cn = TX.getConnection("ISCB", true);
        try {
            EventBindingCache.init(accountId, cn);
            // The registry is cleared before reloading, so bindings deleted since the last load no
            // longer count.
            EventRegister.clear(accountId);
            String sql = "SELECT fentity, fevents FROM T_ISCB_CON_EVT_BND";
            for (DataRow row : DbUtil.executeList(cn, sql, Collections.emptyList(),
                    Collections.<Integer>emptyList())) {
                String entity = D.s(row.get("fentity"));
                String events = D.s(row.get("fevents"));
                if (entity != null && events != null) {
                    // Event names pass through EventUtil.convertEvents before they are registered.
                    EventRegister.register(entity, EventUtil.convertEvents(events.split(",")));
                }
            }
        } finally {
            DbUtil.close(cn);
        }
        // Reached only when loading finished without an exception, so a failed load is tried again
        // on the next operation.
        CacheManager.markInitialized(accountId);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] objects = e.getDataEntities();
        if (objects == null || objects.length == 0) {
            return;
        }
        RequestContext rc = RequestContext.get();
        if (!CacheManager.isInitialized(rc)) {
            init();
        }
        // The entity name is taken from the first object, and the whole batch is treated as that
        // entity.
        String entity = objects[0].getDynamicObjectType().getName();
        if (EventRegister.isRegistered(rc.getAccountId(), entity, e.getOperationKey())) {
            RegisterOpActionQueue.execute(entity, e.getOperationKey(), objects);
        }
    }
}
