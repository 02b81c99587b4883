/*
 * Describes a value-conversion open API with one fixed body parameter, value, and one fixed
 * response field, data, both of ANY type; neither method reads the API record.
 */
package kd.isc.iscb.platform.core.api.openapi.v2;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.common.constant.DataType;

/**
 * 对应API类型：
 * 源单值转换
 *
 */
public class OpenApiFormIscVCApi extends OpenApiVersion2Builder {

    @Override
    protected DynamicObjectCollection makeBodyEntries(DynamicObject svc, DynamicObject api) {
        DynamicObjectCollection inputEntries = svc.getDynamicObjectCollection("bodyentryentity");
        inputEntries.clear();
        // The single input is optional (must is 0), single-valued and top-level with pid 0 and
        // body_level 1; its example is the JSON form of the ANY type's default value.
        DynamicObject inputEntry = inputEntries.addNew();
        inputEntry.set("id", IscApiUtil.getId());
        inputEntry.set("paramname", "value");
        inputEntry.set("bodyparamdes", ResManager.loadKDString("源单值", "OpenApiFormIscVCApi_0", "isc-iscb-platform-core", new Object[0]));
        DataType any = DataType.ANY;
        inputEntry.set("example", JSON.toJSONString(any.defaultValue()));
        inputEntry.set("paramtype", any.type());
        inputEntry.set("is_req_mul_value", Boolean.FALSE);
        inputEntry.set("must", "0");
        inputEntry.set("pid", 0L);
        inputEntry.set("body_level", "1");
        return inputEntries;
    }

    @Override
    protected DynamicObjectCollection makeRespEntries(DynamicObject svc, DynamicObject api) {
        DynamicObjectCollection outputEntries = svc.getDynamicObjectCollection("respentryentity");
        outputEntries.clear();
        // The response row mirrors the input: top-level and single-valued, with its type and JSON
        // example both taken from DataType.ANY.
        DynamicObject outputEntry = outputEntries.addNew();
        outputEntry.set("id", IscApiUtil.getId());
        outputEntry.set("respparamname", "data");
        outputEntry.set("respdes", ResManager.loadKDString("转换结果", "OpenApiFormIscVCApi_1", "isc-iscb-platform-core", new Object[0]));
        DataType any = DataType.ANY;
        outputEntry.set("respparamtype", any.type());
        outputEntry.set("respexample", JSON.toJSONString(any.defaultValue()));
        outputEntry.set("is_resp_mul_value", Boolean.FALSE);
        outputEntry.set("pid", 0L);
        outputEntry.set("resp_level", "1");
        return outputEntries;
    }
}
