/*
 * Copies the attachment files listed in a data-copy row from the source connection to the target
 * connection, and records each copy in two saved records: an attachment mapping ("isc_attachment")
 * and an attachment log. For each file in the row's "$file_list", the mapping is found or created
 * and a log is saved. The file is streamed only when the mapping is incomplete or a connection
 * reports a change against the stored MD5. Streaming writes chunks to the target writer, feeds an
 * MD5 digest, and saves progress at most once per TIME_WAIT. The digest and the new target
 * attachment id are then written back to the mapping, and the log ends in state 'S', 'I' or 'F'.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.connector.AttachUtil;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.i.Hex;
import kd.isc.iscb.util.err.CommonError;
import kd.isc.iscb.util.io.AbstractInputStream;
import kd.isc.iscb.util.io.AbstractOutputStream;
import kd.isc.iscb.util.misc.StringUtil;

public class DataCopyAttachment {

    private static Log logger;

    private static final String TAR_ATTACH;

    private static final String SRC_ATTACH;

    private static final String STATE;

    private static final String PROGRESS;

    private static final String UPDATED_TIME;

    private static final String MD5;

    private static final String ISC_ATTACHMENT_STR;

    private static final String SRC_OID_STR;

    private static final String END_TIME_STR;

    private static final String CHECKFILEID;

    /**
     * Number of characters of the error text kept in the short "error" field of the log; the full
     * text goes to "error_tag".
     */
    private static final int MAX_LEN;

    /**
     * Minimum number of milliseconds between progress saves while a file is streamed (5000, set in
     * the static block).
     */
    private static final long TIME_WAIT;

    private DataCopyAttachment() {
    }

    /**
     * Registers the "file_handle" debugger line only for copies that support files, so a
     * breakpoint on attachment handling exists only for them.
     */
    public static void registerLine(DataCopyParam p) {

        if (p.supportsFileCopy()) {

            DataCopyDebugger.registerLine(p, "file_handle", ResManager.loadKDString("附件传输处理", "DataCopyAttachment_1", "isc-iscb-platform-core", new Object[0]));
        }
    }

    /**
     * Files are handled in list order; an exception from any file stops the loop and propagates,
     * so later files of the row are not processed.
     */
    public static void handleAttachmentFile(DataCopyParam setting, Map<String, Object> row) {

        if (!hasAttachFile(setting, row)) {

            return;
        }

        // The debugger pause point fires once per row, before any file, with the row as source
        // data and no target data.
        DataCopyDebugger.trap(setting, "file_handle", row, null);

        List<Map<String, Object>> fileList = (List<Map<String, Object>>) row.get("$file_list");
        for (Map<String, Object> file : fileList) {

            // Must run before the mapping is saved, because initAttachInfo stores the
            // "attachCreator" value computed here in "f3".
            appendExtendInfo(setting, file);

            handleEachAttachFile(setting, row, file);
        }
    }

    /**
     * Mutates the file map in place; the same map is later handed to the target attachment writer,
     * so the resolved creator and optional source creation time travel with it.
     */
    private static void appendExtendInfo(DataCopyParam setting, Map<String, Object> file) {

        if (setting.useSrcAttachCreateTime()) {
            file.put("attachCreateTime", file.get("srcAttachCreateTime"));
        }

        String creatorId = D.s(file.get("srcAttachCreator"));
        file.put("attachCreator", setting.evalTargetAttachCreator(creatorId));
    }

    /**
     * The mapping and log are saved before any copying, so a failed copy still leaves a log
     * record; the failure is written to that log and the same throwable is rethrown.
     */
    private static void handleEachAttachFile(DataCopyParam setting, Map<String, Object> row, Map<String, Object> file) {

        DynamicObject attachInfo = saveAttachInfo(setting, row, file);

        DynamicObject attachLog = DataCopyAttachLog.saveAttachLog(setting, attachInfo);

        try {
            innerHandleFile(setting, file, attachInfo, attachLog);
        } catch (Throwable e) {

            setLogError(attachLog, e);
            throw e;
        }
    }

    /**
     * Stores the first MAX_LEN characters plus "..." in "error", the full text in "error_tag",
     * sets state 'F' with an end time, and saves the log at once.
     */
    private static void setLogError(DynamicObject attachLog, Throwable e) {
        String errorTag = StringUtil.toString(e);
        attachLog.set("error", errorTag.substring(0, MAX_LEN) + "...");
        attachLog.set("error_tag", errorTag);
        attachLog.set(STATE, Character.valueOf('F'));
        attachLog.set(END_TIME_STR, new Timestamp(System.currentTimeMillis()));

        SaveServiceHelper.save(new DynamicObject[] { attachLog });
    }

    private static void setLogRunning(DynamicObject attachLog) {

        setLogState(attachLog, 'R', "start_time");
    }

    /**
     * Marks the log as running before the change check, because that check may call both
     * connections.
     */
    private static void innerHandleFile(DataCopyParam setting, Map<String, Object> file, DynamicObject attachInfo, DynamicObject attachLog) {

        setLogRunning(attachLog);

        boolean isFileChanged = isFileChanged(setting, file, attachInfo);

        if (isFileChanged) {

            handleChangedFile(setting, file, attachInfo, attachLog);

        } else {

            setLogIgnored(attachLog);
        }
    }

    private static void setLogIgnored(DynamicObject attachLog) {

        setLogState(attachLog, 'I', END_TIME_STR);
    }

    /**
     * fullSize is the declared "bytes" value as text and is used only in progress strings; for
     * example, after 1048576 bytes of a 3000000-byte file the progress reads "1048576/3000000".
     */
    private static void handleChangedFile(DataCopyParam setting, Map<String, Object> file, DynamicObject attachInfo, DynamicObject attachLog) {

        ConnectionWrapper srcWrapper = setting.getSourceConnection();
        ConnectionWrapper tarWrapper = setting.getTargetConnection();

        AbstractInputStream in = null;
        AbstractOutputStream out = null;
        MessageDigest md5 = getMd5Instance();
        String fullSize = D.s(file.get("bytes"));

        try {
            in = getInputStream(file, srcWrapper);

            out = tarWrapper.getFactory().getAttachmentWriter(tarWrapper, file);
            int cur = 0;
            int n = 0;
            byte[] buff = new byte[512 * 1024];
            long time = System.currentTimeMillis();
            // Each chunk is written and digested with the same count n, so the MD5 covers exactly
            // the bytes sent to the target.
            while ((n = in.read(buff)) > -1) {

                // Checked once per chunk, so a cancel request is noticed after at most one 512 KiB
                // read.
                SignalManager.checkCancelSignal();

                cur = cur + n;

                out.write(buff, 0, n);
                md5.update(buff, 0, n);

                // throttling
                long t2 = System.currentTimeMillis();
                long t_d = t2 - time;
                // Saves progress only when at least TIME_WAIT ms have passed since the last save;
                // chunks finishing at 2000, 4000 and 5100 ms give one save at 5100, and the window
                // then restarts from 5100.
                if (t_d >= TIME_WAIT) {
                    time = t2;
                    refreshProgress(attachLog, cur, fullSize);
                }
            }

        } catch (Throwable e) {

            // Flags both streams as failed before the finally block closes them.
            markStreamError(in, out);
            throw D.e(e);
        } finally {
            // Closing runs on both paths; a close failure after a full copy also aborts, before
            // the mapping is updated.
            closeStream(in, out);
        }

        // Reached only after a complete read and a successful close; the target id is read from
        // the writer after it has been closed.
        updateMd5AndTargetAttachId(attachInfo, Hex.encode(md5.digest()), out.getAttachmentId());
        file.put("tarAttachId", out.getAttachmentId());

        setLogSuccess(attachLog, fullSize);
    }

    /**
     * Uses a temp-file-backed stream when the declared size exceeds AttachUtil.getTempFileSize(),
     * and otherwise a byte-array stream sized to the declared size. The source reader is closed in
     * the finally block on both paths. When wrapping fails, any close failure is attached as
     * suppressed to the original error instead of replacing it.
     */
    private static AbstractInputStream getInputStream(Map<String, Object> file, ConnectionWrapper srcWrapper) throws Throwable {
        AbstractInputStream in = srcWrapper.getFactory().getAttachmentReader(srcWrapper, file);
        Throwable err0 = null;
        try {
            int fileSize = D.i(file.get("bytes"));

            if (fileSize > AttachUtil.getTempFileSize()) {

                String fileType = D.s(file.get("type"));
                return new TempFileInputStream(in, fileType);

            } else {
                return new TempByteArrayInputStream(in, fileSize);
            }
        } catch (Throwable err) {

            err0 = err;
            throw err;
        } finally {

            if (in != null) {
                if (err0 != null) {
                    try {
                        in.close();
                    } catch (Throwable x) {

                        err0.addSuppressed(x);
                    }
                } else {

                    in.close();
                }
            }
        }
    }

    /**
     * A new digest is made for each file, because MessageDigest keeps state across update calls; a
     * missing MD5 provider is turned into a CommonError.
     */
    private static MessageDigest getMd5Instance() {
        try {

            return MessageDigest.getInstance(MD5);
        } catch (NoSuchAlgorithmException e) {

            throw CommonError.NO_SUCH_HASH_ALGO.create(e, new String[] { MD5 });
        }
    }

    private static void markStreamError(AbstractInputStream in, AbstractOutputStream out) {
        if (in != null) {
            in.markError();
        }

        if (out != null) {
            out.markError();
        }
    }

    /**
     * Sets progress to "size/size", for example "3000000/3000000", whatever the last throttled
     * value was.
     */
    private static void setLogSuccess(DynamicObject attachLog, String fullSize) {

        attachLog.set(PROGRESS, (fullSize + "/") + fullSize);

        setLogState(attachLog, 'S', END_TIME_STR);
    }

    private static void refreshProgress(DynamicObject attachLog, int cur, String fullSize) {
        attachLog.set(PROGRESS, (cur + "/") + fullSize);
        attachLog.set(UPDATED_TIME, new Timestamp(System.currentTimeMillis()));

        SaveServiceHelper.save(new DynamicObject[] { attachLog });
    }

    /**
     * Shared by the running, ignored and success transitions: stamps the given time field and
     * updated_time, then saves the log immediately.
     */
    private static void setLogState(DynamicObject attachLog, char state, String timeField) {

        attachLog.set(STATE, Character.valueOf(state));
        attachLog.set(timeField, new Timestamp(System.currentTimeMillis()));
        attachLog.set(UPDATED_TIME, new Timestamp(System.currentTimeMillis()));

        SaveServiceHelper.save(new DynamicObject[] { attachLog });
    }

    /**
     * Both streams are closed even if the first close fails; if both fail, the output error is
     * added as suppressed to the input error, which is then thrown.
     */
    private static void closeStream(AbstractInputStream in, AbstractOutputStream out) {

        Throwable err1 = closeInputStream(in);

        Throwable err2 = closeOutputStream(out);

        if (err1 == null && err2 == null) {
            return;
        }

        if (err1 != null && err2 != null) {
            err1.addSuppressed(err2);
            throw D.e(err1);
        }

        if (err1 != null) {
            throw D.e(err1);
        }

        throw D.e(err2);
    }

    /**
     * Logs and returns a close failure instead of throwing it, so that closeStream still closes
     * the other stream; closeInputStream follows the same pattern.
     */
    private static Throwable closeOutputStream(AbstractOutputStream out) {
        Throwable err2 = null;
        if (out != null) {
            try {
                out.close();
            } catch (Throwable ex) {

                logger.error("关闭附件输出流失败：", ex);
                err2 = ex;
            }
        }
        return err2;
    }

    private static Throwable closeInputStream(AbstractInputStream in) {
        Throwable err1 = null;
        if (in != null) {
            try {
                in.close();
            } catch (Throwable ex) {

                logger.error("关闭附件输入流失败：", ex);
                err1 = ex;
            }
        }
        return err1;
    }

    /**
     * A file counts as changed when the mapping lacks the MD5, the source id or the target id.
     * Otherwise the source connection is asked first, using the source id. Only if it reports no
     * change is the target connection asked, using the target id; both checks compare against the
     * stored MD5. The temporary "checkFileId" entry is removed from the file map afterwards.
     */
    private static boolean isFileChanged(DataCopyParam setting, Map<String, Object> file, DynamicObject attachInfo) {

        String md5 = attachInfo.getString("md5_code");
        String srcId = attachInfo.getString("src_attach");
        String tagId = attachInfo.getString("tar_attach");

        boolean isFileChanged = false;

        if (StringUtil.isEmpty(md5) || StringUtil.isEmpty(srcId) || StringUtil.isEmpty(tagId)) {
            isFileChanged = true;
        } else {

            file.put("checkFileId", srcId);
            ConnectionWrapper srcWrapper = setting.getSourceConnection();
            isFileChanged = srcWrapper.getFactory().isAttachmentChanged(srcWrapper, file, md5);

            if (isFileChanged == false) {

                ConnectionWrapper tarWrapper = setting.getTargetConnection();
                file.put("checkFileId", tagId);
                isFileChanged = tarWrapper.getFactory().isAttachmentChanged(tarWrapper, file, md5);
            }
            file.remove(CHECKFILEID);
        }

        return isFileChanged;
    }

    /**
     * Uses update rather than save, because by this point the mapping has already been saved or
     * loaded.
     */
    private static void updateMd5AndTargetAttachId(DynamicObject attachInfo, String md5Str, String attachId) {

        attachInfo.set("md5_code", md5Str);
        attachInfo.set(TAR_ATTACH, attachId);
        attachInfo.set(UPDATED_TIME, new Timestamp(System.currentTimeMillis()));

        SaveServiceHelper.update(attachInfo);
    }

    /**
     * A row qualifies only when its source primary key value is non-null and its "$file_list" is
     * non-empty.
     */
    private static boolean hasAttachFile(DataCopyParam setting, Map<String, Object> row) {

        String srcOid = D.s(row.get(setting.getSourcePrimaryKey()));

        List<Map<String, Object>> files = (List<Map<String, Object>>) row.get("$file_list");

        return srcOid != null && !CollectionUtils.isEmpty(files);

    }

    /**
     * A mapping is keyed by source object id, source attachment id and both connection ids, so
     * copying the same file between a different connection pair creates a separate record.
     */
    private static DynamicObject saveAttachInfo(DataCopyParam setting, Map<String, Object> row, Map<String, Object> file) {

        String srcOid = D.s(row.get(setting.getSourcePrimaryKey()));

        QFilter attachFilter = new QFilter(SRC_OID_STR, "=", srcOid);
        attachFilter.and(SRC_ATTACH, "=", D.s(file.get("srcAttachId")));
        attachFilter.and("src_cn", "=", setting.getSourceConnection().getConfig().get("id"));
        attachFilter.and("tar_cn", "=", setting.getTargetConnection().getConfig().get("id"));

        // This lookup fetches only the id; when a record is found, it is reloaded in full by that
        // id.
        DynamicObject attachInfo = BusinessDataServiceHelper.loadSingle(ISC_ATTACHMENT_STR, "id", new QFilter[] { attachFilter });

        if (attachInfo == null) {

            String number = D.s(row.get("number"));

            attachInfo = initAttachInfo(setting, file, srcOid, number);
            SaveServiceHelper.save(new DynamicObject[] { attachInfo });

        } else {

            attachInfo = BusinessDataServiceHelper.loadSingle(attachInfo.get("id"), ISC_ATTACHMENT_STR);

            // An existing mapping passes its earlier target attachment id to the writer through
            // the file map.
            file.put("tarAttachId", attachInfo.getString(TAR_ATTACH));
        }

        file.put("tarEntity", setting.getTargetSchema().getString("full_name"));

        return attachInfo;
    }

    private static DynamicObject initAttachInfo(DataCopyParam setting, Map<String, Object> file, String srcOid, String number) {

        DynamicObject attachInfo = BusinessDataServiceHelper.newDynamicObject(ISC_ATTACHMENT_STR);

        attachInfo.set("src_cn", setting.getSourceConnection().getConfig().get("id"));
        attachInfo.set("tar_cn", setting.getTargetConnection().getConfig().get("id"));
        attachInfo.set(SRC_OID_STR, srcOid);

        // The source number is cut to 50 characters before it is stored.
        attachInfo.set("src_number", StringUtil.trim(number, 50));
        attachInfo.set("src_table", setting.getSourceTableName());
        attachInfo.set(SRC_ATTACH, file.get("srcAttachId"));

        attachInfo.set("file_name", file.get("name"));
        attachInfo.set("file_type", file.get("type"));
        attachInfo.set("file_desc", file.get("desc"));
        attachInfo.set("bytes", file.get("bytes"));
        attachInfo.set("f1", file.get("f1"));
        attachInfo.set("f2", file.get("f2"));
        
        //这里特殊处理
        attachInfo.set("f3", file.get("attachCreator"));

        attachInfo.set("src_att_creator", D.s(file.get("srcAttachCreator")));
        attachInfo.set("src_att_creator_num", D.s(file.get("srcAttachCreatorNum")));
        attachInfo.set("src_att_create_time", D.t(file.get("srcAttachCreateTime")));

        attachInfo.set("created_time", new Timestamp(System.currentTimeMillis()));
        attachInfo.set(UPDATED_TIME, new Timestamp(System.currentTimeMillis()));
        return attachInfo;
    }

    static {
        logger = LogFactory.getLog(DataCopyAttachment.class);

        TAR_ATTACH = "tar_attach";
        SRC_ATTACH = "src_attach";

        STATE = "state";
        PROGRESS = "progress";
        UPDATED_TIME = "updated_time";
        MD5 = "MD5";
        ISC_ATTACHMENT_STR = "isc_attachment";
        SRC_OID_STR = "src_oid";
        END_TIME_STR = "end_time";

        CHECKFILEID = "checkFileId";
        MAX_LEN = 20;

        TIME_WAIT = 5000L;
    }
}
