/*
 * Sorts a batch of import rows into inserts and updates with as few queries as possible, and
 * decides beforehand whether a batch qualifies for that treatment. matchesBatchMode needs the
 * tenant switch, no more than one candidate field under "$", a candidate of primary-key, integer
 * or text type, and rows whose keys are either all empty or all filled. classifyBatchData keys
 * each row by its cast primary key (or a random UUID), moves rows whose ids exist to updateList
 * with one query, then matches the rest by the first candidate field with one load and sends what
 * remains to insertList. Rows are changed in place: a matched row gets the target primary key, and
 * a row with an uncastable key loses it and gains "#warn".
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.login.utils.SystemPropertyUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.Assert;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

public class BatchExecutor {

    private BatchExecutor() {
        // 禁止无意义的new
    }


    /**
     * <h3>运行/测试数据满足批量模式</h3>
     * <p>满足{@link #classifyBatchData}的条件。</p>
     *
     * @param entity      WriteEntity中的实体标识
     * @param batch       要导入的数据列表
     * @param judgeFields 候选字段列表
     * @param pk          实体主键
     * @return  是否是批量模式
     */
    public static boolean matchesBatchMode(String entity, List<Map<String, Object>> batch, Map<String, List<String>> judgeFields, String pk) {
        // Batch mode is off unless the tenant property ISC_BATCH_QUERY_CLASSIFY passes D.x for the
        // current tenant.
        if (!D.x(SystemPropertyUtils.getProptyByTenant("ISC_BATCH_QUERY_CLASSIFY", RequestContext.get().getTenantId())))
            return false;

        List<String> fields = judgeFields.get("$");
        // More than one candidate field rejects batch mode, since classification later matches on
        // a single field.
        if (fields == null || fields.size() > 1)
            return false;

        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        if (!isSimpleField(entityType, fields.get(0)))
            return false;

        return isFormattedBatchData(batch, entityType, pk);
    }

    private static boolean isSimpleField(MainEntityType entityType, String field) {
        // A field unknown to the entity yields null, which fails every instanceof test, so it is
        // not simple.
        DynamicProperty p = entityType.getProperty(field);
        return p instanceof PKFieldProp
                || p instanceof IntegerProp
                || p instanceof TextProp;
    }

    private static boolean isFormattedBatchData(List<Map<String, Object>> batch, MainEntityType entityType, String pk) {
        int i = 0, j = 0;
        DynamicProperty pkField = entityType.getProperty(pk);
        // Any key property other than VarcharProp, including a missing one, is tested as a number.
        boolean isLong = !(pkField instanceof VarcharProp);
        for (Map<String, Object> map : batch) {
            Object o = map.get(pk);
            // i counts rows with an empty key and j rows with a filled one. For keys 0, 0, 5 the
            // third row makes i=2 and j=1, so the batch is rejected. An empty batch returns true.
            if (isEmpty(o, isLong))
                i += 1;
            else
                j += 1;
            //数据同时存在就不是批量模式
            if (i >= 1 && j >= 1)
                return false;
        }
        return true;
    }

    private static boolean isEmpty(Object value, boolean isLong) {
        // For numeric keys, empty means D.l gives 0L, so a key of 0 counts as absent. For varchar
        // keys, empty means D.s gives null.
        return isLong
                ? D.l(value) == 0L
                : D.s(value) == null;
    }


    /**
     * <h3>批量数据识别分类</h3>
     *
     * <p>避免多次循环查询
     * <ol>
     *     <li>通过id字段查询、分类</li>
     *     <li>通过配置的候选键分类</li>
     * </ol>
     * <p>其中候选键分类之前，检测待导入数据的数量是否超过1000</p>
     *
     * <p><font color="red">注意：允许输出'#warn'键。</font></p>
     *
     * @param entity        实体编码
     * @param batch         待导入数据
     * @param judgeFields    候选字段[candidates]
     * @param insertList     新增数据[insert,invoke]
     * @param updateList    更新数据[update,invoke]
     */
    public static void classifyBatchData(String entity, List<Map<String, Object>> batch,
                                  Map<String, List<String>> judgeFields, List<Map<String, Object>> insertList,
                                  List<Map<String, Object>> updateList) {

        // The 1000-row cap keeps the later "in" filters and the single load bounded. It is checked
        // before any query.
        if (batch.size() > 1000) {
            throw new IscBizException(ResManager.loadKDString("批量设置过大，不能超过1000，请调整目标单分批大小。", "BatchExecutor_0", "isc-iscb-platform-core"));
        }

        // The LinkedHashMap keeps batch order, so the leftover inserts come out in input order.
        Map<String, Map<String, Object>> pkMapData = new LinkedHashMap<>(batch.size());
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        String pk = entityType.getPrimaryKey().getName();

        // Id lookup runs first. Rows it matches are removed from pkMapData and never reach
        // candidate-key matching.
        List<Object> ids = collectIds(entityType, batch, pk, pkMapData);
        if (!ids.isEmpty())
            collectUpdateListById(entity, pk, ids, pkMapData, updateList);

        // If every row matched by id, no candidate field is needed, so a missing "$" entry is not
        // an error in that case.
        if (pkMapData.isEmpty())
            return;

        List<String> fields = judgeFields.get("$");
        if (fields != null && !fields.isEmpty())
            collectByJudgeField(insertList, updateList, pkMapData, entityType, pk, fields);
        else
            throw new IscBizException(String.format(ResManager.loadKDString("实体%s的候选键字段不存在!", "BatchExecutor_13", "isc-iscb-platform-core"), entity));
    }

    private static List<Object> collectIds(MainEntityType entityType, List<Map<String, Object>> batch, String pk, Map<String, Map<String, Object>> pkMap) {
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> data : batch) {
            Object pkValue = null;
            try {
                // RetrieveData.cast turns the raw value into the key's type. If it throws, the row
                // keeps going with a warning and no key.
                pkValue = RetrieveData.cast(entityType, pk, data.get(pk));
            } catch (Exception e) {
                // data.remove(pk) drops the bad key and also supplies its value to the warning
                // text, so the row is later matched only by candidate key.
                data.put("#warn", String.format(ResManager.loadKDString("id:%s，类型非法，将通过候选键找目标单ID。", "BatchExecutor_14", "isc-iscb-platform-core"), data.remove(pk)));
            }

            if (pkValue != null) {
                // The map key is pkValue.toString(), so 123L is stored as "123". Rows from the id
                // query must produce the same string to be found.
                Map<String, Object> old = pkMap.put(pkValue.toString(), data);
                // A second row with the same key has already replaced the first in the map.
                // Assert.isNull then stops the whole batch.
                Assert.isNull(old, String.format(ResManager.loadKDString("批次数据主键存在重复值，重复的pk是%s", "BatchExecutor_15", "isc-iscb-platform-core"), pkValue));
                //收集存在的pk值→查询存在的id
                ids.add(pkValue);
            } else
                pkMap.put(UUID.randomUUID().toString(), data);
        }
        return ids;
    }

    private static void collectUpdateListById(String entity, String pk, List<Object> ids, Map<String, Map<String, Object>> pkMapData, List<Map<String, Object>> updateList) {
        QFilter filter = new QFilter("id", "in", ids);
        // Only keys that exist in the entity come back, and they come back with no row limit.
        List<Object> values = QueryServiceHelper.queryPrimaryKeys(entity, new QFilter[]{filter}, null, -1);
        //填更新id，从新增data移除加入更新data
        for (Object v : values) {
            Map<String, Object> data = pkMapData.remove(v.toString());
            if (data != null) {
                // The stored key value is written back into the row, so the update carries the
                // target's own id.
                data.put(pk, v);
                updateList.add(data);
            }
        }
    }

    /**
     * 收集非id字段分类数据
     */
    private static void collectByJudgeField(List<Map<String, Object>> insertList, List<Map<String, Object>> updateList, Map<String, Map<String, Object>> pkMapData,
                                            MainEntityType entityType, String pk, List<String> fields) {

        String field = fields.get(0);
        // If the only candidate is the primary key, the id query has already covered it. Every
        // remaining row must be new.
        if (field.equals(pk)) {
            //单一候选键是ID特判全部加入新增，避免做无用查询
            insertList.addAll(pkMapData.values());
            return;
        }

        //新数据存入map，用于识别冲突
        Map<String, Map<String, Object>> fieldDataMap = new LinkedHashMap<>(pkMapData.size());
        //收集候选键值作条件，并填充冲突map
        List<Object> values = collectJudgeFieldValueList(pkMapData, entityType, field, fieldDataMap);
        //收集需要更新的数据
        QFilter filter = new QFilter(field, "in", values);
        // This removes matched rows from fieldDataMap, so the values left afterwards are exactly
        // the inserts.
        collectUpdateListByJudgeField(updateList, pkMapData, entityType, field, filter, fieldDataMap, pk);
        //剩下的都是新增数据
        insertList.addAll(fieldDataMap.values());
    }

    /**
     * 收集候选键值，并发现候选键值在目标数据中是否重复。
     */
    private static List<Object> collectJudgeFieldValueList(Map<String, Map<String, Object>> pkMapData,
                                                           MainEntityType entityType, String field,
                                                           Map<String, Map<String, Object>> fieldDataMap) {

        List<Object> values = new ArrayList<>(pkMapData.size());
        for (Map<String, Object> data : pkMapData.values()) {

            Object o = data.get(field);
            // A null candidate value cannot be matched and cannot be queried, so the batch fails
            // here instead of inserting a row it cannot identify.
            if (o == null)
                throw new IscBizException(String.format(ResManager.loadKDString("候选键字段未赋值：[%1$s], 数据：%2$s", "BatchExecutor_16", "isc-iscb-platform-core"), field, Json.toString(data)));

            Object value = RetrieveData.cast(entityType, field, o);
            // Keyed by the cast value's string, as target records are in
            // collectUpdateListByJudgeField. Two rows with the same candidate value fail at once.
            Map<String, Object> old = fieldDataMap.put(value.toString(), data);
            //及时校验候选值重复，可快速失败。
            if (old != null)
                throw new IscBizException(String.format(ResManager.loadKDString("根据候选键%1$s在目标数据中发现重复值，重复的数据分别是：%2$s和%3$s", "BatchExecutor_17", "isc-iscb-platform-core"), field, Json.toString(old), Json.toString(data)));
            values.add(value);
        }
        return values;
    }

    private static void collectUpdateListByJudgeField(List<Map<String, Object>> updateList, Map<String, Map<String, Object>> pkMapData,
                                                      MainEntityType entityType, String field,
                                                      QFilter filter, Map<String, Map<String, Object>> fieldDataMap, String pk) {
        //以防有重复的候选键数据，多查一条用于识别重复数据
        DynamicObject[] dataList = BusinessDataServiceHelper.load(entityType.getName(),
                pk + "," + field,
                new QFilter[]{filter}, null, pkMapData.size() + 1);

        Set<String> set = new HashSet<>(dataList.length);
        for (DynamicObject obj : dataList) {

            Object v = obj.get(field);
            String sv = v.toString();

            //判定目标数据候选键值是否重复
            if (!set.add(sv)) {
                // Two target records with the same candidate value would make the match ambiguous,
                // so the whole batch fails.
                throw new IscBizException(String.format(ResManager.loadKDString("候选键字段%1$s存在重复值：%2$s, 请调整候选键确保数据唯一.", "BatchExecutor_18", "isc-iscb-platform-core"), field, v));
            }

            //移除新增数据，并填充更新数据
            Map<String, Object> data = fieldDataMap.remove(sv);
            if (data != null) {
                data.put(pk, obj.getPkValue());
                updateList.add(data);
            }
        }
    }


}
