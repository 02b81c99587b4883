/*
 * Proposes a source field for each target field of two integration schemas. handle visits every
 * target property and first looks up a source property by the same name, then by the same label.
 * Either hit counts as similarity 1 when both or neither of the two properties are entry fields.
 * Otherwise, or when neither lookup hits, it scores source properties of the same entry kind with
 * the configured string similarity on lower-cased names. A candidate is kept only when its score
 * reaches matchRatio; otherwise the target gets an item with no source and score 0. Non-entry
 * targets are listed before entry targets.
 */
package kd.isc.iscb.platform.core.mapping;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.mapping.bean.FieldMappingItem;
import kd.isc.iscb.platform.core.mapping.bean.PropertyModel;
import kd.isc.iscb.platform.core.mapping.stringsimilarity.StringSimilarity;
import kd.isc.iscb.platform.core.mapping.stringsimilarity.StringSimilarityUtil;
import kd.isc.iscb.platform.core.mapping.util.PropertyUtil;
import kd.isc.iscb.util.misc.Pair;

/**
 * 自动映射处理程序
 *
 */
public class AutoMapProcess {

    /**
     * Looked up with a target property's name, and searched as the candidate pool for similarity
     * scoring.
     */
    private Map<String, PropertyModel> srcPropModels;

    private Map<String, PropertyModel> tarPropModels;

    private StringSimilarity algorithm;

    /**
     * Minimum score for accepting a match. The schema-id constructor clamps it to 0.1..1, while
     * the map constructor stores it unchecked.
     */
    private double matchRatio;

    public AutoMapProcess(long sourceSchemaId, long targetSchemaId, String algorithm, double matchRatio) {
        // Forwards empty strings to PropertyUtil for all four name and label prefixes.
        this(sourceSchemaId, targetSchemaId, "", "" , "" ,"", algorithm, matchRatio);
    }

    /**
     * 初始化源字段和目标字段的属性模型
     *
     * @param sourceSchemaId
     * @param targetSchemaId
     * @param algorithm
     * @param matchRatio
     */
    public AutoMapProcess(long sourceSchemaId, long targetSchemaId,
                          String srcNamePrefix, String srcLabelPrefix,
                          String tarNamePrefix, String tarLabelPrefix,
                          String algorithm, double matchRatio) {

        // Ids of zero or below fail fast with a localized IllegalArgumentException before any
        // properties are loaded.
        checkArgs(sourceSchemaId, targetSchemaId);

        srcPropModels = PropertyUtil.initPropertyMap(sourceSchemaId, srcNamePrefix, srcLabelPrefix);

        tarPropModels = PropertyUtil.initPropertyMap(targetSchemaId, tarNamePrefix, tarLabelPrefix);

        this.algorithm = StringSimilarityUtil.findSimilarityAlgorithm(algorithm);

        initMatchRatio(matchRatio);
    }

    /**
     * For example, 0.05 becomes 0.1, 1.5 becomes 1, and values in between are kept.
     */
    private void initMatchRatio(double matchRatio) {
        if (matchRatio < 0.1) {
            matchRatio = 0.1;
        }
        if (matchRatio > 1) {
            matchRatio = 1;
        }
        this.matchRatio = matchRatio;
    }

    /**
     * 以字段名为key, 属性模型为value初始化属性模型Map
     *
     * @param propModels
     * @return
     */
    private Map<String, PropertyModel> initNameToPropModelsMap(Map<String, PropertyModel> propModels) {

        final Collection<PropertyModel> values = propModels.values();
        final Map<String, PropertyModel> map = new HashMap<String, PropertyModel>(values.size());
        // Keyed by label, so when two properties share a label the one visited later overwrites
        // the earlier.
        for (PropertyModel tarProp : values) {
            map.put(tarProp.getLabel(), tarProp);
        }
        return map;
    }

    /**
     * 初始化
     *
     * @param srcPropModels
     * @param tarPropModels
     * @param algorithm
     * @param matchRatio
     */
    public AutoMapProcess(Map<String, PropertyModel> srcPropModels, Map<String, PropertyModel> tarPropModels, StringSimilarity algorithm, double matchRatio) {
        // Maps and algorithm are used as given, and matchRatio is not clamped here.
        this.srcPropModels = srcPropModels;
        this.tarPropModels = tarPropModels;
        this.algorithm = algorithm;
        this.matchRatio = matchRatio;
    }

    public List<FieldMappingItem> handle() {

        // The label index is rebuilt from srcPropModels on every call.
        final Map<String, PropertyModel> srcNameToPropModelsMap = initNameToPropModelsMap(srcPropModels);
        List<FieldMappingItem> list = new ArrayList<>(tarPropModels.size());
        for (Map.Entry<String, PropertyModel> tarEntry : tarPropModels.entrySet()) {
            addMappingItem(srcNameToPropModelsMap, list, tarEntry);
        }

        /*
          将扁平字段排在前面,
          将表体字段排在后面
         */
        sort(list);

        return list;
    }

    /**
     * 增加映射项
     *
     * @param srcNameToPropModelsMap
     * @param list
     * @param tarEntry
     */
    private void addMappingItem(Map<String, PropertyModel> srcNameToPropModelsMap, List<FieldMappingItem> list,
                                Map.Entry<String, PropertyModel> tarEntry) {
        PropertyModel tarProp = tarEntry.getValue();
        FieldMappingItem mappingItem = initMappingItem(tarProp, srcPropModels, srcNameToPropModelsMap);
        // initMappingItem returns null when there are no source properties, which lands in the
        // else branch. For example, with matchRatio 0.8 a best score of 0.75 is rejected and the
        // target is listed with a null source and 0.
        if (hasFoundMappingItem(mappingItem) && mappingItem.getSimilar() >= matchRatio) {
            list.add(mappingItem);
        } else {
            list.add(new FieldMappingItem(tarProp, null, 0D, algorithm, matchRatio));
        }
    }

    /**
     * 将扁平字段排在前面, 将表体字段排在后面
     *
     * @param list
     */
    private void sort(List<FieldMappingItem> list) {
        // Collections.sort is stable, so the comparator only splits entry and non-entry targets,
        // and each group keeps the order in which tarPropModels was iterated.
        Collections.sort(list, new Comparator<FieldMappingItem>() {
            @Override
            public int compare(FieldMappingItem o1, FieldMappingItem o2) {
                PropertyModel o1TarProp = o1.getTarProp();
                PropertyModel o2TarProp = o2.getTarProp();

                if (bothAreEntryType(o1TarProp, o2TarProp)) {
                    return 0;
                }

                if (bothAreNotEntryType(o1TarProp, o2TarProp)) {
                    return 0;
                }

                // For a mixed pair, an entry o1 sorts after o2; otherwise o1 sorts first.
                if (o1TarProp.isEntry()) {
                    return 1;
                }

                return -1;
            }
        });
    }

    /**
     * 是否已找到映射项
     * @param mappingItem
     * @return
     */
    private boolean hasFoundMappingItem(FieldMappingItem mappingItem) {
        return mappingItem != null && mappingItem.getSrcProp() != null;
    }

    /**
     * 初始化字段映射项
     *
     * @param prop
     * @param propModelsToCompare
     * @param srcNameToPropModelMap
     * @return
     */
    private FieldMappingItem initMappingItem(PropertyModel prop,
                                             Map<String, PropertyModel> propModelsToCompare,
                                             Map<String, PropertyModel> srcNameToPropModelMap) {
        // A null or empty source pool yields no item, and the caller then records the target as
        // unmatched.
        if (propModelsToCompare == null || propModelsToCompare.size() == 0) {
            return null;
        }

        // 根据字段标识来匹配源字段属性
        PropertyModel matchProp = propModelsToCompare.get(prop.getName());
        // The name lookup is an exact key lookup in srcPropModels, and a miss moves on to the
        // label index.
        if (matchProp != null) {
            return checkEntryTypeAndMapping(prop, matchProp, propModelsToCompare);
        }

        // 根据字段名来匹配
        matchProp = srcNameToPropModelMap.get(prop.getLabel());
        if (matchProp != null) {
            return checkEntryTypeAndMapping(prop, matchProp, propModelsToCompare);
        }

        // Neither lookup matched, so every source property is scored instead.
        return getFieldMappingItem(prop, propModelsToCompare);
    }

    /**
     * 检查属性类型并生成映射关系
     * @param prop
     * @param matchProp
     * @param propModelsToCompare
     * @return
     */
    private FieldMappingItem checkEntryTypeAndMapping(PropertyModel prop,
                                                      PropertyModel matchProp,
                                                      Map<String, PropertyModel> propModelsToCompare) {

        // 两个都是分录类型的属性
        if (bothAreEntryType(prop, matchProp)) {
            return new FieldMappingItem(prop, matchProp, 1D, algorithm, matchRatio);
        }

        // 两个都是非分录类型的属性
        if (bothAreNotEntryType(prop, matchProp)) {
            return new FieldMappingItem(prop, matchProp, 1D, algorithm, matchRatio);
        }

        // Name or label matched, but one side is an entry and the other is not, so the direct hit
        // is dropped and the full similarity search runs.
        return getFieldMappingItem(prop, propModelsToCompare);
    }

    /**
     * 生成字段映射项
     * @param prop
     * @param propModelsToCompare
     * @return
     */
    private FieldMappingItem getFieldMappingItem(PropertyModel prop, Map<String, PropertyModel> propModelsToCompare) {
        // The pair holds a null property and 0 when no candidate qualified. The item still carries
        // it, and addMappingItem then rejects it.
        Pair<PropertyModel, Double> pair = findMostSimilarPropFromModels(prop, propModelsToCompare.values());
        return new FieldMappingItem(prop, pair.getKey(), pair.getValue(), algorithm, matchRatio);
    }

    /**
     * 是否都不为分录类型属性
     *
     * @param prop
     * @param matchProp
     * @return
     */
    private boolean bothAreNotEntryType(PropertyModel prop, PropertyModel matchProp) {
        return !prop.isEntry() && !matchProp.isEntry();
    }

    /**
     * 是否都为分录类型属性
     *
     * @param prop
     * @param matchProp
     * @return
     */
    private boolean bothAreEntryType(PropertyModel prop, PropertyModel matchProp) {
        return prop.isEntry() && matchProp.isEntry();
    }

    /**
     * 从属性集合中匹配出跟给定字段最像的字段
     *
     * @param srcProp
     * @param propModels
     * @return
     */
    private Pair<PropertyModel, Double> findMostSimilarPropFromModels(PropertyModel srcProp, Collection<PropertyModel> propModels) {
        PropertyModel mostSimilarProp = null;
        // Starting at 0 with a strict greater-than means a candidate scoring 0 is never chosen,
        // and on equal scores the first one visited wins.
        double mostSimilar = 0;
        for (PropertyModel tarModel : propModels) {

            // Entry fields are compared only with entry fields, and non-entry fields only with
            // non-entry fields.
            if (onlyOnePropTypeIsEntry(srcProp, tarModel)) {
                continue;
            }

            // 大小写转换来判断相似度
            double similar = calcSimilarIgnoreCase(srcProp.getName(), tarModel.getName());

            int compare = Double.compare(similar, 1D);
            // A score of exactly 1 ends the search at once, before later candidates are scored.
            if (compare == 0) {
                return new Pair<>(tarModel, 1D);
            }

            if (similar > mostSimilar) {
                mostSimilar = similar;
                mostSimilarProp = tarModel;
            }
        }

        return new Pair<>(mostSimilarProp, mostSimilar);
    }

    /**
     * 只有一个是分录类型的属性
     *
     * @param srcProp
     * @param tarModel
     * @return
     */
    private boolean onlyOnePropTypeIsEntry(PropertyModel srcProp, PropertyModel tarModel) {
        // True exactly when the two isEntry flags differ.
        if (srcProp.isEntry() && !tarModel.isEntry()) {
            return true;
        }

        if (!srcProp.isEntry() && tarModel.isEntry()) {
            return true;
        }

        return false;
    }

    /**
     * 不区分大小写的计算相似度
     *
     * @param srcPropName
     * @param tarPropName
     * @return
     */
    private double calcSimilarIgnoreCase(String srcPropName, String tarPropName) {
        return algorithm.calculate(srcPropName.toLowerCase(Locale.ENGLISH), tarPropName.toLowerCase(Locale.ENGLISH));
    }

    /**
     * 参数检查
     *
     * @param sourceSchemaId
     * @param targetSchemaId
     */
    private void checkArgs(long sourceSchemaId, long targetSchemaId) {
        if (sourceSchemaId <= 0L) {
            throw new IllegalArgumentException(ResManager.loadKDString("请先选择源集成对象再执行自动映射", "AutoMapProcess_0", "isc-iscb-platform-core", new Object[0]));

        }
        if (targetSchemaId <= 0L) {
            throw new IllegalArgumentException(ResManager.loadKDString("请先选择目标集成对象再执行自动映射", "AutoMapProcess_1", "isc-iscb-platform-core", new Object[0]));
        }
    }
}
