/*
 * Daemon task that trims t_pbc_flow_inst once it grows past the configured limits. run first
 * checks that the table exists. On the master node it then deletes finished instances, oldest
 * first, in batches of up to 500 and commits each batch. Every node reschedules itself, and
 * non-master nodes do nothing else. totalCount and totalSize are shared by both delete strategies
 * and are refreshed only by resetTotalCountAndSize.
 */
package kd.isc.iscb.platform.core.job.pbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.task.DaemonTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.err.DatabaseError;
import kd.isc.iscb.util.io.ObjectReader;

/**
 * PBC流程实例清理工具
 */
public class PbcInstCleaner implements DaemonTask {

    /**
     * 日志工具
     */
    private static final Log logger = LogFactory.getLog(PbcInstCleaner.class);


    private static final String checkSql = "select count(fid) as total_count, sum(fcontext_length) as total_size from t_pbc_flow_inst;";
    /**
     * Only finished instances (Complete, Terminated, Failed) are candidates, least recently
     * modified first, at most 500 per query, which is why the count loop steps by 500.
     */
    private static final String selectOldDataSql = "select top 500 fid from t_pbc_flow_inst where fstate in ('Complete','Terminated','Failed') order by fmodified_time asc;";

    /**
     * 初始化后赋值，不需要做并发控制
     */
    private String id = "PBC_C:" + RequestContext.get().getAccountId();

    private int totalCount;

    private long totalSize;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void run() {
        if (isNotReady()) {
            return;
        }

        // Non-master nodes skip cleaning and check again after the shorter delay 2 * 60; the
        // master cleans and then waits 60 * 60.
        if (!JobEngine.isMaster()) {
            ScheduleManager.submit(this, 2 * 60);
        } else {
            innerCleanJob();
            ScheduleManager.submit(this, 60 * 60);
        }
    }

    /**
     * 检查PBC流程实例表是否存在
     *
     * @return 表不存在时返回true
     */
    private boolean isNotReady() {
        Connection cn = TX.__getConnection("ISCB", true);
        try {
            String sql = "select count(*) as c from KSQL_USERTABLES WHERE KSQL_TABNAME='T_PBC_FLOW_INST'";
            return D.i(DbUtil.executeScalar(cn, sql)) == 0;
        } finally {
            DbUtil.close(cn, false);
        }
    }

    private void innerCleanJob() {
        PbcLogConfigItem config = LogUtil.getConfig();

        logger.info("开始清理PBC流程实例，允许的最大保留行数：" + config.getMaxLogCount() + "，最大字节数：" + config.getMaxLogSize());

        Connection cn = TX.getConnection("ISCB", false);

        try {
            resetTotalCountAndSize(cn);

            // Only one limit is handled per run: when the row limit is exceeded, the byte limit is
            // not looked at until a later run.
            if (totalCount > config.getMaxLogCount()) {
                // 1.优先处理按条数保留的情况
                deleteWhenLogCountExceed(config, cn);
            } else {
                // 2.处理按照字节数保留的情况
                deleteWhenLogSizeExceed(config, cn);
            }
        } catch (Throwable e) {
            // Failures are logged rather than thrown, so run still reschedules the task; batches
            // already committed stay deleted.
            logger.warn("清理PBC流程实例发生异常：", e);
        } finally {
            DbUtil.close(cn, true);
        }
    }

    private void deleteWhenLogSizeExceed(PbcLogConfigItem config, Connection cn) {
        long totalCleanCount = 0L;
        // 每删除一批（最多500行）后重新统计一次
        while (totalSize > config.getMaxLogSize()) {
            // Totals are re-queried after every batch, and the loop stops once the size is within
            // the limit or no finished rows remain (deleted == 0), since running instances alone
            // can keep the size above the limit.
            int deleted = executeCleanSql(cn);
            if (deleted == 0) {
                break;
            }
            totalCleanCount += deleted;

            resetTotalCountAndSize(cn);
        }
        logger.info("结束清理PBC流程实例，总清理数据行数：" + totalCleanCount);
    }

    /**
     * 按照保留行数处理
     */
    private void deleteWhenLogCountExceed(PbcLogConfigItem config, Connection cn) {
        // Example: 1200 excess rows give batches at i = 0, 500 and 1000, removing up to 1500 rows
        // because whole batches are taken; 250 excess rows give a single batch.
        int needDeletedCount = totalCount - config.getMaxLogCount();
        long totalCleanCount = 0L;

        int count;

        for (int i = 0; i < needDeletedCount; i += 500) {
            count = executeCleanSql(cn);
            totalCleanCount += count;
        }

        logger.info("结束清理PBC流程实例，总清理数据行数：" + totalCleanCount);
    }

    private int executeCleanSql(Connection cn) {
        List<Object> ids = new ArrayList<Object>(500);
        List<Integer> types = new ArrayList<Integer>(500);
        String deleteSql = generateDeleteSql(cn, ids, types);

        // With no candidate rows the generated SQL ends in 'in()', so it is executed only when ids
        // is non-empty.
        if (ids.size() > 0) {
            int count = DbUtil.executeUpdate(cn, deleteSql, ids, types);

            // Each batch is committed on its own, so earlier batches persist if a later one fails;
            // commit is skipped in auto-commit mode.
            commit(cn);
            return count;

        }

        return 0;
    }


    private String generateDeleteSql(Connection cn, List<Object> ids, List<Integer> types) {
        ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, selectOldDataSql, Collections.emptyList(), Collections.emptyList());
        try {
            return constructDeleteSql(reader, ids, types);
        } finally {
            DbUtil.close(reader);
        }
    }

    /**
     * Example: three rows read produce 'delete from t_pbc_flow_inst where fid in(?,?,?)', with the
     * three fid values in ids and BIGINT in types at matching indexes.
     */
    private String constructDeleteSql(ObjectReader<DataRow> reader, List<Object> ids, List<Integer> types) {
        StringBuilder sb = new StringBuilder("delete from t_pbc_flow_inst where fid in(");
        for (DataRow row = reader.read(); row != null; row = reader.read()) {

            if (!ids.isEmpty()) {
                sb.append(',');
            }

            ids.add(row.get("fid"));
            sb.append('?');
            types.add(Types.BIGINT);
        }

        sb.append(')');
        return sb.toString();
    }

    private void commit(Connection cn) {
        try {
            if (cn != null && !cn.getAutoCommit()) {
                cn.commit();
            }
        } catch (SQLException e) {
            throw DatabaseError.TRANS_COMMIT_FAILURE.wrap(e);
        }
    }

    /**
     * Overwrites the shared totals; it is called before a strategy is chosen and after every
     * size-driven batch.
     */
    private void resetTotalCountAndSize(Connection cn) {
        DataRow row = DbUtil.executeRow(cn, checkSql);
        totalCount = D.i(row.get("total_count"));
        totalSize = D.l(row.get("total_size"));
        logger.info("当前总行数：" + totalCount + "，总字节数：" + totalSize);
    }
}
