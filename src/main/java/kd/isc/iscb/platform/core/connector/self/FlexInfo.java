/*
 * Builds a STRUCT description of the flex field, with one nullable, non-key property for each
 * bos_flex_property row that has a flexfield, numbered from 1. The full name is kept as given, and
 * the short name is its Hash.mur32 value.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.misc.Hash;

/**
 * 弹性域结构：每个弹性域维度（bos_flex_property 的 flexfield）为结构的一个属性
 */
public class FlexInfo {

    private FlexInfo() {
    }

    public static Map<String, Object> get(String name) {
        Map<String, Object> struct = new HashMap<String, Object>(8);
        struct.put("full_name", name);
        struct.put("name", Hash.mur32(name));
        struct.put("type", "STRUCT");
        struct.put("title", ResManager.loadKDString("弹性域", "FlexInfo_0", "isc-iscb-platform-core"));
        List<Map<String, Object>> props = new ArrayList<Map<String, Object>>();
        int i = 0;
        for (DynamicObject obj : QueryServiceHelper.query("bos_flex_property", "flexfield,name,valuetype", null)) {
            String field = obj.getString("flexfield");
            if (field == null) {
                // Rows without a flexfield are skipped before the counter moves, so indexes stay
                // consecutive: rows a, null, b get 1 and 2.
                continue;
            }
            Map<String, Object> item = new HashMap<String, Object>(8);
            item.put("name", field);
            item.put("label", obj.getString("name"));
            // valuetype 为 1 的维度取值为基础资料（按 id 或过滤条件给值），其余为文本
            item.put("data_type", "1".equals(obj.getString("valuetype")) ? "long" : "string");
            item.put("is_primary_key", Boolean.FALSE);
            item.put("is_nullable", Boolean.TRUE);
            item.put("index", ++i);
            props.add(item);
        }
        struct.put("properties", props);
        return struct;
    }
}
