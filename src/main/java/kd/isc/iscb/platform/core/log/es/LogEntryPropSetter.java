/*
 * Converts an entry (child row collection) property of a log object to and from a list of maps.
 * setObjValue rebuilds the rows from a List of maps, filling each new row through
 * EsDynamicLogObjectUtil.setDynamicObjectValues against the entry's item type, while setMapValue
 * turns each row back into a map with EsDynamicLogObjectUtil.objectToMap. Schema building is not
 * supported.
 */
package kd.isc.iscb.platform.core.log.es;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.EntryProp;
import kd.isc.iscb.platform.core.util.setter.Setter;
import kd.isc.iscb.util.except.IscBizException;

public class LogEntryPropSetter implements Setter {
    private EntryProp entryProp;

    public LogEntryPropSetter(EntryProp property) {
        this.entryProp = property;
    }

    @Override
    public void setObjValue(DynamicObject object, String property, Object value) {
        // The collection is looked up by the entry item type's name, not by the property argument.
        EntityType type = (EntityType)entryProp.getItemType();

        DynamicObjectCollection dCollection = object.getDynamicObjectCollection(type.getName());
        // Null empties the existing rows in place without calling object.set.
        if (value == null) {
            dCollection.clear();
        } else if (value instanceof List) {
            dCollection.clear();
            // Unchecked cast: a list whose elements are not maps fails with ClassCastException
            // inside the loop, after the rows were already cleared.
            List<Map<String, Object>> maps = (List<Map<String, Object>>) value;
            for (Map<String, Object> tempMap : maps) {
                DynamicObject newObject = new DynamicObject(type);
                // The returned object is kept, since the helper may return a different instance
                // than the one passed in.
                newObject = EsDynamicLogObjectUtil.setDynamicObjectValues(newObject, type.getProperties(), tempMap);

                dCollection.add(newObject);
            }
            object.set(property, dCollection);
        } else {
            throw new IscBizException(String.format(ResManager.loadKDString("分录属性: %1$s 的值必须为集合。值: %2$s",
                    "LogEntryPropSetter_3", "isc-iscb-platform-core"), property, value));
        }
    }

    @Override
    public void setMapValue(Map<String, Object> map, Map<String, Object> requires, String property, DynamicObject obj) {
        // An entry with no rows is written as an empty list, never as null.
        DynamicObjectCollection dynamicObjectCollection = obj.getDynamicObjectCollection(entryProp);
        List<Map<String, Object>> objects = new ArrayList<>();
        for (DynamicObject object : dynamicObjectCollection) {
            objects.add(EsDynamicLogObjectUtil.objectToMap(object));
        }
        map.put(property, objects);
    }

    @Override
    public void setSchema(Map<String, Object> map, String parentEntityName, String property) {
        throw new UnsupportedOperationException(
                ResManager.loadKDString("日志分录属性设置类不支持setSchema方法", "LogEntryPropSetter_2", "isc-iscb-platform-core"));

    }

}
