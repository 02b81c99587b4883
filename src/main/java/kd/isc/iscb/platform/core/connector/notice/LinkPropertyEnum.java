/*
 * Lists connection properties, each carrying a multilingual label held as a MultiLangEnumBridge
 * built from a default text, a resource key and the platform resource project. Callers read the
 * localized label through getDesc.
 */
package kd.isc.iscb.platform.core.connector.notice;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum LinkPropertyEnum {

    number(new MultiLangEnumBridge("连接编码", "LinkPropertyEnum_0", "isc-iscb-platform-core")),
    name(new MultiLangEnumBridge("连接名称", "LinkPropertyEnum_1", "isc-iscb-platform-core")),
    state(new MultiLangEnumBridge("连接状态", "LinkPropertyEnum_2", "isc-iscb-platform-core")),
    server_ip(new MultiLangEnumBridge("服务器IP或域名", "LinkPropertyEnum_3", "isc-iscb-platform-core")),
    server_port(new MultiLangEnumBridge("服务器端口", "LinkPropertyEnum_4", "isc-iscb-platform-core")),
    database_type(new MultiLangEnumBridge("连接类型", "LinkPropertyEnum_5", "isc-iscb-platform-core")),
	data_center(new MultiLangEnumBridge("数据中心", "LinkPropertyEnum_6", "isc-iscb-platform-core")),
	license_info(new MultiLangEnumBridge("许可状态", "LinkPropertyEnum_7", "isc-iscb-platform-core")),
	createtime(new MultiLangEnumBridge("创建时间", "LinkPropertyEnum_8", "isc-iscb-platform-core")),
	creator(new MultiLangEnumBridge("创建人", "LinkPropertyEnum_9", "isc-iscb-platform-core")),
	modifier(new MultiLangEnumBridge("修改人", "LinkPropertyEnum_10", "isc-iscb-platform-core")),
	modifytime(new MultiLangEnumBridge("修改时间", "LinkPropertyEnum_11", "isc-iscb-platform-core"));

    /**
     * Fixed per constant at class initialization; only the text it yields can vary.
     */
    private final MultiLangEnumBridge desc;

    LinkPropertyEnum(MultiLangEnumBridge desc) {
        this.desc = desc;
    }

    /**
     * Resolves the text on each call rather than storing a string in the enum.
     */
    public  String getDesc() {
        return desc.loadKDString();
    }

}
