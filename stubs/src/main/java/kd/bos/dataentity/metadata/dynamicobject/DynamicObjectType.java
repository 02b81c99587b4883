package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType，动态实体类型：名称、表名（alias）、有序属性表。 */
public class DynamicObjectType implements IDataEntityType {
    private String name;
    private String alias;
    private LocaleString displayName;
    private IDataEntityType parent;
    private String dbRouteKey;
    private DynamicSimpleProperty primaryKey;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final Map<String, DynamicProperty> propertyMap = new HashMap<>();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName != null ? displayName : new LocaleString(name);
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** 按名称取属性（不区分大小写），没有则为 null。 */
    public DynamicProperty getProperty(String name) {
        return name == null ? null : propertyMap.get(name.toLowerCase(Locale.ROOT));
    }

    /** 加入属性（设置其父类型与序号）；DynamicSimpleProperty 且 isPrimaryKey() 时作为主键。 */
    public void addProperty(DynamicProperty property) {
        DynamicProperty old = propertyMap.put(property.getName().toLowerCase(Locale.ROOT), property);
        if (old != null) {
            properties.remove(old);
        }
        property.setParent(this);
        property.setOrdinal(properties.size());
        properties.add(property);
        if (property instanceof DynamicSimpleProperty && ((DynamicSimpleProperty) property).isPrimaryKey()) {
            primaryKey = (DynamicSimpleProperty) property;
        }
    }

    @Override
    public DynamicSimpleProperty getPrimaryKey() {
        return primaryKey;
    }

    @Override
    public String toString() {
        return name;
    }
}
