package kd.bos.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.impl.OrmSchema;
import kd.bos.orm.impl.OrmSchema.Entity;
import kd.bos.orm.impl.OrmSchema.Prop;

/**
 * 替身：按 entities.json 在宿主库建表：实体主表、多语言表 _l、分录表、多选基础资料表和只由 SQL 使用的表；
 * 已有的表只补上缺少的列。启动器在启动时调用 createAll()。
 */
public final class SchemaCreator {

    private SchemaCreator() {
    }

    public static void createAll() {
        Map<String, List<String>> tables = new LinkedHashMap<>();
        List<String> indexes = new ArrayList<>();
        OrmSchema schema = OrmSchema.get();
        for (Entity e : schema.entities().values()) {
            entityTables(e, tables, indexes);
        }
        for (Map.Entry<String, List<String>> t : schema.tables().entrySet()) {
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

    private static void entityTables(Entity e, Map<String, List<String>> tables, List<String> indexes) {
        List<String> cols = new ArrayList<>();
        cols.add(e.pkColumn() + (e.stringPk ? " varchar(64)" : " bigint") + " NOT NULL PRIMARY KEY");
        Set<String> names = new HashSet<>();
        names.add(e.pkColumn());
        if (e.parent != null) {
            cols.add(e.parent.stringPk ? "fid varchar(64)" : "fid bigint DEFAULT 0");
            cols.add("fseq integer DEFAULT 0");
            names.add("fid");
            names.add("fseq");
            indexes.add("CREATE INDEX IF NOT EXISTS idx_" + e.table + "_fid ON " + e.table + " (fid)");
        }
        for (Prop p : e.props.values()) {
            if (p.hasColumn() && names.add(p.column)) {
                cols.add(p.column + " " + p.sqlType());
            }
        }
        tables.put(e.table.toLowerCase(Locale.ROOT), cols);
        if (e.hasLocaleProps()) {
            List<String> lcols = new ArrayList<>();
            lcols.add("fpkid varchar(64) NOT NULL PRIMARY KEY");
            lcols.add(e.stringPk ? "fid varchar(64) NOT NULL" : "fid bigint NOT NULL");
            lcols.add("flocaleid varchar(20) NOT NULL");
            for (Prop p : e.props.values()) {
                if (p.isLocale()) {
                    lcols.add(p.column + " text");
                }
            }
            tables.put(e.localeTable().toLowerCase(Locale.ROOT), lcols);
            indexes.add("CREATE INDEX IF NOT EXISTS idx_" + e.localeTable() + "_fid ON " + e.localeTable() + " (fid)");
        }
        for (Prop p : e.props.values()) {
            if (p.isMulRef()) {
                String t = p.mulTable(e).toLowerCase(Locale.ROOT);
                List<String> mcols = new ArrayList<>();
                mcols.add("fpkid bigint NOT NULL PRIMARY KEY");
                mcols.add(e.stringPk ? "fid varchar(64) NOT NULL" : "fid bigint NOT NULL");
                mcols.add("fbasedataid bigint DEFAULT 0");
                tables.put(t, mcols);
                indexes.add("CREATE INDEX IF NOT EXISTS idx_" + t + "_fid ON " + t + " (fid)");
            } else if (p.isEntry()) {
                entityTables(p.entry, tables, indexes);
            }
        }
    }
}
