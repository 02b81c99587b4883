/*
 * Logs, per tenant, a listing of every account's connections, at most once every fifteen minutes.
 * getInstance keeps one instance per request tenant id in a static concurrent map. printSnapshot
 * rebuilds the listing when it is stale: it walks LicenseCache.getTenant() accounts, then each
 * account's groups, then their connections. Each account gets one log line with its connections
 * sorted by licenseSN.
 */
package kd.isc.iscb.platform.core.license.n;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.util.misc.Pair;

public class TenantSnapshot {

    private static Log log = LogFactory.getLog(TenantSnapshot.class);
    private static Map<String, TenantSnapshot> snapshotMap = new ConcurrentHashMap<String, TenantSnapshot>();

    private String tenantId;
    private long snapshotTime;
    private Map<Pair<String, String>, List<ConnectionInfo>> accountConnections;

    private TenantSnapshot(String tenantId) {
        this.tenantId = tenantId;
    }

    public void printSnapshot() {
        long diff = System.currentTimeMillis() - snapshotTime;
        //两次打印时间大于15分钟或为首次打印，则重新统计租户快照
        if (accountConnections == null || diff > (1000 * 60 * 15)) {
            accountConnections = initAccountConnectionList();
            snapshotTime = System.currentTimeMillis();
            // Re-registers this instance under its tenant id.
            snapshotMap.put(tenantId, this);
            log.info("当前租户[" + tenantId + "]所有连接快照信息：");
            for (Map.Entry<Pair<String, String>, List<ConnectionInfo>> entry : accountConnections.entrySet()) {
                StringBuilder sb = new StringBuilder();
                sb.append(
                        String.format(ResManager.loadKDString("账套%1$s的连接信息", "TenantSnapshot_0", "isc-iscb-platform-core", new Object[0]),
                                entry.getKey()))
                        .append('[');
                List<ConnectionInfo> connectionInfoList = entry.getValue();
                appendConnectionListInfo(sb, connectionInfoList);
                sb.append(']');
                log.info(sb.toString());
            }
        }
    }

    private void appendConnectionListInfo(StringBuilder sb, List<ConnectionInfo> connectionInfoList) {
        for (int i = 0; i < connectionInfoList.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            ConnectionInfo connInfo = connectionInfoList.get(i);
            // Each connection prints as {'number':..., 'licenseSN':..., 'state':...}, with commas
            // between entries.
            sb.append("{'number':'").append(connInfo.getNumber()).append('\'').append(", 'licenseSN':'")
                    .append(connInfo.getLicenseSN()).append('\'').append(", 'state':'").append(connInfo.getState())
                    .append("'}");
        }
    }

    private Map<Pair<String, String>, List<ConnectionInfo>> initAccountConnectionList() {
        Map<String, AccountInfo> accounts = LicenseCache.getTenant().getAccounts();
        // Keys pair each account id with its name, and each value lists all connections from all
        // of that account's groups.
        Map<Pair<String, String>, List<ConnectionInfo>> map = new HashMap<Pair<String, String>, List<ConnectionInfo>>(
                accounts.size());
        for (AccountInfo accountInfo : accounts.values()) {
            List<ConnectionInfo> connectionList = getConnectionInfos(accountInfo);
            map.put(new Pair<String, String>(accountInfo.getAccountId(), accountInfo.getAccountName()), connectionList);
        }
        return map;
    }

    private List<ConnectionInfo> getConnectionInfos(AccountInfo accountInfo) {
        Map<GroupCategory, GroupInfo> groups = accountInfo.getGroups();
        List<ConnectionInfo> connectionList = new ArrayList<ConnectionInfo>(groups.size());
        for (GroupInfo groupInfo : groups.values()) {
            Map<Long, ConnectionInfo> connections = groupInfo.getConnections();
            connectionList.addAll(connections.values());
        }
        // Sorts connections by ascending licenseSN, so the log lists them in seat order.
        connectionList.sort(new Comparator<ConnectionInfo>() {
            @Override
            public int compare(ConnectionInfo o1, ConnectionInfo o2) {
                return o1.getLicenseSN() - o2.getLicenseSN();
            }
        });
        return connectionList;
    }

    public static TenantSnapshot getInstance() {
        // Each tenant id gets a single instance, so its fifteen-minute window is shared by all
        // callers for that tenant.
        String tenantId = RequestContext.get().getTenantId();
        TenantSnapshot tenantSnapshot = snapshotMap.get(tenantId);
        if (tenantSnapshot == null) {
            tenantSnapshot = new TenantSnapshot(tenantId);
            snapshotMap.put(tenantId, tenantSnapshot);
        }
        return tenantSnapshot;
    }

    private static void clearCache() {
        snapshotMap.clear();
    }
}
