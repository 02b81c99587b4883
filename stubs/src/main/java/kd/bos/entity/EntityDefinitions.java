package kd.bos.entity;

import java.io.ByteArrayOutputStream;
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
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.UserProp;

/**
 * 替身内部：读取实体定义文件（classpath 上所有 bos/entities.json，再 iscb/entities.json，后者覆盖同名实体），建立实体类型。
 * 格式：{"entities": {"实体名": {"table": 表名（默认 t_实体名）, "basedata": true, "name": 显示名,
 * "props": {"属性": "类型[:引用实体][|列名]", "分录": {"entry": {"table": ..., "props": {...}}}},
 * "combos": {"下拉属性": {"值": "名称"}}, "operations": [{"key":..,"type":..,"name":{"zh_CN":..}}]}}}。
 * 标准字段 creator/modifier（user）、createtime/modifytime（datetime）分别建为创建人、修改人、创建时间、修改时间属性。
 * 主键 id：主实体列 fid，分录列 fentryid；分录另有 seq（列 fseq）；属性默认列为 "f"+属性名；
 * 多选基础资料/附件的行表为 所属表_属性名（列 fpkid、fid、fbasedataid）。
 */
final class EntityDefinitions {
    private static volatile EntityDefinitions instance;

    private final Map<String, JSONObject> entities = new LinkedHashMap<>();
    /** 只由 SQL 使用的表（定义文件顶层的 "tables"）：表名 -> 列定义 */
    private final Map<String, List<String>> tables = new LinkedHashMap<>();
    /** 每个实体的操作都执行的操作插件（定义文件顶层的 "plugins"） */
    private final List<String> globalPlugins = new ArrayList<>();

    static EntityDefinitions get() {
        if (instance == null) {
            synchronized (EntityDefinitions.class) {
                if (instance == null) {
                    EntityDefinitions d = new EntityDefinitions();
                    d.load("bos/entities.json");
                    d.load("iscb/entities.json");
                    instance = d;
                }
            }
        }
        return instance;
    }

    private void load(String resource) {
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl == null) {
                cl = EntityDefinitions.class.getClassLoader();
            }
            Enumeration<URL> urls = cl.getResources(resource);
            while (urls.hasMoreElements()) {
                try (InputStream in = urls.nextElement().openStream()) {
                    JSONObject root = JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8),
                            Feature.OrderedField, Feature.AllowComment);
                    JSONArray plugins = root == null ? null : root.getJSONArray("plugins");
                    if (plugins != null) {
                        globalPlugins.addAll(plugins.toJavaList(String.class));
                    }
                    JSONObject es = root == null ? null : root.getJSONObject("entities");
                    if (es != null) {
                        for (String name : es.keySet()) {
                            entities.put(name.toLowerCase(Locale.ROOT), es.getJSONObject(name));
                        }
                    }
                    JSONObject ts = root == null ? null : root.getJSONObject("tables");
                    if (ts != null) {
                        for (String name : ts.keySet()) {
                            tables.put(name.toLowerCase(Locale.ROOT), ts.getJSONArray(name).toJavaList(String.class));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + resource, e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** 所有实体名（小写，按定义顺序）。 */
    Set<String> names() {
        return entities.keySet();
    }

    Map<String, List<String>> tables() {
        return tables;
    }

    private JSONObject def(String name) {
        return name == null ? null : entities.get(name.toLowerCase(Locale.ROOT));
    }

    /** 实体操作执行的操作插件类名：实体定义的 "plugins" 及全局插件。 */
    List<String> plugins(String name) {
        JSONObject def = def(name);
        JSONArray own = def == null ? null : def.getJSONArray("plugins");
        List<String> list = new ArrayList<>(globalPlugins);
        if (own != null) {
            list.addAll(own.toJavaList(String.class));
        }
        return list;
    }

    /** 定义文件中给出的操作列表，没有则为 null。 */
    List<Map<String, Object>> operations(String name) {
        JSONObject def = def(name);
        JSONArray ops = def == null ? null : def.getJSONArray("operations");
        if (ops == null) {
            return null;
        }
        List<Map<String, Object>> list = new ArrayList<>(ops.size());
        for (int i = 0; i < ops.size(); i++) {
            list.add(new LinkedHashMap<String, Object>(ops.getJSONObject(i)));
        }
        return list;
    }

    /** 建立实体类型，未定义时为 null。 */
    MainEntityType build(String name) {
        JSONObject def = def(name);
        if (def == null) {
            return null;
        }
        MainEntityType type = def.getBooleanValue("basedata") ? new BasedataEntityType(name) : new MainEntityType(name);
        String table = def.getString("table");
        type.setAlias(table == null ? "t_" + name : table);
        Object title = def.get("name");
        if (title != null) {
            type.setDisplayName(toLocaleString(title));
        }
        DynamicSimpleProperty id = stringKey(name) ? new TextProp("id") : new PKFieldProp("id");
        id.setPrimaryKey(true);
        id.setAlias("fid");
        type.addProperty(id);
        addProps(type, def.getJSONObject("props"), def.getJSONObject("combos"));
        return type;
    }

    private void addProps(EntityType type, JSONObject props, JSONObject combos) {
        if (props == null) {
            return;
        }
        for (String name : props.keySet()) {
            Object spec = props.get(name);
            if (spec instanceof JSONObject) {
                addEntry(type, name, ((JSONObject) spec).getJSONObject("entry"), combos);
            } else {
                addProp(type, name, String.valueOf(spec), combos);
            }
        }
    }

    private void addEntry(EntityType type, String name, JSONObject def, JSONObject combos) {
        if (def == null) {
            throw new IllegalArgumentException("属性 " + type.getName() + "." + name + " 的定义不是分录（缺少 entry）");
        }
        EntryType entry = new EntryType(name);
        String table = def.getString("table");
        entry.setAlias(table == null ? type.getAlias() + "_" + name : table);
        entry.setParent(type);
        PKFieldProp id = new PKFieldProp("id");
        id.setAlias("fentryid");
        entry.addProperty(id);
        IntegerProp seq = new IntegerProp("seq");
        seq.setAlias("fseq");
        entry.addProperty(seq);
        JSONObject entryCombos = def.getJSONObject("combos");
        addProps(entry, def.getJSONObject("props"), entryCombos != null ? entryCombos : combos);
        EntryProp prop = new EntryProp(name, entry);
        prop.setAlias(entry.getAlias());
        type.addProperty(prop);
    }

    private void addProp(EntityType type, String name, String spec, JSONObject combos) {
        String column = "f" + name;
        int bar = spec.indexOf('|');
        if (bar >= 0) {
            column = spec.substring(bar + 1).trim();
            spec = spec.substring(0, bar).trim();
        }
        column = column.toLowerCase(Locale.ROOT);
        String kind = spec.trim();
        String ref = null;
        int colon = kind.indexOf(':');
        if (colon >= 0) {
            ref = kind.substring(colon + 1).trim();
            kind = kind.substring(0, colon).trim();
        }
        DynamicProperty p;
        switch (kind) {
            case "text":
            case "largetext":
                p = new TextProp(name);
                break;
            case "localetext":
                p = new MuliLangTextProp(name);
                break;
            case "integer":
                p = new IntegerProp(name);
                break;
            case "long":
                p = new LongProp(name);
                break;
            case "decimal":
                p = new DecimalProp(name);
                break;
            case "boolean":
                p = new BooleanProp(name);
                break;
            case "date":
            case "datetime":
                p = "createtime".equals(name) ? new CreateDateProp(name)
                        : "modifytime".equals(name) ? new ModifyDateProp(name) : new DateTimeProp(name);
                break;
            case "combo":
                ComboProp combo = new ComboProp(name);
                combo.setComboItems(comboItems(combos, name));
                p = combo;
                break;
            case "mulcombo":
                MulComboProp mulCombo = new MulComboProp(name);
                mulCombo.setComboItems(comboItems(combos, name));
                p = mulCombo;
                break;
            case "itemclasstype": // 多类别基础资料的类型属性
                p = new ItemClassTypeProp(name);
                break;
            case "user":
                p = "creator".equals(name) ? new CreaterProp(name)
                        : "modifier".equals(name) ? new ModifierProp(name) : new UserProp(name);
                break;
            case "basedata":
                p = ref.startsWith("@") ? new ItemClassProp(name, ref.substring(1)) // 多类别基础资料：引用实体由类型属性决定
                        : new BasedataProp(name, ref, stringKey(ref));
                break;
            case "mulbasedata":
                p = new MulBasedataProp(name, ref, type.getAlias() + "_" + name);
                break;
            case "attachment":
                p = new AttachmentProp(name, type.getAlias() + "_" + name);
                break;
            default:
                throw new IllegalArgumentException("属性 " + type.getName() + "." + name + " 的类型不支持：" + spec);
        }
        if (p instanceof MulBasedataProp) {
            DynamicObjectType rows = ((MulBasedataProp) p).getItemType();
            rows.setParent(type);
            p.setAlias(rows.getAlias());
        } else {
            p.setAlias(column);
        }
        type.addProperty(p);
        if (p instanceof BasedataProp) {
            type.addProperty(((BasedataProp) p).getRefIdProp());
        }
    }

    /** 实体的主键是否为文本（定义中 "pk": "string"） */
    private boolean stringKey(String entity) {
        JSONObject def = def(entity);
        return def != null && "string".equals(def.getString("pk"));
    }

    private static List<ValueMapItem> comboItems(JSONObject combos, String prop) {
        List<ValueMapItem> items = new ArrayList<>();
        JSONObject def = combos == null ? null : combos.getJSONObject(prop);
        if (def != null) {
            for (String value : def.keySet()) {
                items.add(new ValueMapItem(value, toLocaleString(def.get(value))));
            }
        }
        return items;
    }

    private static LocaleString toLocaleString(Object v) {
        LocaleString s = new LocaleString();
        if (v instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                s.put(String.valueOf(e.getKey()), e.getValue() == null ? null : e.getValue().toString());
            }
        } else if (v != null) {
            s.setLocaleValue(v.toString());
        }
        return s;
    }
}
