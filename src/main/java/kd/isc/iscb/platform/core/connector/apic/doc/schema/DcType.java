/*
 * Lists the four kinds of data copy: pull, transfer, push and execute. Each constant holds a
 * multilingual description bridge, and getDescription returns the text loaded through that bridge.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.schema;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * description：数据复制类型
 */
public enum DcType {

    /**
     * 数据复制拉取类型
     */
    PULL(new MultiLangEnumBridge("从来源系统取数并转换为目标单数据", "DcType_0", "isc-iscb-platform-core")),
    /**
     * 数据复制转换类型
     */
    TRANSFER(new MultiLangEnumBridge("将源单数据转换为目标单数据", "DcType_1", "isc-iscb-platform-core")),
    /**
     * 数据复制推送类型
     */
    PUSH(new MultiLangEnumBridge("将源单数据转换后推送到目标系统", "DcType_2", "isc-iscb-platform-core")),
    /**
     * 数据复制执行类型
     */
    EXECUTE(new MultiLangEnumBridge("从来源系统取数推送到目标系统", "DcType_3", "isc-iscb-platform-core"));

    private MultiLangEnumBridge description;

    DcType(MultiLangEnumBridge description) {
        this.description = description;
    }

    public String getDescription() {
        // The text is loaded through the bridge on every call rather than stored as a string.
        return description.loadKDString();
    }
}
