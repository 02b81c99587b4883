/*
 * Resolves database connections: getTableConnection picks a route from a table name that may carry
 * an @dbKey suffix, while the trigger and metadata methods follow stored records to a data
 * source's dblink id and ask ConnectionManager for a wrapped connection. getConnectionByTrigger
 * depends on getDataSourceByTrigger walking trigger, copy schema and data source in that order.
 */
package kd.isc.iscb.platform.core.util;

import java.sql.Connection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;

public class ConnectionUtil {

	/**
	 * 表名可带 @dbKey 后缀，指定所在的数据库路由.
	 */
	public static Connection getTableConnection(String table_name) {
		// Without '@' the route is fixed by prefix, e.g. "T_DS_LOG" goes to EIP and "T_ORDER" goes
		// to ISCB.
		int i = table_name.indexOf('@');
		if (i < 0) {
			if (table_name.startsWith("T_DS_")) {
				return TX.getConnection("EIP", false);
			}
			return TX.getConnection("ISCB", false);
		} else {
			// A T_DS_ table explicitly addressed to ISCB is still sent to EIP, and the suffix is
			// simply dropped.
			if (table_name.startsWith("T_DS_") && table_name.endsWith("@ISCB")) {
				return TX.getConnection("EIP", false);
			}
			// Only the first '@' splits, so "T_A@db@x" gives dbKey "db@x" and table "T_A".
			String dbKey = table_name.substring(i+1);
			String realTable = table_name.substring(0, i);
			return TX.__getAloneConnection(dbKey, false, realTable);
		}
	}


    public static DynamicObject getDataSourceByTrigger(long triggerId) {
        // Each load reads only the one field the next step needs: data_copy, then data_source,
        // then dblink.
        DynamicObject trigger = BusinessDataServiceHelper.loadSingle(triggerId, "isc_data_copy_trigger", "data_copy");
        DynamicObject schema = BusinessDataServiceHelper.loadSingle(trigger.getLong("data_copy_id"), "isc_data_copy", "data_source");
        return BusinessDataServiceHelper.loadSingle(schema.getLong("data_source_id"), "isc_data_source", "dblink");
    }

    public static ConnectionWrapper getConnectionByTrigger(long triggerId) {
        DynamicObject dataSource = getDataSourceByTrigger(triggerId);
        // The dblink id is stored as a string and converted with D.l before the lookup.
        return ConnectionManager.getConnection(D.l(dataSource.getString("dblink_id")));
    }

    public static ConnectionWrapper getConnectionByMeta(DynamicObject meta) {
        // Only isc_metadata_schema records are accepted, and their group_id field holds the data
        // source id.
        if(meta == null || !meta.getDynamicObjectType().getName().equals("isc_metadata_schema")){
            throw new IllegalArgumentException(ResManager.loadKDString("参数不正确!","ConnectionUtil_0","isc-iscb-platform-core"));
        }
        long dataSourceId = meta.getLong("group_id");
        DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(dataSourceId, "isc_data_source");

        return ConnectionManager.getConnection(D.l(dataSource.getString("dblink_id")));
    }
}
