/*
 * Imports serialized entity records, one JSON object per line, into the database. Records arrive
 * through a temp-file cache URL, an input stream or a string, are split into lines, and each line
 * is parsed into a map and passed to executeImport. executeImport runs this pipeline in order:
 * pre-handler, removal of user fields, conversion to a DynamicObject, optional default-filling,
 * post-handler, creator or modifier stamps, the "save" operation, then the after-save handler. The
 * schema-level entry points first compare the entity of the last record with the entity the
 * calling form requires, unless that record is marked "$isref".
 */
package kd.isc.iscb.platform.core.dts;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.UserProp;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.cache.PageCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.platform.core.dts.handler.AfterSaveHandler;
import kd.isc.iscb.platform.core.dts.handler.AfterSaveHandlerFactory;
import kd.isc.iscb.platform.core.dts.handler.PostHandler;
import kd.isc.iscb.platform.core.dts.handler.PostHandlerFactory;
import kd.isc.iscb.platform.core.dts.handler.PreHandler;
import kd.isc.iscb.platform.core.dts.handler.PreHandlerFactory;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.platform.core.util.ExportAndImportFormUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 导入动态实体
 */
public class ImportDynamicObject
{
    /**
     * Imports each URL in list order and reports progress to the page cache, which is null when
     * pageId is null. A failure is reported as progress index total - 1 together with the
     * exception, and the loop goes on. Example: with 3 URLs where the second fails,
     * refreshProgress(cache, 3, 2, e) is called and the third URL is still imported.
     */
    public static void asyncImportSchemas(String pageId, List<String> urlList, String entity)
    {
        PageCache pageCache = (pageId == null) ? null : new PageCache(pageId);
        int total = urlList.size();
        for (int i = 0; i < total; i++)
        {
            String url = urlList.get(i);
            try
            {
                importSchema(i, url, entity);
                ExportAndImportFormUtil.refreshProgress(pageCache, total, i, null);
            }
            catch (Exception e)
            {
                ExportAndImportFormUtil.refreshProgress(pageCache, total, total - 1, e);
            }
        }
    }

    /**
     * Stops at the first exception, which propagates to the caller; this method does nothing to
     * undo records imported from earlier URLs.
     */
    public static void importSchemas(List<String> urlList, String entity) throws IllegalImportException
    {
        for (int i = 0; i < urlList.size(); i++)
        {
            String url = urlList.get(i);
            importSchema(i, url, entity);
        }
    }

    /**
     * 导入方案（非异步调用）
     * @param attach 方案信息
     * @param entity 方案实体
     * @throws IllegalImportException
     */
    public static void importSchema(Map<String, Object> attach, String entity) throws IllegalImportException
    {
        // The name is used only in the mismatch message.
        String name = D.s(attach.get("name"));
        String url = D.s(attach.get("url"));
        try
        {
            List<String> dts = downloadStrFromCache(url);
            if (!dts.isEmpty() && !StringUtil.isEmpty(entity))
            {
                // Only the last line is checked, and it is treated as the root entity of the
                // schema.
                Map<String, Object> dtMap = (Map<String, Object>) Json.toObject(dts.get(dts.size() - 1));
                String realEntity = dtMap.get("$entityname").toString();
                boolean isref = D.x(dtMap.get("$isref"));
                // A reference record ("$isref" true) skips the check, as does a matching entity
                // name.
                if (!isref && !realEntity.equals(entity))
                {
                    String requireName = EntityMetadataCache.getDataEntityType(entity).getDisplayName().getLocaleValue();
                    String realName = EntityMetadataCache.getDataEntityType(realEntity).getDisplayName().getLocaleValue();
                    throw new IllegalImportException(
                            String.format(ResManager.loadKDString("该界面只能导入'%1$s'，方案[%2$s]是'%3$s'，无法导入。", "ImportDynamicObject_11", "isc-iscb-platform-core", new Object[0]), requireName, name,
                                    realName));
                }
                // Unlike the private overload, nothing is imported here when entity is empty or
                // the download yields no lines.
                innerImport(dts);
            }
        }
        catch (IOException e1)
        {
            // Only download failures are rewrapped here; IllegalImportException and import errors
            // propagate unchanged.
            throw new KDBizException(String.format(ResManager.loadKDString("方案从redis缓存%s中下载失败，无法导入！", "ImportDynamicObject_12", "isc-iscb-platform-core", new Object[0]), url));
        }
    }

    /**
     * 导入方案（异步调用），导入前校验根实体
     *
     * @param i          第i个方案
     * @param url        下载路径
     * @param requireEntity 表单所属实体
     * @throws IllegalImportException
     */
    private static void importSchema(int i, String url, String requireEntity) throws IllegalImportException
    {
        List<String> dts;
        try
        {
            // Validation runs before anything is saved, so a mismatched schema writes no records.
            dts = downloadStrFromCache(url);
            validateDts(i, dts, requireEntity);
        }
        catch (IOException e1)
        {
            throw new KDBizException(String.format(ResManager.loadKDString("方案从redis缓存%s中下载失败，无法导入！", "ImportDynamicObject_12", "isc-iscb-platform-core", new Object[0]), url));
        }
        // Kept outside the try so that import failures are not reported as download failures.
        innerImport(dts);
    }

    /**
     * 校验mainEntity,目前只校验最后一个根实体
     *
     * @param i             第i个方案
     * @param dts           待校验的动态对象
     * @param requireEntity 表单所属实体
     */
    private static void validateDts(int i, List<String> dts, String requireEntity) throws IllegalImportException
    {
        // 方案是空或者界面未指定实体，不校验根实体
        if (dts.isEmpty() || StringUtil.isEmpty(requireEntity)) return;
        // The last line is parsed again here; "$entityname" must be present or toString throws.
        Map<String, Object> dtMap = (Map<String, Object>) Json.toObject(dts.get(dts.size() - 1));
        String realEntity = dtMap.get("$entityname").toString();
        boolean isref = D.x(dtMap.get("$isref"));
        if (!isref && !realEntity.equals(requireEntity))
        {
            String requireName = EntityMetadataCache.getDataEntityType(requireEntity).getDisplayName().getLocaleValue();
            String realName = EntityMetadataCache.getDataEntityType(realEntity).getDisplayName().getLocaleValue();
            // i is zero-based, so i + 1 is the ordinal the user sees; i = 0 is reported as the 1st
            // schema.
            throw new IllegalImportException(String.format(ResManager.loadKDString("第%1$s个方案应导入的是%2$s(%3$s)，实际导入的是%4$s(%5$s)", "ImportDynamicObject_13", "isc-iscb-platform-core", new Object[0]), i + 1, requireEntity,
                    requireName, realEntity, realName));
        }
    }

    /**
     * @param dtsFileInputStream 带执行文件的输入流
     */
    public static void innerImport(InputStream dtsFileInputStream)
    {
        // Reads the whole stream as text, then follows the same path as the string overload.
        String dtsFileContent = NetUtil.readText(dtsFileInputStream);
        innerImport(dtsFileContent);
    }

    public static void innerImport(String dtsFileContent)
    {
        List<String> dts = toList(dtsFileContent);
        innerImport(dts);
    }

    public static void innerImport(String dtsFileContent, boolean override)
    {
        if (!override)
        {
            innerImport(dtsFileContent);
        }
        else
        {
            // With override, every record gets "$isref" false, so executeImport never returns
            // early for it and existing rows are saved again.
            List<String> dts = toList(dtsFileContent);
            for (String dt : dts)
            {
                Map<String, Object> dtMap = (Map<String, Object>) Json.toObject(dt);
                dtMap.put("$isref", Boolean.FALSE);
                executeImport(dtMap);
            }
        }
    }

    /**
     * 按行存储导出的文件，得到方案文件的所有动态对象，并存储到列表中
     *
     * @param s 方案文件的字符串
     * @return dts
     */
    public static List<String> toList(String s)
    {
        // Splits on '\n' and passes each slice to appendDynamicObject. Example "a\nb": j = 1 adds
        // "a", i becomes 2, the next search finds nothing, and the tail adds "b".
        int i = 0;
        int j = s.indexOf('\n');
        ArrayList<String> dts = new ArrayList<>(16);
        while (j > 0)
        {
            appendDynamicObject(dts, s, i, j);
            i = j + 1;
            j = s.indexOf('\n', i + 1);
        }
        // Adds the text after the last newline, or the whole string when the loop did not run.
        appendDynamicObject(dts, s, i, s.length());
        return dts;
    }

    /**
     * 逐行取动态对象
     *
     * @param dts 存储动态对象的列表
     * @param s   存储动态对象的字符串
     * @param i   每行开始
     * @param j   行结束
     */
    private static void appendDynamicObject(ArrayList<String> dts, String s, int i, int j)
    {
        // Only non-null results are added to the list.
        String o = D.s(s.substring(i, j));
        if (o != null)
        {
            dts.add(o);
        }
    }

    /**
     * 逐个把动态对象存入数据库
     */
    public static void innerImport(List<String> dts)
    {
        for (String dt : dts)
        {
            // Records are imported one at a time in file order, so a failure leaves the records
            // before it saved.
            Map<String, Object> dtMap = (Map<String, Object>) Json.toObject(dt);
            executeImport(dtMap);
        }
    }

    public static void executeImport(Map<String, Object> dtMap)
    {
        // Every record must carry the "$id" and "$entityname" keys.
        Object id = dtMap.get("$id");
        String entityName = dtMap.get("$entityname").toString();
        // The cast requires "$isref" to be present as a Boolean; a missing key fails before the
        // try block.
        boolean isref = (boolean) dtMap.get("$isref");
        // 若数据库中存在方案或表单
        boolean existed = DynamicObjectUtil.inDb(id, entityName);
        // 若为附属单据，已存在于数据库中，无需调整
        if (isref && existed) { return; }

        try
        {
            // 方案入库前的预处理
            MainEntityType entityType = preHandle(entityName, id, dtMap, existed);

            // Every user-typed field and its reference-id field are removed from the map, so user
            // values from the source are not imported; the creator and modifier are filled in
            // later from the current request.
            removeCreatorAndModifier(entityType, dtMap);
            DynamicObject object = DynamicObjectUtil.map2Object(entityName, dtMap);

            // Only retained entities have their non-retained fields overwritten with placeholder
            // values before saving.
            if(EntityAndFieldsFilter.isRetainEntity(entityName)){
                setDefaultValues(object, entityName);
            }

            postHandle(object);
            // Runs after the post-handler and just before the save, so the stamps it sets are the
            // values that get stored.
            restoreCreatorAndModifier(object, isref, id);
            executeSave(object);

            // 方案入库后的处理
            afterSaveHandle(object);
        }
        catch (Exception e)
        {
            // Any failure in the pipeline is rethrown with the entity's name and the cascaded
            // cause messages.
            String message = String.format(ResManager.loadKDString("导入%1$s出错，原因是：%2$s", "ImportDynamicObject_14", "isc-iscb-platform-core", new Object[0]),
                    CommonUtil.getEntityName(entityName), StringUtil.getCascadeMessage(e));
            throw new IscBizException(message,  e);
        }

    }

    private static void afterSaveHandle(DynamicObject object)
    {
        // The handler is looked up by the saved object's entity name; a null handler means there
        // is no after-save step.
        String entityName = object.getDataEntityType().getName();

        AfterSaveHandler afterSaveHandler = AfterSaveHandlerFactory.get(entityName);

        if (afterSaveHandler != null) { afterSaveHandler.handle(object); }
    }

    private static MainEntityType preHandle(String entityName, Object id, Map<String, Object> dtMap, boolean existed)
    {
        // The entity type is returned even when no pre-handler is registered, because later steps
        // need it.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        PreHandler preHandler = PreHandlerFactory.get(entityName);
        if (preHandler != null)
        {
            // 处理传过来的参数
            preHandler.handle(dtMap, entityType);
            // The handler first sees the incoming map, then, for an existing row, the currently
            // stored object loaded by id.
            if (existed)
            {
                DynamicObject object = BusinessDataServiceHelper.loadSingle(id, entityName);
                preHandler.handle(object);
            }
        }
        return entityType;
    }

    /**
     * 不修改创建人和修改人
     *
     * @param entityType 实体类型
     * @param dtMap      动态对象转成的map
     */
    private static void removeCreatorAndModifier(EntityType entityType, Map<String, Object> dtMap)
    {
        // Checks every top-level property, so a record may have several user fields removed.
        DataEntityPropertyCollection properties = entityType.getProperties();
        for (IDataEntityProperty property : properties)
        {
            if (property instanceof UserProp)
            {
                dtMap.remove(property.getName());
                dtMap.remove(((UserProp) property).getRefIdPropName());
            }
        }
    }

    private static void postHandle(DynamicObject o)
    {
        // The registry maps an entity name to a type name, and the handler is a shared singleton
        // instance of that type.
        if (o == null) { return; }
        String entityName = o.getDataEntityType().getName();
        Map<String, String> handlers = PostHandlerFactory.getHandlers();
        String type = handlers.get(entityName);
        if (type != null)
        {
            PostHandler postHandler = (PostHandler) TypesContainer.getOrRegisterSingletonInstance(type);
            postHandler.handle(o);
        }
    }

    /**
     * 对非保留字段设置默认值。
     *
     * @param object
     * @param entityName
     */
    public static void setDefaultValues(DynamicObject object, String entityName)
    {
        // 1、使用 retain 字段集合，对其它字段处理；
        // 2、除主键 id 和 多语言字段外的 非日期字段，设置值；
        // 3、基础资料、明细设置为 0；布尔设置为 false；数值型和整型设置为0；其它，设置为空格；
        Set<String> retainFields = (Set<String>) EntityAndFieldsFilter.getRetainMap().get(entityName);
        // Expects the retain map to hold a set for entityName; a missing entry would make
        // retainFields null. Example: an unretained BooleanProp becomes false, a LongProp becomes
        // 0 and a text field becomes " ".
        DataEntityPropertyCollection propeties = object.getDynamicObjectType().getProperties();
        for (IDataEntityProperty property : propeties)
        {
            String field = property.getName();
            // Skipped fields keep their imported values: the id, the field named
            // multilanguagetext, every retained field and any DateTimeProp.
            if ("id".equals(field) || "multilanguagetext".equals(field) || retainFields.contains(field)
                    || property instanceof DateTimeProp)
            {
                continue;
            }
            // 基础资料设置为0
            if (property instanceof BasedataProp || property instanceof EntryProp
                    || property instanceof MulBasedataProp)
            {
                // Reference and entry fields are set to the integer 0.
                object.set(field, Integer.valueOf(0));
            }
            // 布尔设置为false
            else if (property instanceof BooleanProp)
            {
                object.set(field, Boolean.FALSE);
            }
            // 数值、整型设置为0
            else if (property instanceof DecimalProp || property instanceof LongProp)
            {
                object.set(field, Integer.valueOf(0));
            }
            // 其它字段设置为空格
            else
            {
                // Any type not matched above, for example a text field, gets a single space.
                object.set(field, " ");
            }
        }
    }

    /**
     * 保存单据
     */
    private static void executeSave(DynamicObject object)
    {
        // A null object is silently not saved.
        if (object != null)
        {
            String entityName = object.getDataEntityType().getName();
            OperateOption option = getOption();
            OperationResult result = OperationServiceHelper.executeOperate("save", entityName, new DynamicObject[]{object},
                    option);
            // The operation result is passed to CommonUtil.check before returning.
            CommonUtil.check(result);
        }
    }

    /**
     * 确保 admin 用户保存，自动跳过 权限 校验；
     */
    public static OperateOption getOption()
    {
        OperateOption option = OperateOption.create();
        // Only the user id "1" gets the three variables that skip rights and data-permission
        // checks; any other user gets a plain option.
        if ("1".equals(RequestContext.get().getUserId()))
        {
            option.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
            option.setVariableValue("skipCheckDataPermission", String.valueOf(Boolean.TRUE));
            option.setVariableValue("skipCheckSpecialDataPermission", String.valueOf(Boolean.TRUE));
        }

        return option;
    }

    /**
     * 新增和修改时，创建人、创建时间、修改人、修改时间要做对应处理
     */
    private static void restoreCreatorAndModifier(DynamicObject o, boolean isRef, Object id)
    {
        DataEntityPropertyCollection collection = o.getDataEntityType().getProperties();
        // Existence is checked again at this point. A new row gets creator stamps; an existing
        // non-reference row gets modifier stamps. The existing-reference case never arrives from
        // executeImport, which returns early for it.
        if (!DynamicObjectUtil.inDb(id, o.getDynamicObjectType().getName()))
        {
            setCreator(o, collection);
        }
        else if (!isRef)
        {
            setModifier(o, collection);
        }
    }

    /**
     * 方案已经存在，保存的时候设置修改人和修改时间
     *
     * @param o          方案动态实体
     * @param collection 属性集合
     */
    private static void setModifier(DynamicObject o, DataEntityPropertyCollection collection)
    {
        for (IDataEntityProperty property : collection)
        {
            if (property instanceof ModifierProp)
            {
                // The current request's user id is stored directly as the modifier value.
                o.set(property.getName(), RequestContext.get().getUserId());
            }
            if (property instanceof ModifyDateProp)
            {
                // Uses the server's local clock at save time.
                o.set(property.getName(), Timestamp.valueOf(LocalDateTime.now()));
            }
        }
    }

    /**
     * 方案不存在，保存的时候设置创建人和创建时间
     *
     * @param o          方案动态实体
     * @param collection 属性集合
     */
    private static void setCreator(DynamicObject o, DataEntityPropertyCollection collection)
    {
        for (IDataEntityProperty property : collection)
        {
            if (property instanceof CreaterProp)
            {
                // The current request's user id becomes the creator of the new row.
                o.set(property.getName(), RequestContext.get().getUserId());
            }
            if (property instanceof CreateDateProp)
            {
                // Uses the server's local clock at save time, like setModifier.
                o.set(property.getName(), Timestamp.valueOf(LocalDateTime.now()));
            }
        }
    }

    public static List<String> downloadStrFromCache(String cacheUrl) throws IOException
    {
        // The URL must have a query string whose parameters are each "key=value". Example
        // "...?configKey=k&id=5" yields {configKey=k, id=5}, and these two values select the
        // cached file.
        TempFileCacheDownloadable downLoad = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        String[] queryParams = new URL(cacheUrl).getQuery().split("&");

        Map<String, String> downloadFileParams = new HashMap<>(queryParams.length);
        for (String queryParam : queryParams)
        {
            // A parameter without '=' makes p[1] throw; a later duplicate key overwrites an
            // earlier one.
            String[] p = queryParam.split("=");
            // 键值对
            downloadFileParams.put(p[0], p[1]);
        }

        TempFileCacheDownloadable.Content content = downLoad.get(downloadFileParams.get("configKey"),
                downloadFileParams.get("id"));
        List<String> dts = new ArrayList<>();
        try (InputStream in = new BufferedInputStream(content.getInputStream()))
        {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(2048);

            // Splitting on the '\n' byte before decoding is sound for UTF-8, because that byte
            // never occurs inside a multi-byte character. Empty lines between newlines are added
            // as empty strings, and '\r' stays in the text.
            for (int temp = in.read(); temp >= 0; temp = in.read())
            {
                if (temp != '\n')
                {
                    buffer.write(temp);
                }
                else
                {
                    dts.add(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
                    buffer = new ByteArrayOutputStream(2048);
                }
            }
            // A final line with no trailing newline is kept; a trailing newline does not add an
            // empty entry.
            if (buffer.size() > 0)
            {
                dts.add(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
            }
        }
        return dts;
    }

}
