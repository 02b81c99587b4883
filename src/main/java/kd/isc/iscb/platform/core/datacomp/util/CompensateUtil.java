/*
 * Re-runs the data copy for the detail rows of a data comparison execution whose compensate state
 * is N or F, one source record at a time. compensateForProgress counts the pending rows and
 * registers the execution with SignalManager so cancellation can be checked, then hands off to
 * doJob. doJob reads each row's stored source data, takes its primary-key value and puts a
 * single-key filter on a shared Repository. executeDataCompstBySchema then reads the matching
 * source record, maps and writes it, and marks the detail row S or F. Success counts are added to
 * the execution's fexecute_count, and an optional IProgressRefresher receives per-record progress.
 */
package kd.isc.iscb.platform.core.datacomp.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.platform.core.cache.data.DataCopySchema;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.datacomp.param.Counter;
import kd.isc.iscb.platform.core.datacomp.param.DataCompSchema;
import kd.isc.iscb.platform.core.datacomp.param.DataCompstConsumer;
import kd.isc.iscb.platform.core.datacomp.param.Repository;
import kd.isc.iscb.platform.core.dc.e.DataCopyAttachment;
import kd.isc.iscb.platform.core.dc.e.DataCopyInput;
import kd.isc.iscb.platform.core.dc.e.DataCopyMapping;
import kd.isc.iscb.platform.core.dc.e.DataCopyOidLookup;
import kd.isc.iscb.platform.core.dc.e.DataCopyOutput;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.dc.e.MarkedReader;
import kd.isc.iscb.platform.core.dc.meta.DefaultDataCopyProvider;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;

public class CompensateUtil {

    /**
     * Picks the data copy schema id: the trigger's primary key when the comparison has a trigger,
     * otherwise its data_copy_id. doJob loads either one through DataCopySchema.
     */
    public static void execute(long data_comp_id, Object executionId, IProgressRefresher refresher) {
        DynamicObject comp = DataCompSchema.get(data_comp_id);
        Object trigger = comp.get("trigger");
        Counter counter = new Counter();
        if (trigger != null) {
            DynamicObject execution = (DynamicObject) trigger;
            Object triggerId = execution.getPkValue();
            compensateForProgress(executionId, triggerId, refresher, counter);

        } else {
            Object data_copy_id = comp.get("data_copy_id");
            compensateForProgress(executionId, data_copy_id, refresher, counter);
        }
    }

    public static void dataCompensate(String executionId, Object id, IProgressRefresher refresher, Counter counter) {
        compensateForProgress(executionId, id, refresher, counter);
    }

    private static void compensateForProgress(Object executionId, Object id, IProgressRefresher refresher, Counter counter) {
        // Only rows in state N or F are pending, so rows marked S by an earlier run are skipped
        // and earlier failures are retried.
        List<Object> values = Collections.singletonList(D.s(executionId));
        List<Integer> types = Collections.singletonList(Types.VARCHAR);
        String sql = "select fsource_data,fsource_data_tag from t_isc_data_comp_exe_det " +
                "where fdata_comp_exe = ? and (fcompensate_state = 'N' or fcompensate_state = 'F')";
        //总任务数
        String sql2 = "select count(1) from t_isc_data_comp_exe_det " +
                "where fdata_comp_exe = ? and (fcompensate_state = 'N' or fcompensate_state = 'F')";
        // This one connection serves the count, the row query and updateCount, and it is closed in
        // the finally block.
        Connection cn = TX.getConnection("ISCB", true);
        try {
            // Registered before any work so that checkCancelSignal in doJob sees a cancel for this
            // execution id. The finally block unregisters it on every exit.
            SignalManager.registerBackTask(executionId.toString());
            int totalCount = (int) DbUtil.executeCount(cn, sql2, values, types);
            counter.setSyn_total_count(totalCount);
            // With nothing pending, the refresher is reset to show completion at 100 and no schema
            // is loaded.
            if (totalCount == 0) {
                if (refresher != null) {
                    refresher.reset();
                }
                return;
            }
            doJob(executionId, id, refresher, values, types, sql, cn, counter);
        } catch (Exception e) {
            // Every failure is first stored as an error detail row. A TaskCancelException is then
            // reported as a cancel and rethrown. Any other exception only marks the refresher as
            // failed and is not rethrown.
            saveErrorLog(e, executionId);
            //异常停止，取消停止，补偿异常
            if (e instanceof TaskCancelException) {
                if (refresher != null) {
                    refresher.notifyCancel();
                }
                throw (TaskCancelException) e;
            }
            if (refresher != null) {
                refresher.notifyError();
            }
        } finally {
            DbUtil.close(cn);
            SignalManager.unregisterTask(executionId.toString());
        }
    }

    private static void doJob(Object executionId, Object id, IProgressRefresher refresher, List<Object> values, List<Integer> types, String sql,
            Connection cn, Counter counter) {
        DynamicObject schema = DataCopySchema.get(D.l(id));
        String primaryKey = getPrimaryKey(schema);
        // Passing a null key list gives the param a filter holding one empty map. The per-record
        // filter is set on the repository later by prepareParam.
        DataCopyParam param = initByParams(primaryKey, null, schema);
        Repository repository = getRespository(param);
        repository.setExecutionId(executionId);
        // The pending row count becomes the denominator that doDataCopy passes to the refresher.
        repository.setTotalCount(counter.getSyn_total_count());
        ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, sql, values, types, 500);

        try {
            // The cancel check runs before each row, so a cancel takes effect between records.
            // Rows already handled keep their S or F state.
            for (Map<String, Object> src = readSource(reader); src != null; src = readSource(reader)) {
                checkCancelSignal();
                String fsource_data_tag = D.s(src.get("fsource_data_tag"));
                Object fsource_data;
                //取数
                if (StringUtil.isEmpty(fsource_data_tag)) {
                    fsource_data = Json.toObject(D.s(src.get("fsource_data")));
                } else {
                    fsource_data = Json.toObject(fsource_data_tag.replaceAll("[\r\n\t]", ""));
                }
                // Rows whose JSON is not an object are skipped without any state change, so they
                // stay pending for the next run.
                if (fsource_data instanceof Map) {
                    // Only the primary-key value is taken from the stored data; the record itself
                    // is read again from the source.
                    List<Object> list = Collections.singletonList(D.s(((Map) fsource_data).get(primaryKey)));
                    //获取参数
                    prepareParam(primaryKey, repository, list);
                    //同步单据
                    int count = executeDataCompstForProgress(repository, refresher, counter);
                    //更新数量
                    updateCount(executionId, cn, count);
                }
            }
        } finally {
            DbUtil.close(reader);
        }
    }

    /**
     * Overwrites the compare list and filter on the shared repository, so each copy targets
     * exactly these keys.
     */
    private static void prepareParam(String primaryKey, Repository repository, List<Object> list) {
        repository.setCompList(list);
        List<Map<String, Object>> filterItems = constructFilterItems(primaryKey, list);
        repository.setFilter(filterItems);
    }

    /**
     * The consumer writes to the param's target schema. Every record copied through this
     * repository goes out through it.
     */
    private static Repository getRespository(DataCopyParam param) {
        Repository repository = new Repository();
        repository.setPrimaryKey(getPrimaryKey(param.getSchema()));
        repository.setParam(param);
        DataCompstConsumer consumer = new DataCompstConsumer(param.getTargetSchema(), param);
        repository.setConsumer(consumer);
        return repository;
    }

    /**
     * Counts of zero or below change nothing. A non-auto-commit connection is committed here
     * because it stays open for the whole job. A commit failure is logged as a detail row, not
     * thrown.
     */
    private static void updateCount(Object executionId, Connection cn, int count) {
        if (count <= 0) {
            return;
        }
        String sql = "update t_isc_data_comp_exe set fexecute_count = fexecute_count + " + count + " where fid = ?";
        DbUtil.executeUpdate(cn, sql, Collections.<Object>singletonList(D.s(executionId)),
                Collections.singletonList(Types.VARCHAR));
        try {
            if (!cn.getAutoCommit()) {
                cn.commit();
            }
        } catch (SQLException e) {
            saveErrorLog(e, executionId);
        }
    }

    private static void checkCancelSignal() {
        SignalManager.checkCancelSignal();
    }

    /**
     * Saves a new isc_data_comp_exe_det row for the execution. message holds the text trimmed to
     * 50 characters, and message_tag keeps the full text only when it is longer than 50. A null
     * error stores a single space.
     */
    public static void saveErrorLog(Throwable error, Object data_comp_exe_id) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("isc_data_comp_exe_det");
        log.set("data_comp_exe", data_comp_exe_id);
        log.set("createtime", new Timestamp(System.currentTimeMillis()));//创建日期

        String message = " ";
        if (error != null) {
            message = String.format(ResManager.loadKDString("失败! %s", "CompensateUtil_1", "isc-iscb-platform-core"),
                    StringUtil.toString(error));
        }
        log.set("message", StringUtil.trim(message, 50));
        log.set("message_tag", message.length() > 50 ? message : null);
        OperationServiceHelper.executeOperate("save", "isc_data_comp_exe_det", new DynamicObject[] { log }, OperateOption.create());
    }

    //找到主键字段
    public static String getPrimaryKey(DynamicObject schema) {
        String pk = null;
        long src_schema_id = schema.getLong("source_schema_id");
        DynamicObject src_schema = MetaDataSchema.get(src_schema_id);
        for (DynamicObject item : src_schema.getDynamicObjectCollection("prop_entryentity")) {
            if (item.getBoolean("is_primary_key")) {
                String field = D.s(item.get("prop_name"));
                if (pk != null && !field.equals(pk)) {
                    return null;
                }
                pk = field;
            }
        }
        return pk;
    }

    /**
     * Compensates an explicit key list without a refresher, using a fresh Counter and the list
     * size as the total. Returns how many records were written successfully.
     */
    public static int executeDataCompst(Object executionId, String primaryKey, List<Object> list, DynamicObject schema) {
        DataCopyParam param = initByParams(primaryKey, null, schema);
        Repository repository = getRespository(param);
        repository.setExecutionId(executionId);
        repository.setTotalCount(list.size());
        prepareParam(primaryKey, repository, list);
        return executeDataCompstBySchema(repository, null, new Counter());
    }

    private static int executeDataCompstForProgress(Repository repository, IProgressRefresher refresher, Counter counter) {
        return executeDataCompstBySchema(repository, refresher, counter);
    }

    /**
     * The provider reads source rows matching the repository filter, ordered by source primary key
     * ascending. Input and output are disposed even when the copy fails.
     */
    private static int executeDataCompstBySchema(Repository repository, IProgressRefresher refresher, Counter counter) {
        DefaultDataCopyProvider provider = new DefaultDataCopyProvider(
                repository.getParam().getSourceSchema(),
                repository.getParam().getSourceConnection(),
                repository.getParam().getSourceRequires(),
                repository.getFilter(),
                Collections.singletonList(new Pair(repository.getParam().getSourcePrimaryKey(), "asc")),
                null,
                null);
        DataCopyInput input = new DataCopyInput(provider);
        DataCopyOutput output = new DataCopyOutput(repository.getConsumer());
        try {
            return doDataCopy(input, output, repository, refresher, counter);
        } finally {
            dispose(input, output);
        }
    }

    private static int doDataCopy(DataCopyInput input, DataCopyOutput output, Repository repository, IProgressRefresher refresher, Counter counter) {
        DataCopyMapping mapping = new DataCopyMapping(repository.getParam());
        Object pk = null;
        int errCount = 0;
        int sucCount = 0;
        //每次读一条数据，回写一条数据
        for (Map<String, Object> src = input.read(); src != null; src = input.read()) {
            try {
                pk = src.get(repository.getPrimaryKey());
                //附件处理
                DataCopyAttachment.handleAttachmentFile(repository.getParam(), src);
                // 执行字段映射
                Map<String, Object> tar = mapping.translateAll(src);
                // 目标主键映射缓存处理
                DataCopyOidLookup.restoreFromOidMapping(repository.getParam(), src, tar);
                // 判断该行数据是否忽略，不忽略则写入数据库
                if (!MarkedReader.isIgnored(tar)) {
                    output.write(tar);
                }
                // Marked S even when the mapped row is ignored and not written.
                updateCompensateState(repository.getExecutionId(), Collections.singletonList(pk), "S", "");
                sucCount++;
                counter.incSyn_suc_count(1);
            } catch (Exception error) {
                errCount++;
                // 补偿异常数+1
                counter.incSyn_err_count(1);
                String message = StringUtil.toString(error);
                updateCompensateState(repository.getExecutionId(), Collections.singletonList(pk), "F", message);
            }
        }
        if (refresher != null) {
            // When the source returned no rows for the requested keys, every requested key counts
            // as an error so progress still advances. One key with no source record gives
            // setCount(0, 1) and refresh(1, total).
            if (sucCount == 0 && errCount == 0) {
                errCount = repository.getCompList().size();
            }
            refresher.setCount(sucCount, errCount);
            refresher.refresh(sucCount + errCount, repository.getTotalCount());
        }
        // Only successes are returned; updateCount adds them to fexecute_count.
        return sucCount;
    }

    private static void updateCompensateState(Object pkValue, List pk, String flag, String exception) {
        if (pkValue == null || pk == null) {
            return;
        }
        String sql = "update t_isc_data_comp_exe_det set fcompensate_state = ?,fcompensate_log = ? ,fcompensate_log_tag = ? where fdata_comp_exe = ? and fsrc_pk in (?)";
        // The list's toString has its brackets cut off, so the list [1001] is bound as "1001".
        String s = pk.toString();
        String exception_tag = "";
        // An empty message stores " " with tag "". A message longer than 80 characters stores a
        // trimmed log and keeps the full text in the tag. Any other message stores a null tag.
        if (StringUtil.isEmpty(exception)) {
            exception = " ";
        } else {
            exception_tag = exception.length() > 80 ? exception : null;
            exception = StringUtil.trim(exception, 80);
        }
        List<Object> values = Arrays.asList(flag, exception, exception_tag, pkValue, s.substring(1, s.length() - 1));
        List<Integer> types = Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR);

        // A failed update is retried once; a second failure propagates to the caller.
        try {
            executeUpdate(sql, values, types);
        } catch (Exception e) {
            executeUpdate(sql, values, types);
        }
    }

    /**
     * Each update opens and closes its own connection, separate from the one reading pending rows.
     */
    private static void executeUpdate(String sql, List<Object> values, List<Integer> types) {
        Connection cn = TX.getConnection("ISCB", false);
        try {
            DbUtil.executeUpdate(cn, sql, values, types);
        } finally {
            DbUtil.close(cn, true);
        }
    }

    private static DataCopyParam initByParams(String primaryKey, List<Object> list, DynamicObject schema) {
        List<Map<String, Object>> filterItems = constructFilterItems(primaryKey, list);
        return new DataCopyParam(schema, filterItems);
    }

    /**
     * Returns null at the end of input; otherwise converts the DataRow into a plain map.
     */
    private static Map<String, Object> readSource(ObjectReader<DataRow> srcReader) {
        Map<String, Object> data = (Map) srcReader.read();
        if (data != null) {
            data = CompUtil.dataRow2Map(data);
        }
        return data;
    }

    // 构造过滤参数
    private static List<Map<String, Object>> constructFilterItems(String primaryKey, List<Object> filterItems) {
        if (filterItems == null) {
            return Collections.singletonList(new HashMap<String, Object>(0));
        }

        Map<String, Object> item = new HashMap<>();
        item.put("filter_left_bracket", '(');
        item.put("filter_column", primaryKey);
        item.put("filter_compare", "in");
        StringBuilder sb = new StringBuilder(filterItems.size());
        sb.append('[');
        int i = 1;
        for (Object filterItem : filterItems) {
            sb.append('\'').append(filterItem).append('\'');
            if (i++ < filterItems.size()) {
                sb.append(',');
            }
        }
        sb.append(']');
        item.put("filter_value", sb.toString());
        item.put("filter_right_bracket", ')');
        return Collections.singletonList(item);
    }

    /**
     * Output is disposed before input.
     */
    private static void dispose(DataCopyInput input, DataCopyOutput output) {
        output.dispose();
        input.dispose();
    }
}
