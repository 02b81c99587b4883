/*
 * Builds an unsaved business object from a plain map that describes one solution resource,
 * choosing which properties to copy by the per-type config that each enum constant supplies.
 * map2Object first stores the solution number on the constant, then fills id, number and name,
 * then walks the config against the entity's metadata. Reference properties are resolved through
 * the solution's resource records, using the number stored by map2Object, and entry properties
 * recurse row by row with a nested config. Because the solution number is kept in a field of the
 * shared constant, it always reflects the most recent map2Object call.
 */
package kd.isc.iscb.platform.core.solution;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;

/**
 * Each constant's name is used only as a key into the config it returns; the entity actually built
 * comes from the "$entityname" value in the data map.
 */
public enum  ResourceToObjectConversion {
    /**
     * Only the "resources" entry is copied, and within each of its rows only the "res_ref"
     * reference, which is read from the row's "res_ref_id" value.
     */
    isc_apic_script(){
        @Override
        protected Map<String,Object> getConfig() {
            Map<String, Object> config = new HashMap<>();
            Map<String, Object> subConfig = new HashMap<>();
            subConfig.put("res_ref",1);
            config.put("resources",subConfig);
            return config;
        }
    },
    isc_service_flow(){
        @Override
        protected Map<String,Object> getConfig() {
            Map<String, Object> config = new HashMap<>();
            Map<String, Object> subConfig = new HashMap<>();
            subConfig.put("res_ref",1);
            config.put("resources",subConfig);
            config.put("init_mode",1);
            return config;
        }
    },
    isc_data_copy(){
        @Override
        protected Map<String,Object> getConfig() {
            Map<String, Object> config = new HashMap<>();
            config.put("source_schema",1);
            config.put("target_schema",1);
            return config;
        }
    },
    isc_apic_for_external_api(){
        @Override
        protected Map<String,Object> getConfig() {
            Map<String, Object> config = new HashMap<>();
            config.put("group",1);
            config.put("service",1);
            return config;
        }
    },
    isc_metadata_schema(){
        @Override
        protected Map<String,Object> getConfig() {
            Map<String, Object> config = new HashMap<>();
            config.put("group",1);
            config.put("full_name",1);
            return config;
        }
    },
    isc_apic_webapi(){
        @Override
        protected Map<String,Object> getConfig() {
            Map<String, Object> config = new HashMap<>();
            config.put("group",1);
            config.put("method",1);
            config.put("url_prefix",1);
            config.put("url_path",1);
            return config;
        }
    },
    /**
     * An empty config means only id, number and name are set.
     */
    iscx_resource(){
        @Override
        protected Map<String,Object> getConfig() {
            Map<String, Object> config = new HashMap<>();
            return config;
        }
    },
    ;

    private String solutionNumber;


    /**
     * Keys are property names; the value 1 is only a marker, while an entry property's value must
     * be the nested config map for its rows.
     */
    protected abstract Map<String, Object> getConfig();

    public DynamicObject map2Object(Map<String,Object> data, String solutionNumber){
        this.solutionNumber = solutionNumber;
        String entity = D.s(data.get("$entityname"));
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        setBasics(obj,data);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        // The config is checked against the entity's metadata, so a key that the entity lacks is
        // treated as a plain value and set by name.
        setObject(entityType,getConfig(),data, obj);
        return obj;
    }

    private void setObject(DynamicObjectType entityType,Map<String,Object> config, Map<String, Object> data, DynamicObject obj) {
        for(String propName : config.keySet()) {
            DynamicProperty p = entityType.getProperty(propName);
            if (p instanceof BasedataProp) {
                // Reference properties are stored in the map as their id under the property name
                // plus "_id".
                String refIdValue = D.s(data.get(propName + "_id"));
                setBasedata((BasedataProp)p, refIdValue,obj);
            } else if (p instanceof EntryProp) {
                setEntry((EntryProp) p, config, data, obj);
            } else {
                obj.set(propName, data.get(propName));
            }
        }
    }

    private void setBasedata(BasedataProp p, String id, DynamicObject obj) {
        // The referenced type and name are looked up among the solution's resources. Only id and
        // name are filled, which gives a shallow reference object rather than a loaded record.
        Map<String, Object> resMap = SolutionResourceUtil.querySolutionResource(solutionNumber, id, false);
        DynamicObject refObj = BusinessDataServiceHelper.newDynamicObject(D.s(resMap.get("ftype")));
        refObj.set("id",id);
        refObj.set("name",D.s(resMap.get("fname")));
        obj.set(p.getName(),refObj);
    }

    private void setEntry(EntryProp p, Map<String, Object> config, Map<String, Object> data, DynamicObject obj) {
        String name = p.getName();
        // The data map must hold a list of row maps under the entry's name.
        List<Map<String, Object>> list = (List<Map<String, Object>>) data.get(name);
        DynamicObjectCollection  entries = obj.getDynamicObjectCollection(name);
        Map<String,Object> subConfig = (Map<String, Object>) config.get(name);
        for(int i = 0; i< list.size(); i++){
            Map<String, Object> map = list.get(i);
            EntryType type = (EntryType) p.getItemType();
            // Each row is added with addNew and then filled by recursing into setObject with the
            // entry's item type and the nested config, so entries inside entries follow the same
            // rules.
            setObject(type,subConfig, map,entries.addNew());
        }
    }

    private void setBasics(DynamicObject obj, Map<String, Object> data) {
        obj.set("id",data.get("id"));
        obj.set("number",data.get("number"));
        obj.set("name",getName(data));
    }

    /**
     * A multilingual name given as a map yields its "zh_CN" text, and String.valueOf turns a
     * missing key into the text "null". Any other value is converted by D.s.
     */
    private String getName(Map<String, Object> data) {
        Object name = data.get("name");
        if(name instanceof Map) {
            return String.valueOf(((Map<String, Object>) name).get("zh_CN"));
        }
        return D.s(name);
    }
}
