/*
 * Lists what can be integrated on this system: every table and view in the ISCB database schema,
 * with names in upper case, plus each business entity number from bos_entityobject. Tables are
 * added first, so an entity number equal to a table name replaces that entry with ENTITY.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.err.DatabaseError;

/**
 * 苍穹自身可集成的元数据清单：业务实体（bos_entityobject）及集成云数据库中的表和视图
 */
public class MetaList {

    private MetaList() {
    }

    public static Map<String, MetaType> get() {
        Map<String, MetaType> metas = new HashMap<String, MetaType>(1024);
        addTables(metas);
        for (DynamicObject obj : QueryServiceHelper.query("bos_entityobject", "number", null)) {
            String number = obj.getString("number");
            if (number != null) {
                metas.put(number, MetaType.ENTITY);
            }
        }
        return metas;
    }

    private static void addTables(Map<String, MetaType> metas) {
        Connection cn = TX.getConnection("ISCB", true);
        ResultSet rs = null;
        try {
            DatabaseMetaData meta = cn.getMetaData();
            // The pattern "%" matches every name, while the catalog and schema of the ISCB
            // connection limit the list to that database.
            rs = meta.getTables(cn.getCatalog(), Table.getSchema(meta), "%", new String[]{"TABLE", "VIEW"});
            while (rs.next()) {
                String name = rs.getString("TABLE_NAME").toUpperCase();
                metas.put(name, "VIEW".equalsIgnoreCase(rs.getString("TABLE_TYPE")) ? MetaType.VIEW : MetaType.TABLE);
            }
        } catch (SQLException e) {
            // SQLException is wrapped as META_QUERY_FAILURE; the result set and connection are
            // closed in either case.
            throw DatabaseError.META_QUERY_FAILURE.wrap(e);
        } finally {
            DbUtil.close(rs);
            DbUtil.close(cn);
        }
    }
}
