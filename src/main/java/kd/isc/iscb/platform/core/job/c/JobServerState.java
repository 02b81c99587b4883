/*
 * Heartbeat daemon for this server instance. Each run upserts the instance's row in
 * T_ISCB_SERVER_INSTANCE, marking it online with start time and deploy info, then refreshes the
 * timestamp on mutex instance rows it owns, using one connection for both. Whatever happens, run
 * resubmits itself, so a failure is logged and retried next cycle.
 */
package kd.isc.iscb.platform.core.job.c;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.task.DaemonTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.TaskManager;
import kd.isc.iscb.util.connector.TableUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;

public class JobServerState implements DaemonTask {
    /**
     * Delay passed to ScheduleManager.submit between heartbeats.
     */
    public static final int REFRESH_INTERVAL = 1200;
    /**
     * Set once when the class loads, so fstart_time stays the same across every heartbeat.
     */
    private static final Timestamp START_TIME = new Timestamp(System.currentTimeMillis());

    @Override
    public void run() {
        try {
            refreshState();
        } catch (Throwable e) {
            logger.warn("refresh_isc_server_state_failed", e);
        } finally {
            // Resubmits in finally so the heartbeat continues even after an exception.
            ScheduleManager.submit(this, REFRESH_INTERVAL);
        }
    }

    private void refreshState() {
        Connection cn = TX.getConnection("ISCB", false);
        try {
            refreshServerInstanceState(cn);
            refreshJobMutexState(cn);
        } finally {
            DbUtil.close(cn, true);
        }
    }

    private void refreshJobMutexState(Connection cn) {
        // Touches only rows whose finstance is this instance, i.e. rows that JobMutexLoader
        // recorded as occupied here.
        String sql = "UPDATE t_isc_job_mutex_instance SET flast_modified_time = ? WHERE finstance = ?";
        List<Object> params = Arrays.asList(new Timestamp(System.currentTimeMillis()), TaskManager.getInstanceId());
        List<Integer> types = Arrays.asList(Types.TIMESTAMP, Types.VARCHAR);
        DbUtil.executeUpdate(cn, sql, params, types);
    }

    private void refreshServerInstanceState(Connection cn) {
        Table table = getTable(cn);
        Map<String, Object> data = prepareData();
        // Updates the existing row; only when update returns false is a new row inserted.
        if (!TableUtil.update(cn, table, data)) {
            TableUtil.insert(cn, table, data);
        }
    }

    private Map<String, Object> prepareData() {
        String finstance_id = TaskManager.getInstanceId();
        RequestContext context = RequestContext.get();
        String accountId = context.getAccountId();
        String appIds = JobMutexLoader.getAppIds();
        String clusterName = Instance.getClusterName();
        String mqTag = System.getProperty("mq.debug.queue.tag");
        // The id is a hash of the instance ID, so the same instance maps to the same fid on every
        // heartbeat.
        long fid = Hash.md5i64(finstance_id.getBytes(D.UTF_8));
        String fip = NetUtil.getServerId();
        String fis_online = "1";
        Timestamp flast_modified_time = new Timestamp(System.currentTimeMillis());
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("finstance_id", finstance_id);
        data.put("fid", fid);
        data.put("fip", fip);
        data.put("fis_online", fis_online);
        data.put("flast_modified_time", flast_modified_time);
        data.put("fstart_time", START_TIME);
        // fdeploy_info
        String deployInfo = StringUtil.trim(accountId + "/" + appIds + "/" + clusterName + "/mq_tag:" + mqTag, 150);
        data.put("fdeploy_info", deployInfo);
        return data;
    }

    private Table table;

    /**
     * The table description is built on first use and cached for later cycles.
     */
    private Table getTable(Connection cn) {
        Table table = this.table;
        if (table == null) {
            this.table = table = new Table(cn, "T_ISCB_SERVER_INSTANCE", ' ');
        }
        return table;
    }

    @Override
    public String getId() {
        return id;
    }

    private String id = UUID.randomUUID().toString();
    private static Log logger = LogFactory.getLog(DataCopyTask.class);
}
