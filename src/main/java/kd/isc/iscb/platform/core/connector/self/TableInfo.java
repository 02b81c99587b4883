/*
 * Builds a metadata map for a platform table named as table@route. full_name holds the name in
 * lower case, and name and title hold it in upper case. The remark and the property list come from
 * the Table that SelfConnectionFactory returns for that name.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.jdbc.AbstractConnectionFactory;
import kd.isc.iscb.util.db.Table;

/**
 * 苍穹数据库中表（表名@路由）的元数据信息
 */
public class TableInfo {

    private TableInfo() {
    }

    public static Map<String, Object> get(String name) {
        Table table = SelfConnectionFactory.getTable(name);
        Map<String, Object> meta = new HashMap<String, Object>();
        meta.put("full_name", name.toLowerCase());
        meta.put("name", name.toUpperCase());
        meta.put("type", "TABLE");
        meta.put("title", name.toUpperCase());
        // table_name keeps the name exactly as passed, unlike the case-changed entries above.
        meta.put("table_name", name);
        meta.put("remark", table.getRemark());
        meta.put("properties", AbstractConnectionFactory.getProperties(table));
        return meta;
    }
}
