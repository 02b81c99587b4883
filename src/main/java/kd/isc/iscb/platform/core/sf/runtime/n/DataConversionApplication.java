/*
 * Converts the value of a source flow variable through the data copy schema identified by the
 * schema's number and stores the result in a target variable. An empty source sets the target to
 * null. A single map is wrapped into a one-element list, and its result is then narrowed by
 * pushResult according to tarVariableIsArray. A list is converted and stored as a list without
 * that check. Any other type fails with the node title and value in the message.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.isc.iscb.platform.core.dc.DataCopyOpenApi;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;

public class DataConversionApplication implements Application {

    private DynamicObject schema;
    private String srcVarName;
    private String tarVarName;
    private boolean tarVariableIsArray;
    private String title;

    /**
     * Variable names are coerced to strings with D.s so the configuration may pass any object.
     */
    public DataConversionApplication(DynamicObject schema, Object srcVarName, Object tarVarName,
                                     String title, boolean tarVariableIsArray) {
        this.schema = schema;
        this.srcVarName = D.s(srcVarName);
        this.tarVarName = D.s(tarVarName);
        this.tarVariableIsArray = tarVariableIsArray;
        this.title = title;
    }

    @Override
    public void compile(VariableScope scope) {
    }

    @Override
    public void invoke(Execution e) {
        Object srcValue = e.get(srcVarName);
        if (ObjectUtils.isEmpty(srcValue)) {
            e.set(tarVarName, null);
        } else if (srcValue instanceof Map<?, ?>) {
            @SuppressWarnings("unchecked")
            Map<String, Object> srcData = (Map<String, Object>) srcValue;
            // Only this single-map path applies the array flag through pushResult.
            pushResult(e, getTarData(Collections.singletonList(srcData)));
        } else if (srcValue instanceof List<?>) {
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> srcData = (List<Map<String, Object>>) srcValue;
            // A list source is stored as the converted list regardless of tarVariableIsArray, so
            // even a non-array target receives a list here.
            e.set(tarVarName, getTarData(srcData));
        } else {
            throw new IscBizException(String.format(ResManager.loadKDString("节点 (%1$s), 非list和map结构数据：%2$s", "DataConversionApplication_5", "isc-iscb-platform-core"), title, srcValue));
        }
    }

    private void pushResult(Execution e, List<Map<String, Object>> tarData) {
        if (tarVariableIsArray) {
            e.set(tarVarName, tarData);
        } else {
            int size = tarData.size();
            // One source map can convert into several records; with a non-array target, two
            // results, for example, raise an error reporting the count of 2.
            if (size > 1) {
                throw new IscBizException(String.format(ResManager.loadKDString("节点 (%1$s),变量： (%2$s) 没有选择定义数组结构，数据转换之后的结果包含对象数：%3$s条"
                        , "DataConversionApplication_6", "isc-iscb-platform-core"), title, tarVarName, size));
            }
            e.set(tarVarName, tarData.get(0));
        }
    }

    private List<Map<String, Object>> getTarData(List<Map<String, Object>> srcData) {
        // The conversion is looked up by the schema's number, not by its id.
        return DataCopyOpenApi.transferBySchema(schema.getString("number"), srcData);
    }

}
