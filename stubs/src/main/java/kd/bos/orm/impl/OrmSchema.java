package kd.bos.orm.impl;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/**
 * 替身：ORM 替身用的表结构定义，读 classpath 上的 iscb/entities.json 与 bos/entities.json：
 * 实体 x 存在表 t_x（可用 "table" 改），属性 p 存在列 fp，主键 fid；多语言文本存在 表_l，
 * 分录存在自己的表（fentryid、fid、fseq），多选基础资料存在 表_属性（fpkid、fid、fbasedataid）。
 */
public final class OrmSchema {

    /** 一个实体或分录。 */
    public static final class Entity {
        public final String name;
        public final String table;
        public final boolean basedata;
        /** 分录的上级实体，主实体为 null。 */
        public final Entity parent;
        public final Map<String, Prop> props = new LinkedHashMap<>();
        /** 主键是字符串（"pk": "string"，如调度的 sch_job），否则为长整数。 */
        public boolean stringPk;

        Entity(String name, String table, boolean basedata, Entity parent) {
            this.name = name;
            this.table = table;
            this.basedata = basedata;
            this.parent = parent;
        }

        /** 主键列：主实体 fid，分录 fentryid。 */
        public String pkColumn() {
            return parent == null ? "fid" : "fentryid";
        }

        public String localeTable() {
            return table + "_l";
        }

        public Prop prop(String name) {
            Prop p = props.get(name);
            if (p == null) {
                for (Prop q : props.values()) {
                    if (q.name.equalsIgnoreCase(name) || q.column.equalsIgnoreCase(name)) {
                        return q;
                    }
                }
            }
            return p;
        }

        public boolean hasLocaleProps() {
            for (Prop p : props.values()) {
                if (p.isLocale()) {
                    return true;
                }
            }
            return false;
        }
    }

    /** 一个属性。type: text largetext integer long decimal boolean date datetime combo mulcombo localetext basedata mulbasedata entry。 */
    public static final class Prop {
        public final String name;
        public final String type;
        public final String column;
        /** basedata / mulbasedata 引用的实体。 */
        public final String ref;
        /** 分录定义。 */
        public Entity entry;

        Prop(String name, String type, String column, String ref) {
            this.name = name;
            this.type = type;
            this.column = column;
            this.ref = ref;
        }

        public boolean isLocale() {
            return "localetext".equals(type);
        }

        public boolean isRef() {
            return "basedata".equals(type);
        }

        /** 引用的实体是字符串主键。 */
        public boolean refStringPk() {
            return ref != null && OrmSchema.get().has(ref) && OrmSchema.get().entity(ref).stringPk;
        }

        public boolean isMulRef() {
            return "mulbasedata".equals(type);
        }

        public boolean isEntry() {
            return "entry".equals(type);
        }

        /** 在主表（或分录表）里有自己的列。 */
        public boolean hasColumn() {
            return !isLocale() && !isMulRef() && !isEntry();
        }

        /** 多选基础资料的关系表。 */
        public String mulTable(Entity owner) {
            return owner.table + "_" + name;
        }

        public String sqlType() {
            if (isRef() && refStringPk()) {
                return "varchar(64)";
            }
            switch (type) {
                case "integer":
                    return "integer DEFAULT 0";
                case "long":
                case "basedata":
                    return "bigint DEFAULT 0";
                case "decimal":
                    return "numeric(23,10) DEFAULT 0";
                case "boolean":
                    return "char(1) DEFAULT '0'";
                case "date":
                case "datetime":
                    return "timestamp";
                default:
                    return "text";
            }
        }
    }

    private static volatile OrmSchema instance;

    private final Map<String, Entity> entities = new LinkedHashMap<>();
    private final Map<String, List<String>> tables = new LinkedHashMap<>();

    public static OrmSchema get() {
        if (instance == null) {
            synchronized (OrmSchema.class) {
                if (instance == null) {
                    OrmSchema s = new OrmSchema();
                    s.load("bos/entities.json");
                    s.load("iscb/entities.json");
                    instance = s;
                }
            }
        }
        return instance;
    }

    public Map<String, Entity> entities() {
        return entities;
    }

    /** 只由 SQL 使用的表：表名 -> 列定义。 */
    public Map<String, List<String>> tables() {
        return tables;
    }

    public Entity entity(String name) {
        Entity e = entities.get(name);
        if (e == null) {
            e = entities.get(name.toLowerCase(Locale.ROOT));
        }
        if (e == null) {
            throw new IllegalArgumentException("entity not defined in entities.json: " + name);
        }
        return e;
    }

    public boolean has(String name) {
        return name != null && entities.containsKey(name.toLowerCase(Locale.ROOT));
    }

    private void load(String resource) {
        try {
            Enumeration<URL> urls = OrmSchema.class.getClassLoader().getResources(resource);
            while (urls.hasMoreElements()) {
                try (InputStream in = urls.nextElement().openStream()) {
                    String text = new String(readAll(in), StandardCharsets.UTF_8);
                    parse(JSON.parseObject(text, Feature.OrderedField, Feature.AllowComment));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + resource, e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private void parse(JSONObject root) {
        JSONObject es = root.getJSONObject("entities");
        if (es != null) {
            for (String name : es.keySet()) {
                JSONObject def = es.getJSONObject(name);
                String table = def.getString("table");
                Entity e = new Entity(name, table == null ? "t_" + name : table, def.getBooleanValue("basedata"), null);
                e.stringPk = "string".equals(def.getString("pk"));
                parseProps(e, def.getJSONObject("props"));
                entities.put(name.toLowerCase(Locale.ROOT), e);
            }
        }
        JSONObject ts = root.getJSONObject("tables");
        if (ts != null) {
            for (String name : ts.keySet()) {
                JSONArray cols = ts.getJSONArray(name);
                List<String> list = new ArrayList<>();
                for (int i = 0; i < cols.size(); i++) {
                    list.add(cols.getString(i));
                }
                tables.put(name.toLowerCase(Locale.ROOT), list);
            }
        }
    }

    private static void parseProps(Entity e, JSONObject props) {
        if (props == null) {
            return;
        }
        for (String name : props.keySet()) {
            Object def = props.get(name);
            if (def instanceof JSONObject) {
                // 分录："entryentity": {"entry": {"table": "t_xxx_e", "props": {...}}}
                JSONObject entryDef = ((JSONObject) def).getJSONObject("entry");
                String table = entryDef.getString("table");
                Entity entry = new Entity(name, table == null ? e.table + "_" + name : table, false, e);
                parseProps(entry, entryDef.getJSONObject("props"));
                Prop p = new Prop(name, "entry", null, null);
                p.entry = entry;
                e.props.put(name, p);
                continue;
            }
            String spec = String.valueOf(def);
            String column = "f" + name;
            int bar = spec.indexOf('|');
            if (bar >= 0) {
                column = spec.substring(bar + 1).trim();
                spec = spec.substring(0, bar).trim();
            }
            String type = spec;
            String ref = null;
            int colon = spec.indexOf(':');
            if (colon >= 0) {
                type = spec.substring(0, colon).trim();
                ref = spec.substring(colon + 1).trim();
            }
            if ("user".equals(type)) {
                type = "basedata";
                ref = "bos_user";
            } else if ("attachment".equals(type)) {
                type = "mulbasedata";
                ref = ref == null ? "bd_attachment" : ref;
            }
            e.props.put(name, new Prop(name, type, column.toLowerCase(Locale.ROOT), ref));
        }
    }
}
