package kd.bos.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.impl.OrmSchema;
import kd.bos.orm.impl.OrmSchema.Entity;
import kd.bos.orm.impl.OrmSchema.Prop;

/**
 * 替身：按 entities.json 在宿主库建表（CREATE TABLE IF NOT EXISTS）：实体主表、多语言表 _l、分录表、
 * 多选基础资料表和只由 SQL 使用的表；已有的表补上缺少的列。启动器在启动时调用 createAll()。
 */
public final class SchemaCreator {

    private SchemaCreator() {
    }

    public static void createAll() {
        List<String> ddl = new ArrayList<>();
        OrmSchema schema = OrmSchema.get();
        for (Entity e : schema.entities().values()) {
            entityDdl(e, ddl);
        }
        for (Map.Entry<String, List<String>> t : schema.tables().entrySet()) {
            ddl.add("CREATE TABLE IF NOT EXISTS " + t.getKey() + " (" + String.join(", ", t.getValue()) + ")");
            for (String col : t.getValue()) {
                String c = col.trim();
                if (!c.toLowerCase().startsWith("primary key") && !c.toLowerCase().startsWith("unique")) {
                    ddl.add("ALTER TABLE " + t.getKey() + " ADD COLUMN IF NOT EXISTS " + c.replaceAll("(?i)\\s+primary key", ""));
                }
            }
        }
        try (Connection cn = DBConfig.open(); Statement st = cn.createStatement()) {
            for (String sql : ddl) {
                try {
                    st.execute(sql);
                } catch (SQLException e) {
                    throw new IllegalStateException("DDL failed: " + sql + ": " + e.getMessage(), e);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("cannot connect to database " + DBConfig.url() + ": " + e.getMessage(), e);
        }
    }

    private static void entityDdl(Entity e, List<String> ddl) {
        List<String> cols = new ArrayList<>();
        cols.add(e.pkColumn() + " bigint NOT NULL PRIMARY KEY");
        if (e.parent != null) {
            cols.add("fid bigint DEFAULT 0");
            cols.add("fseq integer DEFAULT 0");
        }
        List<String> extra = new ArrayList<>();
        Set<String> names = new HashSet<>();
        names.add(e.pkColumn());
        names.add("fid");
        names.add("fseq");
        for (Prop p : e.props.values()) {
            if (p.hasColumn() && names.add(p.column)) {
                cols.add(p.column + " " + p.sqlType());
                extra.add(p.column + " " + p.sqlType());
            }
        }
        ddl.add("CREATE TABLE IF NOT EXISTS " + e.table + " (" + String.join(", ", cols) + ")");
        for (String c : extra) {
            ddl.add("ALTER TABLE " + e.table + " ADD COLUMN IF NOT EXISTS " + c);
        }
        if (e.parent != null) {
            ddl.add("CREATE INDEX IF NOT EXISTS idx_" + e.table + "_fid ON " + e.table + " (fid)");
        }
        if (e.hasLocaleProps()) {
            List<String> lcols = new ArrayList<>();
            lcols.add("fpkid varchar(64) NOT NULL PRIMARY KEY");
            lcols.add("fid bigint NOT NULL");
            lcols.add("flocaleid varchar(20) NOT NULL");
            for (Prop p : e.props.values()) {
                if (p.isLocale()) {
                    lcols.add(p.column + " text");
                }
            }
            ddl.add("CREATE TABLE IF NOT EXISTS " + e.localeTable() + " (" + String.join(", ", lcols) + ")");
            for (Prop p : e.props.values()) {
                if (p.isLocale()) {
                    ddl.add("ALTER TABLE " + e.localeTable() + " ADD COLUMN IF NOT EXISTS " + p.column + " text");
                }
            }
            ddl.add("CREATE INDEX IF NOT EXISTS idx_" + e.localeTable() + "_fid ON " + e.localeTable() + " (fid)");
        }
        for (Prop p : e.props.values()) {
            if (p.isMulRef()) {
                String t = p.mulTable(e);
                ddl.add("CREATE TABLE IF NOT EXISTS " + t
                        + " (fpkid bigint NOT NULL PRIMARY KEY, fid bigint NOT NULL, fbasedataid bigint DEFAULT 0)");
                ddl.add("CREATE INDEX IF NOT EXISTS idx_" + t + "_fid ON " + t + " (fid)");
            } else if (p.isEntry()) {
                entityDdl(p.entry, ddl);
            }
        }
    }
}
