/*
 * Reads, downloads, compares and binds attachments of remote bills through the remote web API,
 * using the BOS_Attachment form as the store of attachment records. Attachment lists come from
 * ExecuteBillQuery, filtered by bill id and form id, and each row is turned into a file-info map
 * by column position. Downloads go chunk by chunk through AttachmentDownLoad, which
 * isAttachmentChanged uses to compare an MD5 digest. Binding reads the bill's current attachment
 * records and builds one BatchSave model per incoming attachment id, either an update or a create.
 * It also builds a blanking model for each leftover record or record with no file id, then sends
 * all models in one call. Temporary attachment records are found by a 64-bit hash of the file id,
 * the same key the upload stream uses.
 */
package kd.isc.iscb.platform.core.connector.k3cloud.attachment;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.k3cloud.CheckResult;
import kd.isc.iscb.platform.core.connector.k3cloud.K3CloudProxyContext;
import kd.isc.iscb.platform.core.connector.k3cloud.cookie.CookieCache;
import kd.isc.iscb.platform.core.connector.k3cloud.metadata.K3CloudUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.i.Hex;
import kd.isc.iscb.util.err.CommonError;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.NetUtil;

public class K3CloudAttachmentUtil {

    private static final Log log = LogFactory.getLog(K3CloudAttachmentUtil.class);
    private static final String MD5 = "MD5";
    /**
     * Entity holding the temporary attachment details saved after upload and read back when
     * binding.
     */
    public static final String ENTITY_ISC_ATTACHMENT_TEMP = "isc_attachment_temp";

    public static List<Map<String, Object>> getAttachmentList(K3CloudProxyContext ctx, Object billId, String formId) {
        String url = ctx.getRemoteURL() + "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.ExecuteBillQuery.common.kdsvc";
        // Column order matters: getFileInfo reads these values by position 0 to 6.
        String fieldKeys = "FFileId,FAttachmentName,FExtName,FAttachmentSize,FAttachmentDes,FCreateTime,FCreateMen";
        Map<String, Object> param = new HashMap<>(4);
        param.put("FormId", "BOS_Attachment");
        param.put("FieldKeys", fieldKeys);
        param.put("FilterString", "FInterID = \'" + billId + "\' and FBillType = \'" + formId + "\'");
        List<Object> params = Collections.singletonList(param);

        // The checked response is treated as rows, each a list of column values in FieldKeys
        // order.
        Object response = NetUtil.asyncHttpInvoke(url, K3CloudUtil.getRequestParams(params), CookieCache.get(ctx.getConfig()));

        CheckResult checkResult = new CheckResult(ctx, params, url);
        @SuppressWarnings("unchecked")
        List<List<Object>> attachments = (List<List<Object>>)checkResult.check(response);
        return getFileInfos(billId, attachments);
    }


    public static List<Map<String, Object>> getFileInfos(Object billId, List<List<Object>> attachments) {
        // An empty result gives an immutable empty list.
        if (ObjectUtils.isEmpty(attachments)) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> fileInfos = new ArrayList<>(attachments.size());
        for (List<Object> attachment : attachments) {
            Map<String, Object> fileInfo = getFileInfo(billId, attachment);
            fileInfos.add(fileInfo);
        }
        return fileInfos;
    }

    private static Map<String, Object> getFileInfo(Object billId, List<Object> attachment) {
        Map<String, Object> fileInfo = new HashMap<>(12);
        fileInfo.put("srcBillId", billId);
        fileInfo.put("srcAttachId", attachment.get(0));

        // Keeps only the text before the first dot, e.g. report.v2.pdf becomes report.
        String fileName = D.s(attachment.get(1));
        if (null != fileName) {
            String[] names = fileName.split("\\.");
            fileName = names[0];
        }

        String fileType = D.s(attachment.get(2));
        if (fileType != null) {
            // A leading dot is stripped by taking the piece after it: .pdf becomes pdf, .tar.gz
            // becomes tar, and pdf stays as is.
            if (fileType.startsWith(".")) {
                String[] type = fileType.split("\\.");
                fileType = type[1];
            }
        }

        fileInfo.put("name", fileName);
        fileInfo.put("type", fileType);

        // The query reports size in kilobytes, which is turned into bytes as a double, e.g. 2.5
        // becomes 2560.0.
        double kb = Double.parseDouble(D.s(attachment.get(3)));
        fileInfo.put("bytes", kb * 1024);

        fileInfo.put("desc", attachment.get(4));
        fileInfo.put("srcAttachCreateTime", attachment.get(5));
        fileInfo.put("srcAttachCreator", attachment.get(6));
        return fileInfo;
    }

    /**
     * Downloads one chunk of a remote file starting at startIndex; the Result map holds FilePart,
     * IsLast and the next StartIndex, which isAttachmentChanged loops on.
     */
    public static Map<String, Object> retrieveAttachment(K3CloudProxyContext ctx, String attachmentId, int startIndex) {
        String attachmentInURL = ctx.getRemoteURL() + "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.AttachmentDownLoad.common.kdsvc";
        Map<String, Object> param = new HashMap<>(2);

        Map<String, Object> fileId = new HashMap<>(2);
        param.put("data", fileId);
        fileId.put("FileId", attachmentId);
        fileId.put("StartIndex", startIndex);

        // Taken before the call so parseResult can log the elapsed time.
        long begin = System.currentTimeMillis();
        Map<String, Object> response = (Map<String, Object>)NetUtil.httpInvoke(attachmentInURL, param, "UTF-8", CookieCache.get(ctx.getConfig()));
        return parseResult(attachmentInURL, param, begin, response);
    }

    /**
     * Logs the call with its elapsed time, then returns the Result map only when
     * ResponseStatus.IsSuccess is true; otherwise throws with the request parameters and the
     * result.
     */
    public static Map<String, Object> parseResult(String attachmentInURL, Map<String, Object> param, long begin, Map<String, Object> response) {
        long end = System.currentTimeMillis();
        log.info("K3CloudAttachmentUtil，调用星空接口:{},入参:{},耗时:{}ms.", attachmentInURL, param, end - begin);

        Map<String, Object> result = (Map<String, Object>)response.get("Result");

        Map<String, Object> status = (Map<String, Object>)result.get("ResponseStatus");
        boolean isSuccess = D.x(status.get("IsSuccess"));
        if (isSuccess) {
            return result;
        }
        throw new IscBizException(String.format(ResManager.loadKDString("调用星空附件下载接口失败，入参是：%1$s，返回结果是：%2$s", "K3CloudAttachmentUtil_7", "isc-iscb-platform-core", new Object[0]), D.s(param), result));
    }


    /**
     * Returns true when the stored file id or the expected MD5 is missing, when the downloaded
     * content's MD5 differs, or when any error occurs; false only when the digests match.
     */
    public static boolean isAttachmentChanged(K3CloudProxyContext ctx, Map<String, Object> fileInfo, String md5Code) {
        String attachmentId = D.s(fileInfo.get("checkFileId"));
        if (attachmentId == null || md5Code == null) {
            return true;
        }
        try {
            MessageDigest md5Instance = getMd5Instance();
            boolean last = false;
            int index = 0;
            while (!last) {
                Map<String, Object> result = retrieveAttachment(ctx, attachmentId, index);
                last = D.x(result.get("IsLast"));
                // The next request starts at the StartIndex the server returns, not at a locally
                // counted offset.
                index = D.i(result.get("StartIndex"));
                String dataStr = D.s(result.get("FilePart"));
                // A chunk without FilePart adds nothing to the digest.
                if (dataStr != null) {
                    byte[] data = Base64.getDecoder().decode(dataStr);
                    md5Instance.update(data);
                }
            }
            // md5Code must match the Hex.encode output exactly, including letter case, to count as
            // unchanged.
            String hashCode = Hex.encode(md5Instance.digest());
            return !md5Code.equals(hashCode);
        } catch (Exception e) {
            log.warn("判断星空附件是否变化时出错，错误原因：" + e);
            return true; // 出错时按已变化处理
        }
    }

    /**
     * Java platforms must support MD5, so this branch is not expected in practice; it wraps the
     * error as NO_SUCH_HASH_ALGO.
     */
    private static MessageDigest getMd5Instance() {
        try {
            return MessageDigest.getInstance(MD5);
        } catch (NoSuchAlgorithmException e) {
            throw CommonError.NO_SUCH_HASH_ALGO.create(e, MD5);
        }
    }

    /**
     * Binding runs only when the Model carries a $file_list list; any other value, or none, leaves
     * the bill's attachments alone, and only in the list case is a missing bill id an error.
     */
    public static void bindAttachment(K3CloudProxyContext ctx, String formId, Object billId, Map<String, Object> data) {
        @SuppressWarnings("unchecked")
        Map<String, Object> model = (Map<String, Object>)data.get("Model");
        Object fileList = model.get("$file_list");
        if (fileList instanceof List) {
            if (billId == null) {
                throw new IscBizException(String.format(ResManager.loadKDString("同步单据：【%s】附件时，单据id为空。问题排查：", "K3CloudAttachmentUtil_10", "isc-iscb-platform-core", new Object[0]), formId) + '\n'
                        + String.format(ResManager.loadKDString("1、请确认单据是否保存/更新成功。", "K3CloudAttachmentUtil_11", "isc-iscb-platform-core", new Object[0])) + '\n'
                        + String.format(ResManager.loadKDString("2、调用星空该单据的WEBAPI保存接口时是否会默认返回Id信息。", "K3CloudAttachmentUtil_13", "isc-iscb-platform-core", new Object[0])));
            }
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> attachInfos = (List<Map<String, Object>>)fileList;
            bind(ctx, formId, billId, attachInfos);
        }
    }

    private static void bind(K3CloudProxyContext ctx, String formId, Object billId, List<Map<String, Object>> attachInfos) {
        // All binding and unbinding models for the bill go to BOS_Attachment in one BatchSave
        // call.
        String bindAttachmentURL = ctx.getRemoteURL() + "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.BatchSave.common.kdsvc";
        List<Object> model = getModel(ctx, formId, billId, attachInfos);
        Map<String, Object> params = getBindParams(model);
        @SuppressWarnings("unchecked")
        Map<String, Object> response = (Map<String, Object>)NetUtil.httpInvoke(bindAttachmentURL, params, "UTF-8", CookieCache.get(ctx.getConfig()));
        parseBindResult(params, response);
    }

    @SuppressWarnings("unchecked")
    public static void parseBindResult(Map<String, Object> params, Map<String, Object> response) {
        // Only a Map Result is checked; a response of any other shape is accepted without error.
        Object result = response.get("Result");
        if (result instanceof Map) {
            Map<String, Object> responseStatus = (Map<String, Object>)((Map<String, Object>)result).get("ResponseStatus");
            boolean success = D.x(responseStatus.get("IsSuccess"));
            if (!success) {
                throw new IscBizException(String.format(ResManager.loadKDString("调用星空附件绑定接口失败，入参是%1$s，返回结果是：%2$s", "K3CloudAttachmentUtil_9", "isc-iscb-platform-core", new Object[0]), D.s(params), responseStatus));
            }
        }
    }


    public static Map<String, Object> getBindParams(List<Object> model) {
        Map<String, Object> data = new HashMap<>(2);
        data.put("Model", model);

        Map<String, Object> params = new HashMap<>(2);
        params.put("FormId", "BOS_Attachment");
        params.put("data", data);
        return params;
    }

    /**
     * Example: existing records A (file f1), B (f2) and C (no file) with incoming ids f1 and f3
     * give an update of A, a new row for f3, and blanking models for B and C.
     */
    private static List<Object> getModel(K3CloudProxyContext ctx, String formId, Object billId, List<Map<String, Object>> attachInfos) {
        List<K3AttachmentInfo> attachments = getK3AttachmentInfos(ctx, formId, billId);
        List<K3AttachmentInfo> validList = new ArrayList<>(attachments.size());
        List<K3AttachmentInfo> invalidList = new ArrayList<>(attachments.size());
        initAttachInfoList(attachments, validList, invalidList);

        List<Object> models = new ArrayList<>(12);
        Collection<K3AttachmentInfo> remainShouldUnbindAttachments = bindAttachments(formId, billId, attachInfos, validList, models);
        // Records whose file id was not among the incoming attachments are unbound together with
        // those that have no file id.
        invalidList.addAll(remainShouldUnbindAttachments);

        unBindAttachments(formId, invalidList, models);
        return models;
    }

    private static void initAttachInfoList(List<K3AttachmentInfo> attachments, List<K3AttachmentInfo> validList,
                                           List<K3AttachmentInfo> invalidList) {
        for (K3AttachmentInfo attachmentInfo : attachments) {
            String fileid = attachmentInfo.getFileid();
            if (fileid != null) {
                validList.add(attachmentInfo);
            } else {
                invalidList.add(attachmentInfo);
            }
        }
    }

    private static List<K3AttachmentInfo> getK3AttachmentInfos(K3CloudProxyContext ctx, String formId, Object billId) {
        String url = ctx.getRemoteURL() + "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.ExecuteBillQuery.common.kdsvc";
        String fieldKeys = "FID,FFileId";
        Map<String, Object> param = new HashMap<>(4);
        param.put("FormId", "BOS_Attachment");
        param.put("FieldKeys", fieldKeys);
        param.put("FilterString", "FInterID = \'" + billId + "\' and FBillType = \'" + formId + "\'");
        List<Object> params = Collections.singletonList(param);

        Object response = NetUtil.asyncHttpInvoke(url, K3CloudUtil.getRequestParams(params), CookieCache.get(ctx.getConfig()));

        CheckResult checkResult = new CheckResult(ctx, params, url);
        @SuppressWarnings("unchecked")
        List<List<Object>> check = (List<List<Object>>)checkResult.check(response);

        List<K3AttachmentInfo> attachments = new ArrayList<>(check.size());
        for (List<Object> obj : check) {
            // Rows follow the FieldKeys order: FID first, then FFileId.
            String fid = D.s(obj.get(0));
            String fileid = D.s(obj.get(1));
            attachments.add(new K3AttachmentInfo(fid, fileid));
        }
        return attachments;
    }


    public static Collection<K3AttachmentInfo> bindAttachments(String formId, Object billId,
                                                               List<Map<String, Object>> attachInfos,
                                                               List<K3AttachmentInfo> attachmentInfos, List<Object> models) {
        // Matched records are removed from this map, so what remains at the end are existing
        // records to unbind.
        Map<String, K3AttachmentInfo> fileIdToInfo = makeFileIdToInfoMap(attachmentInfos);
        Set<String> attachIdSet = new HashSet<>(attachInfos.size());
        for (Map<String, Object> attachInfo : attachInfos) {
            String attachId = D.s(attachInfo.get("attachId"));
            // Only the first occurrence of an attachment id gets a model.
            if (attachIdSet.contains(attachId)) {
                continue; // 重复的附件
            }
            attachIdSet.add(attachId);

            Map<String, Object> model = new HashMap<>(12);
            models.add(model);
            K3AttachmentInfo info = fileIdToInfo.remove(attachId);
            // A match reuses the existing FID so the save updates that record with a modify time;
            // otherwise a new record gets a create time.
            if (info != null) { // 附件已存在
                model.put("FID", info.getFid());
                model.put("FModifyTime", new Timestamp(System.currentTimeMillis()));
            } else {
                model.put("FCreateTime", new Timestamp(System.currentTimeMillis()));
            }
            // The temp record is found by the same hashed id the upload stream used when saving
            // it.
            DynamicObject attachmentTemp = BusinessDataServiceHelper.loadSingle(getAttachTempId(attachId), ENTITY_ISC_ATTACHMENT_TEMP);

            model.put("FFileId", attachId);
            model.put("FAttachmentName", attachmentTemp.getString("name"));
            model.put("FBillType", formId);
            model.put("FInterID", billId);
            // The temp record stores bytes but the remote field takes kilobytes, e.g. 2560 bytes
            // become 2.5.
            model.put("FAttachmentSize", Double.parseDouble(attachmentTemp.getString("bytes")) / 1024.0);
            // The stored type has no dot, so one is added, e.g. pdf becomes .pdf.
            model.put("FExtName", '.' + attachmentTemp.getString("type"));
            model.put("FEntrykey", " ");
            model.put("FEntryinterId", "-1");

            // A user-defined creation time, when present, replaces the current time and is also
            // set on updates.
            if (D.t(attachmentTemp.get("usr_def_create_time")) != null) {
                model.put("FCreateTime", D.t(attachmentTemp.get("usr_def_create_time")));
            }
            // A user-defined creator is sent as a nested object under FUserID.
            if (D.s(attachmentTemp.get("usr_def_creator")) != null) {
                Map<String, Object> map = new HashMap<>();
                map.put("FUserID", D.s(attachmentTemp.get("usr_def_creator")));
                model.put("FCreateMen", map);
            }
        }
        return fileIdToInfo.values();
    }

    private static Map<String, K3AttachmentInfo> makeFileIdToInfoMap(List<K3AttachmentInfo> attachmentInfos) {
        // When two records share a file id, the later one replaces the earlier in this map.
        Map<String, K3AttachmentInfo> fileIdToInfo = new HashMap<>(attachmentInfos.size());
        for (K3AttachmentInfo attachmentInfo : attachmentInfos) {
            fileIdToInfo.put(attachmentInfo.getFileid(), attachmentInfo);
        }
        return fileIdToInfo;
    }

    /**
     * Turns an attachment id into a temp record id with the 64-bit murmur hash of its UTF-8 bytes,
     * passed through Math.abs; upload and binding both use it to reach the same record.
     */
    public static long getAttachTempId(String attachId) {
        return Math.abs(Hash.mur64(attachId.getBytes(StandardCharsets.UTF_8)));
    }

    public static void unBindAttachments(String formId, List<K3AttachmentInfo> unbindList, List<Object> models) {
        for (K3AttachmentInfo info : unbindList) {
            // Each model keeps the record's FID so the batch save rewrites that existing row,
            // blanking its file id, name, bill id and extension and setting its size to 0.
            Map<String, Object> model = new HashMap<>(12);
            models.add(model);
            model.put("FID", info.getFid());
            model.put("FFileId", " ");
            model.put("FAttachmentName", " ");
            model.put("FBillType", formId);
            model.put("FInterID", " ");
            model.put("FAttachmentSize", 0);
            model.put("FExtName", " ");
            model.put("FModifyTime", new Timestamp(System.currentTimeMillis()));
            model.put("FEntrykey", " ");
            model.put("FEntryinterId", "-1");
        }
    }

    /**
     * Builds a map from each row's second column to its first; later rows with the same key
     * replace earlier ones.
     */
    @SuppressWarnings("unchecked")
    public static Map<Object, Object> parseGetAttachmentResult(K3CloudProxyContext ctx, String url, List<Object> params, Object response) {
        CheckResult checkResult = new CheckResult(ctx, params, url);
        List<List<Object>> attachments = (List<List<Object>>)checkResult.check(response);
        Map<Object, Object> attachmentMap = new HashMap<>(attachments.size());
        for (List<Object> attachment : attachments) {
            attachmentMap.put(attachment.get(1), attachment.get(0));
        }
        return attachmentMap;
    }

}
