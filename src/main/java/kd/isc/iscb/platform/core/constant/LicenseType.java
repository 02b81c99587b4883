/*
 * Lists license states, each with a localized description and a fixed validity answer: free and
 * yes report valid, while no and expired report invalid. Each constant overrides isValid, so
 * validity is decided per constant without a switch.
 */
package kd.isc.iscb.platform.core.constant;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum LicenseType {
    
    free(new MultiLangEnumBridge("默认免费","LicenseType_0","isc-iscb-platform-core")) {
        @Override
        public boolean isValid() {
            return true;
        }
    },
    yes(new MultiLangEnumBridge("正常","LicenseType_1","isc-iscb-platform-core")) {
        @Override
        public boolean isValid() {
            return true;
        }
    },
    no(new MultiLangEnumBridge("许可不足","LicenseType_2","isc-iscb-platform-core")) {
        @Override
        public boolean isValid() {
            return false;
        }
    },
    expired(new MultiLangEnumBridge("许可失效","LicenseType_3","isc-iscb-platform-core")) {
        @Override
        public boolean isValid() {
            return false;
        }
    }
    ;
    
    private final MultiLangEnumBridge desc;
    
    private LicenseType(MultiLangEnumBridge desc) {
        this.desc = desc;
    }
    
    /**
     * Resolves the text through the bridge on each call rather than caching it.
     */
    public String getDesc() {
        return desc.loadKDString();
    }
    
    public abstract boolean isValid();
}
