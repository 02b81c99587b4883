/*
 * Chooses the builder that publishes an ISC API record as a version 2.0 open platform API, based
 * on the name of the record's entity type. Each call creates a new builder instance, so no builder
 * is shared between callers. A type name outside the listed cases ends in an
 * UnsupportedOperationException whose localized message shows the type's alias and name.
 */
package kd.isc.iscb.platform.core.api.openapi.v2;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;

/**
 * 2.0版本开放平台API构造工厂
 *
 */
public class OpenApiVersion2BuilderFactory {

    /**
     * 获取open构造器
     *
     * @param iscApi
     * @return
     */
    public static OpenApiVersion2Builder getBuilder(DynamicObject iscApi) {
        IDataEntityType type = iscApi.getDataEntityType();
        String name = type.getName();
        // The string switch matches the name exactly and case-sensitively. Every matching case
        // returns, so control reaches the throw below only for names that no case handles.
        switch (name) {
            case "isc_apic_script":
                return new OpenApiFromIscScriptApi();
            case "isc_apic_by_meta_schema":
                return new OpenApiFormIscMetaApi();
            case "isc_apic_by_dc_schema":
                return new OpenApiFormIscDCSchemaApi();
            case "isc_apic_by_dc_trigger":
                return new OpenApiFormIscDCTriggerApi();
            case "isc_apic_by_vc":
                return new OpenApiFormIscVCApi();
            case "isc_apic_by_sf":
                return new OpenApiFormIscFlowApi();
            case "isc_apic_for_external_api":
                return new OpenApiFormIscExternalApi();
            case "isc_apic_mservice":
                return new OpenApiFormIscMServiceApi();
        }
        throw new UnsupportedOperationException(String.format(ResManager.loadKDString("不支持【%1$s(%2$s)】发布为开放平台2.0版本API", "OpenApiVersion2BuilderFactory_2", "isc-iscb-platform-core", new Object[0]), type.getAlias(), type.getName()));
    }

}
