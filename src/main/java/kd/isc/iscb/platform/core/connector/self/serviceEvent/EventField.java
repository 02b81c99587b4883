/*
 * A field of an external data model, bound from the model's JSON by fastjson through its setters.
 * It classifies the field by its dataType and translates that type into the connector's schema
 * type.
 */
package kd.isc.iscb.platform.core.connector.self.serviceEvent;

import java.util.HashMap;
import java.util.Map;

public class EventField {
    private String number;
    private String name;
    private String dataType;
    private String refEntity;
    private String refBaseProp;
    /**
     * Numeric id of the assistant data group, which AccountEvent uses as the key when it loads
     * bos_assistantdatagroup.
     */
    private long refAssistProp;

    /**
     * BaseProp and AssistProp both map to REF; any type not listed here maps to null.
     */
    private static Map<String, String> dataTypeMapping = new HashMap<>();

    static {
        dataTypeMapping.put("String", "string");
        dataTypeMapping.put("BaseProp", "REF");
        dataTypeMapping.put("AssistProp", "REF");
        dataTypeMapping.put("Date", "datetime");
        dataTypeMapping.put("Decimal", "decimal");
        dataTypeMapping.put("Int", "integer");
        dataTypeMapping.put("Bool", "boolean");
        dataTypeMapping.put("BillNo", "string");
    }


    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public void setRefEntity(String refEntity) {
        this.refEntity = refEntity;
    }

    public String getRefBaseProp() {
        return refBaseProp;
    }

    public void setRefBaseProp(String refBaseProp) {
        this.refBaseProp = refBaseProp;
    }

    public long getRefAssistProp() {
        return refAssistProp;
    }

    public void setRefAssistProp(long refAssistProp) {
        this.refAssistProp = refAssistProp;
    }


    /**
     * An exact, case-sensitive match, so a null dataType counts as neither a base nor an assistant
     * field.
     */
    public boolean isBaseProp() {
        return "BaseProp".equals(dataType);
    }

    public boolean isAssistProp() {
        return "AssistProp".equals(dataType);
    }

    public String getIscDataSchemaDatatype() {
        return dataTypeMapping.get(dataType);
    }
}
