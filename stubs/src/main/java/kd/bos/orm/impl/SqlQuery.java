package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.orm.impl.OrmSchema.Entity;
import kd.bos.orm.impl.OrmSchema.Prop;
import kd.bos.orm.query.QFilter;

/**
 * 替身：把“实体 + 属性名（可带点号，如 flow.number、entryentity.xxx）”翻译成 SQL：主表别名 t0，
 * 按需 LEFT JOIN 引用的基础资料表、分录表、多语言表（zh_CN）和多选基础资料表。
 */
final class SqlQuery {

    static final String LOCALE = "zh_CN";

    /** 解析出的一列：SQL 表达式和其属性（用于值转换，可能为 null 表示主键等）。 */
    static final class Column {
        final String sql;
        final Prop prop;
        /** 主键列且为字符串主键。 */
        final boolean stringKey;

        Column(String sql, Prop prop) {
            this(sql, prop, false);
        }

        Column(String sql, Prop prop, boolean stringKey) {
            this.sql = sql;
            this.prop = prop;
            this.stringKey = stringKey;
        }
    }

    final Entity main;
    private final Map<String, String> joinAliases = new LinkedHashMap<>();
    private final List<String> joins = new ArrayList<>();
    final List<Object> params = new ArrayList<>();
    private boolean multiRow;

    SqlQuery(Entity main) {
        this.main = main;
    }

    /** 是否连接了分录/多选表（结果可能一主多行）。 */
    boolean isMultiRow() {
        return multiRow;
    }

    String from() {
        StringBuilder sb = new StringBuilder(main.table).append(" t0");
        for (String j : joins) {
            sb.append(' ').append(j);
        }
        return sb.toString();
    }

    String where(QFilter[] filters) {
        StringBuilder sb = new StringBuilder();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f == null) {
                    continue;
                }
                sb.append(sb.length() == 0 ? " WHERE (" : " AND (");
                sb.append(f.toSql(name -> column(name).sql, params)).append(')');
            }
        }
        return sb.toString();
    }

    String orderBy(String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            sb.append(sb.length() == 0 ? " ORDER BY " : ", ").append(column(words[0]).sql);
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                sb.append(" DESC");
            }
        }
        return sb.toString();
    }

    /** 属性路径 -> 列。 */
    Column column(String path) {
        String[] parts = path.trim().split("\\.");
        Entity ctx = main;
        String alias = "t0";
        String ctxKey = "";
        for (int i = 0; i < parts.length; i++) {
            String name = parts[i];
            boolean last = i == parts.length - 1;
            String key = ctxKey + "." + name.toLowerCase(Locale.ROOT);
            if ("id".equalsIgnoreCase(name) || name.equalsIgnoreCase(ctx.pkColumn())) {
                if (!last) {
                    throw new IllegalArgumentException("bad property path " + path + " of " + main.name);
                }
                return new Column(alias + "." + ctx.pkColumn(), null, ctx.stringPk);
            }
            if (ctx.parent != null && ("seq".equalsIgnoreCase(name) || "fseq".equalsIgnoreCase(name))) {
                return new Column(alias + ".fseq", null);
            }
            Prop p = ctx.prop(name);
            if (p == null && name.toLowerCase(Locale.ROOT).endsWith("_id")) {
                Prop ref = ctx.prop(name.substring(0, name.length() - 3));
                if (ref != null && (ref.isRef() || ref.isMulRef())) {
                    p = ref;
                    last = true;
                }
            }
            if (p == null) {
                throw new IllegalArgumentException("property " + name + " not defined for " + ctx.name + " (" + path + ")");
            }
            if (p.isEntry()) {
                alias = join(key, p.entry.table, "fid", alias + "." + ctx.pkColumn(), null);
                multiRow = true;
                ctx = p.entry;
                ctxKey = key;
                if (last) {
                    return new Column(alias + ".fentryid", null);
                }
            } else if (p.isLocale()) {
                String l = join(ctxKey + "#l", ctx.localeTable(), "fid", alias + "." + ctx.pkColumn(), LOCALE);
                return new Column(l + "." + p.column, p);
            } else if (p.isRef()) {
                if (last) {
                    return new Column(alias + "." + p.column, p);
                }
                Entity ref = OrmSchema.get().entity(p.ref);
                alias = join(key, ref.table, "fid", alias + "." + p.column, null);
                ctx = ref;
                ctxKey = key;
            } else if (p.isMulRef()) {
                String m = join(key + "#m", p.mulTable(ctx), "fid", alias + "." + ctx.pkColumn(), null);
                multiRow = true;
                if (last) {
                    return new Column(m + ".fbasedataid", p);
                }
                if ("fbasedataid".equalsIgnoreCase(parts[i + 1])) {
                    i++;
                    if (i == parts.length - 1) {
                        return new Column(m + ".fbasedataid", p);
                    }
                }
                if ("fbasedataid_id".equalsIgnoreCase(parts[i + 1]) || "id".equalsIgnoreCase(parts[i + 1])
                        && i + 1 == parts.length - 1) {
                    return new Column(m + ".fbasedataid", p);
                }
                Entity ref = OrmSchema.get().entity(p.ref);
                alias = join(key, ref.table, "fid", m + ".fbasedataid", null);
                ctx = ref;
                ctxKey = key;
            } else {
                if (!last) {
                    throw new IllegalArgumentException("bad property path " + path + " of " + main.name);
                }
                return new Column(alias + "." + p.column, p);
            }
        }
        return new Column(alias + "." + ctx.pkColumn(), null, ctx.stringPk);
    }

    private String join(String key, String table, String column, String on, String locale) {
        String alias = joinAliases.get(key);
        if (alias == null) {
            alias = "t" + (joinAliases.size() + 1);
            joinAliases.put(key, alias);
            String cond = alias + "." + column + " = " + on;
            if (locale != null) {
                cond += " AND " + alias + ".flocaleid = '" + locale + "'";
            }
            joins.add("LEFT JOIN " + table + " " + alias + " ON " + cond);
        }
        return alias;
    }
}
