package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.orm.impl.OrmEngine;

/**
 * 替身：按实体模型（EntityMetadataCache）在宿主库建表：实体主表、多语言表 _l、分录表、多选基础资料表，
 * 以及实体定义文件 "tables" 中只由 SQL 使用的表；多个实体同一张表时建各实体列的并集；已有的表只补上缺少的列；
 * 再如宿主部署应用时那样写入应用的预置数据（classpath 上的 iscb/presets.json：{"实体": [{"id": 主键, "属性": 值, ...}]}），
 * 只补上库中还没有的行。启动器在启动时调用 createAll()。
 */
public final class SchemaCreator {

    private SchemaCreator() {
    }

    public static void createAll() {
        Map<String, List<String>> tables = new LinkedHashMap<>();
        List<String> indexes = new ArrayList<>();
        for (String name : EntityMetadataCache.getEntityNames()) {
            entityTables(OrmEngine.entity(name), tables, indexes);
        }
        for (Map.Entry<String, List<String>> t : EntityMetadataCache.getTables().entrySet()) {
            if (!tables.containsKey(t.getKey())) {
                tables.put(t.getKey(), t.getValue());
            }
        }
        try (Connection cn = DBConfig.open(); Statement st = cn.createStatement()) {
            Map<String, Set<String>> existing = existingColumns(st);
            for (Map.Entry<String, List<String>> t : tables.entrySet()) {
                Set<String> cols = existing.get(t.getKey());
                if (cols == null) {
                    execute(st, "CREATE TABLE IF NOT EXISTS " + t.getKey() + " (" + String.join(", ", t.getValue()) + ")");
                    continue;
                }
                for (String def : t.getValue()) {
                    String col = def.trim().split("\\s+")[0].toLowerCase(Locale.ROOT);
                    if (!col.equals("primary") && !col.equals("unique") && !cols.contains(col)) {
                        execute(st, "ALTER TABLE " + t.getKey() + " ADD COLUMN " + def.replaceAll("(?i)\\s+not null|\\s+primary key", ""));
                    }
                }
            }
            for (String sql : indexes) {
                execute(st, sql);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("cannot connect to database " + DBConfig.url() + ": " + e.getMessage(), e);
        }
        loadPresets("iscb/presets.json");
    }

    private static void loadPresets(String resource) {
        try {
            Enumeration<URL> urls = SchemaCreator.class.getClassLoader().getResources(resource);
            while (urls.hasMoreElements()) {
                JSONObject root;
                try (InputStream in = urls.nextElement().openStream()) {
                    root = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
                }
                for (String entity : root.keySet()) {
                    for (JSONObject row : root.getJSONArray(entity).toJavaList(JSONObject.class)) {
                        if (!OrmEngine.load(entity, Collections.singletonList(row.getLong("id"))).isEmpty()) {
                            continue;
                        }
                        DynamicObject obj = new DynamicObject(OrmEngine.entity(entity));
                        for (String prop : row.keySet()) {
                            obj.set(prop, prop.equals("id") ? row.getLong("id") : row.get(prop));
                        }
                        OrmEngine.save(new DynamicObject[] { obj });
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + resource, e);
        }
    }

    private static Map<String, Set<String>> existingColumns(Statement st) throws SQLException {
        Map<String, Set<String>> map = new HashMap<>();
        try (ResultSet rs = st.executeQuery("SELECT table_name, column_name FROM information_schema.columns"
                + " WHERE table_schema = current_schema()")) {
            while (rs.next()) {
                map.computeIfAbsent(rs.getString(1).toLowerCase(Locale.ROOT), k -> new HashSet<>())
                        .add(rs.getString(2).toLowerCase(Locale.ROOT));
            }
        }
        return map;
    }

    private static void execute(Statement st, String sql) {
        try {
            st.execute(sql);
        } catch (SQLException e) {
            throw new IllegalStateException("DDL failed: " + sql + ": " + e.getMessage(), e);
        }
    }

    private static void entityTables(DynamicObjectType e, Map<String, List<String>> tables, List<String> indexes) {
        String table = e.getAlias();
        String pk = e.getPrimaryKey().getAlias();
        boolean stringPk = OrmEngine.stringPk(e);
        List<String> cols = new ArrayList<>();
        cols.add(pk + (stringPk ? " varchar(64)" : " bigint") + " NOT NULL PRIMARY KEY");
        Set<String> names = new HashSet<>();
        names.add(pk);
        if (e instanceof EntryType) {
            cols.add(OrmEngine.stringPk(e.getParent()) ? "fid varchar(64)" : "fid bigint DEFAULT 0");
            cols.add("fseq integer DEFAULT 0");
            names.add("fid");
            names.add("fseq");
            indexes.add("CREATE INDEX IF NOT EXISTS idx_" + table + "_fid ON " + table + " (fid)");
        }
        List<String> lcols = new ArrayList<>();
        for (IDataEntityProperty p : OrmEngine.props(e)) {
            if (OrmEngine.hasColumn(p) && names.add(p.getAlias())) {
                cols.add(p.getAlias() + " " + sqlType(p));
            } else if (p instanceof MuliLangTextProp) {
                lcols.add(p.getAlias() + " text");
            }
        }
        List<String> shared = tables.put(table.toLowerCase(Locale.ROOT), cols);
        if (shared != null) { // 多个实体同一张表：建各实体列的并集
            for (String def : shared) {
                if (names.add(def.split("\\s+")[0])) {
                    cols.add(def);
                }
            }
        }
        if (!lcols.isEmpty()) {
            lcols.add(0, "fpkid varchar(64) NOT NULL PRIMARY KEY");
            lcols.add(1, stringPk ? "fid varchar(64) NOT NULL" : "fid bigint NOT NULL");
            lcols.add(2, "flocaleid varchar(20) NOT NULL");
            tables.put((table + "_l").toLowerCase(Locale.ROOT), lcols);
            indexes.add("CREATE INDEX IF NOT EXISTS idx_" + table + "_l_fid ON " + table + "_l (fid)");
        }
        for (IDataEntityProperty p : OrmEngine.props(e)) {
            if (p instanceof MulBasedataProp) {
                String t = p.getAlias().toLowerCase(Locale.ROOT);
                List<String> mcols = new ArrayList<>();
                mcols.add("fpkid bigint NOT NULL PRIMARY KEY");
                mcols.add(stringPk ? "fid varchar(64) NOT NULL" : "fid bigint NOT NULL");
                mcols.add("fbasedataid bigint DEFAULT 0");
                tables.put(t, mcols);
                indexes.add("CREATE INDEX IF NOT EXISTS idx_" + t + "_fid ON " + t + " (fid)");
            } else if (p instanceof EntryProp) {
                entityTables(((EntryProp) p).getItemType(), tables, indexes);
            }
        }
    }

    private static String sqlType(IDataEntityProperty p) {
        switch (OrmEngine.kind(p)) {
            case "basedata":
                return OrmEngine.refStringPk(p) ? "varchar(64)" : "bigint DEFAULT 0";
            case "integer":
                return "integer DEFAULT 0";
            case "long":
                return "bigint DEFAULT 0";
            case "decimal":
                return "numeric(23,10) DEFAULT 0";
            case "boolean":
                return "char(1) DEFAULT '0'";
            case "datetime":
                return "timestamp";
            default:
                return "text";
        }
    }
}
