/*
 * Converts integration log records between DynamicObject form and plain maps or JSON text, one
 * entity property at a time. Each property is copied by a Setter that LogPropSetterFactory chooses
 * for that object and property. Any setter failure is rethrown as an IscBizException naming the
 * field.
 */
package kd.isc.iscb.platform.core.log.es;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.util.setter.Setter;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

public class EsDynamicLogObjectUtil {
    /**
     * The JSON text must parse to a map, whose keys are then matched to property names by
     * mapToObject.
     */
    public static DynamicObject jsonToObject(String entity, String jsonData) {
        Map data = (Map)Json.toObject(jsonData);
        return mapToObject(entity, data);
    }
    /**
     * Builds a new object of the named entity and fills it from the map, using that entity's
     * cached metadata for the property list.
     */
    public static DynamicObject mapToObject(String entity, Map data) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        setDynamicObjectValues(obj, entityType.getProperties(), data);
        return obj;
    }


    /**
     * A null object yields an empty map. Otherwise every property except multilanguagetext is
     * written into the map under its own name.
     */
    public static Map<String, Object> objectToMap(DynamicObject o) {
        Map<String, Object> objectMap = new HashMap(32);
        if (o != null) {
            DataEntityPropertyCollection propertyCollection = o.getDataEntityType().getProperties();
            for(IDataEntityProperty property : propertyCollection ){
                String name = property.getName();
                if("multilanguagetext".equals(name)){
                    continue;
                }
                Setter setter= LogPropSetterFactory.createSetter(o, property);
                try {
                    setter.setMapValue(objectMap, null, name, o);
                } catch (Exception e) {
                    throw new IscBizException(String.format(ResManager.loadKDString("给map字段%s赋值出错!", "EsDynamicLogObjectUtil_5", "isc-iscb-platform-core"), name),e);
                }
            }
        }
        return objectMap;
    }


    /**
     * A null object gives the JSON of an empty map.
     */
    public static String objectToJson(DynamicObject o) {
        return Json.toString(objectToMap(o),true);
    }

    /**
     * Only properties whose name is a key in data are touched, so absent keys leave the object's
     * current values in place. A key that is present with a null value is still passed to the
     * setter. The whole map is passed along with each value, and the same object is returned for
     * chaining.
     */
    public static DynamicObject setDynamicObjectValues(DynamicObject obj, DataEntityPropertyCollection properties, Map<String, Object> data) {
        for (IDataEntityProperty property : properties) {
            String propName = property.getName();
            if (!data.containsKey(propName)) {
                continue;
            }
            Object val = data.get(propName);
            Setter setter = LogPropSetterFactory.createSetter(obj, property);
            try {
                setter.setObjValue(obj, propName, val,data);
            } catch (Exception e) {
                throw new IscBizException(String.format(ResManager.loadKDString("给字段【%1$s(%2$s)】赋值%3$s出错，原因：%4$s", "EsDynamicLogObjectUtil_6", "isc-iscb-platform-core"),
                        property.getDisplayName(), propName, val, e.getMessage()),e);
            }

        }
        return obj;
    }
}
