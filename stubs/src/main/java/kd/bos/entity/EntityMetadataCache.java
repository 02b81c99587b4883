package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;

/**
 * 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.entity.EntityMetadataCache，
 * 按实体名给出实体类型；类型由 classpath 上的实体定义文件（bos/entities.json、iscb/entities.json）建立并缓存。
 */
public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String name) {
        MainEntityType type = TYPES.get(name);
        if (type == null) {
            type = EntityDefinitions.get().build(name);
            if (type == null) {
                throw new KDBizException(String.format("实体 %s 不存在（未在实体定义文件中定义）。", name));
            }
            MainEntityType old = TYPES.putIfAbsent(name, type);
            if (old != null) {
                type = old;
            }
        }
        return type;
    }

    /** 实体定义文件中的所有实体名（小写，按定义顺序）。 */
    public static Set<String> getEntityNames() {
        return EntityDefinitions.get().names();
    }

    /** 实体定义文件中只由 SQL 使用的表：表名 -> 列定义。 */
    public static Map<String, List<String>> getTables() {
        return EntityDefinitions.get().tables();
    }

    /** 实体操作的操作插件类名（宿主执行操作时依次调用）。 */
    public static List<String> getOperationPlugins(String name) {
        return EntityDefinitions.get().plugins(name);
    }

    /** 实体的操作列表：每项含 key、type、name（语言 -> 名称）。定义文件未给出时为保存与删除。 */
    public static List<Map<String, Object>> getDataEntityOperate(String name) {
        List<Map<String, Object>> ops = EntityDefinitions.get().operations(getDataEntityType(name).getName());
        if (ops != null) {
            return ops;
        }
        List<Map<String, Object>> list = new ArrayList<>(2);
        list.add(operation("save", "save", "保存"));
        list.add(operation("delete", "delete", "删除"));
        return list;
    }

    private static Map<String, Object> operation(String key, String type, String title) {
        Map<String, Object> op = new LinkedHashMap<>();
        op.put("key", key);
        op.put("type", type);
        Map<String, String> name = new LinkedHashMap<>();
        name.put("zh_CN", title);
        op.put("name", name);
        return op;
    }
}
