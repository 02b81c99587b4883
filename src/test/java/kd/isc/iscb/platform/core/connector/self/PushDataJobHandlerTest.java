/*
 * Checks the mq push mode for events raised by this system's own entity operations. With the
 * system property set, the test binds a script API trigger to the save event of isc_env_variable
 * through a self connection. It then initializes IscBizListener, makes sure user 1 exists and
 * saves an env variable through the operation service. It polls T_ISCB_CON_EVT_QUE until the
 * trigger's row leaves state W and expects success. The previous property value is restored in
 * finally.
 */
package kd.isc.iscb.platform.core.connector.self;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.RemoteDb;
import kd.isc.iscb.platform.core.connector.ischub.HubApiServiceTest;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;

/**
 * 本系统事件的消息队列推送模式（isc.self.event.push.mode=mq）：实体操作产生的事件经平台内部队列推送给订阅的方案。
 */
public class PushDataJobHandlerTest extends HostTestBase {

    @Test
    public void entityOperationEventIsPushedThroughInternalQueue() throws Exception {
        // The old value is kept so finally can restore it, or clear the property if it was unset,
        // and later tests don't inherit mq mode.
        String old = System.getProperty("isc.self.event.push.mode");
        System.setProperty("isc.self.event.push.mode", "mq");
        try {
            DynamicObject trigger = HubApiServiceTest.apiByEvent(HubApiServiceTest.scriptApi());
            DynamicObject self = RemoteDb.link("self", null, 0, null, null, null);
            try (ConnectionWrapper cn = ConnectionManager.getConnection(self.getLong("id"))) {
                cn.getFactory().attachEvents(cn, null, EventBindingUtil.TriggerType.APITrigger, trigger.getLong("id"),
                        "isc_env_variable", new String[] { "save" }, null);
            }
            // The listener is initialized after the property is set and the binding is saved, and
            // before the operation that raises the event.
            IscBizListener.init();
            // Saving a record with a creator needs user id 1 to exist.
            RemoteDb.currentUser();
            DynamicObject v = BusinessDataServiceHelper.newDynamicObject("isc_env_variable");
            String no = "t5env_" + System.nanoTime();
            v.set("number", no);
            v.set("name", no);
            // The save runs as an operation named save, the event name bound above.
            kd.bos.entity.operate.result.OperationResult r = OperationServiceHelper.executeOperate("save", "isc_env_variable",
                    new DynamicObject[] { v }, kd.bos.dataentity.OperateOption.create());
            assertEquals(true, r.isSuccess(), r.getMessage() + r.getAllErrorOrValidateInfo());

            List<DataRow> rows = null;
            // Polls up to 100 times at 100 ms, about 10 seconds, and reads only rows already
            // handled (state not W), each round on its own connection closed in finally.
            for (int i = 0; i < 100; i++) {
                Connection c = TX.getConnection("ISCB", true);
                try {
                    rows = DbUtil.executeList(c, "SELECT fstate, ferror FROM T_ISCB_CON_EVT_QUE WHERE ftrigger_id = ? AND fstate <> 'W'",
                            Arrays.<Object> asList(trigger.getLong("id")), Arrays.asList(Types.BIGINT));
                } finally {
                    DbUtil.close(c);
                }
                if (!rows.isEmpty()) {
                    break;
                }
                Thread.sleep(100);
            }
            // The trigger is new in this test, so exactly one handled row is expected; ferror is
            // shown if its state is not S.
            assertEquals(1, rows.size());
            assertEquals("S", rows.get(0).get("fstate"), String.valueOf(rows.get(0).get("ferror")));
        } finally {
            if (old == null) {
                System.clearProperty("isc.self.event.push.mode");
            } else {
                System.setProperty("isc.self.event.push.mode", old);
            }
        }
    }
}
