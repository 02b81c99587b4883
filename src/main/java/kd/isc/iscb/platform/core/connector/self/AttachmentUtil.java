/*
 * Moves attachments of business bills between the platform's attachment stores and an integration
 * staging table. Reading goes through getAttachmentList. It uses per-account caches of attachment
 * panel keys and attachment field names, filled lazily from form and entity metadata, and turns
 * each panel row or field entry into a plain map tagged PANEL or FIELD; deleteAttachments later
 * groups by those same map keys. Writing goes through saveTempToFileServer, which uploads a stream
 * under the attachment creator's context and upserts a staging record, while bindingAttachment
 * links already stored attachments to a bill's panels. MD5 digests of stored files decide whether
 * an attachment has changed.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.mq.broadcast.BroadcastService;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.FileNameUtils;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.platform.core.util.FileUtil;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.i.Hex;
import kd.isc.iscb.util.err.CommonError;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Pair;

public class AttachmentUtil {
    private final static String ENTITY_ISC_ATTACHMENT_TEMP = "isc_attachment_temp";
    private static final String ENTITY_BOS_ATTACHMENT = "bos_attachment";
    private static final String MD5 = "MD5";
    private final static Log logger = LogFactory.getLog(AttachmentUtil.class);
    /**
     * Account id, then entity number, then that entity's attachment panel keys; the outer level
     * keeps each account's entries apart so resetCache can drop one account at a time.
     */
    private final static ReadLockFreeMap<String, ReadLockFreeMap<String, List<String>>> attachmentPanelKeys = new ReadLockFreeMap<String, ReadLockFreeMap<String, List<String>>>();
    /**
     * Same two-level layout as attachmentPanelKeys, holding the names of attachment-type
     * properties instead of panel keys.
     */
    private final static ReadLockFreeMap<String, ReadLockFreeMap<String, List<String>>> attachmentFields = new ReadLockFreeMap<String, ReadLockFreeMap<String, List<String>>>();
    /**
     * Root of local temporary attachment files, resolved once from the JVM's user.home when the
     * class loads.
     */
    private final static String BASE_DIR = System.getProperty("user.home") + File.separator + "attachments";

    private AttachmentUtil() {
    }

    /**
     * Returns the cached panel keys for the entity in the current account, reading form metadata
     * on the first request.
     */
    public static List<String> getAttachmentPanelKeys(String entity) {
        String accountId = RequestContext.get().getAccountId();
        ReadLockFreeMap<String, List<String>> panelKeyMap = attachmentPanelKeys.get(accountId);
        if (panelKeyMap == null) {
            // putIfAbsent followed by get means that when two threads race, both end up using
            // whichever map was stored first.
            attachmentPanelKeys.putIfAbsent(accountId, new ReadLockFreeMap<String, List<String>>());
            panelKeyMap = attachmentPanelKeys.get(accountId);
        }
        List<String> keys = panelKeyMap.get(entity);
        if (keys == null) {
            // Metadata may be read by more than one thread for the same entity, but only the first
            // stored list is kept and returned.
            panelKeyMap.putIfAbsent(entity, getPanelKeysByEntity(entity));
            keys = panelKeyMap.get(entity);
        }
        return keys;
    }

    public static void resetCache() {
        String accountId = RequestContext.get().getAccountId();
        attachmentPanelKeys.remove(accountId);
        attachmentFields.remove(accountId);
        // Other nodes receive the account id and invoke resetCacheFromMq by its name, so renaming
        // that method breaks the broadcast.
        BroadcastService.broadcastMessageWithApp("iscb", AttachmentUtil.class.getName(), "resetCacheFromMq", new Object[]{accountId});
    }

    /**
     * Clears only this node's entries for the account and sends no further broadcast.
     */
    public static void resetCacheFromMq(String accountId) {
        attachmentPanelKeys.remove(accountId);
        attachmentFields.remove(accountId);
    }

    /**
     * Same lazy two-level caching as getAttachmentPanelKeys, filled from entity properties instead
     * of form controls.
     */
    private static List<String> getAttachmentFieldKeys(String entity) {
        String accountId = RequestContext.get().getAccountId();
        ReadLockFreeMap<String, List<String>> fieldKeyMap = attachmentFields.get(accountId);
        if (fieldKeyMap == null) {
            attachmentFields.putIfAbsent(accountId, new ReadLockFreeMap<String, List<String>>());
            fieldKeyMap = attachmentFields.get(accountId);
        }
        List<String> keys = fieldKeyMap.get(entity);
        if (keys == null) {
            fieldKeyMap.putIfAbsent(entity, getFieldKeysByEntity(entity));
            keys = fieldKeyMap.get(entity);
        }
        return keys;
    }

    /**
     * Panel attachments come first in the result, then field attachments, each in metadata order;
     * an entity with neither gives an empty list. A null entity is rejected before any cache is
     * touched.
     */
    public static List<Map<String, Object>> getAttachmentList(String entity, Object id) {
        if (entity == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("实体编码为空，无法获取附件元数据信息!", "AttachmentUtil_0", "isc-iscb-platform-core"));
        }
        List<Map<String, Object>> attachments = new ArrayList<Map<String, Object>>();
        for (String key : AttachmentUtil.getAttachmentPanelKeys(entity)) {
            attachments.addAll(getAttachmentPanelList(entity, id, key));
        }
        for (String field : AttachmentUtil.getAttachmentFieldKeys(entity)) {
            attachments.addAll(getAttachmentFieldList(entity, id, field));
        }
        return attachments;
    }

    public static List<Map<String, Object>> getAttachmentPanelList(String entity, Object id, String key) {
        List<Map<String, Object>> fileInfos = new ArrayList<Map<String, Object>>();
        ORM orm = ORM.create();

        // Rows must match the bill type, the bill id as a string and the panel key, so each call
        // returns one panel's rows.
        QFilter[] filters = new QFilter[]{
                new QFilter("FBillType", "=", entity), new QFilter("FInterID", "=", D.s(id)), new QFilter("fattachmentpanel", "=", key)
        };
        DynamicObjectCollection dynColl = orm.query(ENTITY_BOS_ATTACHMENT, filters);

        if (CollectionUtils.isEmpty(dynColl) == true) {
            return Collections.emptyList();
        }

        for (DynamicObject attachment : dynColl) {
            Map<String, Object> temp = new HashMap<String, Object>();
            temp.put("srcAttachId", attachment.get("id"));
            // A name 'report.pdf' with extension 'pdf' becomes 'report'; the extension goes
            // separately into 'type'.
            temp.put("name", attachment.getString("fattachmentname").replace("." + attachment.get("fextname"), ""));
            temp.put("type", attachment.get("fextname"));
            temp.put("bytes", attachment.get("fattachmentsize"));
            temp.put("desc", attachment.get("fdescription"));
            temp.put("srcUrl", attachment.get("ffileid"));
            temp.put("number", attachment.get("fnumber"));
            temp.put("srcBillId", attachment.get("finterid"));
            // The PANEL tag and srcAttachKey are the values classifyAttachments groups by when
            // deleting.
            temp.put("srcAttachType", "PANEL");
            temp.put("srcEntity", entity);
            temp.put("srcAttachKey", key);
            // The creator reference may be absent, in which case both creator entries are left out
            // of the map.
            DynamicObject creator = attachment.getDynamicObject("fcreatemen");
            if (creator != null) {
                temp.put("srcAttachCreator", creator.get("id"));
                temp.put("srcAttachCreatorNum", creator.get("number"));
            }
            temp.put("srcAttachCreateTime", attachment.get("fcreatetime"));
            fileInfos.add(temp);
        }
        return fileInfos;
    }

    private static List<String> getPanelKeysByEntity(String entity) {
        List<String> keys = new ArrayList<String>();
        // Reads the runtime form metadata and keeps the keys of attachment panel controls; these
        // are the values matched against fattachmentpanel when rows are queried.
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(entity, MetaCategory.Form), MetaCategory.Form);
        List<ControlAp<?>> items = formMeta.getItems();
        for (ControlAp<?> item : items) {
            if (item instanceof AttachmentPanelAp) {
                keys.add(item.getKey());
            }
        }
        return keys;
    }

    public static List<Map<String, Object>> getAttachmentFieldList(String entity, Object id, String field) {
        // Loads the whole bill once per field, so getAttachmentList loads it again for every
        // attachment field.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, entity);
        DynamicObjectCollection attCollection = (DynamicObjectCollection) bill.getDynamicObjectCollection(field);
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>(attCollection.size());
        for (DynamicObject relation : attCollection) {
            // Each row of the field's collection is a link whose fbasedataid holds the attachment
            // record itself.
            DynamicObject attDetail = (DynamicObject) relation.get("fbasedataid");
            Map<String, Object> temp = new HashMap<String, Object>();
            temp.put("srcAttachId", attDetail.get("id"));
            temp.put("srcUId", attDetail.get("uid"));
            temp.put("name", attDetail.getString("name").replace("." + attDetail.getString("type"), ""));
            temp.put("type", attDetail.getString("type"));
            temp.put("bytes", D.i(attDetail.get("size")));
            temp.put("desc", attDetail.getString("description"));
            temp.put("srcUrl", attDetail.getString("url"));
            temp.put("srcAttachType", "FIELD");
            temp.put("srcAttachKey", field);
            temp.put("srcEntity", entity);
            // The collection type's alias is kept so deleteAttachments can pass the binding table
            // to the field helper.
            temp.put("srcBindingTable", attCollection.getDynamicObjectType().getAlias());
            DynamicObject creator = attDetail.getDynamicObject("creator");
            if (creator != null) {
                temp.put("srcAttachCreator", creator.get("id"));
                temp.put("srcAttachCreatorNum", creator.get("number"));
            }
            temp.put("srcAttachCreateTime", attDetail.get("createtime"));
            result.add(temp);
        }
        return result;
    }

    private static List<String> getFieldKeysByEntity(String entity) {
        List<String> fields = new ArrayList<String>();
        // Only the properties of the main entity type are inspected.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        for (IDataEntityProperty property : entityType.getProperties()) {
            if (property instanceof AttachmentProp) {
                fields.add(property.getName());
            }
        }
        return fields;
    }

    /**
     * Returns true, meaning transfer again, unless both a checkFileId and a digest are given and
     * the stored file is found and matches. The id is looked up in bd_attachment first, then in
     * bos_attachment, whose url columns differ.
     */
    public static boolean isAttachmentChanged(Map<String, Object> attachment, String md5Code) {
        String checkFileId = D.s(attachment.get("checkFileId"));
        if (checkFileId != null && md5Code != null) {
            DynamicObject bd = BusinessDataServiceHelper.loadSingle("bd_attachment", "id, url",
                    new QFilter[]{
                            new QFilter("id", "=", D.l(checkFileId))
                    });
            if (bd != null) {
                return isAttachmentChanged(bd.getString("url"), md5Code);
            }

            DynamicObject bos = BusinessDataServiceHelper.loadSingle(ENTITY_BOS_ATTACHMENT, "id, ffileid",
                    new QFilter[]{
                            new QFilter("id", "=", D.l(checkFileId))
                    });
            if (bos != null) {
                return isAttachmentChanged(bos.getString("ffileid"), md5Code);
            }
            return true;
        }
        return true;
    }

    /**
     * exists() 调用异常时按文件存在处理
     *
     * @param url     文件路径
     * @param md5Code 待对比的 MD5
     * @return true 表示附件已改变；false 表示附件没改变
     */
    private static boolean isAttachmentChanged(String url, String md5Code) {
        // Starts as true so a failing exists() call still proceeds to hashing, where a download
        // failure then surfaces as an exception from getAttachmentMd5Code.
        boolean exists = true;
        try {
            exists = FileServiceFactory.getAttachmentFileService().exists(url);
        } catch (Exception e) {
            logger.warn("附件服务器exists方法访问异常，请检查附件服务器是否正确更新.", e);
        }
        if (exists) {
            String fileCode = getAttachmentMd5Code(url);
            // MD5为1d193b9064bb17abe3052b353aee13a0的附件视为非法附件，判定为已改变
            Charset utf8 = StandardCharsets.UTF_8;
            // The comparison is byte-exact, so md5Code must be hex text in the same letter case as
            // the computed digest.
            return !MessageDigest.isEqual(fileCode.getBytes(utf8), md5Code.getBytes(utf8)) || MessageDigest.isEqual(fileCode.getBytes(utf8), "1d193b9064bb17abe3052b353aee13a0".getBytes(utf8));
        }
        return true;
    }

    /**
     * Streams the file in 8 KB chunks, so memory use does not grow with file size; read errors are
     * rethrown wrapped, and the stream is closed on every path.
     */
    public static String getAttachmentMd5Code(String url) {
        MessageDigest md5 = getMd5Instance();
        byte[] buffer = new byte[8192];
        InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url);
        try {
            int length;
            while ((length = in.read(buffer)) != -1) {
                md5.update(buffer, 0, length);
            }
            return Hex.encode(md5.digest());
        } catch (IOException e) {
            throw CommonError.INPUT_READER_FAILURE.wrap(e);
        } finally {
            DbUtil.close(in);
        }
    }

    /**
     * Creates a fresh instance per call, since MessageDigest keeps state between update and
     * digest.
     */
    private static MessageDigest getMd5Instance() {
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance(MD5);
        } catch (NoSuchAlgorithmException e) {
            throw CommonError.NO_SUCH_HASH_ALGO.create(e, MD5);
        }
        return md5;
    }

    /**
     * Returns a path with a random name under BASE_DIR and ensures its directory exists; the file
     * itself is not created here.
     */
    public static File createTempFile(String type) {
        FileUtil.checkFilePath(BASE_DIR);
        File file = new File(BASE_DIR, getChild(type));
        File dir = file.getParentFile();
        // Checking exists first keeps mkdirs returning false for an already existing directory
        // from being treated as a failure.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IscBizException(String.format(ResManager.loadKDString("无法创建临时文件夹：%s", "AttachmentUtil_5", "isc-iscb-platform-core"), dir));
        }
        return file;
    }

    /**
     * For type 'pdf' this gives the 32 hex characters of a random UUID without dashes, followed by
     * '.pdf'.
     */
    private static String getChild(String type) {
        StringBuilder sb = new StringBuilder();
        sb.append(UUID.randomUUID().toString().replaceAll("-", "")).append('.').append(type);
        return sb.toString();
    }

    public static void saveTempToFileServer(InputStream input, long attachId, Map<String, Object> attachment, String tempName, long length) {
        String name = D.s(attachment.get("name"));
        String type = D.s(attachment.get("type"));
        // Avoids a doubled extension: name 'report' with type 'pdf' gives 'report.pdf', and name
        // 'report.pdf' is kept as it is.
        String fileName = (type != null && name.endsWith("." + type)) ? name : name + "." + type;
        String entity = D.s(attachment.get("tarEntity"));
        String desc = D.s(attachment.get("desc"));
        Timestamp attachCreateTime = D.t(attachment.get("attachCreateTime"));
        String attachCreatorId = D.s(attachment.get("attachCreator"));

        // A freshly generated id in the storage path keeps uploads that share a file name apart.
        long randId = IDService.get().genLongId();
        String appId = BizAppServiceHelp.getAppNumByAppId(BizAppServiceHelp.getAppIdByFormNum(entity));
        String path = FileNameUtils.getAttachmentFileName(RequestContext.get().getTenantId(), RequestContext.get().getAccountId(), appId, entity, randId, FileUtil.replaceSpeChar(fileName));

        FileItem item = new FileItem(fileName, path, input);
        item.setCreateNewFileWhenExists(true);
        RequestContext current = RequestContext.get();
        RequestContext newContext = null;
        try {
            // Upload and record run as the attachment's creator when a context is returned for
            // them, and that user's id is stored; otherwise the current user's id is recorded.
            newContext = wrapAttachContext(attachCreatorId, current);
            String url = FileServiceFactory.getAttachmentFileService().upload(item);
            String creatorId = newContext != null ? newContext.getUserId() : current.getUserId();
            saveTempAttachmentDetail(attachId, fileName, type, tempName, length, url, desc, attachCreateTime, creatorId);
        } finally {
            // The original context is put back only when one was switched, and this happens even
            // if the upload or the save throws.
            if (newContext != null) {
                RequestContextCreator.restoreForMQ(current);
            }
        }
    }

    /**
     * Any failure to build the creator's context becomes an IscBizException whose message names
     * that creator id.
     */
    public static RequestContext wrapAttachContext(String attachCreatorId, RequestContext current) {
        RequestContext newContext;
        try {
            newContext = ContextUtil.restoreAndGetContext(current, attachCreatorId);
        } catch (Exception e) {
            throw new IscBizException(String.format(ResManager.loadKDString("无法根据附件创建人“%1$s“构造上下文，原因：", "AttachmentUtil_8", "isc-iscb-platform-core"), attachCreatorId), e);
        }
        return newContext;
    }

    /**
     * Records no user-defined create time or creator.
     */
    public static void saveTempAttachmentDetail(long attachId, String fileName, String type, String tempName, long length, String url, String desc) {
        saveTempAttachmentDetail(attachId, fileName, type, tempName, length, url, desc, null, null);
    }

    /**
     * Upserts the staging row keyed by attachId: an existing row is loaded and overwritten,
     * otherwise a new one is created carrying that id. Every call stamps the current time and
     * state S, so a repeated save moves createtime forward.
     */
    public static void saveTempAttachmentDetail(long attachId, String fileName, String type, String tempName, long length, String url, String desc,
            Timestamp userDefinedCreateTime, String userDefinedCreatorId) {
        DynamicObject object = null;
        if (!QueryServiceHelper.exists(ENTITY_ISC_ATTACHMENT_TEMP, attachId)) {
            object = BusinessDataServiceHelper.newDynamicObject(ENTITY_ISC_ATTACHMENT_TEMP);
        } else {
            object = BusinessDataServiceHelper.loadSingle(attachId, ENTITY_ISC_ATTACHMENT_TEMP);
        }
        object.set("id", attachId);
        object.set("name", fileName);
        object.set("type", type);
        object.set("url", url);
        object.set("bytes", length);
        object.set("desc", desc);
        object.set("state", "S");
        object.set("createtime", D.t(new Date()));
        object.set("temp_name", tempName);
        object.set("usr_def_create_time", userDefinedCreateTime);
        object.set("usr_def_creator", userDefinedCreatorId);
        SaveServiceHelper.save(new DynamicObject[]{object});
    }

    /**
     * For each attachment panel of the entity, reads data under the panel key, which may be a list
     * of maps or one map with an id. A map without an id and a missing key are skipped, and any
     * other type is rejected.
     */
    public static void bindingAttachment(String entity, Map<String, Object> data, Object id) {
        List<String> keys = getAttachmentPanelKeys(entity);
        for (String key : keys) {
            Object o = data.get(key);
            if (o == null) {
                continue;
            }
            List<Map<String, Object>> attachments;
            if (o instanceof List) {
                attachments = (List<Map<String, Object>>) o;
            } else if (o instanceof Map) {
                Object pk1 = ((Map) o).get("id");
                if (pk1 == null) {
                    continue;
                } else {
                    attachments = Collections.singletonList((Map) o);
                }
            } else {
                throw new IscBizException(String.format(ResManager.loadKDString("附件详细信息应为列表类型，当前类型为%s",
                        "AttachmentUtil_6", "isc-iscb-platform-core"), o.getClass().getSimpleName()));
            }
            // Only the id of each map is passed on, and the bill is loaded again for every panel
            // key.
            List<Object> pks = attachments.stream().map(k -> k.get("id")).collect(Collectors.toList());
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, entity);
            Attachment attach = new AttachmentPanel(entity, key);
            attach.bind(bill, pks);
        }
    }

    /**
     * Groups by the pair (srcAttachType, srcAttachKey); for example, two PANEL maps on one panel
     * key and one FIELD map on a field give two groups. A null key fails the whole call before
     * anything is deleted.
     */
    private static Map<Pair<String, String>, List<Map<String, Object>>> classifyAttachments(List<Map<String, Object>> attachList) {
        Map<Pair<String, String>, List<Map<String, Object>>> classifiedMap = new HashMap<Pair<String, String>, List<Map<String, Object>>>();
        String key = null;
        String type = null;
        for (Map<String, Object> attach : attachList) {
            type = D.s(attach.get("srcAttachType"));
            key = D.s(attach.get("srcAttachKey"));
            if (key != null) {
                List<Map<String, Object>> list = classifiedMap.computeIfAbsent(new Pair<String, String>(type, key), k -> {
                    return new ArrayList<Map<String, Object>>();
                });
                list.add(attach);
            } else {
                throw new IllegalArgumentException(String.format(ResManager.loadKDString("根据type={%s}无法确定是面板附件还是字段附件.",
                        "AttachmentUtil_7", "isc-iscb-platform-core"), type));
            }
        }

        return classifiedMap;
    }

    /**
     * A null list means every attachment of the bill, while an empty list deletes nothing.
     */
    public static void deleteAttachments(String entity, Object pk, List<Map<String, Object>> attachmentList) {
        // 针对单据，先查询所有的关联附件
        if (attachmentList == null) {
            attachmentList = AttachmentUtil.getAttachmentList(entity, pk);
        }
        // attachmentList为空时，classifyAttachments(attachmentList)返回的MAP也为空，故不再做判断了
        Map<Pair<String, String>, List<Map<String, Object>>> pairListMap = classifyAttachments(attachmentList);
        String type = null;
        List<Map<String, Object>> attachments = null;
        for (Map.Entry<Pair<String, String>, List<Map<String, Object>>> entry : pairListMap.entrySet()) {
            Pair<String, String> pair = entry.getKey();
            type = pair.getA();
            attachments = entry.getValue();
            // Groups whose type is neither PANEL nor FIELD are left untouched.
            if ("PANEL".equals(type)) {
                int i = AttachmentUtil.deletePanelAttachments(attachments);
                logger.info(String.format("删除单据%s[%s]附件面板附件共%d个.", entity, pk.toString(), i));
            } else if ("FIELD".equals(type)) {
                String table = null;
                for (Map<String, Object> attachment : attachments) {
                    table = D.s(attachment.get("srcBindingTable"));
                    // Field attachments are removed one map at a time, using the binding table
                    // recorded when they were read.
                    AttachmentFieldServiceHelper.removeAttachments(entity, table, attachment);
                }
                logger.info(String.format("删除单据%s[%s]附件字段附件共%d个.", entity, pk.toString(), attachments.size()));
            }
        }
    }

    /**
     * Deletes bos_attachment rows one srcAttachId at a time and returns the sum of the counts the
     * delete service reports.
     */
    public static int deletePanelAttachments(List<Map<String, Object>> attachments) {
        long attachId = 0;
        int count = 0;
        for (Map<String, Object> attachment : attachments) {
            attachId = D.l(attachment.get("srcAttachId"));
            count += DeleteServiceHelper.delete(ENTITY_BOS_ATTACHMENT, new QFilter[]{new QFilter("id", "=", D.l(attachId))});
        }
        return count;
    }

    /**
     * The map's keys are taken as bos_attachment primary keys and deleted in one call; its values
     * are not used, and entity and pk appear only in the log.
     */
    public static void deletePanelAttachments(String entity, String pk, Map<String, Object> attachments) {
        // 针对单据
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(ENTITY_BOS_ATTACHMENT),
                attachments.keySet().toArray());
        logger.info(String.format("删除单据%s[%s]附件面板上附件共%d个.", entity, pk, attachments.size()));
    }

}
