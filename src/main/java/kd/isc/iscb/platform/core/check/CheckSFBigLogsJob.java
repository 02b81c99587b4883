/*
 * Scans every service-flow process instance in batches of BATCH_SIZE ids and finds those whose
 * fcontext_tag length exceeds MAX_SIZE. For each service flow it keeps the largest such length in
 * hashMap. run() walks ids in ascending order, using each batch's last id as the lower bound of
 * the next query, and checks for cancellation and sleeps 50 ms between batches. Once a batch comes
 * back empty, it stores hashMap as JSON in T_ISC_CHECK_LOG. The progress and summary texts are
 * derived from counts, the batch counter index and hashMap's size.
 */
package kd.isc.iscb.platform.core.check;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;

public class CheckSFBigLogsJob implements Job {

    public static final JobFactory FACTORY = new CheckSFBigLogsJobFactory();
    private static final int BATCH_SIZE = 500;
    public static final int MAX_SIZE = 20000000;


    /**
     * Maps a service flow id to the largest context length among its oversized instances.
     */
    private Map<Long, Long> hashMap = new ConcurrentHashMap<>();
    private long counts;
    private String params;
    private String title;
    /**
     * Counts checked batches, so index * BATCH_SIZE overshoots counts after a partial last batch.
     */
    private AtomicInteger index = new AtomicInteger(0);


    public CheckSFBigLogsJob(String title, String params) {
        this.params = params;
        this.title = title;
    }

    public String getParam() {
        return params;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public JobFactory getFactory() {
        return FACTORY;
    }

    @Override
    public void run() {
        String sql = "SELECT FID FROM t_isc_sf_proc_inst";
        Connection cn = TX.getConnection("ISCB", false);
        try {
            // When the table has no rows, nothing is scanned and no check log is written.
            counts = DbUtil.executeCount(cn, sql, Collections.emptyList(), Collections.emptyList());
            if (counts > 0) {
                List<Long> ids = getFirstIdsList(cn);
                checkBigLogs(cn, ids);

                index.incrementAndGet();
                // Keyset paging: after ids 1..500 the next query asks for fid > 500, so no id is
                // read twice.
                long minId = ids.get(ids.size() - 1);
                while (true) {
                    SignalManager.checkCancelSignal();
                    List<Long> oids = getOtherIdsList(cn, minId);
                    if (oids.isEmpty()) {
                        // The result is written only after a query returns no further ids.
                        updateCheckLog(cn);
                        break;
                    }
                    checkBigLogs(cn, oids);
                    index.incrementAndGet();
                    minId = oids.get(oids.size() - 1);
                    D.sleep(50);
                }
            }
        } finally {
            DbUtil.close(cn, true);
        }

    }

    /**
     * Keeps a single row with fid 1, updating it if the table has any row and inserting it
     * otherwise. values and types are parallel lists in placeholder order: content, timestamp,
     * fid.
     */
    private void updateCheckLog(Connection cn) {
        String sql = "SELECT fid from T_ISC_CHECK_LOG";
        long count = DbUtil.executeCount(cn, sql, Collections.emptyList(), Collections.emptyList());
        String updateSql;
        if (count > 0) {
            updateSql = "UPDATE T_ISC_CHECK_LOG SET fcontent = ?,fcreatedate = ? where fid = ?";
        } else {
            updateSql = "INSERT INTO T_ISC_CHECK_LOG (fcontent,fcreatedate,fid) values (?,?,?)";
        }

        List<Object> values = new ArrayList<>(3);
        List<Integer> types = new ArrayList<>(3);

        values.add(Json.toString(hashMap));
        values.add(new Timestamp(System.currentTimeMillis()));
        values.add(1);

        types.add(Types.VARCHAR);
        types.add(Types.TIMESTAMP);
        types.add(Types.BIGINT);

        DbUtil.executeUpdate(cn, updateSql, values, types);
    }

    @Override
    public long getOwnerId() {
        // Jobs with equal params get the same owner id, since it is Hash.mur64 of the UTF-8 bytes
        // of params.
        return Hash.mur64(params.getBytes(D.UTF_8));
    }

    private List<Long> getOtherIdsList(Connection cn, long minId) {
        String sql = "SELECT top " + BATCH_SIZE + " fid FROM t_isc_sf_proc_inst where fid >" + minId + " ORDER BY fid";
        return getIdsBySql(cn, sql);
    }

    private List<Long> getFirstIdsList(Connection cn) {
        String firstSql = "SELECT top " + BATCH_SIZE + " fid FROM t_isc_sf_proc_inst ORDER BY fid";
        return getIdsBySql(cn, firstSql);
    }

    /**
     * Collects fid values in query order and closes the reader even if reading throws.
     */
    private List<Long> getIdsBySql(Connection cn, String sql) {
        List<Long> ids = new ArrayList<>(BATCH_SIZE);
        ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, sql, Collections.emptyList(), Collections.emptyList());
        try {
            DataRow data = reader.read();
            while (data != null) {
                ids.add(D.l(data.get("fid")));
                data = reader.read();
            }
            return ids;
        } finally {
            DbUtil.close(reader);
        }
    }

    /**
     * Binds each id as a BIGINT placeholder, giving fid in(?,?,?) for three ids. The appended
     * condition keeps only rows whose fcontext_tag length is over MAX_SIZE.
     */
    private void checkBigLogs(Connection cn, List<Long> ids) {

        List<Object> values = new ArrayList<>(ids.size());
        List<Integer> types = new ArrayList<>(ids.size());
        StringBuilder sql = new StringBuilder();
        sql.append("select freleased_flow , length(fcontext_tag) as context_length from t_isc_sf_proc_inst where fid in(");
        for (int i = 0; i < ids.size(); i++) {
            sql.append('?');
            if (i < ids.size() - 1) {
                sql.append(',');
            }
            values.add(ids.get(i));
            types.add(Types.BIGINT);
        }
        sql.append(')');

        sql.append("AND LENGTH(fcontext_tag) > " + MAX_SIZE);

        ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, sql.toString(), values, types);
        try {
            DataRow data = reader.read();
            while (data != null) {
                // Resolving the released flow to its service flow id merges several instances of
                // one flow into one entry.
                Flow flow = ServiceFlowParser.getFlow(D.l(data.get("freleased_flow")));
                long flowId = ServiceFlowParser.getServiceFlowId(flow);

                // Keeps the larger length: with 25000000 stored and a row of 21000000, the entry
                // stays 25000000.
                hashMap.put(flowId, Math.max(D.l(hashMap.get(flowId)), D.l(data.get("context_length"))));
                data = reader.read();
            }
        } finally {
            DbUtil.close(reader);
        }
    }


    @Override
    public String getJobSummary() {
        // The reported figure is hashMap.size(), the number of distinct service flows found.
        if (hashMap.isEmpty()) {
            return ResManager.loadKDString("检测完成，无异常数据",
                    "CheckSFBigLogsJob_0", "isc-iscb-platform-core",new Object[0]);
        } else {
            return String.format(ResManager.loadKDString("检测完成，其中存在超过20M字节大数据服务流程日志共%s条",
                    "CheckSFBigLogsJob_13", "isc-iscb-platform-core",new Object[0]), hashMap.size())
                    + "\r\n" + String.format(ResManager.loadKDString("请关闭页面查看结果",
                    "CheckSFBigLogsJob_14", "isc-iscb-platform-core",new Object[0]));
        }
    }

    /**
     * Shows index * BATCH_SIZE against counts without capping, e.g. 1500/1200 after three batches
     * of a 1200-row table.
     */
    @Override
    public String refreshProgress() {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(ResManager.loadKDString("%1$s/%2$s，其中：",
                "CheckSFBigLogsJob_3", "isc-iscb-platform-core",new Object[0]), index.get() * BATCH_SIZE, counts));
        return sb.toString();
    }

    @Override
    public Job.Progress getRealtimeProgress() {
        StringBuilder sb = new StringBuilder();
        // The current-row line appears only while batches remain. With counts 1200 and index 2, it
        // reads row 1001.
        if (index.get() * BATCH_SIZE < counts) {
            sb.append(String.format(ResManager.loadKDString("正在处理第%s条数据...",
                    "CheckSFBigLogsJob_10", "isc-iscb-platform-core",new Object[0]), index.get() * BATCH_SIZE + 1));
            sb.append("\r\n");
        }
        // Math.min caps the processed figure: three batches over 1200 rows report 1200.
        sb.append(String.format(ResManager.loadKDString("已处理 %1$s条，其中存在超过20M字节大数据服务流程日志共：%2$s条...",
                "CheckSFBigLogsJob_11", "isc-iscb-platform-core",new Object[0]),
                Math.min(index.get() * BATCH_SIZE, counts), hashMap.size()));
        sb.append("\r\n");
        sb.append(ResManager.loadKDString("请稍后关闭页面查看结果",
                "CheckSFBigLogsJob_12", "isc-iscb-platform-core",new Object[0]));
        sb.append("\r\n");

        // Progress takes counts narrowed by D.i, the uncapped processed figure and the text built
        // above.
        return new Progress(D.i(counts), index.get() * BATCH_SIZE, sb.toString());
    }

}
