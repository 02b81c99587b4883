/*
 * Holds one parameter's name, data type and description, two boolean flags, and either a third
 * flag or a default value, for one row of an exported parameter table. Each constructor sets only
 * its own fields, so booleans left out stay false and strings left out stay null.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.apixml;

import kd.bos.dataentity.resource.ResManager;

public class ApiToXmlPropStruct {

    private String name;
    private String dataType;
    private String desc;
    private boolean isArray;
    private boolean isRequired;
    private boolean flagThree;
    private String defaultValue;

    /**
     * The Boolean arguments are unboxed, so passing null throws NullPointerException.
     */
    public ApiToXmlPropStruct(String name, String dataType, String desc, Boolean isArray, Boolean isRequired, Boolean flagThree) {
        this.name = name;
        this.dataType = dataType;
        this.desc = desc;
        this.isArray = isArray;
        this.isRequired = isRequired;
        this.flagThree = flagThree;
    }

    /**
     * Sets a default value in place of the third flag, which stays false.
     */
    public ApiToXmlPropStruct(String name, String dataType, String desc, Boolean isArray, Boolean isRequired, String defaultValue) {
        this.name = name;
        this.dataType = dataType;
        this.desc = desc;
        this.isArray = isArray;
        this.isRequired = isRequired;
        this.defaultValue = defaultValue;
    }

    public ApiToXmlPropStruct(String name, String dataType, String desc, Boolean isArray) {
        this.name = name;
        this.dataType = dataType;
        this.desc = desc;
        this.isArray = isArray;
    }

    public ApiToXmlPropStruct(String name, String dataType, String desc) {
        this.name = name;
        this.dataType = dataType;
        this.desc = desc;
    }

    public String getName() {
        return name;
    }

    public String getDataType() {
        return dataType;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc() {
        // Replaces desc with the localized primary-key-value pattern filled with the current
        // description, so calling it twice wraps it twice.
        desc = String.format(ResManager.loadKDString("%s(主键值)", "ApiToXmlPropStruct_1", "isc-iscb-platform-core"), getDesc());
    }

    public boolean isTrueOne() {
        return isArray;
    }

    public boolean isTrueTwo() {
        return isRequired;
    }

    public boolean isTrueThree() {
        return flagThree;
    }

    public String getFlexFour() {
        return defaultValue;
    }
}
