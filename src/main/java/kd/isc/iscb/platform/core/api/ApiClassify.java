/*
 * Lists the API categories. Each constant ties a category to the entity name that stores its API
 * definitions and to the dispatcher that runs a call. handle passes apiNumber, caller and data
 * unchanged to that category's dispatcher, and the prefix methods map between a category and its
 * entity name.
 */
package kd.isc.iscb.platform.core.api;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;

public enum ApiClassify {
    TRIGGER {
        @Override
        public String getEntityName() {
            return "isc_apic_by_dc_trigger";
        }

        @Override
        public ApiResult handle(String apiNumber, String caller, Map<String, Object> data) {
            return DcTriggerApiDispatcher.handle(apiNumber, caller, data);
        }
    },
    META {
        @Override
        public String getEntityName() {
            return "isc_apic_by_meta_schema";
        }

        @Override
        public ApiResult handle(String apiNumber, String caller, Map<String, Object> data) {
            return IntegrateObjectApiDispatcher.handle(apiNumber, caller, data);
        }
    },
    DC {
        @Override
        public String getEntityName() {
            return "isc_apic_by_dc_schema";
        }

        @Override
        public ApiResult handle(String apiNumber, String caller, Map<String, Object> data) {
            return IntegrateSchemaApiDispatcher.handle(apiNumber, caller, data);
        }

    },
    EX {
        @Override
        public String getEntityName() {
            return "isc_apic_for_external_api";
        }

        @Override
        public ApiResult handle(String apiNumber, String caller, Map<String, Object> data) {
            return ExternalApiDispatcher.INSTANCE.handleRequest(apiNumber, caller, data);
        }
    },
    SCRIPT {
        @Override
        public String getEntityName() {
            return "isc_apic_script";
        }

        @Override
        public ApiResult handle(String apiNumber, String caller, Map<String, Object> data) {
            return ScriptApiDispatcher.INSTANCE.handleRequest(apiNumber, caller, data);
        }
    },
    VC {
        @Override
        public String getEntityName() {
            return "isc_apic_by_vc";
        }

        @Override
        public ApiResult handle(String apiNumber, String caller, Map<String, Object> data) {
            return IntegrateVcApiDispatcher.handle(apiNumber, caller, data);
        }
    },
    SF {
        @Override
        public String getEntityName() {
            return "isc_apic_by_sf";
        }

        @Override
        public ApiResult handle(String apiNumber, String caller, Map<String, Object> data) {
            return ServiceFlowApiDispatcher.handle(apiNumber, caller, data);
        }
    },
    MSERVICE {
        @Override
        public String getEntityName() {
            return "isc_apic_mservice";
        }

        @Override
        public ApiResult handle(String apiNumber, String caller, Map<String, Object> data) {
            return MicroServiceApiDispatcher.execute(apiNumber, caller, data);
        }
    };

    public String getPrefix() {
        // The prefix is the lowercase constant name plus an underscore; for example, MSERVICE
        // gives mservice_ and SF gives sf_.
        return this.name().toLowerCase() + "_";
    }

    abstract public String getEntityName();

    abstract public ApiResult handle(String apiNumber, String caller, Map<String, Object> data);

    public static String getPrefix(String entityName) {
        // Scans values() in order and returns the prefix of the constant whose entity name equals
        // the argument exactly; for example, isc_apic_by_vc gives vc_. An unknown or null name
        // matches no constant, and the method throws KDBizException with a localized message.
        for (ApiClassify apiPrefix : values()) {
            if (apiPrefix.getEntityName().equals(entityName)) {
                return apiPrefix.getPrefix();
            }
        }
        throw new KDBizException(String.format(ResManager.loadKDString("不支持的参数：%s", "ApiClassify_1", "isc-iscb-platform-core", new Object[0]), entityName));
    }
}
