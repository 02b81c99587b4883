/*
 * Background job that runs a batch of health checks and stores their findings in three tables. run
 * parses the JSON parameter into a map whose values identify check items, wipes the previous
 * results and writes the run's time, operator and server as key/value records. For each item it
 * then checks for cancellation, saves the item, runs its check and saves the result rows. A
 * completed-status record is written only if the loop finishes without an exception, while the
 * progress methods read the item count and the atomic counter that run advances.
 */
package kd.isc.iscb.platform.core.rc.job;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.id.IDService;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.rc.CheckItem;
import kd.isc.iscb.platform.core.rc.CheckResult;
import kd.isc.iscb.platform.core.rc.Util;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;

public class CheckHealthJob implements Job {

    public static final JobFactory FACTORY = new CheckHealthJobFactory();

    /**
     * Count of fully saved items, advanced by run after each item's results are stored and read by
     * both progress methods.
     */
    private AtomicInteger index = new AtomicInteger(0);
    private String params;
    private String title;
    /**
     * Number of entries in the parsed parameter map; it stays 0 until run parses it, so progress
     * shows 0/0 before then.
     */
    private int counts;


    public CheckHealthJob(String params, String title) {
        this.params = params;
        this.title = title;
    }

    @Override
    public void run() {
        try {
            // The map's keys are never read; only each value is passed to Util.getCheckItem, so
            // checks run in the map's iteration order.
            Map<String, String> map = (Map<String, String>) Json.toObject(params);
            counts = map.size();

            // 先清空检测过程表
            truncateTable();

            // 检测时间、检测人员、检测到的服务器
            saveCheckRecord("checktime", String.valueOf(D.t(new Date())));
            saveCheckRecord("operatorid", D.s(RequestContext.get().getCurrUserId()));
            saveCheckRecord("serverid", NetUtil.getServerId());

            for (Map.Entry<String, String> entry : map.entrySet()) {
                // 检查取消信号
                SignalManager.checkCancelSignal();
                CheckItem checkItem = Util.getCheckItem(entry.getValue());

                // 保存该检测项
                saveCheckItem(checkItem);
                // 进行健康度检测
                List<CheckResult> list = checkItem.check();
                // 保存结果
                saveCheckResult(list, checkItem);

                // Incremented only after the results are saved, so progress counts finished items,
                // e.g. 2/5 while the third of five runs.
                index.incrementAndGet();
            }

        } catch (Exception e) {
            // Any exception from parsing, truncation, a check or an insert ends the run here; rows
            // already inserted are not removed, and the checkstatus row is not written.
            throw new IscBizException(String.format(ResManager.loadKDString("失败%s", "CheckHealthJob_0", "isc-iscb-platform-core"),
                    StringUtil.getCascadeMessage(e)), e);
        }

        saveCheckRecord("checkstatus", ResManager.loadKDString("已完成", "CheckHealthJob_1", "isc-iscb-platform-core"));
    }

    /**
     * 清空上次健康度检测的内容
     */
    private void truncateTable() {

        Connection cn = null;
        try {
            // The truncates share one connection, committed explicitly only when auto-commit is
            // off, and it is closed in finally.
            cn = TX.getConnection("ISCB", false, new String[0]);

            // All three tables are emptied so the report holds only rows from this run.
            DbUtil.executeUpdate(cn, "TRUNCATE table t_isc_res_check_record");
            DbUtil.executeUpdate(cn, "TRUNCATE table t_isc_res_check_list");
            DbUtil.executeUpdate(cn, "TRUNCATE table t_isc_res_check_result");

            try {
                if (!cn.getAutoCommit()) {
                    cn.commit();
                }
            } catch (SQLException e) {
                throw new IscBizException(ResManager.loadKDString("事务提交失败", "CheckHealthJob_2", "isc-iscb-platform-core"), e);
            }
        } finally {
            DbUtil.close(cn);
        }


    }


    /**
     * 保存检测记录表（检测时间，检测人，检测到的服务器和检测状态等）
     *
     * @param key   关键字
     * @param value 相对应的值
     */
    private void saveCheckRecord(String key, String value) {
        // Each call inserts one key/value row with a fresh id: three rows before the loop and one
        // more on success.
        List<List<Object>> values = new ArrayList<List<Object>>();
        List<Object> v = new ArrayList<Object>(4);

        v.add(IDService.get().genLongId());
        v.add(key);
        v.add(value);

        values.add(v);

        String sql = "INSERT INTO T_ISC_RES_CHECK_RECORD" +
                " (fid,fkey,fvalue)" +
                " VALUES (?,?,?)";
        List<Integer> types = Arrays.asList(Types.BIGINT, Types.VARCHAR, Types.VARCHAR);

        insertSql(types, sql, values);
    }

    /**
     * 保存检测项
     *
     * @param checkItem 检测项
     */
    private void saveCheckItem(CheckItem checkItem) {
        List<List<Object>> values = new ArrayList<List<Object>>();
        List<Object> v = new ArrayList<Object>(4);

        v.add(IDService.get().genLongId());
        // The group is stored by its enum constant name.
        v.add(checkItem.getGroupName().name());
        v.add(checkItem.getNumber());
        v.add(checkItem.getDesc());

        values.add(v);

        String sql = "INSERT INTO T_ISC_RES_CHECK_LIST" +
                " (fid,fgroup,fcheck_number,fdescription)" +
                " VALUES (?,?,?,?)";
        List<Integer> types = Arrays.asList(Types.BIGINT, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR);

        insertSql(types, sql, values);
    }

    /**
     * 保存健康度检测结果
     *
     * @param list      检测的结果项
     * @param checkItem 检测项
     */
    private void saveCheckResult(List<CheckResult> list, CheckItem checkItem) {
        List<List<Object>> values = new ArrayList<List<Object>>(50);

        // One row per result, tagged with the check item number and its risk item number so
        // results can be grouped back under the item; an empty list yields an empty batch.
        for (CheckResult checkResult : list) {
            List<Object> v = new ArrayList<Object>(7);
            v.add(IDService.get().genLongId());
            v.add(checkItem.getNumber());
            v.add(checkResult.getRiskItem().number);
            v.add(checkResult.getResourceId());
            v.add(checkResult.getResourceNumber());
            v.add(checkResult.getResourceName());

            values.add(v);
        }

        List<Integer> types = Arrays.asList(Types.BIGINT, Types.VARCHAR, Types.VARCHAR, Types.BIGINT, Types.VARCHAR, Types.VARCHAR);
        String sql = "INSERT INTO T_ISC_RES_CHECK_RESULT" +
                " (FID,fcheck_number,frisk_number," +
                "fresource_id, fresource_number,fresource_name) VALUES (?,?,?,?,?,?)";

        insertSql(types, sql, values);

    }

    /**
     * 插入sql记录
     *
     * @param types  值的类型列表
     * @param sql    插入sql
     * @param values 具体值列表
     */
    private void insertSql(List<Integer> types, String sql, List<List<Object>> values) {
        // Every insert gets and closes its own connection, so each save call runs independently of
        // the others.
        Connection cn = TX.getConnection("ISCB", false, new String[0]);
        try {
            DbUtil.executeBatch(cn, sql, values, types);
        } finally {
            DbUtil.close(cn, true);
        }
    }

    @Override
    public String getJobSummary() {
        return ResManager.loadKDString("健康度检测完成，请关闭页面查看检测报告", "CheckHealthJob_3", "isc-iscb-platform-core");
    }

    @Override
    public String refreshProgress() {
        StringBuilder sb = new StringBuilder();
        // Builds text such as 3/10 followed by the localized label.
        sb.append(index.get()).append('/').append(counts).append(ResManager.loadKDString("健康度检测", "CheckHealthJob_4", "isc-iscb-platform-core"));
        return sb.toString();
    }

    @Override
    public Progress getRealtimeProgress() {
        int completed = index.get();
        return new Progress(counts, completed, ResManager.loadKDString("健康度检测", "CheckHealthJob_4", "isc-iscb-platform-core"));
    }

    @Override
    public final long getOwnerId() {
        // The owner id is a hash of the UTF-8 bytes of params, so jobs with identical parameters
        // share an owner id.
        return Hash.mur64(params.getBytes(D.UTF_8));
    }


    @Override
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
}
