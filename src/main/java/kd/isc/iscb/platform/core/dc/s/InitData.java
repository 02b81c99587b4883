/*
 * Builds, for each kind of initialization, the payload to send for a connection. Each constant
 * overrides prepareData, and all of them branch on isSelf, which reads the database_type of the
 * connection's config. Bindings gathers triggers from every TriggerType finder for each relevant
 * database link and wraps them with a hub name. Autoritys reads the connector permissions, and
 * EventLog returns only the hub name. For a self connection Autoritys and EventLog return null,
 * while Bindings still runs against every self-typed link.
 */
package kd.isc.iscb.platform.core.dc.s;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorPermissionPusher;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.util.bean.BatchTriggerInfo;
import kd.isc.iscb.util.bean.EachTriggerInfo;

public enum InitData {
    Bindings(1) {
        @Override
        public Object prepareData(ConnectionWrapper cn) {
            // Self connections report the SELF marker instead of asking ConnectorUtil for a hub.
            String iscHub = getIscHub(cn);
            BatchTriggerInfo batchTriggerInfo = new BatchTriggerInfo(iscHub);
            List<EachTriggerInfo> triggerInfoList = new ArrayList<>();
            List<Long> associateDblinkIds = getDblinkIds(cn);
            for (Long dbLinkId : associateDblinkIds) {
                // Every trigger type is scanned for every link, so the list holds all finders'
                // results in link order until it is sorted.
                for (TriggerType triggerType : TriggerType.values()){
                    TriggerFinder finder = triggerType.getTriggerFinder(dbLinkId);
                    triggerInfoList.addAll(finder.findTriggerList());
                }
            }
            // 按照触发器id（字符串形式）升序排序
            triggerInfoList.sort(Comparator.comparing(triggerInfo -> String.valueOf(triggerInfo.getTriggerId())));
            // The sort above compares ids as text, so trigger 10 comes before trigger 9 in the
            // stored list.
            batchTriggerInfo.setTriggers(triggerInfoList);
            return batchTriggerInfo;
        }
        private String getIscHub(ConnectionWrapper cn) {
            if (isSelf(cn)) {
                return SELF;
            }

            return ConnectorUtil.getIscHub(cn.getConfig());
        }

        // For a self connection this returns the id of each isc_database_link row whose
        // database_type is self, which can be none and then gives an empty trigger list; otherwise
        // it returns the single id of the connection's own config.
        private List<Long> getDblinkIds(ConnectionWrapper cn) {

            DynamicObject cfg = cn.getConfig();
            ArrayList<Long> dblinkIds = new ArrayList<>();
            if (isSelf(cn)) {
                QFilter filter = new QFilter("database_type", "=", "self");
                DynamicObjectCollection links = QueryServiceHelper.query("isc_database_link", "id,database_type",
                        new QFilter[] {filter});
                for (DynamicObject link : links) {
                    dblinkIds.add(Long.valueOf(link.getLong("id")));
                }
                return dblinkIds;
            } else {
                dblinkIds.add(Long.valueOf(cfg.getLong("id")));
            }
            return dblinkIds;
        }
    },
    Autoritys(2) {
        @Override
        public Object prepareData(ConnectionWrapper cn) {

            // A null result means no permission data is prepared for self connections.
            if (isSelf(cn)) {
                return null;
            }

            return ConnectorPermissionPusher.readPermission(cn);
        }
    },
    EventLog(4) {
        @Override
        public Object prepareData(ConnectionWrapper cn) {
            if (isSelf(cn)) {
                return null;
            }
            Map<String, Object> map = new HashMap<>();
            map.put("iscHub", ConnectorUtil.getIscHub(cn.getConfig()));
            return map;
        }
    };

    /**
     * The hub value that Bindings reports for self connections in place of a looked-up hub.
     */
    private final static String SELF = "{self}";

    private static boolean isSelf(ConnectionWrapper cn) {
        DynamicObject cfg = cn.getConfig();
        return "self".equals(cfg.get("database_type"));
    }

    /**
     * A code fixed for each constant and exposed through getValue.
     */
    private final int value;

    InitData(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public abstract Object prepareData(ConnectionWrapper cn);
}
