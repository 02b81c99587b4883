/*
 * Stages the resources held in one import header's attachments into per-job staging rows. run
 * first resolves the expected main resource entity from the header, then lists the attachments and
 * preloads the keys already staged. Each attachment is read as newline-separated JSON records. A
 * file is accepted only if one of its records is a main (non-$isref) record of that entity;
 * otherwise its name and its main entity's display name are kept as omitted. Records of accepted
 * files are de-duplicated by a "pk@title" key and inserted into T_ISCB_DTS_IMP_MRS2 (main) or
 * T_ISCB_DTS_IMP_RRS2 (referenced), and the header is finally marked parsed with a summary, or
 * failed.
 */
package kd.isc.iscb.platform.core.imp;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.connector.self.AttachmentUtil;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.platform.core.util.MultiLangUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;

public final class FileResourceParseJob extends AbstractFileResourceJob {
    public static final JobFactory FACTORY = new FileResourceParseJobFactory();

    /**
     * Set first thing in run; isValid and getDetailedSummary read it, so neither may run before
     * loadMainResEntity.
     */
    private String mainResEntity;

    public FileResourceParseJob(long id, String title) {
        super(id, title);
    }

    @Override
    public JobFactory getFactory() {
        return FACTORY;
    }

    @Override
    public String refreshProgress() {
        // The atomic counters print their current values, e.g. 3 accepted of 5 attachments gives
        // "3/5".
        return completed_files + "/" + total_files;
    }

    @Override
    public String getJobSummary() {
        // 加入可阅读的导入概要信息
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(ResManager.loadKDString("解析 %1$s 个文件，有效文件：%2$s个",
                "FileResourceParseJob_0",
                "isc-iscb-platform-core"),
                total_files, completed_files));
        // Omitted names and the omitted count are added together in parseResourceFiles, so a
        // non-empty name list means a non-zero count.
        if (!omitted_file_names.isEmpty()) {
            sb.append('，').append(String.format(ResManager.loadKDString("忽略文件：%s个。",
                    "FileResourceParseJob_3",
                    "isc-iscb-platform-core"),
                    omitted_files));
        }

        return sb.toString();
    }

    private String getDetailedSummary() {
        // Goes into the header remark through setParsed, which keeps only the first 255
        // characters, so the bullet list of omitted files may be cut off.
        String mainResEntityName = EntityMetadataCache.getDataEntityType(mainResEntity).getDisplayName().getLocaleValue();//返回主资源类型
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(ResManager.loadKDString("解析 %1$s 个文件，有效文件：%2$s个",
                "FileResourceParseJob_0",
                "isc-iscb-platform-core"),
                total_files, completed_files));
        if (!omitted_file_names.isEmpty()) {
            // Display names of the main entities found in omitted files, comma-joined in the order
            // they were first met.
            String importFileResNames = getImportFileResNames();//获取导入资源类型名称
            String tips = String.format(ResManager.loadKDString("忽略文件：%1$s个。忽略原因：文件类型不属于%2$s文件类型，请在%3$s资源列表界面导入。",
                    "FileResourceParseJob_4",
                    "isc-iscb-platform-core"),
                    omitted_files,mainResEntityName,importFileResNames);
            sb.append('，').append(tips);
            // Each omitted file name goes on its own bullet line after a blank gap.
            sb.append("\r\n\r\n\r\n").append(ResManager.loadKDString("忽略的文件是：",
                    "FileResourceParseJob_11",
                    "isc-iscb-platform-core")).append("\r\n● ")
                    .append(StringUtil.join(omitted_file_names, "\r\n● "));
        } else {
            sb.append('。');
        }

        return sb.toString();
    }

    private String getImportFileResNames() {
        return String.join(",", omitted_file_res_names);
    }

    @Override
    public Job.Progress getRealtimeProgress() {
        int current_count = this.current_count.get();
        int completed_files = this.completed_files.get();
        // A count of -1 means readDtsFile is still loading a file, so only "reading file N" is
        // shown, with N = accepted files + 1; once resetProgress runs, the line shows
        // "name(done/total) ...".
        if (current_count < 0) {
            return new Job.Progress(total_files, completed_files, String.format(ResManager.loadKDString("读取第%s个文件...",
                    "FileResourceParseJob_12",
                    "isc-iscb-platform-core"), completed_files + 1));
        } else {
            String description = current_file + "(" + current_completed + "/" + current_count + ") ...";
            return new Job.Progress(total_files, completed_files, description);
        }
    }

    /**
     * Set once in run from the attachment count and never changed afterwards.
     */
    private int total_files = 0;
    private AtomicInteger completed_files = new AtomicInteger(0);
    private AtomicInteger omitted_files = new AtomicInteger(0);
    private List<String> omitted_file_names = new ArrayList<>();//忽略的文件名
    /**
     * A LinkedHashSet drops repeated entity names and keeps first-seen order for the summary text.
     */
    private Set<String> omitted_file_res_names = new LinkedHashSet<>();//忽略的资源文件类型

    private volatile String current_file;
    /**
     * -1 marks "file being read, record count not yet known"; readDtsFile sets it and
     * resetProgress replaces it with the record count.
     */
    private AtomicInteger current_count = new AtomicInteger(-1);
    private AtomicInteger current_completed = new AtomicInteger(0);

    /**
     * Caches entity name to "Display(entity)" title for the job, so each entity's metadata is
     * looked up once.
     */
    private Map<String, String> entities = new HashMap<String, String>(32);
    /**
     * Keys "pk@title" of referenced rows already staged for this job, preloaded from the table and
     * grown on every insert; the set size also supplies FSEQ.
     */
    private HashSet<String> ref_imported = new HashSet<String>(256);
    private HashSet<String> main_imported = new HashSet<String>(256);

    @Override
    public void run() {
        long id = getId();
        try {
            // Order matters: the entity must be known before files are checked, and the staged
            // keys must be loaded before parsing so rows from an earlier run of the same job are
            // not inserted again.
            this.mainResEntity = loadMainResEntity();
            List<Map<String, Object>> files = AttachmentUtil.getAttachmentList("isc_dts_imp", id);
            SignalManager.checkCancelSignal();
            this.total_files = files.size();
            loadParsedResources();
            parseResourceFiles(files);
            FileResourceUtil.setParsed(id, getDetailedSummary());
        } catch (Exception e) {
            FileResourceUtil.setFailed(id);
            throw D.e(e);
        }
    }

    private String loadMainResEntity() {
        Connection cn = TX.getConnection("ISCB", true);
        try {
            String sql = "SELECT fres_type FROM t_iscb_dts_imp_header WHERE fid=?";
            Object value = DbUtil.executeScalar(cn, sql, Collections.singletonList(getId()), Collections.singletonList(Types.BIGINT));
            String entityTitle = D.s(value);
            // With no stored type the job falls back to the metadata schema entity; a stored value
            // is a title such as "Name(isc_metadata_schema)", from which getEntityName takes the
            // part in the last parentheses.
            if (entityTitle == null) {
                return "isc_metadata_schema";
            } else {
                return FileResourceUtil.getEntityName(entityTitle);
            }
        } finally {
            DbUtil.close(cn);
        }
    }

    private void loadParsedResources() {
        Connection cn = TX.getConnection("ISCB", true);
        try {
            loadParsedResources(cn, "T_ISCB_DTS_IMP_RRS2", ref_imported);
            loadParsedResources(cn, "T_ISCB_DTS_IMP_MRS2", main_imported);
        } finally {
            DbUtil.close(cn);
        }
    }

    private void loadParsedResources(Connection cn, String table, HashSet<String> imported) {
        // The table name is concatenated, but it only ever receives the two fixed staging table
        // names.
        String sql = "SELECT fres_pk,ftype FROM " + table + " WHERE fid=?";
        for (DataRow row : DbUtil.executeList(cn, sql, Collections.singletonList(getId()), Collections.singletonList(Types.BIGINT))) {
            Object entityTitle = row.get("ftype");
            Object resPk = row.get("fres_pk");
            // The ftype column holds the entity title, not the entity name, so saveResourceData
            // must build its keys from the title too or preloaded rows would never match.
            imported.add(generateResKey(entityTitle, resPk));
        }
    }

    private void parseResourceFiles(List<Map<String, Object>> files) {
        for (Map<String, Object> file : files) {
            SignalManager.checkCancelSignal();
            String[] jsons = readDtsFile(file);
            String fileName = getFileName(file);
            // Runs for omitted files as well, so the progress line briefly names a file that is
            // then skipped.
            resetProgress(jsons, fileName);
            if (isValid(jsons)) {
                parseResourceFile(jsons, fileName);
                completed_files.incrementAndGet();
            } else {
                // getMainEntityName throws when no main record exists, which ends run and marks
                // the header FAILED.
                omitted_file_res_names.add(getMainEntityName(jsons));
                omitted_file_names.add(fileName);//忽略其他类型的资源文件
                omitted_files.incrementAndGet();
            }
        }
    }

    private String getMainEntityName(String[] jsons) {
        // Scans from the last record backwards and returns the first main record it meets; records
        // that parse to null are skipped.
        for (int i = jsons.length - 1; i >= 0; i--) {
            String json = jsons[i];
            @SuppressWarnings("unchecked")
            Map<String, Object> data = (Map<String, Object>) Json.toObject(json);
            if (data != null) {
                boolean isMainRes = !D.x(data.get("$isref"));
                if (isMainRes) {
                    return EntityMetadataCache.getDataEntityType(D.s(data.get("$entityname"))).getDisplayName().getLocaleValue();
                }
            }
        }
        throw new IscBizException("The file is illegal and the main resource type was not recognized");
    }

    private boolean isValid(String[] jsons) {
        for (int i = jsons.length - 1; i >= 0; i--) {
            String json = jsons[i];
            @SuppressWarnings("unchecked")
            Map<String, Object> data = (Map<String, Object>) Json.toObject(json);
            if (data != null) {
                String realEntity = (String) data.get("$entityname");
                boolean isMainRes = !D.x(data.get("$isref"));
                // Calling equals on mainResEntity keeps a record with no $entityname from
                // throwing; such a record simply does not match.
                if (isMainRes && mainResEntity.equals(realEntity)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void parseResourceFile(String[] jsons, String file) {

        for (String json : jsons) {
            SignalManager.checkCancelSignal();
            // Incremented before parsing, so records that parse to null still advance the "done"
            // count and it reaches the total.
            current_completed.incrementAndGet();
            @SuppressWarnings("unchecked")
            Map<String, Object> data = (Map<String, Object>) Json.toObject(json);
            if (data != null) {
                saveResourceData(data, file);
            }
        }
    }

    private void saveResourceData(Map<String, Object> data, String file) {
        boolean isRef = D.x(data.get("$isref"));
        // isRef is read before the overwrite; the stored JSON then always carries $isref false,
        // whichever table receives it.
        data.put("$isref", Boolean.FALSE);
        String json = Json.toString(data);
        // FFILE keeps at most 50 characters of the file name.
        file = StringUtil.trim(file, 50);
        String entityTitle = innerGetEntityTitle(D.s(data.get("$entityname")));
        Object resPk = data.get("id");
        if (isRef) {
            // HashSet.add returns false for a key already seen in this run, an earlier file or a
            // preloaded row, so each resource is inserted at most once per table.
            if (ref_imported.add(generateResKey(entityTitle, resPk))) {
                saveRefResource(json, data, entityTitle, file);
            }
        } else {
            if (main_imported.add(generateResKey(entityTitle, resPk))) {
                saveMainResource(json, data, entityTitle, file);
            }
        }
    }

    private String generateResKey(Object entityTitle, Object resPk) {
        // E.g. pk 1001 of title "Schema(isc_metadata_schema)" gives
        // "1001@Schema(isc_metadata_schema)"; a missing pk yields the text "null" as prefix.
        return resPk + "@" + entityTitle;
    }

    private void saveMainResource(String json, Map<String, Object> data, String entityTitle, String file) {
        // Read after the key was added, so with 3 preloaded rows the first new main row gets FSEQ
        // 4.
        int seq = main_imported.size();
        long entryId = IDService.get().genLongId();
        String name = getResName(data);
        String number = getNumber(data);
        String resPk = D.s(data.get("id"));
        String entity = D.s(data.get("$entityname"));
        // Timestamp of the same resource in this system, null when the entity lacks the time field
        // or no row has that id; resTime is the packaged one, so both versions can be compared
        // later.
        Timestamp localTime = getLocalTime(entity, resPk);
        Timestamp resTime = D.t(data.get(getTimeField(entity)));
        // Main rows are staged as UPDATE and referenced rows as INSERT, both starting in READY.
        String operation = "UPDATE";
        String state = "READY";
        String sourceTrace = D.s(data.get("source_trace"));
        // A missing source_trace is stored as a single space rather than null.
        sourceTrace = sourceTrace == null ? " " : sourceTrace;
        String sql = "INSERT INTO T_ISCB_DTS_IMP_MRS2(FID,FENTRYID, FSEQ, FOPERATION,FNAME,FNUMBER,FRES_TIME,FLOCAL_TIME,FSTATE," +
                "         FCONTENT,FRES_PK, FTYPE, FFILE, FSOURCE_TRACE)" +
                "VALUES(?,?,?,?," + //1,2,3,4
                "    ?,?,?,?,?," +  //5,6,7,8,9
                "    ?,?,?,?,?)";   //10,11,12,13,14
        // Types, values and placeholders are matched by position; adding a column means changing
        // all three in step.
        List<Integer> types = Arrays.asList(Types.BIGINT, Types.BIGINT, Types.INTEGER, Types.VARCHAR,
                Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP, Types.TIMESTAMP, Types.VARCHAR,
                Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR);
        List<Object> values = Arrays.asList(getId(), entryId, seq, operation,
                name, number, resTime, localTime, state,
                json, resPk, entityTitle, file, sourceTrace);
        // Each row is written on its own connection, which is closed right after the insert.
        Connection cn = TX.getConnection("ISCB", false);
        try {
            DbUtil.executeUpdate(cn, sql, values, types);
        } finally {
            DbUtil.close(cn, true);
        }
    }

    private String getNumber(Map<String, Object> data) {
        String number = D.s(data.get("number"));
        // A missing number is stored as a localized "(none)" text instead of null.
        return number == null ?
                ResManager.loadKDString("(无)",
                        "FileResourceParseJob_9",
                        "isc-iscb-platform-core") : number;
    }

    private Timestamp getLocalTime(String entity, String pk) {
        String field = getTimeField(entity);
        // The entity metadata is checked first so no query is issued for a field the entity does
        // not have.
        boolean hasField = EntityMetadataCache.getDataEntityType(entity).getProperties().containsKey(field);
        DynamicObject obj = null;
        if (hasField) {
            // Numeric keys become Long and other keys stay String, so the id filter matches the
            // entity's key type.
            Object id = FileResourceUtil.parseResPK(pk, entity);
            obj = QueryServiceHelper.queryOne(entity, field, new QFilter[]{new QFilter("id", "=", id)});
        }
        return obj == null ? null : D.t(obj.get(field));
    }

    private String getTimeField(String entity) {
        // Two entities keep their time in other fields; every other entity uses modifytime.
        switch (entity) {
        case "isc_apic_permission":
            return "created_time";
        case "iscx_resource_ext":
            return "extended_time";
        default:
            return "modifytime";
        }
    }

    private void saveRefResource(String json, Map<String, Object> data, String entityTitle, String file) {
        // Same sequence rule as the main table, counted over referenced keys only.
        int seq = ref_imported.size();
        long entryId = IDService.get().genLongId();
        String name = getResName(data);
        String number = getNumber(data);
        String resPk = D.s(data.get("id"));
        String entity = D.s(data.get("$entityname"));
        Timestamp localTime = getLocalTime(entity, resPk);
        Timestamp resTime = D.t(data.get(getTimeField(entity)));
        String operation = "INSERT";
        String state = "READY";
        String sourceTrace = D.s(data.get("source_trace"));
        sourceTrace = sourceTrace == null ? " " : sourceTrace;
        // Column order differs from the main table (FTYPE comes seventh here), and the types and
        // values lists follow this order.
        String sql = "INSERT INTO T_ISCB_DTS_IMP_RRS2(" +
                "FID,FENTRYID, FSEQ, FOPERATION," +
                "FNAME,FNUMBER,FTYPE,FRES_TIME,    " +
                "FLOCAL_TIME,FSTATE,FCONTENT,FRES_PK, FFILE, FSOURCE_TRACE)" +
                "VALUES(?,?,?,?, " + //1,2,3,4
                "    ?,?,?,?,    " +  //5,6,7,8
                "    ?,?,?,?,?,?)";   //9,10,11,12,13,14
        List<Integer> types = Arrays.asList(Types.BIGINT, Types.BIGINT, Types.INTEGER, Types.VARCHAR,
                Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP,
                Types.TIMESTAMP, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR);
        List<Object> values = Arrays.asList(getId(), entryId, seq, operation,
                name, number, entityTitle, resTime,
                localTime, state, json, resPk, file, sourceTrace);
        Connection cn = TX.getConnection("ISCB", false);
        try {
            DbUtil.executeUpdate(cn, sql, values, types);
        } finally {
            DbUtil.close(cn, true);
        }
    }

    private String getResName(Map<String, Object> data) {
        // Resolves the multi-language name to one text; a null result becomes the localized
        // "(none)" text.
        String multiLangValue = MultiLangUtil.getMultiLangValue(data.get("name"));
        return multiLangValue == null ? ResManager.loadKDString("(无)",
                "FileResourceParseJob_9",
                "isc-iscb-platform-core") : multiLangValue;
    }

    private String innerGetEntityTitle(String entity) {
        String title = entities.get(entity);
        if (title == null) {
            title = FileResourceUtil.getEntityTitle(entity);
            entities.put(entity, title);
        }
        return title;
    }


    private void resetProgress(String[] jsons, String file) {
        this.current_file = file;
        this.current_count.set(jsons.length);
        this.current_completed.set(0);
    }

    private String getFileName(Map<String, Object> file) {
        // Builds "name.type", e.g. name "res" and type "dts" give "res.dts".
        return file.get("name") + "." + file.get("type");
    }

    private String[] readDtsFile(Map<String, Object> file) {
        // Flags "reading" for getRealtimeProgress before the possibly slow download starts.
        this.current_count.set(-1);
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        String content = NetUtil.readText(fileService.getInputStream((String) file.get("srcUrl")));
        // String.split drops trailing empty strings, so a final newline does not add an empty
        // record.
        return content.split("\\n");
    }
}
