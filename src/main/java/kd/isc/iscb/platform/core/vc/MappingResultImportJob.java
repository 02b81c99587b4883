/*
 * Imports value mapping rows for one conversion rule from Excel attachments into
 * t_isc_mapping_data. run decodes the JSON params, loads the rule number and the attachment list,
 * then reads the first sheet of each file row by row over one connection. Each row is checked for
 * a source id and a matching rule number, then buffered by source id. The buffer is flushed at 500
 * entries and at the end of each file. A flush asks which source ids already exist for the rule,
 * inserts the rest and updates those, then commits. Atomic counters shared across all files feed
 * the progress text, the summary, and the remark written back to the excel_tmp record.
 */
package kd.isc.iscb.platform.core.vc;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.id.IDService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.connector.self.AttachmentUtil;
import kd.isc.iscb.platform.core.dc.f.t.excel.ExcelType;
import kd.isc.iscb.platform.core.dc.f.t.excel.SheetDataReadHelper;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.err.DatabaseError;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class MappingResultImportJob implements Job {
    public static final JobFactory FACTORY = new MappingResultImportJobFactory();
    /**
     * Also serves as the key of the judge-field map and as the stored value for missing text
     * columns.
     */
    public static final String EMPTY_STR = "";

    /**
     * add, update, ignore and errorNum count row outcomes, and sum counts every row read across
     * all files. index is the row position within the current file and is reset for each file.
     * excelIndex is the 1-based number of the current file.
     */
    private AtomicInteger add = new AtomicInteger(0);
    private AtomicInteger update = new AtomicInteger(0);
    private AtomicInteger ignore = new AtomicInteger(0);
    private AtomicInteger sum = new AtomicInteger(0);
    private AtomicInteger errorNum = new AtomicInteger(0);
    private AtomicInteger index = new AtomicInteger(0);
    private AtomicInteger excelIndex = new AtomicInteger(0);
    /**
     * Set in run from the size of the attachment list, so it also counts entries with an empty URL
     * that are skipped.
     */
    private int excelNum;

    private long ruleID;// 规则ID
    private String ruleNumber;// 规则编码
    /**
     * Set from getLastRowNum, the zero-based index of the sheet's last row, and replaced for each
     * file.
     */
    private AtomicInteger sheetTotalSum = new AtomicInteger(0);//每个文件sheet的总行数

    private String params;
    private String title;

    private static final String RULE_NUMBER = "rule_number";// 值转换规则编码
    private static final String SRC_ID = "source_id";// 源单ID
    private static final String TAR_ID = "target_id";// 目标单ID
    private static final String TAR_NUMBER = "target_number";// 目标单编码
    private static final String SRC_NUMBER = "source_number";// 源单编码
    private static final String SRC_NAME = "source_name";// 源单名称
    private static final String TAR_NAME = "target_name";// 目标单名称
    private static final String SIGN = "sign";// 启用停用

    // excel转换数据临时表ID
    private Object excel_tmp_id;

    public MappingResultImportJob(String params, String title) {
        this.params = params;
        this.title = title;
    }

    public String getParam() {
        return this.params;
    }

    public String getTitle() {
        return this.title;
    }

    public JobFactory getFactory() {
        return FACTORY;
    }

    /**
     * Hashes the params string as UTF-8, so jobs with identical parameter text get the same owner
     * id.
     */
    public final long getOwnerId() {
        return Hash.mur64(this.params.getBytes(D.UTF_8));
    }

    @Override
    public String refreshProgress() {
        return getDescription();
    }

    /**
     * Progress covers only the current file: the total comes from sheetTotalSum and the done count
     * from index.
     */
    public Job.Progress getRealtimeProgress() {
        return new Progress(sheetTotalSum.get(), index.get(), getDescription());
    }

    private String getDescription() {
        return String.format(
                ResManager.loadKDString("正在处理第 %1$s/%2$s 个文件，进度为%3$s/%4$s。总共已处理%5$s条数据",
                        "MappingResultImportJob_18", "isc-iscb-platform-core"),
                excelIndex.get(), excelNum, index.get(), sheetTotalSum.get(), sum.get());
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        // The params JSON must decode to a map; the keys read are excel_tmp_id and ID.
        Map<String, String> param = (Map<String, String>) Json.toObject(params);
        List<Map<String, Object>> urlList = prepareUrls(param);
        Map<String, List<String>> judgeFields = getJudgeFields();
        excelNum = urlList.size();
        // A single connection opened with autocommit off serves every file. Each batch is
        // committed separately, and the connection is closed in finally.
        Connection cn = TX.getConnection("ISCB", false);
        try {
            for (Map<String, Object> map : urlList) {
                String fileUrl = D.s(map.get("srcUrl"));
                if (StringUtil.isEmpty(fileUrl))
                    continue;
                // index restarts for each file. excelIndex advances only for entries with a
                // non-empty URL.
                index.set(0);
                excelIndex.incrementAndGet();
                handleEachExcelFile(judgeFields, fileUrl, cn);
            }
        } catch (Exception e) {
            // On any failure, the counts so far and the cascaded cause are written to the remark,
            // then rethrown wrapped. Batches committed before the failure remain in the table.
            StringBuilder message =
                    getNumStr().append('\n').append(String.format(ResManager.loadKDString("失败原因：%s", "MappingResultImportJob_26", "isc-iscb-platform-core"),
                            StringUtil.getCascadeMessage(e)));
            rewriteRemark(message.toString());
            throw new IscBizException(message.toString(), e);
        } finally {
            DbUtil.close(cn, true);
        }
    }

    /**
     * 准备工作，设置ruleId、ruleNumber、excel_tmp_id等信息，获得excel文件的url列表
     * 
     * @param param 任务参数
     * @return excel文件的url列表
     */
    private List<Map<String, Object>> prepareUrls(Map<String, String> param) {
        excel_tmp_id = param.get("excel_tmp_id");
        if (param.get("ID") != null) {
            ruleID = D.l(param.get("ID"));
            // ruleNumber is loaded from isc_value_conver_rule and later compared with each row's
            // rule_number.
            DynamicObject object = BusinessDataServiceHelper.loadSingle(this.ruleID, "isc_value_conver_rule", "id,number");
            ruleNumber = D.s(object.get("number"));
        }
        return AttachmentUtil.getAttachmentList("isc_excel_tmp", excel_tmp_id);
    }

    private Map<String, List<String>> getJudgeFields() {
        Map<String, List<String>> judgeFields = new HashMap<>();
        // The one entry, keyed by the empty string and listing rule_number, is handed to
        // SheetDataReadHelper together with the sheet.
        judgeFields.put(EMPTY_STR, new ArrayList<>());
        judgeFields.get(EMPTY_STR).add(RULE_NUMBER);
        return judgeFields;
    }

    private void handleEachExcelFile(Map<String, List<String>> judgeFields, String fileUrl, Connection cn) {
        // emptySourceID collects the index values of rows without a source id. dataList is keyed
        // by source id, so a later row with the same id replaces an earlier one still in the
        // buffer.
        List<Object> emptySourceID = new ArrayList<>(10);
        Map<String, Map<String, Object>> dataList = new HashMap<>(500);//保存需要处理的值映射数据
        // 读取并调整excel数据
        SheetDataReadHelper reader = getReader(judgeFields, fileUrl);
        // 每一行做相应处理
        for (Map<String, Object> data = reader.read(); data != null; data = reader.read()) {
            sum.incrementAndGet();
            index.incrementAndGet();
            // Cancellation is checked once per row. A cancel signal escapes to run's catch block.
            SignalManager.checkCancelSignal();
            doMapping(data, emptySourceID, dataList, cn);
        }
        //保存数据
        if (!dataList.isEmpty()) {
            // The remaining rows, fewer than 500, are saved before the missing-id check. Valid
            // rows are therefore stored even when the file then fails.
            doMapping(dataList, cn);
        }
        if (!emptySourceID.isEmpty()) {
            throw new IscBizException(
                    String.format(
                            ResManager.loadKDString("源单id不能为空，请检查,序号为%s", "MappingResultImportJob_20", "isc-iscb-platform-core"),
                            Arrays.toString(emptySourceID.toArray())));
        }
    }

    private SheetDataReadHelper getReader(Map<String, List<String>> judgeFields, String fileUrl) {
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(fileUrl);
                Workbook workbook = ExcelType.XLSX.initReaderWorkBook(in);) {
            // Only the first sheet is read, always as XLSX.
            Sheet sheet = workbook.getSheetAt(0);
            sheetTotalSum.set(sheet.getLastRowNum());
            return new SheetDataReadHelper(sheet, judgeFields, ExcelType.XLSX);
        } catch (Exception ex) {
            throw new IscBizException(ex);
        }
    }

    /**
     * 对数据进行编码验证,同时判断是否达到500条,准备进行变换,判断源单id的合法性
     * 
     * @param excelData 数据
     * @param emptySourceID 源单信息为空保存的list
     * @param dataList 保存处理前的数据
     * @param cn 数据连接
     */
    private void doMapping(Map<String, Object> excelData, List<Object> emptySourceID,
            Map<String, Map<String, Object>> dataList, Connection cn) {
        // A row without a source id is recorded and skipped. A rule_number that differs from the
        // job's rule counts one error and aborts the whole job.
        String sourceID = D.s(excelData.get(SRC_ID));
        // 判断源单信息合法性
        if (sourceIDIsEmpty(excelData, emptySourceID, sourceID))
            return;
        // 判断值转换规则合法性
        if (!ruleNumber.equals(D.s(excelData.get(RULE_NUMBER)))) {
            errorNum.incrementAndGet();
            throw new IscBizException(String.format(ResManager.loadKDString(
                    "此界面不支持导入编码为【%s】的值转换数据，请到对应值转换规则对应的值转换数据列表上再进行导入", "MappingResultImportJob_21",
                    "isc-iscb-platform-core"), D.s(excelData.get(RULE_NUMBER))));
        }
        // 到此可以处理数据了，加入list中
        dataList.put(sourceID, excelData);
        // The buffer flushes at 500 distinct source ids. For example, 1200 distinct valid rows
        // flush at 500 and 1000, leaving 200 for handleEachExcelFile to save.
        if (dataList.size() >= 500) {
            doMapping(dataList, cn);
            dataList.clear();
        }
    }

    private boolean sourceIDIsEmpty(Map<String, Object> excelData, List<Object> emptySourceID,
            String sourceID) {
        if (sourceID == null) {
            emptySourceID.add(D.i(excelData.get("index")));
            // 源单信息为空,错误数据累积,待检测完后一起返回
            errorNum.incrementAndGet();
            // Up to 100 missing ids are collected; the 101st throws at once and lists all
            // collected indexes.
            if (emptySourceID.size() > 100) {
                throw new IscBizException(
                        String.format(
                                ResManager.loadKDString("源单id不能为空，错误数据超过100条，请检查数据,序号为%s",
                                        "MappingResultImportJob_22", "isc-iscb-platform-core"),
                                Arrays.toString(emptySourceID.toArray())));
            }
            return true;
        }
        return false;
    }

    /**
     * 数据导入t_isc_mapping_data表中
     * 
     * @param dataList 待存储数据
     */
    private void doMapping(Map<String, Map<String, Object>> dataList, Connection cn) {
        List<Map<String, Object>> updateList = new ArrayList<>(100);
        List<Map<String, Object>> insertList = new ArrayList<>(100);
        // 查询数据库，判断是新增还是更新
        List<String> existedSrcIdList = queryExistedSrcIdList(cn, dataList);
        // 按照更新和插入分类数据
        classifyData(dataList, updateList, insertList, existedSrcIdList);
        // 存储数据
        try {
            // commit runs in finally, whether saveData returns or throws.
            saveData(cn, updateList, insertList);
        } finally {
            commit(cn);
        }
    }

    /**
     * 保存数据 update和insert两部分数据由其list集合是否有值来定是否执行sql
     * 
     * @param cn 数据库连接
     * @param updateList 需要更新的数据List集合
     * @param insertList 需要插入的数据List集合
     */
    private void saveData(Connection cn, List<Map<String, Object>> updateList,
            List<Map<String, Object>> insertList) {
        if (!insertList.isEmpty()) {
            insertData(cn, insertList);
        }
        // 执行更新数据
        if (!updateList.isEmpty()) {
            updateData(cn, updateList);
        }
    }

    /**
     * 根据dataList中的源单ID，查询表中已有的源单ID
     * 
     * @param cn 数据库连接
     * @param dataList 需要处理的数据
     * @return 已存在的源单ID的List集合
     */
    private List<String> queryExistedSrcIdList(Connection cn, Map<String, Map<String, Object>> dataList) {
        // 组装sql和对应的参数类型
        int size = dataList.size();
        StringBuilder querySql = new StringBuilder();
        List<Object> values = new ArrayList<>(size);
        List<Integer> types = new ArrayList<>(size);
        // Builds one placeholder per buffered source id plus a rule filter. For example, 3 ids
        // give "in (?,?,?) and fmapping_rule = ?" with types VARCHAR, VARCHAR, VARCHAR, BIGINT.
        // The buffer limit keeps the list at 500 placeholders or fewer.
        querySql.append("select fsource_id from t_isc_mapping_data where fsource_id in (");
        for (int i = 0; i < size; i++) {
            querySql.append('?');
            if (i < size - 1) {
                querySql.append(',');
            }
            types.add(Types.VARCHAR);
        }
        querySql.append(')');
        querySql.append(" and fmapping_rule = ?");
        for (Map.Entry<String, Map<String, Object>> entry : dataList.entrySet()) {
            values.add(entry.getKey());
        }
        // ruleID is appended after all the keys so it binds to the final placeholder.
        values.add(ruleID);
        types.add(Types.BIGINT);
        // 执行查询
        List<DataRow> dataRows = DbUtil.executeList(cn, querySql.toString(), values, types);
        List<String> existedSrcIdList = new ArrayList<>(dataRows.size());
        for (DataRow dataRow : dataRows) {
            existedSrcIdList.add(D.s(dataRow.get("fsource_id")));
        }
        return existedSrcIdList;
    }

    /**
     * 把数据按更新和插入分类
     * 
     * @param dataList 所有数据
     * @param updateList 需要更新的
     * @param insertList 需要插入的
     * @param existedSrcIdList 已有的源单ID
     */
    private void classifyData(Map<String, Map<String, Object>> dataList,
            List<Map<String, Object>> updateList, List<Map<String, Object>> insertList, List<String> existedSrcIdList) {
        for (Entry<String, Map<String, Object>> entry : dataList.entrySet()) {
            // A source id already stored for this rule is sent to update; any other goes to
            // insert.
            if (existedSrcIdList.contains(entry.getKey())) {
                updateList.add(entry.getValue());
            } else {
                insertList.add(entry.getValue());
            }
        }
    }

    /**
     * 每批数据保存后执行commit操作
     */
    private void commit(Connection cn) {
        try {
            // Commits only when autocommit is off. A SQLException is wrapped as
            // TRANS_COMMIT_FAILURE.
            if (cn != null && !cn.getAutoCommit()) {
                cn.commit();
            }
        } catch (SQLException e) {
            throw DatabaseError.TRANS_COMMIT_FAILURE.wrap(e);
        }
    }

    /**
     * 插入
     * 
     * @param cn 数据库连接
     * @param dataList 需要插入的数据
     */
    private void insertData(Connection cn, List<Map<String, Object>> dataList) {
        String sql =
                "INSERT INTO  t_isc_mapping_data (fid, fmapping_rule, fsource_id, ftarget_id, fsource_number, ftarget_number, fsource_name, ftarget_name, fenable, ftarget_data,fcreatetime,fmodifytime) VALUES(?,    ?, ?, ?,   ?, ?, ?,    ?,?,?,?,?)";
        Timestamp timestamp = D.t(System.currentTimeMillis());
        List<List<Object>> params = new ArrayList<>(dataList.size());
        for (Map<String, Object> map : dataList) {
            // Rows with a blank target id are counted as ignored and never written; updateData
            // does the same.
            if (D.s(map.get(TAR_ID)) == null) {
                // 若目标单id为空，则此条数据忽略不计
                ignore.incrementAndGet();
                continue;
            }
            // Each insert gets a new fid from IDService, and ftarget_data is always 0. Both time
            // columns share one timestamp per batch. Missing text columns are stored as empty
            // strings.
            List<Object> param = Arrays.asList(IDService.get().genLongId(), ruleID, map.get(SRC_ID),
                    D.s(map.get(TAR_ID)), getStr(map.get(SRC_NUMBER)), getStr(map.get(TAR_NUMBER)),
                    getStr(map.get(SRC_NAME)), getStr(map.get(TAR_NAME)), getEnable(D.s(map.get(SIGN))), 0,
                    timestamp, timestamp);
            params.add(param);

            add.incrementAndGet();
        }
        // The types match the twelve placeholders position by position.
        List<Integer> types = Arrays.asList(Types.BIGINT, Types.BIGINT, Types.VARCHAR, Types.VARCHAR,
                Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.BIGINT,
                Types.TIMESTAMP, Types.TIMESTAMP);
        DbUtil.executeBatch(cn, sql, params, types);
    }

    private String getStr(Object str) {
        String s = D.s(str);
        if (s == null) {
            return EMPTY_STR;
        }
        return s;
    }

    /**
     * 更新
     *
     * @param cn 数据库连接
     * @param dataList 需要更新的所有数据
     */
    private void updateData(Connection cn, List<Map<String, Object>> dataList) {
        String sql =
                "UPDATE   t_isc_mapping_data SET ftarget_id=?,fsource_number=?, ftarget_number=?,fsource_name=?,ftarget_name=?,fenable=?,ftarget_data=?,fmodifytime=? where fmapping_rule=? and fsource_id=?";
        List<List<Object>> params = new ArrayList<>(dataList.size());
        for (Map<String, Object> map : dataList) {
            if (D.s(map.get(TAR_ID)) == null) {
                // 若目标单id为空，则此条数据忽略不计
                ignore.incrementAndGet();
                continue;
            }
            List<Object> param =
                    Arrays.asList(D.s(map.get(TAR_ID)), getStr(map.get(SRC_NUMBER)), getStr(map.get(TAR_NUMBER)),
                            getStr(map.get(SRC_NAME)), getStr(map.get(TAR_NAME)),
                            getEnable(D.s(map.get(SIGN))), 0, D.t(System.currentTimeMillis()), ruleID,
                            map.get(SRC_ID));
            params.add(param);
            update.incrementAndGet();
        }
        // The types match the ten parameters; the last two are the WHERE values.
        List<Integer> types = Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
                Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.BIGINT, Types.TIMESTAMP, Types.BIGINT,
                Types.VARCHAR);
        DbUtil.executeBatch(cn, sql, params, types);
    }

    /**
     * 转换结果是否生效 0 --未确认 1 --生效
     * 
     * @param s sign字段
     * @return 对应的结果
     */
    private String getEnable(String s) {
        // Any other sign, including a missing one, is stored as an empty string.
        if ("valid".equals(s))
            return "1";
        else if ("unconfirmed".equals(s))
            return "0";
        else
            return EMPTY_STR;
    }

    private StringBuilder getNumStr() {
        StringBuilder str = new StringBuilder();
        str.append(String
                .format(ResManager.loadKDString("读取到的数据总数:%1$s，新增%2$s，更新%3$s，失败%4$s，忽略%5$s。",
                        "MappingResultImportJob_11", "isc-iscb-platform-core"), sum.get(), add.get(),
                        update.get(), errorNum.get(), ignore.get()));
        // The reason for ignored rows is added only when at least one row was ignored.
        if (ignore.get() != 0) {
            str.append('\n').append(
                    ResManager.loadKDString("(忽略原因：文件中的目标单id为空)",
                            "MappingResultImportJob_23", "isc-iscb-platform-core"));
        }
        return str;
    }

    @Override
    public String getJobSummary() {
        // s counts rows that got an outcome. A row replaced in the buffer by a later row with the
        // same source id gets none, so s differs from sum. For example, 10 rows with two sharing
        // an id in one batch give 9 outcomes.
        int s = add.get() + update.get() + ignore.get() + errorNum.get();
        StringBuilder str = new StringBuilder();
        str.append(ResManager.loadKDString("数据导入已完成", "MappingResultImportJob_24",
                "isc-iscb-platform-core"));
        str.append('\n');
        str.append(getNumStr());
        if (s != sum.get()) {
            str.append('\n').append(
                    ResManager.loadKDString("注意：文件中存在重复的源单id，请检查",
                            "MappingResultImportJob_25", "isc-iscb-platform-core"));
        }
        // The summary also overwrites the remark of the excel_tmp record.
        rewriteRemark(str.toString());
        return str.toString();
    }

    private void rewriteRemark(String str) {
        // Loads only the remark field of the isc_excel_tmp record and saves it back. It is called
        // on failure from run and on completion from getJobSummary.
        DynamicObject object =
                BusinessDataServiceHelper.loadSingle(this.excel_tmp_id, "isc_excel_tmp", "remark");
        object.set("remark", str);
        SaveServiceHelper.save(new DynamicObject[] {object});
    }
}
