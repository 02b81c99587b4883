/*
 * Maps the metadata number of an API definition to the script-callable function that runs it:
 * EXTERNAL builds an ExternalApiFunc and INTERNAL builds a ScriptApiFunc, each from the API id and
 * caller number held in ApiInfo.
 */
package kd.isc.iscb.platform.core.api;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

public enum ApiType {
    EXTERNAL("isc_apic_for_external_api") {
        @Override
        public NativeFunction generateFunc(ApiInfo apiInfo) {
            return new ExternalApiFunc(apiInfo.getApiId(), apiInfo.getCallerNumber());
        }
    }, INTERNAL("isc_apic_script") {
        @Override
        public NativeFunction generateFunc(ApiInfo apiInfo) {
            return new ScriptApiFunc(apiInfo.getApiId(), apiInfo.getCallerNumber());
        }
    };

    private final String metaNumber;

    ApiType(String metaNumber){
        this.metaNumber=metaNumber;
    }

    public String getMetaNumber() {
        return metaNumber;
    }

    public abstract NativeFunction generateFunc(ApiInfo apiInfo);

    /**
     * Searches the constants for an exact, case-sensitive match. A null or unknown number matches
     * no constant and ends in an IscBizException.
     */
    public static ApiType getType(String metaNumber) {
        for (ApiType apiType : ApiType.values()) {
            if (apiType.getMetaNumber().equals(metaNumber)) {
                return apiType;
            }
        }
        throw new IscBizException(String.format(ResManager.loadKDString("根据元数据编码[%s]找不到对应的API处理类", "ApiType_2", "isc-iscb-platform-core"), metaNumber));
    }

}
