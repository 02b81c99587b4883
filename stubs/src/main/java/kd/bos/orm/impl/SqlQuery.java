package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.EntryProp;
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
        final IDataEntityProperty prop;
        /** 主键列且为字符串主键。 */
        final boolean stringKey;

        Column(String sql, IDataEntityProperty prop) {
            this(sql, prop, false);
        }

        Column(String sql, IDataEntityProperty prop, boolean stringKey) {
            this.sql = sql;
            this.prop = prop;
            this.stringKey = stringKey;
        }
    }

    final DynamicObjectType main;
    private final Map<String, String> joinAliases = new LinkedHashMap<>();
    private final List<String> joins = new ArrayList<>();
    final List<Object> params = new ArrayList<>();
    private boolean multiRow;

    SqlQuery(DynamicObjectType main) {
        this.main = main;
    }

    /** 是否连接了分录/多选表（结果可能一主多行）。 */
    boolean isMultiRow() {
        return multiRow;
    }

    String from() {
        StringBuilder sb = new StringBuilder(main.getAlias()).append(" t0");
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
        DynamicObjectType ctx = main;
        String alias = "t0";
        String ctxKey = "";
        for (int i = 0; i < parts.length; i++) {
            String name = parts[i];
            boolean last = i == parts.length - 1;
            String key = ctxKey + "." + name.toLowerCase(Locale.ROOT);
            String pk = ctx.getPrimaryKey().getAlias();
            if ("id".equalsIgnoreCase(name) || name.equalsIgnoreCase(pk)) {
                if (!last) {
                    throw new IllegalArgumentException("bad property path " + path + " of " + main.getName());
                }
                return new Column(alias + "." + pk, null, OrmEngine.stringPk(ctx));
            }
            if (ctx instanceof EntryType && ("seq".equalsIgnoreCase(name) || "fseq".equalsIgnoreCase(name))) {
                return new Column(alias + ".fseq", null);
            }
            IDataEntityProperty p = OrmEngine.prop(ctx, name);
            if (p == null && name.toLowerCase(Locale.ROOT).endsWith("_id")) {
                IDataEntityProperty ref = OrmEngine.prop(ctx, name.substring(0, name.length() - 3));
                if (ref != null && OrmEngine.ref(ref) != null) {
                    p = ref;
                    last = true;
                }
            }
            if (p == null) {
                throw new IllegalArgumentException("property " + name + " not defined for " + ctx.getName() + " (" + path + ")");
            }
            String kind = OrmEngine.kind(p);
            if (p instanceof EntryProp) {
                DynamicObjectType entry = ((EntryProp) p).getItemType();
                alias = join(key, entry.getAlias(), "fid", alias + "." + pk, null);
                multiRow = true;
                ctx = entry;
                ctxKey = key;
                if (last) {
                    return new Column(alias + ".fentryid", null);
                }
            } else if ("localetext".equals(kind)) {
                String l = join(ctxKey + "#l", ctx.getAlias() + "_l", "fid", alias + "." + pk, LOCALE);
                return new Column(l + "." + p.getAlias(), p);
            } else if ("basedata".equals(kind)) {
                if (last) {
                    return new Column(alias + "." + p.getAlias(), p);
                }
                DynamicObjectType ref = OrmEngine.entity(OrmEngine.ref(p));
                alias = join(key, ref.getAlias(), "fid", alias + "." + p.getAlias(), null);
                ctx = ref;
                ctxKey = key;
            } else if ("mulbasedata".equals(kind)) {
                String m = join(key + "#m", p.getAlias(), "fid", alias + "." + pk, null);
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
                DynamicObjectType ref = OrmEngine.entity(OrmEngine.ref(p));
                alias = join(key, ref.getAlias(), "fid", m + ".fbasedataid", null);
                ctx = ref;
                ctxKey = key;
            } else {
                if (!last) {
                    throw new IllegalArgumentException("bad property path " + path + " of " + main.getName());
                }
                return new Column(alias + "." + p.getAlias(), p);
            }
        }
        return new Column(alias + "." + ctx.getPrimaryKey().getAlias(), null, OrmEngine.stringPk(ctx));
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
