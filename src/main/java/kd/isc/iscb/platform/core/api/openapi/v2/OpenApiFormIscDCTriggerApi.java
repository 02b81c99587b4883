/*
 * Builds the request and response parameter lists of an open API that runs or feeds a data-copy
 * trigger, chosen by the API's execution_type. makeBodyEntries first validates the API record and
 * caches the trigger, the data-copy schema and its source schema in fields. It then fills the body
 * entries either from the trigger's parameters (EXECUTE) or from the source schema's input fields
 * (PUSH). makeRespEntries always emits one integer field named data.
 */
package kd.isc.iscb.platform.core.api.openapi.v2;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.common.constant.DataType;
import kd.isc.iscb.platform.core.cache.data.DataCopySchema;
import kd.isc.iscb.platform.core.cache.data.DataCopyTrigger;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 对应API类型：
 * EXECUTE 执行启动方案
 * PUSH 推送数据
 *
 */

public class OpenApiFormIscDCTriggerApi extends OpenApiVersion2Builder {
    /**
     * Trigger, data-copy schema and source schema are set by checkApiParam on each makeBodyEntries
     * call and read later in that same call.
     */
    private DynamicObject trigger;
    private DynamicObject dataCopy;
    private DynamicObject sourceMeta;

    @Override
    protected DynamicObjectCollection makeBodyEntries(DynamicObject svc, DynamicObject api) {
        checkApiParam(api);

        DynamicObjectCollection inputEntry = svc.getDynamicObjectCollection("bodyentryentity");
        inputEntry.clear();
        String type = api.getString("execution_type");
        // Any execution_type other than EXECUTE or PUSH ends in an IscBizException naming the
        // type; a null type would make the String switch throw before reaching default.
        switch (type) {
            case "EXECUTE": {
                // The trigger linked on the API is replaced by the one DataCopyTrigger returns for
                // its id, and that trigger's params_entryentity rows become the body parameters.
                trigger = DataCopyTrigger.get(trigger.getLong("id"));
                DynamicObjectCollection params = trigger.getDynamicObjectCollection("params_entryentity");
                IscApiUtil.addParam2Input(inputEntry, params);
                break;
            }
            case "PUSH": {
                // PUSH builds the body from the source schema, limited to the input fields that
                // IscApiUtil reads from the reloaded data-copy schema.
                MetaDataSchema metaData = MetaDataSchema.getSchema(sourceMeta.getLong("id"));
                Map<String, Object> srcFields = IscApiUtil.getInputFields(dataCopy);
                IscApiUtil.addInput(inputEntry, metaData, srcFields);
                break;
            }
            default:
                throw new IscBizException(String.format(ResManager.loadKDString("不支持的启动方案转API的类型:%s", "OpenApiFormIscDCTriggerApi_6", "isc-iscb-platform-core", new Object[0]), type));
        }
        return inputEntry;
    }

    /**
     * Checks the links in the order trigger, data copy, source schema, and throws an
     * IscBizException carrying the API number at the first one missing. The data copy is reloaded
     * through DataCopySchema before its source_schema is read.
     */
    private void checkApiParam(DynamicObject api){
        String number = api.getString("number");
        trigger = api.getDynamicObject("trigger");
        if (trigger == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("发布编码为（%s）的启动方案转API到开放平台失败，原因：启动方案转API没有关联【启动方案】。", "OpenApiFormIscDCTriggerApi_7", "isc-iscb-platform-core", new Object[0]), number));
        }

        dataCopy = api.getDynamicObject("data_copy");
        if (dataCopy == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("发布编码为（%s）的启动方案转API到开放平台失败，原因：启动方案转API没有关联【集成方案】。", "OpenApiFormIscDCTriggerApi_8", "isc-iscb-platform-core", new Object[0]), number));
        }
        dataCopy = DataCopySchema.get(dataCopy.getLong("id"));
        sourceMeta = dataCopy.getDynamicObject("source_schema");
        if (sourceMeta == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("发布编码为（%s）的启动方案转API到开放平台失败，原因：启动方案转API关联的集成方案没有关联的【源对象】。", "OpenApiFormIscDCTriggerApi_9", "isc-iscb-platform-core", new Object[0]), number));
        }
    }

    @Override
    protected DynamicObjectCollection makeRespEntries(DynamicObject svc, DynamicObject api) {
        DynamicObjectCollection outputEntries = svc.getDynamicObjectCollection("respentryentity");
        outputEntries.clear();
        DynamicObject outputEntry = outputEntries.addNew();
        DataType integer = DataType.INTEGER;
        outputEntry.set("id", IscApiUtil.getId());
        outputEntry.set("respparamname", "data");
        outputEntry.set("respdes", ResManager.loadKDString("任务ID", "OpenApiFormIscDCTriggerApi_5", "isc-iscb-platform-core", new Object[0]));
        outputEntry.set("respparamtype", integer.type());
        Object example = integer.defaultValue();
        // A default value of "-" is stored as is; any other default is JSON-encoded, so a default
        // of 0 would be stored as the text 0.
        outputEntry.set("respexample", "-".equals(example) ? "-" : JSON.toJSONString(example));
        outputEntry.set("is_resp_mul_value", Boolean.FALSE);
        outputEntry.set("pid", 0L);
        outputEntry.set("resp_level", 1);
        return outputEntries;
    }

}
