/*
 * Export plug-in for "iscx_resource". It finds the web API configs a resource depends on by
 * reading the JSON stored in the record's "details_tag" field, chosen by the "number" of the
 * record's "type" reference. It also keeps the "type" field out of the export.
 */
package kd.isc.iscb.platform.core.dts.handler.iscx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.api.webapi.WebApi;
import kd.isc.iscb.platform.core.dts.handler.export.ExportHandler;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

public class DataFlowResourceExportHandler implements ExportHandler {
    @Override
    public String getEntityName() {
        return "iscx_resource";
    }

    @Override
    public List<DynamicObject> getInDirectRefs(DynamicObject obj) {
        // The "type" reference must be present; its number selects which JSON layout to read.
        DynamicObject resource = (DynamicObject) obj.get("type");
        String type = resource.getString("number");
        // The exact "DataLoad.WebAPI" match is tested first. If its "web_api" map is missing or
        // empty, control falls through to the empty list at the end.
        if ("DataLoad.WebAPI".equals(type)) {
            Map<String, Object> map = (Map) Json.toObject(obj.getString("details_tag"));
            Map<String, Object> web_api = (Map<String, Object>) map.get("web_api");
            if (web_api != null && !web_api.isEmpty()) {
                WebApi api = WebApi.get(D.l(web_api.get("id")));
                return Collections.singletonList(api.getCfg());
            }
        } else if (type.contains("Script")) {
            Map<String, Object> map = (Map) Json.toObject(obj.getString("details_tag"));
            List<Map<String, Object>> depends = (List) map.get("web_api_depends");
            if (depends != null) {
                List<DynamicObject> list = new ArrayList<>(depends.size());
                for (Map<String, Object> item : depends) {
                    Map<String, Object> web_api = (Map<String, Object>) item.get("web_api");
                    // Entries without a web API are skipped, so the returned list can be shorter
                    // than the array.
                    if (web_api == null || web_api.isEmpty()) {
                        continue;
                    }
                    WebApi api = WebApi.get(D.l(web_api.get("id")));
                    list.add(api.getCfg());
                }
                return list;
            }
        }
        return Collections.emptyList();
    }

    /**
     * iscx_resource 实体导出时排除 type 字段
     */
    @Override
    public Set<String> getExcludedFields() {
        // A new mutable set is built on each call.
        Set<String> set = new HashSet<>();
        set.add("type");
        return set;
    }

}
