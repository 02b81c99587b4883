/*
 * Names three comparison outcomes, each with a localized description: target not updated, target
 * missing, and target differing from the source. getDescription loads the localized text on each
 * call.
 */
package kd.isc.iscb.platform.core.datacomp.util;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum ResultType {
    update(new MultiLangEnumBridge("目标未更新","ResultType_0","isc-iscb-platform-core")),
    exist(new MultiLangEnumBridge("目标不存在","ResultType_1","isc-iscb-platform-core")),
    consistency(new MultiLangEnumBridge("目标与源不一致","ResultType_2","isc-iscb-platform-core"));

    private MultiLangEnumBridge description;

    ResultType(MultiLangEnumBridge description) {
        this.description = description;
    }

    public String getDescription(){
        return description.loadKDString();
    }
}
