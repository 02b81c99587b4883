/*
 * Entry points for import and export jobs. Export is synchronous: a job is created for the
 * trigger, its export runs, and the URLs of the files attached to that job are read back. Import
 * is split into three steps: creating the job, uploading the byte content and binding it to the
 * job, and then starting the job. asyncImport performs these steps in that order. Job creation
 * treats a null job from the factory as the trigger's job still running and raises an error.
 */
package kd.isc.iscb.platform.core.dc.f.script;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileServiceFactory;
import kd.isc.iscb.platform.core.connector.self.AttachmentUtil;
import kd.isc.iscb.platform.core.dc.f.DataFileAction;
import kd.isc.iscb.platform.core.dc.f.DataFileUtils;
import kd.isc.iscb.platform.core.dc.f.e.ExportDataFileJob;
import kd.isc.iscb.platform.core.dc.f.err.DataFileError;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.misc.HttpDownloadFile;

/**
 * 数据导入、导出API
 */
public class DataFileOpenApi {

    /**
     * 数据导出API，同步执行，返回导出文件的地址
     * 
     * @param trigger 触发器
     * @param params 导出参数
     * @param type 初始化类型
     */
    public static List<String> executeExportDataTrigger(DynamicObject trigger, Map<String, Object> params, DataFileUtils.InitType type) {
        // The job id links the two steps: the files the export writes are read back from that
        // job's export_files attachments.
        long jobId = syncExport(trigger, params, type);
        return getFileBytesList(jobId);
    }

    // 同步执行导出，生成文件到导出任务上
    public static long syncExport(DynamicObject trigger, Map<String, Object> params, DataFileUtils.InitType type) {
        DynamicObject job = DataFileUtils.createDataFileJob(trigger, params, type, DataFileAction.EXPORT);
        // A null job is reported as an export of this trigger still running, with the trigger's
        // number in the message.
        if (job == null) throw new IscBizException(String.format(
                ResManager.loadKDString("数据导出任务[%s]正在执行，必须结束后才能再次执行。", "DataFileOpenApi_5", "isc-iscb-platform-core"), trigger.get("number")));
        ExportDataFileJob dataFileJob = new ExportDataFileJob(job);
        dataFileJob.export();
        return D.l(job.getPkValue());
    }

    /**
     * 数据导入API，异步执行
     * 
     * @param trigger 触发器
     * @param data 要导入的数据文件二进制
     * @param fileName 文件名，可不传
     * @param type 初始化类型
     * @return 导入任务的ID
     */
    public static Object asyncImport(DynamicObject trigger, Object data, String fileName, DataFileUtils.InitType type) {
        DynamicObject job = createJobAndAttachFile(trigger, data, fileName, type);
        // Starting comes after attaching, so the job begins with its data file already bound.
        DataFileAction.IMPORT.startJob(job);
        return job.getPkValue();
    }

    private static DynamicObject createJobAndAttachFile(DynamicObject trigger, Object data, String fileName, DataFileUtils.InitType type) {
        // attachFile returns the same job object it received, so this method returns the created
        // job.
        DynamicObject job = createJob(trigger, DataFileAction.IMPORT, type);
        return attachFile(job, data, fileName);
    }

    /**
     * 直接创建导入、导出任务。
     * 
     * @param trigger 触发器
     * @param action 导入IMPORT、导出EXPORT
     * @param type 初始化类型
     * @return 导入/导出任务
     */
    public static DynamicObject createJob(DynamicObject trigger, DataFileAction action, DataFileUtils.InitType type) {
        return createJob(null, trigger, action, type);
    }

    /**
     * 直接创建导入、导出任务。
     * 
     * @param jobName 任务名
     * @param trigger 方案
     * @param action 导入IMPORT、导出EXPORT
     * @param type 初始化类型
     * @return 导入/导出任务
     */
    public static DynamicObject createJob(String jobName, DynamicObject trigger, DataFileAction action, DataFileUtils.InitType type) {
        // No parameter map is passed (null). Jobs made here get their input from an attached file
        // rather than from export parameters.
        DynamicObject job = DataFileUtils.createDataFileJob(jobName, trigger, null, type, action);
        if (job == null) throw new IscBizException(String.format(
                ResManager.loadKDString("数据导入任务[%s]正在执行，必须结束后才能再次执行。", "DataFileOpenApi_6", "isc-iscb-platform-core"), trigger.get("number")));
        return job;
    }

    /**
     * 附加要导入的数据文件到任务。
     * 
     * @param job 任务
     * @param data 文件二进制内容
     * @param fileName 文件名，可以为空
     * @return job
     */
    public static DynamicObject attachFile(DynamicObject job, Object data, String fileName) {
        // Upload comes before binding. If the upload fails with an IOException, nothing is bound
        // to the job.
        List<Map<String, String>> urlList = uploadFileToServer(data, job, fileName);
        DataFileUtils.bindingAttachments(urlList, job.getPkValue());
        return job;
    }

    // 附件持久化到文件服务器
    private static List<Map<String, String>> uploadFileToServer(Object data, DynamicObject job, String fileName) {
        // Data that is not a byte array is rejected as argument 1, with the expected type named in
        // the message.
        if (!(data instanceof byte[])) throw DataFileError.DATA_FILE_ARGUMENT_ERR.create("1", ResManager.loadKDString("byte数组", "DataFileOpenApi_3", "isc-iscb-platform-core"));
        if (fileName == null) {
            fileName = job.getString("name");
        }
        // The job's file type is always appended. For example, a null name on a job named orders
        // with filetype xlsx gives orders.xlsx, and the name abc gives abc.xlsx.
        fileName = fileName + "." + job.getString("filetype");
        byte[] bs = (byte[]) data;
        try (InputStream in = new ByteArrayInputStream(bs)) {
            String url = DataFileUtils.uploadFileToServer(in, fileName);
            Map<String, String> urlMap = new HashMap<>();
            urlMap.put("file_type", job.getString("filetype"));
            urlMap.put("file_name", fileName);
            // file_size holds the byte count as text, for example "1024" for a 1024-byte array.
            urlMap.put("file_size", D.s(bs.length));
            urlMap.put("upload_url", url);
            // The single map is returned as a one-element list, the shape passed on to
            // bindingAttachments.
            return Collections.singletonList(urlMap);
        } catch (IOException e) {
            throw new IscBizException(ResManager.loadKDString("将字节数据持久化到文件服务器失败", "DataFileOpenApi_4", "isc-iscb-platform-core"), e);
        }
    }

    /**
     * 获取任务导出的数据文件
     * 
     * @param jobId 任务ID
     * @return 文件列表
     */
    public static List<String> getFileBytesList(long jobId) {
        // Each attachment panel entry of the export job contributes its srcUrl as a string, so the
        // result holds URLs, not file bytes. A job with no exported files yields an empty list.
        List<Map<String, Object>> attachmentInfo = AttachmentUtil.getAttachmentPanelList("isc_export_file_job", jobId, "export_files");
        List<String> result = new ArrayList<>(attachmentInfo.size());
        for (Map<String, Object> attachment : attachmentInfo)
            result.add(D.s(attachment.get("srcUrl")));
        return result;
    }

    /**
     * 获取文件字节数组
     * 
     * @param url 文件url
     */
    public static byte[] getBytes(String url, long maxFileSize) {
        // Both streams are closed by try-with-resources. maxFileSize is passed to copyStream as
        // its limit, and any IOException is wrapped as DATA_FILE_STREAM_ERR.
        try (InputStream is = FileServiceFactory.getAttachmentFileService().getInputStream(url); ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            HttpDownloadFile.copyStream(is, baos, maxFileSize);
            return baos.toByteArray();
        } catch (IOException e) {
            throw DataFileError.DATA_FILE_STREAM_ERR.wrap(e);
        }
    }
}
