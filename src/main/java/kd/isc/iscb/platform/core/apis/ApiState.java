/*
 * Lists three API states: delete, enable and disable. Each pairs a name with a stored state code
 * and a localized description. getDescription loads the localized text through MultiLangEnumBridge
 * on every call, so it follows the current language.
 */
package kd.isc.iscb.platform.core.apis;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

@SuppressWarnings("SpellCheckingInspection")
public enum ApiState {

    /* 删除 */
    delete("delete", new MultiLangEnumBridge("删除", "ApiState_0", "isc-iscb-platform-core"), "0"),
    /* 启用 */
    enable("enable", new MultiLangEnumBridge("启用", "ApiState_1", "isc-iscb-platform-core"), "1"),
    /* 禁用 */
    disable("disable", new MultiLangEnumBridge("禁用", "ApiState_2", "isc-iscb-platform-core"), "2");

    private String name;
    private MultiLangEnumBridge description;
    /**
     * The state code is a string from "0" to "2", stored apart from the enum ordinal.
     */
    private String state;

    ApiState(String name, MultiLangEnumBridge description, String state) {
        this.name = name;
        this.description = description;
        this.state = state;
    }

    public String getName() {
        return name;
    }

    public String getState() {
        return state;
    }

    public String getDescription() {
        return description.loadKDString();
    }
}
