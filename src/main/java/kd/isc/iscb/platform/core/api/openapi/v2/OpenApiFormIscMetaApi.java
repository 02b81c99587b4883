/*
 * Describes an open API over an integration metadata schema. makeBodyEntries loads the schema
 * linked on the API into the meta field, which makeRespEntries reads afterwards. Each side is
 * limited to the field names listed in the API's inputs or outputs entries.
 */
package kd.isc.iscb.platform.core.api.openapi.v2;

import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 对应API类型：
 * 集成对象转API
 *
 */
public class OpenApiFormIscMetaApi extends OpenApiVersion2Builder {
    private MetaDataSchema meta;
    @Override
    protected DynamicObjectCollection makeBodyEntries(DynamicObject svc, DynamicObject api) {
        checkApiParam(api);

        DynamicObjectCollection inputEntries = svc.getDynamicObjectCollection("bodyentryentity");
        inputEntries.clear();
        Map<String, Object> inputFields = getFields(api, "inputs", "input_field");
        // Selected input fields start at the top of the tree, with parent 0 and level 1.
        IscApiUtil.addMeta2Input(inputEntries, meta, inputFields, 0L, 1);
        return inputEntries;
    }

    private void checkApiParam(DynamicObject api){
        DynamicObject metaData = api.getDynamicObject("metadata");
        if (metaData == null) {
            String number = api.getString("number");
            throw new IscBizException(String.format(ResManager.loadKDString("发布编码为（%s）的集成对象转API到开放平台失败，原因：集成对象转API没有关联【集成对象】。", "OpenApiFormIscMetaApi_2", "isc-iscb-platform-core", new Object[0]), number));
        }
        // The schema is reloaded by id through MetaDataSchema.getSchema rather than taken from the
        // API record.
        this.meta = MetaDataSchema.getSchema(metaData.getLong("id"));
    }

    @Override
    protected DynamicObjectCollection makeRespEntries(DynamicObject svc, DynamicObject api) {
        DynamicObjectCollection outputEntries = svc.getDynamicObjectCollection("respentryentity");
        outputEntries.clear();
        Map<String, Object> outputFields = getFields(api, "outputs", "output_field");
        IscApiUtil.addMeta2Output(outputEntries, meta, outputFields);
        return outputEntries;
    }

    /**
     * Collects the selected field names into a name-sorted TreeMap. Rows with a null name are
     * skipped, a plain name maps to 1 and keeps its first entry, and a dotted name such as
     * entry.qty is split into [entry, qty] and passed to IscApiUtil.addEntryProperty.
     */
    private Map<String, Object> getFields(DynamicObject api, String entryName, String fieldName) {
        DynamicObjectCollection inputs = api.getDynamicObjectCollection(entryName);
        TreeMap<String, Object> fields = new TreeMap<>();
        for (DynamicObject input : inputs) {
            String name = input.getString(fieldName);
            if (null == name) continue;
            if (name.indexOf('.') < 0) {
                fields.putIfAbsent(name, 1);
            } else {
                String[] names = name.split("\\.");
                IscApiUtil.addEntryProperty(fields, names);
            }
        }
        return fields;
    }
}
