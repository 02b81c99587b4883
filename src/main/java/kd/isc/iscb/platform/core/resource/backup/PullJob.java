/*
 * Restores backed-up resources: for each entry in the job's pullData list it downloads a file
 * through GitlabNetUtil.queryFileContent, splits it into one JSON record per line, and
 * batch-inserts the records as READY rows of an import batch keyed by billId. Records flagged
 * $isref go to T_ISCB_DTS_IMP_RRS2 with operation INSERT, and the rest go to T_ISCB_DTS_IMP_MRS2
 * with operation UPDATE. The param JSON is parsed afresh in each method that needs it. run fills
 * total and saveImportBill advances success, and the progress text reads both. Any failure while
 * saving is rethrown with a localized message carrying the hashed billId.
 */
package kd.isc.iscb.platform.core.resource.backup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.IDService;
import kd.isc.iscb.platform.core.imp.FileResourceUtil;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.solution.SolutionUtil;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.platform.core.util.MultiLangUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;

public class PullJob implements Job {
    private String title;
    private String param;
    public static final JobFactory FACTORY = new PullJobFactory();
    /**
     * Number of pullData entries, set at the start of run; it stays 0 until then, so progress
     * reads 0/0 before the job starts.
     */
    private int total;
    /**
     * Counts entries whose processing has started; it is incremented before the download, so it
     * includes the entry in progress.
     */
    private AtomicInteger success = new AtomicInteger(0);

    public PullJob(String title, String param) {
        this.title = title;
        this.param = param;
    }

    @Override
    public String getParam() {
        return param;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public long getOwnerId() {
        // Reparses param on each call; the owner id is the billId value read through D.l.
        Map<String, Object> paramMap = (Map<String, Object>) Json.toObject(param);
        return D.l(paramMap.get("billId"));
    }

    @Override
    public JobFactory getFactory() {
        return FACTORY;
    }

    @Override
    public String getJobSummary() {
        Map<String, Object> paramMap = (Map<String, Object>) Json.toObject(param);
        String s = ResManager.loadKDString("已生成批号为[%1$s]的待导入记录，关闭此弹框自动打开。\n\n或复制批号到[监控统计->资源导入记录]菜单查询并导入数据。",
                "PullJob_2", "isc-iscb-platform-core");
        // The batch number shown is Hash.mur32 of billId, the same value used in the progress text
        // and in the failure message of run, so all three name one batch.
        return String.format(s, Hash.mur32(paramMap.get("billId")));
    }

    @Override
    public Job.Progress getRealtimeProgress() {
        Map<String, Object> paramMap = (Map<String, Object>) Json.toObject(param);
        String s = ResManager.loadKDString("已生成批号为[%1$s]的待导入记录。[监控统计->资源导入记录]菜单查询数据。\n" + "下载资源：%2$s/%3$s个",
                "PullJob_3", "isc-iscb-platform-core");
        // Placeholder 1 is the hashed billId, 2 the started count and 3 the total; for example, 3
        // of 10 entries started shows 3/10.
        s = String.format(s, Hash.mur32(paramMap.get("billId")), success.get(), total);
        return new Job.Progress(
                total,
                success.get(),
                s);
    }

    @Override
    public void run() {
        Map<String, Object> paramMap = (Map<String, Object>) Json.toObject(param);
        // 导入任务记录
        long billId = D.l(paramMap.get("billId"));
        // 待下载的资源列表
        List<Map<String, String>> pullData = (List<Map<String, String>>) paramMap.get("pullData");
        // total is set before any download so that progress has a denominator; this line and the
        // billId read above sit outside the try, so their errors are not rewrapped.
        total = pullData.size();

        // Every Throwable from saving is rethrown as IscBizException with the original as its
        // cause, and the message carries the hashed billId.
        try {
            saveImportBill(billId, pullData);
        } catch (Throwable t) {
            String s = ResManager.loadKDString("资源恢复出现异常，可在集成管理>监控统计>资源导入记录查看任务批号[%s]的数据",
                    "PullJob_1", "isc-iscb-platform-core");
            throw new IscBizException(String.format(s, Hash.mur32(billId)), t);
        }
    }

    private void saveImportBill(long billId, List<Map<String, String>> pullData) {
        for (Map<String, String> map : pullData) {
            // This is the only cancellation point, so a stop lands between entries rather than
            // during one file's inserts.
            SignalManager.checkCancelSignal();

            success.getAndIncrement();

            String entity = map.get("entity");
            String pk = map.get("pk");

            // Each entry must carry entity and pk keys; together they select the file to fetch.
            String content = GitlabNetUtil.queryFileContent(entity, pk);

            List<Map<String, Object>> main = new ArrayList<>();
            List<Map<String, Object>> ref = new ArrayList<>();

            // One file can yield both kinds of rows; main rows are written before ref rows for the
            // same file.
            classify(content, main, ref);

            saveMainContents(billId, main);

            saveRefContents(billId, ref);
        }

    }

    private void classify(String content, List<Map<String, Object>> main, List<Map<String, Object>> ref) {
        // The file holds one JSON object per line. Lines that parse to null are dropped, and the
        // $isref value, read through D.x, picks the target list.
        String[] jsons = content.split("\\n");
        for (String json : jsons) {
            Map<String, Object> data = (Map<String, Object>) Json.toObject(json);

            if (data != null) {
                boolean isRef = D.x(data.get("$isref"));
                if (isRef) {
                    ref.add(data);
                } else {
                    main.add(data);
                }
            }
        }
    }

    private void saveMainContents(long billId, List<Map<String, Object>> mainList) {

        List<Object[]> allParams = new ArrayList<>(mainList.size());
        for (int i = 0; i < mainList.size(); i++) {
            Map<String, Object> e = mainList.get(i);
            // Slots follow the INSERT column order: billId, fresh entry id, 1-based sequence,
            // operation, name, number, resource time, local time, state, JSON content, resource pk
            // and entity title.
            Object[] params = new Object[12];
            params[0] = billId;
            params[1] = IDService.get().genLongId();
            // The sequence restarts at 1 for each downloaded file; for example, three main records
            // of one file get 1, 2 and 3.
            params[2] = i + 1;
            params[3] = "UPDATE";
            params[4] = getResName(e);
            params[5] = getResNumber(e);
            String resPk = D.s(e.get("id"));
            String entity = D.s(e.get("$entityname"));
            // The time column read from the record depends on the entity; see getTimeField.
            params[6] = D.t(e.get(getTimeField(entity)));
            // Time of the same entity and pk in the current environment, taken from SolutionUtil,
            // stored beside the backed-up time.
            params[7] = SolutionUtil.getLocalTime(entity, resPk);
            params[8] = "READY";
            // The whole record, including its $ keys, is serialized back to JSON as the row
            // content.
            params[9] = Json.toString(e);
            params[10] = resPk;
            params[11] = FileResourceUtil.getEntityTitle(entity);
            allParams.add(params);
        }

        String sql = "INSERT INTO T_ISCB_DTS_IMP_MRS2(FID,FENTRYID, FSEQ, FOPERATION,"
                + "FNAME,FNUMBER,FRES_TIME,FLOCAL_TIME,FSTATE,    FCONTENT,FRES_PK, FTYPE)"
                + "VALUES(?,?,?,?,    ?,?,?,?,?,    ?,?,?)";

        DB.executeBatch(DBRoute.of("ISCB"), sql, allParams);
    }

    private void saveRefContents(long billId, List<Map<String, Object>> refList) {
        // A file without referenced records adds nothing to the ref table.
        if (refList.isEmpty()) {
            return;
        }

        List<Object[]> allParams = new ArrayList<>(refList.size());

        for (int i = 0; i < refList.size(); i++) {
            Map<String, Object> e = refList.get(i);
            Object[] params = new Object[12];
            params[0] = billId;
            params[1] = IDService.get().genLongId();
            params[2] = i + 1;
            // Referenced records are queued as INSERT, while main records are queued as UPDATE.
            params[3] = "INSERT";
            params[4] = getResName(e);
            params[5] = getResNumber(e);
            String resPk = D.s(e.get("id"));
            String entity = D.s(e.get("$entityname"));
            params[6] = D.t(e.get(getTimeField(entity)));
            params[7] = SolutionUtil.getLocalTime(entity, resPk);
            params[8] = "READY";
            params[9] = Json.toString(e);
            params[10] = resPk;
            params[11] = FileResourceUtil.getEntityTitle(entity);
            allParams.add(params);
        }

        String sql = "INSERT INTO T_ISCB_DTS_IMP_RRS2(FID,FENTRYID, FSEQ, FOPERATION,"
                + "FNAME,FNUMBER,FRES_TIME,FLOCAL_TIME,FSTATE,    FCONTENT,FRES_PK,FTYPE)"
                + "VALUES(?,?,?,?,     ?,?,?,?,    ?,?,?,?)";
        DB.executeBatch(DBRoute.of("ISCB"), sql, allParams);
    }

    private String getResName(Map<String, Object> data) {
        // A null result from MultiLangUtil becomes the localized placeholder text; getResNumber
        // applies the same fallback to number.
        String s = MultiLangUtil.getMultiLangValue(data.get("name"));
        return s == null ? ResManager.loadKDString("(无)", "FileResourceParseJob_9", "isc-iscb-platform-core") : s;
    }

    private String getResNumber(Map<String, Object> data) {
        String number = D.s(data.get("number"));
        return number == null ? ResManager.loadKDString("(无)", "FileResourceParseJob_9", "isc-iscb-platform-core") : number;
    }

    private String getTimeField(String entity) {
        // For example, isc_apic_permission reads created_time, iscx_resource_ext reads
        // extended_time, and any other entity reads modifytime; a null entity throws in the
        // switch.
        switch (entity) {
        case "isc_apic_permission":
            return "created_time";
        case "iscx_resource_ext":
            return "extended_time";
        default:
            break;
        }
        return "modifytime";
    }
}
